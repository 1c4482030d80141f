/*
 * Builds a contact form for adding a new address or for renaming and regrouping an existing one;
 * on OK it validates the address and passes it to MainForm.subscribe. The constructor decides from
 * the entry's type which case applies and adds only the items needed. A group option list can be
 * swapped for a free-text field to name a new group. The address field reports its state through
 * onStateChanged, which shows or hides the OK command.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class SendMailForm
    extends Menu
    implements ValueListener, ItemStateListener
{
    private LabeledTextField addressField;

    private LabeledTextField nameField;

    private LabeledTextField newGroupField;

    private OptionList groupChoice;

    private ToggleItem requestAuthToggle;

    /**
     * Stays true unless the entry has a type other than 5 or 8; only when it is false are the
     * address field and the auth toggle left out.
     */
    private boolean isNewContact = true;

    private MainForm mainForm = MainForm.getInstance();

    /**
     * Position of groupChoice among the form items, reused by itemStateChanged.
     */
    private int insertIndex;

    public SendMailForm(BaseEntry entry, int mode)
    {
        super(ResourceStrings.newContact);

        Vector groupNames = MainForm.getInstance().groups.getGroupNames();

        addressField = new MultiTapInputField(ResourceStrings.addressHint, null, 1, 2);
        addressField.setListener(this);
        nameField = new MultiTapInputField(ResourceStrings.name, null, 0, 2);
        newGroupField = new LabeledTextField(ResourceStrings.group, null, 0);
        newGroupField.hint = ResourceStrings.enterGroupName;
        groupChoice = new OptionList(ResourceStrings.group);
        requestAuthToggle = new ToggleItem(ResourceStrings.requestAuth, true);

        // An entry of type 5 or 8 is dropped and treated as new input. Any other type is edited in
        // place: it is shown in the header, and OK is replaced by a refresh command. Any
        // exception, such as from a null entry, also drops the entry and removes OK until
        // onStateChanged adds it back.
        try {
            String address = entry.jid;
            addressField.setText(address);

            String nickname = entry.name;
            // In mode 1, a missing nickname defaults to the address itself.
            if (nickname == null && mode == 1) {
                nickname = address;
            }
            nameField.setText(nickname);

            if (entry.getType() != 5 && entry.getType() != 8) {
                super.getHeaderItem().setElementAt(entry, 1);
                super.removeMenuCommand(super.okCommand);
                super.okCommand = new Command(ResourceStrings.refresh, Command.OK, 1);
                super.addMenuCommand(super.okCommand);

                isNewContact = false;
            }
            else {
                entry = null;
            }
        }
        catch (Exception e) {
            entry = null;

            super.removeMenuCommand(super.okCommand);
        }

        int selected = -1;
        String name = "";

        // Preselects the group whose name equals the entry's group title. Without a match, the
        // first group is selected.
        if (entry != null) {
            name = entry.group.title;
        }

        int len = groupNames.size();

        for (int i = 0; i < len; i++) {
            String groupName = (String) groupNames.elementAt(i);

            groupChoice.addOption(i, groupName);

            if (groupName.equals(name)) {
                selected = i;
            }
        }

        if (selected < 0) {
            selected = 0;
        }

        if (isNewContact) {
            super.addItem(addressField);
            addressField.setReadOnly(!isNewContact);
        }

        // Mode 2 leaves out the name field, and mode 1 leaves out the group list further down.
        if (mode != 2) {
            super.addItem(nameField);
        }

        // The placeholder is added last with value -100. A negative selected value means a new
        // group typed into newGroupField.
        groupChoice.addOption(-100, ResourceStrings.newGroupPlaceholder);
        groupChoice.select(selected);
        groupChoice.itemListener = this;
        if (mode != 1) {
            // The index is saved so itemStateChanged can put newGroupField in this slot. In mode 1
            // it stays 0.
            insertIndex = super.addItem(groupChoice);
        }

        if (isNewContact) {
            super.addItem(requestAuthToggle);
        }

        super.open();
    }

    public final void commandAction(Command cmd, Displayable displayable)
    {
        // Address and name are trimmed, with blank text treated as absent. A name equal to the
        // address is dropped, so no separate name is sent.
        if (cmd == super.okCommand) {
            String address = readField(addressField);
            boolean valid;

            if (address != null) {
                String name = readField(nameField);

                if (address.equals(name)) {
                    name = null;
                }

                String group = null;
                // A negative value takes the new-group text, a positive value takes the selected
                // group's text, and 0, the first group, sends group as null.
                int choice = groupChoice.selectedValue;

                if (choice < 0) {
                    group = readField(newGroupField);
                }
                else if (choice > 0) {
                    group = (choice == 0 ? null : groupChoice.getText());
                }

                // A bare user name such as "user" gets the fixed domain appended before
                // validation.
                if (address.indexOf('@') == -1) {
                    address = address + "@portal.example";
                }
                String imAddress = address;

                valid = false;
                if (address != null) {
                    int atPosition = imAddress.indexOf('@');
                    int pathPosition = imAddress.indexOf('/', atPosition);
                    String user = imAddress.substring(0, atPosition);
                    String domain = null;
                    String path = "";

                    if (pathPosition != -1) {
                        domain = imAddress.substring(atPosition + 1, pathPosition);
                        path = imAddress.substring(pathPosition + 1);
                    }
                    else {
                        domain = imAddress.substring(atPosition + 1);
                    }

                    // Validity rests on EmailValidator.isValidJid applied to the full address.
                    if (EmailValidator.isValidJid(imAddress)) {

                        valid = true;
                    }
                }

                if (valid) {
                    // On success, the subscription is sent with the auth toggle's state and the
                    // form returns to the previous screen. Failures open an error form with this
                    // form passed along.
                    mainForm.subscribe(address, name, group, requestAuthToggle.checked);
                    goBack();
                }
                else {
                    new CommandForm(ResourceStrings.invalidAddress, ResourceStrings.invalidAddressChars, this, null);
                }
            }
            else {
                new CommandForm(ResourceStrings.invalidAddress, ResourceStrings.invalidAddressChars, this, null);
            }
        }
        else if (cmd == super.backCommand) {
            goBack();
        }
    }

    /**
     * Returns the trimmed text, or null when the text is null or only whitespace; for example, "
     * " gives null and " a " gives "a".
     */
    private static String readField(LabeledTextField field)
    {
        String text = field.getText();
        if (text == null) {
            return null;
        }

        text = text.trim();
        if (text.length() == 0) {
            return null;
        }

        return text;
    }

    public final void itemStateChanged(Item item)
    {
        int selected = groupChoice.selectedValue;

        // a negative value means "new group": show the free text field instead
        if (selected < 0) {
            // The new-group field takes the slot at insertIndex, replacing groupChoice in the item
            // list.
            items.setElementAt(newGroupField, insertIndex);
        }
    }

    public final void goBack()
    {
        GameCanvas.getInstance().setScreen(super.previousScreen);
    }

    /**
     * Called through ValueListener by the address field: state 0 hides OK, and any other state
     * shows it.
     */
    public final void onStateChanged(int state)
    {
        if (state == 0) {
            super.removeMenuCommand(super.okCommand);
        }
        else {
            super.addMenuCommand(super.okCommand);
        }
    }
}
