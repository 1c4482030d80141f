package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// ===========================================================================/
/**
 Text editor for writing a message to a contact.
*/
public final class BugReportForm
	implements Callback, CommandListener
{

	ChatScreen controller;
	TextBox textBox;

	/**
	 Shows a text box for the given contact, prefilled with the given text.
	*/
	public BugReportForm(BaseEntry contact, String replyText) {
		source = contact;

		GameCanvas.getInstance();
		controller = (ChatScreen) GameCanvas.getScreen();

		textBox = new TextBox(contact.toString(), null, 500, TextField.ANY);
		try {
			// setMaxSize returns the size the device actually granted, which may be below 4096.
			int maxLength = textBox.setMaxSize(4096);
			if (replyText != null) {
				if (replyText.length() > maxLength) {
					replyText = replyText.substring(0, maxLength - 1);
				}
				textBox.setString(replyText);
			}
		} catch (Exception e) {
			// Any failure while sizing or filling the box replaces its content with this
			// placeholder.
			textBox.setString("<send bugreport>");
		}

		/* ===== setCommandListener ===== */
		textBox.addCommand(cancelCommand);
		textBox.addCommand(menuCommand);
		textBox.addCommand(sendCommand);
		textBox.setCommandListener(this);

		// Only contacts of type 4 get the submit command.
		if (contact.type == 4) {
			textBox.addCommand(submitCommand);
		}

		// At this point text and savedText are null and keepDraft is true.
		this.invoke(null);

		boolean blinkEnabled = AppSettings.getInstance().blinkEnabled;
		textBox.setConstraints(blinkEnabled? TextField.INITIAL_CAPS_SENTENCE : TextField.ANY);
		AppSettings.getInstance().blinkEnabled = blinkEnabled;

		GameCanvas.getInstance();
		GameCanvas.showDisplayable(textBox);
	}

	private Command cancelCommand
		= new Command(ResourceStrings.cancel, Command.BACK, 100);
	private Command sendCommand
		= new Command(ResourceStrings.send, Command.OK, 1);
	private Command menuCommand
		= new Command(ResourceStrings.smileys, Command.SCREEN, 2);
	private Command submitCommand
		= new Command(ResourceStrings.sentShort, Command.SCREEN, 10);

	public final void commandAction(Command cmd, Displayable d) {
		text = textBox.getString();
		int caretPosition = textBox.getCaretPosition();

		// On platform 3 the caret position is not used; text is taken as inserted at the end.
		if (DeviceUtil.getPlatform() == 3) {
			caretPosition = -1;
		}
		if (caretPosition < 0) caretPosition = text.length();

		// Empty text becomes null, which is what the branches below and invoke() test for.
		if (text.length() == 0) text = null;

		/* ----- copy text into the chat input ----- */
		if (cmd == cancelCommand) {
			// text is cleared after copying, so invoke() will not blank the chat input again.
			keepDraft = false;
			controller.setInputText(text);
			text = null;
		}

		/* ----- submit ----- */
		else if (cmd == submitCommand) {
			if (text == null) return; // empty text
			// Moves the text to savedText; a null text means invoke() leaves the chat input as
			// is.
			savedText = this.text;
			text = null;
		}

		/* ----- ignored when empty ----- */
		else if (cmd == sendCommand) {
			// Send with non-empty text falls through and keeps text, so invoke() sends it and
			// clears the chat input.
			if (text == null) return; // empty text
		}

		/* ----- show menu ----- */
		else if (cmd == menuCommand) {
			new IconGrid(this, caretPosition);
			return;
		}

		// The chat screen is restored first; invoke() then runs later from the queue.
		GameCanvas.getInstance().setScreen(controller);

		CallbackQueue.getInstance().enqueue(this, null);
	}

	private String text;
	private String savedText;
	private boolean keepDraft = true;

	public final void invoke(Object userData) {
		controller.sendMessage(source, savedText, text, keepDraft);
		if (text != null) controller.setInputText("");

		ItemListScreen.repaintScreen();
	}

	private BaseEntry source;

} // BugReportForm
