/*
 * Builds a two-entry popup on the given list screen and acts on the entry chosen. The main form
 * gets a new-contact entry, any other screen gets a search entry, and both get a mood entry.
 * Choosing mood opens a text input whose result comes back through onTextChanged, which stores it
 * in the app state and asks the main form to redraw its mood item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Подменю.
 */
public final class AdditionalMenu implements CommandHandler, TextChangeListener {
    private Command addContactCommand = new Command(ResourceStrings.newContact, Command.SCREEN, 1);
    private Command moodCommand = new Command(ResourceStrings.changeMood, Command.SCREEN, 3);
    private Command searchCommand = new Command(ResourceStrings.findMail, Command.SCREEN, 2);


    public AdditionalMenu(ItemListScreen parent) {
        // This is only the initial capacity; the popup holds exactly two commands.
        int itemsToDisplay = 2;

        Vector cs = new Vector(itemsToDisplay);

        if (parent instanceof MainForm) {
            cs.addElement(addContactCommand);
        } else {
            cs.addElement(searchCommand);
        }
        cs.addElement(moodCommand);
        // The menu passes itself as the handler, so the choice arrives in onCommand.
        parent.showPopup(cs, 0, -1, -1, this, 4, 32);
    }


    public final void onCommand(Command c) {
        if (c == addContactCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_ADD_CONTACT");
            MainForm.getInstance().addContact();
        } else if (c == searchCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_SEARCH");
            MailList.getInstance().startSearch();
        } else if (c == moodCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_CHG_MOOD");
            // The input form opens only when the main form allows a mood change, but the event is
            // recorded either way.
            if (MainForm.getInstance().canChangeMood()) {
                new TextInputForm(ResourceStrings.changeMood, null,
                        256, this, 0);
            }
        }
    }

    //Изменен статус в инпуте.
    public final void onTextChanged(String text) {
        // A null result is stored as empty text, so the mood is never null after an edit.
        if(text == null) text = "";
        AppState.instance.mood = text;
        MainForm mainForm = MainForm.getInstance();
        mainForm.refreshItem(mainForm.moodItem); //Говорим главной форме чтобы обновилась.
    }
}
