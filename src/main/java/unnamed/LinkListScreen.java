/*
 * Shows a vector of URL strings as a menu, one item per URL in order, so the cursor also indexes
 * urls. URLs containing a fixed host string get a description in a tagged text item, others a
 * plain label; selecting opens the URL and goes back.
 */
package unnamed;

import java.util.Vector;

public final class LinkListScreen extends Menu {
    private Vector urls;

    public LinkListScreen(Vector vector) {
        super(ResourceStrings.links);
        urls = vector;

        for (int i = 0; i < vector.size(); ++i) {
            String url;
            if ((url = (String) vector.elementAt(i)).indexOf("http://mobile.maps.yandex.net") != -1) {
                TextFlow flow;
                (flow = new TextFlow(SmilesImage.getInstance())).addTag(31);
                flow.addElement(SmileParser.extractDesc(url));
                addItem(flow);
            } else {
                addLabel((String) vector.elementAt(i), i);
            }
        }

        open();
    }

    public final void selectItem() {
        DeviceUtil.openUrl((String) urls.elementAt(cursor), false);
        goBack();
    }
}
