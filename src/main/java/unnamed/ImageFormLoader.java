/*
 * A single shared loader fetches the image at imageUrl and, when target is set, replaces that
 * screen's items with the image under an optional caption. If decoding fails, the items show an
 * error text instead. Callers set imageUrl, caption and target on the instance and then let invoke
 * run. Any exception during download or display is caught and ignored.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// ===========================================================================
/** Loads an image and shows it, with an optional caption, in an info screen. */
public final class ImageFormLoader implements Callback {

	public static ImageFormLoader instance;

	/** URL from which the image is loaded */
	public String imageUrl;

	Image image;

	private HttpClient loader = new HttpClient();

	/** Image caption */
	public String caption;

	public static synchronized ImageFormLoader getInstance() {
		if (instance == null) instance = new ImageFormLoader();
		return instance;
	}

	private ImageFormLoader() {
	}

	public final void invoke(Object flag) {
		try {
			// The download runs even when no target is set; only the display step is skipped.
			byte[] imageData = loader.request(imageUrl, null, 0);
			Menu form = target;
			if (form != null) {
				try {
					image = Image.createImage(imageData, 0, imageData.length);
				} catch (Exception e) {
					image = null;
				}

				Image img = getInstance().image;
				String caption = getInstance().caption;
				// Items are replaced rather than appended, so each call shows only the latest
				// result, and layoutItems then recomputes positions before the repaint.
				form.items = new Vector();

				if (img == null) {
					TextItem error = new TextItem(
						null, ResourceStrings.mapLoadFailed, false,
						form.getContentWidth()
					);
					error.centered = true;
					form.items.addElement(error);
				}
				else {
					TextItem captionItem = null;
					if (caption != null) {
						captionItem = new TextItem(
							null, caption + '\n', false, form.getContentWidth()
						);
						captionItem.centered = true;
					}

					TextFlow flow = new TextFlow(new Icon(img));
					flow.addTag(0);

					TextItem imageItem = new TextItem(
						null, "", false, form.getContentWidth()
					);
					imageItem.addItem(flow);
					imageItem.centered = true;

					if (captionItem != null) {
						form.items.addElement(captionItem);
					}

					form.items.addElement(imageItem);
				}

				ItemListScreen.showToast(null);
				form.layoutItems();
				ItemListScreen.repaintScreen();
			}
		} catch (Exception e) {
		}
	}

	/** The info screen into which the image is loaded */
	public Menu target;

} // ImageFormLoader
