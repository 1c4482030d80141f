/*
 * Builds a search screen from a stanza's query element and, on OK, sends the entered values back
 * to the stanza's sender as an IQ stanza through the given responder. The constructor reads the
 * query's namespace, node and session id, and turns each field element into a FormField. Every
 * FormField goes into fields, but only the non-hidden ones are shown; commandAction later walks
 * that same vector to write one field element per FormField. If the query holds an x child, the
 * reply wraps the fields in a submit form; otherwise they go straight into the query. Both back
 * and a send return to the screen that was showing when the form was built.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

// ===========================================================================
/**
 Screen showing the fields of a form received in a stanza; the filled-in
 values are sent back in an IQ stanza.
*/
public final class DataFormScreen
	extends Menu
{

	public DataFormScreen(XmlElement stanza, StanzaSink responder,
		String queryId, String queryTag)
	{
		super(ResourceStrings.findMail);
		/* get important pointers */
		this.from = stanza.getAttribute("from");
		this.queryTag = queryTag;
		// query is used right below without a null check, so the stanza must contain a child named
		// queryTag.
		XmlElement query = stanza.findChildByName(queryTag);

		/* get all supplied IDs */
		this.ns = query.getAttribute("xmlns");
		this.node = query.getAttribute("node");
		this.sessionId = query.getAttribute("sessionid");
		XmlElement form = query.findChildByName("x");
		this.queryId = queryId;

		this.fields = new Vector();

		// The inherited OK command is replaced by one labelled search; commandAction compares
		// against this new instance.
		this.removeMenuCommand(okCommand);
		okCommand = new Command(ResourceStrings.search, Command.OK, 1);
		this.addMenuCommand(okCommand);

		/* parse request */
		Vector context;
		// hasDataForm records whether an x child exists, and commandAction uses it to choose where
		// the reply's field elements go.
		if ((hasDataForm = form != null) == true)
			context = form.children;
		else context = query.children;

		if (context != null) {
			for (Enumeration elements = context.elements();
				elements.hasMoreElements();
			) {
				XmlElement element = (XmlElement) elements.nextElement();
				String elementName = element.getName();

				// titles are skipped
				if (elementName.equals("title")) {}

				else if (elementName.equals("instructions")) {
					this.addItem(
						new TextItem(null, element.getText(), false,
						             DeviceUtil.getScreenWidth())
					);
				}

				else if (elementName.equals("field")) {
					// Every field is kept for the reply, including hidden ones, which are never
					// added to the screen.
					FormField field = new FormField(element);
					fields.addElement(field);

					if (!field.hidden) {
						if (field.widget instanceof MultiTapInputField)
							((MultiTapInputField) field.widget).setOwner(this);
						this.addItem(field.widget);
					}
				}

			} // for: each xml child
		}

		this.setMenuListener(this);

		GameCanvas.getInstance();
		// Captured before open() so that goBack returns to the screen that launched the form.
		this.previousScreen = GameCanvas.getScreen();
		this.responder = responder;

		this.open();
	} // ctor DataFormScreen

	// -----------------------------------------------------------------------

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == backCommand) {
			this.goBack();
		}

		else if (cmd == okCommand) {
			// The reply is addressed to the original sender and reuses the id passed to the
			// constructor.
			XmlElement iq = new IqStanza(from, 0, queryId);

			XmlElement query = iq.addChildNs(queryTag, ns);
			query.setAttribute("node", node);
			query.setAttribute("sessionid", sessionId);

			XmlElement action = query;
			if (hasDataForm) {
				action = query.addChildNs("x", "jabber:x:data");
				action.setAttribute("type", "submit");
			}

			for (Enumeration fields = this.fields.elements();
				fields.hasMoreElements();
			) {
				FormField field = (FormField) fields.nextElement();
				if (field == null) continue;

				XmlElement element = new XmlElement("field", null, null);
				element.setAttribute("var", field.name);
				if (field.type != null) element.setAttribute("type", field.type);

				/* ----- toggleable boolean value ----- */
				if ("boolean".equals(field.type)) {
					boolean checked
						= ((ToggleItem) field.widget).checked;

					String value = String.valueOf(checked);
					// A boolean is sent as "true" or "false", except when the field's code has
					// exactly one character; then it is sent as "1" or "0".
					if (field.code.length() == 1) {
						value = checked ? "1" : "0";
					}

					element.addChild("value", value);
				}

				/* ===== selection widgets ===== */
				/* ----- multiple choice list ----- */
				else if ("list-multi".equals(field.type)) {
					Vector checkList = new Vector();
					int count = checkList.size();

					for (int i = 0; i < count; i++) {
						if (((ToggleItem) checkList.elementAt(i)).checked) {
							element.addChild("value",
								(String) field.options.elementAt(i)
							);
						}
					}
				}

				/* ----- single choice list ----- */
				else if ("list-single".equals(field.type)) {
					// A negative selection adds no value element; otherwise the index picks the
					// matching entry of the field's options.
					int selected = ((OptionList) field.widget).selectedValue;
					if (selected >= 0) {
						element.addChild(
							"value", (String) field.options.elementAt(selected)
						);
					}
				}

				/* ===== text input ===== */
				// Open for any type that isn't in selection widget list
				else {
					// Other field types carry a value only when their widget is a
					// MultiTapInputField.
					if (field.widget instanceof MultiTapInputField) {
						element.addChild("value",
							((MultiTapInputField) field.widget).getText()
						);
					}
				}

				if (!element.getName().equals("remove")) {
					action.addContent(element);
				}
				/* ----- "remove": clear the query and send only this element ----- */
				else {
					Vector context = query.children;
					if (context != null) context.removeAllElements();

					query.addContent(element);
					break;
				}
			} // for: each form field on page

			ItemListScreen.showToast(ResourceStrings.searching);
			iq.toString();
			responder.send(iq);

			// After sending, the mail list is emptied and given a back command before this form
			// closes.
			MailList mailList = MailList.getInstance();
			mailList.clearItems();
			mailList.setBackCommandVisible(true);
			/* dismiss this form */
			this.goBack();
		}
	} // method commandAction

	public final void goBack() {
		GameCanvas.getInstance().setScreen(previousScreen);
	}

	// -------------------------------------------------------------------------

	private Vector fields;
	private String from;
	private String ns;
	private String queryId;
	private String node;
	private String sessionId;
	private String queryTag;
	private boolean hasDataForm;

	private StanzaSink responder;

} // DataFormScreen
