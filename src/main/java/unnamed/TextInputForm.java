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

	private InputListener controller;
	private CommandListener2 callback;

	/**
	 Initialises the form's input box.
	 The constructor also assigns the screen to GameCanvas for display.
	*/
	public TextInputForm(String title, String text, int length,
			CommandListener2 callback, int constraints
	) {
		// A negative length selects the default of 500 characters.
		if (length < 0) length = 500;
		// TextBox rejects initial text longer than its maximum size, so the text is cut first.
		if (text != null && text.length() > length) {
			text = text.substring(0, length);
		}

		textBox = new TextBox(title, text, length, constraints);

		this.callback = callback;

		textBox.addCommand(cancelCommand);
		textBox.addCommand(okCommand);
		textBox.setCommandListener(this);

		GameCanvas.getInstance();
		// The current screen is captured before the text box is shown, so dismiss() returns to it.
		controller = GameCanvas.getScreen();
		GameCanvas.getInstance();
		GameCanvas.showDisplayable(textBox);
	}

	private Command okCommand = new Command(
		UiText.ok, Command.BACK, 99
	);
	private Command cancelCommand = new Command(
		UiText.close, Command.OK, 1
	);

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == okCommand) {
			dismiss();
			return;
		}

		if (cmd == cancelCommand) {
			// The screen is restored before the callback, so the callback may show another screen.
			this.dismiss();
			callback.accept(textBox.getString());
			return;
		}
	}

	private void dismiss() {
		GameCanvas.getInstance().setScreen(controller);
	}

	private TextBox textBox;

} // TextInputForm
