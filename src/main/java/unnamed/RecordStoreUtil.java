package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Utilities to store serialized data in MIDP2 RecordStore.
 */
public final class RecordStoreUtil {
    /**
     * Non-null while a write is in progress. startWriting returns null until saveRecord clears it.
     */
    private static ByteArrayOutputStream buffer;

    /**
     * read record from record store.
     */
    public static DataInputStream readRecord(String rsName, int keyId) {
        // Always reads record 1. Returns null for a missing store, an empty record or any error.
        DataInputStream retValue = null;
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore(rsName, false);
            byte[] rec = r.getRecord(1);
            if (rec.length != 0) {
                retValue = new DataInputStream(new ByteArrayInputStream(rec));
            }
        } catch (Exception ignored) {
        } finally {
            try {
                r.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return retValue;
    }

    /**
     * Returns a new buffer for writing serialized data.
     *
     * @return: stream when permitted
     */
    public static DataOutputStream startWriting() {
        if (buffer != null) {
            return null;
        }
        buffer = new ByteArrayOutputStream();
        return new DataOutputStream(buffer);
    }

    /**
     * finish writing and store serialized data in record store.
     *
     * @param stream: same as startWriting produced.
     */
    public static boolean saveRecord(DataOutputStream stream, String rsName, int keyId, boolean preferOneKeyId) {
        // A caller refused by startWriting must not store (and clear) another writer's buffer.
        if (stream == null) return false;
        ByteArrayOutputStream b = buffer;
        // Cleared first so writing can start again even if this save fails.
        buffer = null;
        byte[] bytes = b.toByteArray();

        try {
            // After deletion, the new store has no record 1. setRecord then throws
            // InvalidRecordIDException, and addRecord creates the record.
            RecordStore.deleteRecordStore(rsName);
        } catch (Exception ignored) {
        }
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore(rsName, true);
        } catch (Exception ignored) {
            return false;
        }
        try {
            try {
                r.setRecord(1, bytes, 0, bytes.length);
            } catch (InvalidRecordIDException ignored) {
                r.addRecord(bytes, 0, bytes.length);
            }
            r.closeRecordStore();
            stream.close();
        } catch (Exception ignored) {
            try { r.closeRecordStore(); } catch (Exception e) {}
            return false;
        }
        return true;
    }
}
