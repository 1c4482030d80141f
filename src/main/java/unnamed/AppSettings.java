/*
 * Keeps the user's preferences as one lazily built shared object. getInstance first runs the
 * constructor, which takes defaults from application properties and the detected platform. It then
 * overwrites fields from the persisted "config" record in a fixed order, applies the time offsets
 * and copies showMemory to ItemListScreen. save writes the same sequence of values back, putting
 * constants in the slots that loading reads and discards. Any field added or moved must therefore
 * change both methods at the same position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

import midlet.YaOnline;

public final class AppSettings {
    /**
     * Default 0x64, that is 100; replaced by the stored value when a record loads.
     */
    private int pollPeriod = 0x64;
    /**
     * Field initializers run before the constructor body, so these application properties are read
     * on first creation; a missing or empty property leaves the digit default.
     */
    public char hideKey = getCharProperty("key_hide", '9');
    public char offlinesKey = getCharProperty("key_offlines", '0');
    public boolean showSmileys = true;
    public boolean showOffline = true;
    public boolean notifyEnabled = false;
    public int acceptStrangers = 2;
    public boolean messageEvents = true;
    public boolean focusNewMessage = true;
    public boolean showGroups = true;
    /**
     * Whole hours; the constructor derives it from the platform's raw offset unless the
     * time_gmt_offset property is set.
     */
    private int gmtOffset;
    public int locOffset;
    private boolean keepAlive = true;
    private boolean showMemory = false;
    private int reconnectDelay = 0;
    private int reconnectCount = 0;
    public boolean blinkEnabled = false;
    public int wordWrap = 1;
    public int subscriptionMode = 1;
    private int historyLimit = 0;
    private int pingInterval = 5;
    public boolean confirmDelete = true;
    private int bufferSize = 512;
    public boolean sendReceipts = true;
    public boolean legacyDevice = false;
    public int mailNotification = 3;
    public int chatNotification = 3;
    public boolean loadImages = true;
    public boolean inlineInput = false;
    public String uuid = "";
    public int trafficSent = 0;
    public int trafficReceived = 0;
    /**
     * Set once by getInstance and never reset.
     */
    private static AppSettings instance;

    /**
     * Synchronized so that two first callers cannot each build and load a separate object.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
            DataInputStream dis = null;

            // Any read failure, such as a record shorter than the full layout, ends loading there:
            // fields read so far keep their stored values, the rest keep defaults, and the object
            // is still kept.
            try {
                // A null stream leaves every constructor default in place.
                dis = RecordStoreUtil.readRecord("config", 0);
                if (dis != null) {
                    // Each value read without being stored skips a slot that save fills with a
                    // constant, keeping later fields aligned.
                    dis.readInt();
                    instance.showOffline = dis.readBoolean();
                    dis.readBoolean();
                    dis.readInt();
                    instance.showSmileys = dis.readBoolean();
                    dis.readBoolean();
                    instance.notifyEnabled = dis.readBoolean();
                    instance.sendReceipts = dis.readBoolean();
                    dis.readBoolean();
                    instance.messageEvents = dis.readBoolean();
                    instance.gmtOffset = dis.readInt();
                    instance.locOffset = dis.readInt();
                    instance.pollPeriod = dis.readInt();
                    dis.readBoolean();
                    dis.readBoolean();
                    instance.acceptStrangers = dis.readInt();
                    instance.keepAlive = dis.readBoolean();
                    dis.readBoolean();
                    instance.showMemory = dis.readBoolean();
                    instance.reconnectDelay = dis.readInt();
                    instance.reconnectCount = dis.readInt();
                    instance.showGroups = dis.readBoolean();
                    dis.readInt();
                    dis.readBoolean();
                    instance.blinkEnabled = dis.readBoolean();
                    dis.readBoolean();
                    instance.historyLimit = dis.readInt();
                    instance.pingInterval = dis.readInt();
                    instance.confirmDelete = dis.readBoolean();
                    dis.readUTF();
                    instance.focusNewMessage = dis.readBoolean();
                    instance.bufferSize = dis.readInt();
                    instance.subscriptionMode = dis.readInt();
                    instance.loadImages = dis.readBoolean();
                    instance.inlineInput = dis.readBoolean();
                    instance.uuid = dis.readUTF();
                    instance.mailNotification = dis.readInt();
                    instance.chatNotification = dis.readInt();
                    instance.trafficSent = dis.readInt();
                    instance.trafficReceived = dis.readInt();
                }
            } catch (Exception e) {
                // Ignore
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
            // Runs after loading so the stored offsets, not the defaults, reach TimeUtil.
            instance.applyTimeZone();
            // The list screen reads this flag from its own static field, so the loaded value is
            // copied there.
            ItemListScreen.showMemory = instance.showMemory;
        }
        return instance;
    }

    private AppSettings() {
        // Integer division by 3600000 milliseconds per hour truncates toward zero: a raw offset of
        // 10800000 gives 3, and -12600000 gives -3.
        int defaultGmtOffset = TimeZone.getDefault().getRawOffset() / 3600000;
        locOffset = getIntProperty("time_loc_offset", 0);
        gmtOffset = getIntProperty("time_gmt_offset", defaultGmtOffset);
        // The platform id chooses the key layout and, below, the fire key code handed to
        // ItemListScreen; ids other than 1, 2, 3 and 11 keep -11.
        int platformId = DeviceUtil.getPlatform();
        DeviceUtil.applyKeyLayout(platformId);
        int fireKey = -11;
        // Ids 2 and 11 also load the icon and smiley images at startup and set legacyDevice.
        if (platformId == 2 || platformId == 11) {
            Icons.getInstance();
            SmilesImage.getInstance();
            legacyDevice = true;
            fireKey = 0;
        }

        if (platformId == 1) {
            fireKey = -10;
        }
        // Id 3 additionally changes the back key code.
        if (platformId == 3) {
            fireKey = -10;
            ItemListScreen.backKeyCode = 4096;
        }
        ItemListScreen.fireKeyCode = fireKey;
    }

    /**
     * Writes in exactly the order getInstance reads. An exception while writing is swallowed, and
     * whatever bytes were already written are still passed to saveRecord.
     */
    public final void save() {
        DataOutputStream dos = RecordStoreUtil.startWriting();

        try {
            dos.writeInt(0);
            dos.writeBoolean(showOffline);
            dos.writeBoolean(true);
            dos.writeInt(0);
            dos.writeBoolean(showSmileys);
            dos.writeBoolean(false);
            dos.writeBoolean(notifyEnabled);
            dos.writeBoolean(sendReceipts);
            dos.writeBoolean(false);
            dos.writeBoolean(messageEvents);
            dos.writeInt(gmtOffset);
            dos.writeInt(locOffset);
            dos.writeInt(pollPeriod);
            dos.writeBoolean(true);
            dos.writeBoolean(false);
            dos.writeInt(acceptStrangers);
            dos.writeBoolean(keepAlive);
            dos.writeBoolean(false);
            dos.writeBoolean(showMemory);
            dos.writeInt(reconnectDelay);
            dos.writeInt(reconnectCount);
            dos.writeBoolean(showGroups);
            dos.writeInt(0);
            dos.writeBoolean(true);
            dos.writeBoolean(blinkEnabled);
            dos.writeBoolean(false);
            dos.writeInt(historyLimit);
            dos.writeInt(pingInterval);
            dos.writeBoolean(confirmDelete);
            dos.writeUTF("");
            dos.writeBoolean(focusNewMessage);
            dos.writeInt(bufferSize);
            dos.writeInt(subscriptionMode);
            dos.writeBoolean(loadImages);
            dos.writeBoolean(inlineInput);
            dos.writeUTF(uuid);
            dos.writeInt(mailNotification);
            dos.writeInt(chatNotification);
            dos.writeInt(trafficSent);
            dos.writeInt(trafficReceived);
        } catch (Exception e) {
            // Ignore
        }
        RecordStoreUtil.saveRecord(dos, "config", 0, true);
    }

    /**
     * Pushes both stored offsets to TimeUtil; getInstance calls it once after loading.
     */
    public final void applyTimeZone() {
        TimeUtil.setTimeZone(gmtOffset, locOffset);
    }

    /**
     * A missing property (null) or text that is not a decimal integer makes parseInt throw, and
     * the default is returned: "3" yields 3, "x" yields defaultValue.
     */
    private static int getIntProperty(String name, int defaultValue) {
        try {
            return Integer.parseInt(YaOnline.instance.getAppProperty(name));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Takes only the first character of the property; a null or empty value throws and the default
     * is returned, so "78" yields '7'.
     */
    private static char getCharProperty(String name, char defaultValue) {
        try {
            return YaOnline.instance.getAppProperty(name).charAt(0);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
