/*
 * Settings menu built from AppSettings: a contacts section with group and offline toggles, a
 * messages section with smiley and image toggles, and a 24-entry clock list preset to the current
 * hour. The OK command copies the toggles back and shifts the stored time offset by the hours the
 * user moved the clock. It then logs the new values, applies and saves the settings, reloads the
 * main form and returns.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SettingsForm extends Menu {
    private AppSettings settings;
    private ToggleItem offlineContactsItem;
    private ToggleItem groupsItem;
    private ToggleItem smilesItem;
    private ToggleItem attachItem;
    private OptionList timeZoneList;

    public SettingsForm() {
        super(ResourceStrings.view, ResourceStrings.saveAction, ResourceStrings.back);
        new Command(ResourceStrings.choose, Command.ITEM, 10);
        settings = AppSettings.getInstance();
        addLabel(ResourceStrings.contacts, -1);
        // Each toggle is read back into the same AppSettings field in commandAction. Keep both sides
        // paired when adding or moving items.
        groupsItem = new ToggleItem(ResourceStrings.showGroups, settings.showGroups);
        addItem(groupsItem);
        offlineContactsItem = new ToggleItem(ResourceStrings.showOffline, settings.showOffline);
        addItem(offlineContactsItem);
        addLabel(ResourceStrings.messages, -1);
        smilesItem = new ToggleItem(ResourceStrings.showSmileys, settings.showSmileys);
        addItem(smilesItem);
        attachItem = new ToggleItem(ResourceStrings.loadImages, settings.loadImages);
        addItem(attachItem);
        timeZoneList = new OptionList(ResourceStrings.setTime);
        // The minute is read once at opening, so at 14:07 the entries run 00:07 to 23:07 and 14:07
        // is selected.
        String minuteStr = StringUtils.padTwoDigits(TimeUtil.currentMinute());
        int currentHour = TimeUtil.currentHour();
        for (int i = 0; i < 24; i++) {
            timeZoneList.addOption(i, new StringBuffer().append(StringUtils.padTwoDigits(i)).append(":").append(minuteStr).toString());
            if (i == currentHour) {
                timeZoneList.select(i);
            }
        }
        addItem(timeZoneList);
        // Opened only after every item has been added.
        open();
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == super.okCommand) {
            settings.showOffline = offlineContactsItem.checked;
            settings.showGroups = groupsItem.checked;
            settings.showSmileys = smilesItem.checked;
            settings.loadImages = attachItem.checked;
            // The difference is taken against the hour at the moment OK is chosen, not the hour
            // when the form opened.
            int selectedHour = timeZoneList.selectedValue;
            int currentHour = TimeUtil.currentHour();
            if (selectedHour != currentHour) {
                // The difference is added without wrapping: with a current hour of 14, choosing 16
                // adds 2, while choosing 3 adds -11.
                settings.locOffset += selectedHour - currentHour;
            }
            AppUsageStats.getInstance().recordEvent(9, 
                new StringBuffer()
                    .append("SHOW_OFFLINE_CONTACTS=")
                    .append(settings.showOffline)
                    .append(";SHOW_GROUPS=")
                    .append(settings.showGroups)
                    .append(";SHOW_SMILES=")
                    .append(settings.showSmileys)
                    .append(";LOAD_ATTACH=")
                    .append(settings.loadImages)
                    .toString()
            );
            // Applied and saved only after every field has been updated; the main form is reloaded
            // afterwards.
            settings.applyTimeZone();
            settings.save();
            MainForm.getInstance().reload();
            goBack();
        } else if (cmd == super.backCommand) {
            // Back leaves without saving. Both paths end by returning through goBack.
            goBack();
        }
    }
}
