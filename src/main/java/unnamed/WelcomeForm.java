package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import midlet.YaOnline;

/**
 * First-run screen: an invitation to log in and a link to the registration page. Log in opens
 * the login form, Exit ends the program.
 */
public final class WelcomeForm extends Menu {
    private final TextItem authItem;
    private final TextItem registerItem;

    public WelcomeForm() {
        super(ResourceStrings.yaOnline, ResourceStrings.login, ResourceStrings.exit);
        HtmlTextBuilder html = new HtmlTextBuilder();
        authItem = new TextItem(null, html.convert(ResourceStrings.authPromptHtml, null), false, getContentWidth());
        registerItem = new TextItem(null, html.convert(ResourceStrings.registerPromptHtml, null), false, getContentWidth());
        addItem(authItem);
        addItem(registerItem);
        showAfterSplash(this);
    }

    /** At start the form follows the splash; later it is shown at once. */
    static void showAfterSplash(ItemListScreen screen) {
        SplashScreen splash = YaOnline.instance.splash;
        if (splash != null && GameCanvas.getScreen() == splash) {
            splash.setNextScreen(screen);
        } else {
            screen.open();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            YaOnline.saveAndExit();
        } else if (command == okCommand) {
            new LoginForm(true);
        }
    }

    public final void selectItem() {
        if (getCurrentItem() == registerItem) {
            String s = ResourceStrings.registerPromptHtml;
            int start = s.indexOf("href='") + 6;
            DeviceUtil.openUrl(s.substring(start, s.indexOf('\'', start)), false);
        } else {
            new LoginForm(true);
        }
    }
}
