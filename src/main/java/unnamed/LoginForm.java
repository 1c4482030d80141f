/*
 * Builds a two-field account form prefilled from the stored account. On OK it splits the login at
 * '@', saves the account and the app state, then restarts the main form's connection with the new
 * details.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import midlet.YaOnline;

/**
 * Login and password of the account. OK stores the account and logs in; an empty login is
 * refused. At start Back ends the program, otherwise it returns to the previous screen.
 */
public final class LoginForm extends Menu {
    private final boolean atStart;
    private final LabeledTextField loginField;
    private final LabeledTextField passwordField;

    public LoginForm(boolean atStart) {
        super(ResourceStrings.connection, ResourceStrings.ok, atStart ? ResourceStrings.exit : ResourceStrings.back);
        this.atStart = atStart;
        Account account = AppState.account;
        loginField = new LabeledTextField(ResourceStrings.login, account == null ? null : account.login, TextField.ANY);
        passwordField = new LabeledTextField(ResourceStrings.password, account == null ? null : account.password, TextField.PASSWORD);
        addItem(loginField);
        addItem(passwordField);
        WelcomeForm.showAfterSplash(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            if (atStart) {
                YaOnline.saveAndExit();
            } else {
                goBack();
            }
        } else if (command == okCommand) {
            login();
        }
    }

    private void login() {
        // Only the login is trimmed; the password is stored exactly as typed.
        String login = loginField.getText().trim();
        if (login.length() == 0) {
            new CommandForm(ResourceStrings.invalidLogin, ResourceStrings.loginIncorrect, this, null);
            return;
        }
        Account account = AppState.account;
        if (account == null) {
            account = new Account();
        }
        int at = login.indexOf('@');
        if (at >= 0) {
            account.domain = login.substring(at + 1);
            login = login.substring(0, at);
        }
        account.login = login;
        account.password = passwordField.getText();
        account.save();
        AppState.account = account;
        AppState.getInstance().save();

        showToast(ResourceStrings.loggingIn);
        MainForm mainForm = MainForm.getInstance();
        // shutdown must come first: it sets the connection to null, and reconnect does nothing
        // while a connection exists. applyAccount then loads the cached roster before login(0)
        // sets status 0 and reconnects.
        mainForm.shutdown();
        mainForm.applyAccount();
        mainForm.login(0);
        ScreenRing.getInstance().showScreen(MailList.getInstance());
    }
}
