/*
 * Collects usage events as flat triples of timestamp, type code and message, sends them to a
 * statistics server as gzipped XML, and keeps unsent ones in the record store "app_stat".
 * getInstance creates the singleton, reloads saved triples, flushes them at once and rewrites the
 * store. recordEvent appends to entries and calls flush once it holds more than 225 elements.
 * flush moves entries into batch and queues this object; invoke later drains batch, posts it with
 * up to three tries and clears it. entries, batch and brakeFlag are shared between these paths,
 * and a triple is always added and removed as three consecutive Vector elements.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Сохранение статистики использования приложения.
 */
public final class AppUsageStats implements Callback {
    private static AppUsageStats instance;

    private HttpClient connection = new HttpClient();
    /**
     * Flat list with three elements per entry: String timestamp, Integer type, String message. The
     * initial capacity of 300 fits 100 entries.
     */
    private Vector entries;
    /**
     * Holds the entries handed over by flush. invoke drains it and clears it after its send
     * attempts.
     */
    private Vector batch;
    /**
     * Read from the first byte of the stored record, passed to the first flush in getInstance,
     * then reset to false.
     */
    private boolean brakeFlag;
    private boolean enabled;
    /**
     * One switch per event type, 11 slots for types 0 to 10; the constructor sets all of them to
     * true.
     */
    private boolean[] enabledTypes;

    /**
     * Set by the first recorded event; together with sendTime from flush it gives the totaltime in
     * seconds.
     */
    private long startTime = 0;
    private long sendTime = 0;

