/*
 * A list screen with OK and BACK commands whose rows are kept in the items vector. The screen is
 * its own command listener: BACK calls goBack and OK selects the current row. Rows are only
 * appended, addItem returns the new row's index, and text fields are also given this menu as
 * owner. Opening the menu runs the parent's open and then resets the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class Menu extends ItemListScreen implements CommandListener {

    public Vector items;
    public Command backCommand;
    public Command okCommand;

    public Menu(String title, String okLabel, String backLabel) {
        // Priority 1 ranks OK ahead of BACK's 100.
        this.backCommand = new Command(backLabel, Command.BACK, 100);
        this.okCommand = new Command(okLabel, Command.OK, 1);
        setHeaderItem(new ListRow(title));
        this.items = new Vector();
        addMenuCommand(this.backCommand);
        addMenuCommand(this.okCommand);
        setMenuListener(this);
    }

    public Menu(String title) {
        this(title, ResourceStrings.ok, ResourceStrings.back);
    }

    public final Pane getItem(int index) {
        return (Pane) this.items.elementAt(index);
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final int addItem(Pane pane) {
        this.items.addElement(pane);
        // The index returned is the new last position, for example 0 for the first row added.
        return this.items.size() - 1;
    }

    public final int addItem(LabeledTextField field) {
        this.items.addElement(field);
        field.setOwner(this);
        return this.items.size() - 1;
    }

    public final void addLabel(String text, int value) {
        addItem(new SectionItem(text, value));
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            goBack();
            return;
        }
        if (command == this.okCommand)
            selectItem();
    }

    public void selectItem() {
        Pane pane;
        if ((pane = (Pane) getCurrentItem()) != null) {
            // A MultiTapInputField row is not selected directly; a left soft key press is passed
            // to the command handler instead.
            if ((pane instanceof MultiTapInputField)) {
                this.commands.handleKey(MenuCanvas.KEY_SOFT_LEFT);
                return;
            }
            super.selectItem();
        }
    }

    public final void open() {
        super.open();
        reset();
    }
}
