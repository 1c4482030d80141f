/*
 * Shows a text box and hands its contents to a TextChangeListener when OK is chosen. Both cancel
 * and OK first restore the screen that was current when the form was built, and cancel skips the
 * listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

// ===========================================================================
/**
 This form prompts the user to enter text and passes it to a callback.
*/
public final class TextInputForm
	implements CommandListener
{

	private InputListener previousScreen;
	private TextChangeListener callback;

	/**
	 Initialises the form's input box.
	 The constructor also assigns the screen to GameCanvas for display.
	*/
	public TextInputForm(String title, String text, int length,
			TextChangeListener callback, int constraints
	) {
		// A negative length means 500 characters, and longer initial text is cut to fit, since the
		// TextBox constructor rejects text above its maximum size.
		if (length < 0) length = 500;
		if (text != null && text.length() > length) {
			text = text.substring(0, length);
		}

		textBox = new TextBox(title, text, length, constraints);

		this.callback = callback;

		textBox.addCommand(cancelCommand);
		textBox.addCommand(okCommand);
		textBox.setCommandListener(this);

		GameCanvas.getInstance();
		previousScreen = GameCanvas.getScreen();
		GameCanvas.getInstance();
		GameCanvas.showDisplayable(textBox);
	}

	private Command okCommand = new Command(
		ResourceStrings.ok, Command.OK, 1
	);
	private Command cancelCommand = new Command(
		ResourceStrings.close, Command.BACK, 99
	);

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == cancelCommand) {
			dismiss();
			return;
		}

		if (cmd == okCommand) {
			// The previous screen is restored before the listener runs, so the listener can still
			// switch screens itself.
			this.dismiss();
			callback.onTextChanged(textBox.getString());
			return;
		}
	}

	private void dismiss() {
		GameCanvas.getInstance().setScreen(previousScreen);
	}

	private TextBox textBox;

} // TextInputForm
