/*
 * Edits two notification settings, one for mail and one for chat messages, each as a single choice
 * from the same option list. The options offered depend on DeviceUtil.isPlatformSupported: four
 * options, or only sound and none. Each option's position indexes a parallel array of stored
 * values. The screen reads the settings by matching values and saves them by mapping the chosen
 * index back to a value.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class NotificationSettingsScreen extends Menu implements CommandListener {
  private OptionList mailChoice;
  private OptionList chatChoice;
  private static final String[] mailLabels;
  private static final int[] mailValues;
  private static final String[] simpleLabels;
  private static final int[] simpleValues;
  private String[] labels;
  private int[] values;

  static {
    String[] allLabels = new String[4];
    allLabels[0] = ResourceStrings.sound;
    allLabels[1] = ResourceStrings.vibration;
    allLabels[2] = ResourceStrings.vibrationAndSound;
    allLabels[3] = ResourceStrings.noSignals;
    mailLabels = allLabels;
    int[] allValues = new int[4];
    // Stored codes by label position are sound 2, vibration 1, both 3 and none 0. The short list
    // uses the same codes for sound and none.
    allValues[0] = 2;
    allValues[1] = 1;
    allValues[2] = 3;
    allValues[3] = 0;
    mailValues = allValues;
    String[] fewLabels = new String[2];
    fewLabels[0] = ResourceStrings.sound;
    fewLabels[1] = ResourceStrings.noSignals;
    simpleLabels = fewLabels;
    simpleValues = new int[]{2, 0};
  }

  public NotificationSettingsScreen() {
    super(ResourceStrings.notifications, ResourceStrings.saveAction, ResourceStrings.back);
    String label;
    if(DeviceUtil.isPlatformSupported()) {
      this.labels = NotificationSettingsScreen.mailLabels;
      this.values = NotificationSettingsScreen.mailValues;
    }
    else if (!DeviceUtil.isPlatformSupported()) {
      this.labels = NotificationSettingsScreen.simpleLabels;
      this.values = NotificationSettingsScreen.simpleValues;
    }

    AppSettings settings = AppSettings.getInstance();
    int mailSetting = settings.mailNotification;
    int chatSetting = settings.chatNotification;
    this.mailChoice = new OptionList(ResourceStrings.mails);
    this.chatChoice = new OptionList(ResourceStrings.messages);
    int index;
    for(index = 0; index < this.labels.length; ++index) {
      label = this.labels[index];
      this.mailChoice.addOption(index, label);
      this.chatChoice.addOption(index, label);
      // A stored value that is not in the current list, such as 3 with the two-entry list, leaves
      // that choice with no explicit selection.
      if(mailSetting == this.values[index]) {
        this.mailChoice.select(index);
      }

      if(chatSetting != this.values[index]) {
        continue;
      }

      this.chatChoice.select(index);
    }

    this.addItem(this.mailChoice);
    this.addItem(this.chatChoice);
    this.open();
  }

  public final void commandAction(Command command, Displayable displayable) {
    if(command == this.okCommand) {
      AppSettings settings = AppSettings.getInstance();
      // selectedValue serves as an index because each option was added under its position; picking
      // the third entry of the full list saves 3.
      settings.mailNotification = this.values[this.mailChoice.selectedValue];
      settings.chatNotification = this.values[this.chatChoice.selectedValue];
      // The logged text reads like "NOTIFICATION_MAIL=3;NOTIFICATION_CHAT=0".
      AppUsageStats.getInstance().recordEvent(9, "NOTIFICATION_MAIL=" + settings.mailNotification + ";" + "NOTIFICATION_CHAT" + "=" + settings.chatNotification);
      settings.save();
      this.goBack();
      return;
    }

    if (command != this.backCommand) {
      return;
    }

    this.goBack();
  }
}
