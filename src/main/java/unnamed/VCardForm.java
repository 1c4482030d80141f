/*
 * Opens an info menu for one contact and fetches its vCard. The constructor registers with
 * StanzaDispatcher before it sends an iq with a vCard child and a time-based id. handleStanza
 * passes every other stanza on, turns the matching reply into rows and returns 2, so the
 * dispatcher drops the handler. The hint reads loading until then and no data afterwards.
 */
package unnamed;

import java.util.Vector;

/**
 * Contact info: asks the server for the contact's vCard (vcard-temp) and lists its filled fields,
 * the name first and the rest under "additional".
 */
public final class VCardForm extends Menu implements StanzaHandler {
    private String requestId;
    private boolean loaded;

    public VCardForm(BaseEntry contact) {
        super(ResourceStrings.info);
        getHeaderItem().setElementAt(contact, 1);
        removeMenuCommand(okCommand);
        requestId = "vcard" + System.currentTimeMillis();
        IqStanza iq = new IqStanza(contact.jid, 1, requestId);
        iq.addChildNs("vCard", "vcard-temp");
        // Registered before the send, so a reply that comes back at once still finds this handler.
        StanzaDispatcher.getInstance().addHandler(this);
        MainForm.getInstance().connection.send(iq);
        open();
    }

    protected String getHint() {
        return loaded ? ResourceStrings.noData : ResourceStrings.loadingData;
    }

    /** The reply to the request: its fields become the rows; 2 drops this handler. */
    public int handleStanza(XmlElement stanza) {
        if (!(stanza instanceof IqStanza) || !requestId.equals(stanza.getAttribute("id"))) {
            return 0;
        }
        XmlElement vcard = stanza.findChild("vCard", "vcard-temp");
        if (vcard != null) {
            String name = vcard.getChildText("FN");
            if (name.length() == 0) {
                name = vcard.getChildText("NICKNAME");
            }
            if (name.length() > 0) {
                addLabel(ResourceStrings.name, -1);
                addItem(new TextItem(null, name, false, getContentWidth()));
            }
            // A vCard with no children gives an empty loop here.
            Vector fields = vcard.children == null ? new Vector() : vcard.children;
            boolean first = true;
            for (int i = 0; i < fields.size(); i++) {
                XmlElement field = (XmlElement) fields.elementAt(i);
                String value = field.getText().trim();
                if (value.length() == 0) {
                    // A field with no text of its own shows its USERID child's text instead.
                    value = field.getChildText("USERID").trim();
                }
                // Skips empty values and any value equal to the name, so the name is not listed
                // twice.
                if (value.length() == 0 || value.equals(name)) {
                    continue;
                }
                // Any field whose name contains GENDER becomes female when its value starts with f
                // or F, otherwise male: "Female" gives female, "m" gives male.
                if (field.getName().indexOf("GENDER") >= 0) {
                    value = value.toLowerCase().startsWith("f") ? ResourceStrings.female : ResourceStrings.male;
                }
                if (first) {
                    addLabel(ResourceStrings.additional, -1);
                    first = false;
                }
                addItem(new TextItem(null, value, false, getContentWidth()));
            }
        }
        // Set even when the reply has no vCard, so the hint changes from loading to no data.
        loaded = true;
        layoutItems();
        repaintScreen();
        return 2;
    }
}