    public synchronized static AppUsageStats getInstance() {
        if (instance == null) {
            // instance is assigned before loading because the addEntry and flush calls below go
            // through it.
            instance = new AppUsageStats();
            RecordStore r = null;
            try {
                r = RecordStore.openRecordStore("app_stat", true);
                // Record 1 holds a boolean followed by repeated triples of UTF time, int type and
                // UTF message.
                if (r.getNumRecords() != 0) {
                    byte[] b = r.getRecord(1);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                    instance.brakeFlag = dis.readBoolean();
                    try {
                        // No count is stored: reading goes on until readUTF or readInt throws at
                        // the end of the data, which ends the loop and closes the stream.
                        while (true) {
                            final String time = dis.readUTF();
                            final int type = dis.readInt();
                            final String message = dis.readUTF();
                            addEntry(instance.entries, time, type, message);
                        }
                    } catch (Throwable ignored) {
                        dis.close();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    if (r != null) {
                        r.closeRecordStore();
                    }
                } catch (RecordStoreException ignored) {
                }
            }
            // Queues whatever was restored with the stored flag, then resets the flag and rewrites
            // the store with true as its leading boolean; entries is a fresh empty list after
            // flush, so no triples are written.
            instance.flush();
            instance.brakeFlag = false;
            instance.saveToStore(true);
        }
        return instance;
    }

    private AppUsageStats() {
        entries = new Vector(300);
        enabledTypes = new boolean[11];
        // One random id per instance; every batch sent by invoke carries it.
        sessionId = randomSessionId();
        for (int i = 0; i < enabledTypes.length; i++) {
            enabledTypes[i] = true;
        }
        enabled = true;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * type must lie in 0..10, because enabledTypes is indexed without a range check. With three
     * elements per entry, 75 entries make 225 and do not flush; the 76th makes 228, which is above
     * 225 and triggers flush.
     */
    public synchronized void recordEvent(int type, String message) {
        if (enabled && enabledTypes[type]) {
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            String timestamp = TimeUtil.formatCompactStamp();
            addEntry(entries, timestamp, type, message);
            if (entries.size() > 225) {
                flush();
            }
        }
    }

    /**
     * Swaps in a new empty list so recording can continue while invoke works on batch; sendTime
     * marks the end of the period being sent.
     */
    private synchronized void flush() {
        batch = entries;
        entries = new Vector(300);
        sendTime = System.currentTimeMillis();
        // The current brakeFlag travels as a Boolean and reaches invoke as its value argument.
        CallbackQueue.getInstance().enqueue(instance, new Boolean(brakeFlag));
    }

    /**
     * Send app usage statistics to server.
     */
    public void invoke(Object value) {
        try {
            if (!batch.isEmpty()) {
                // A null value counts as false.
                boolean brake = value == null ? false : ((Boolean) value).booleanValue();
                Vector messages = batch;
                StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"windows-1251\" ?>");
                buffer.append("<session id=\"" + sessionId + "\" ");
                AppSettings.getInstance();
                buffer.append("uuid=\"" + AppSettings.getInstance().uuid + "\" ");
                buffer.append("app_version=\"" + "1.10" + "\" ");
                buffer.append("app_platform=\"" + "midp2ss" + "\" ");
                buffer.append("build_number=\"" + "7777" + "\">\n");
                // l is fixed before the loop because pollEntry shrinks messages by three on each
                // pass.
                for (int l = messages.size() / 3, i = 0; i < l; i++) {
                    Object[] e = pollEntry(messages);
                    String time = (String) e[0];
                    Integer type = (Integer) e[1];
                    String message = (String) e[2];
                    buffer.append("<i t=\"").append(time).append("\" c=\"").append(type.toString()).append("\">").append(message).append("</i>\n");
                }
                if (brake) {
                    buffer.append("<brake />\n");
                }
                // Milliseconds become whole seconds, e.g. 95400 ms gives 95.
                long totalTime = (sendTime - startTime) / 1000;
                buffer.append("<totaltime>").append(totalTime).append("</totaltime>\n");
                buffer.append("</session>");
                byte[] content = GzipUtil.compress(buffer.toString().getBytes());
                // Up to three attempts, with a one-second pause after each failure; setting tries
                // to -1 on success ends the loop.
                int tries = 3;
                while (tries > 0) {
                    tries--;
                    try {
                        TrafficStats.getInstance().addSent(content.length);
                        byte[] sent = connection.request("http://stats.example/app/uiactionslog", content, 1);
                        String responseStr = new String(sent);
                        new StringBuffer().append("app usage stat sent: ").append(responseStr);
                        tries = -1;
                    } catch (Exception ignored) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ignored1) {}
                    }
                }
                // Cleared whether or not a send succeeded.
                batch = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes and returns the first three elements as one entry, or null when the list is empty;
     * the list size must be a multiple of three.
     */
    private static Object[] pollEntry(Vector messages) {
        if (!messages.isEmpty()) {
            Object[] e = new Object[3];
            for (int i = 0; i < 3; i++) {
                e[i] = messages.elementAt(0);
                messages.removeElementAt(0);
            }
            return e;
        }
        return null;
    }

    private static void addEntry(Vector messages, String timestamp, int type, String message) {
        messages.addElement(timestamp);
        messages.addElement(new Integer(type));
        messages.addElement(message);
    }

    public void enableType(int type) {
        if (type >= 0 && type < enabledTypes.length) {
            enabledTypes[type] = true;
        }
    }

    private String sessionId;

    /**
     * Replaces the store with a single record holding the brake flag and then entries taken from
     * the front of entries with pollEntry, in the same triple format getInstance reads.
     */
    public void saveToStore(boolean brake) {
        RecordStore r = null;
        try {
            // Deleting first makes the record written below the store's only one; a failure here,
            // such as a store that does not exist yet, is ignored.
            RecordStore.deleteRecordStore("app_stat");
        } catch (Exception ignored) {
        }
        try {
            r = RecordStore.openRecordStore("app_stat", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(brake);
            for (Enumeration items = entries.elements(); items.hasMoreElements();) {
                Object[] e = pollEntry(entries);
                dos.writeUTF((String) e[0]);
                dos.writeInt(((Integer) e[1]).intValue());
                dos.writeUTF((String) e[2]);
            }
            dos.close();
            byte[] data = baos.toByteArray();
            if (r.getNumRecords() > 0) {
                r.setRecord(1, data, 0, data.length);
            } else {
                r.addRecord(data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (r != null) {
                    r.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {}
        }
    }

    /**
     * Builds 16 pseudo-random bytes and renders them through toHex as a 32-character id.
     */
    private static String randomSessionId() {
        byte[] buffer = new byte[16];
        Random rand = new Random();
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (rand.nextInt() % 128);
        }
        return toHex(buffer);
    }

    /**
     * Sixteen letters, one per nibble value, so ids use only the letters a to p.
     */
    private final static char[] HEX_DIGITS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p'};

    private static String toHex(byte[] bytes) {
        char[] tmp = new char[bytes.length << 1];
        int n = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Example: byte 0x3A gives HEX_DIGITS[3] 'd' and HEX_DIGITS[10] 'k'.
            tmp[n++] = HEX_DIGITS[(bytes[i] >>> 4) & 0x0f];
            tmp[n++] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(tmp);
    }
}
