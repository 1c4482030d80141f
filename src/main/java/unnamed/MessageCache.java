/*
 * Caches XmlElements by string key in a record store, with a most-recent-first list of key and
 * record-id pairs kept in a second store. put serializes the element to UTF-8, writes or
 * overwrites its record, moves the key to the front, deletes the oldest records past the limit and
 * saves the list. get finds the record id, reads the bytes and parses them back; the parser
 * reports the element through onElement, and loadRecord collects it from pending. The single
 * instance loads the list when created.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class MessageCache extends XmlBuilder {

    /**
     * Counts Vector slots, not entries: each key takes two slots, so 80 keeps 40 cached elements.
     */
    private static int MAX_INDEX_SLOTS = 80;

    private static MessageCache instance;

    // pairs of key and record id, most recent first
    private Vector index = new Vector(MAX_INDEX_SLOTS);

    private static final String CACHE_STORE = "mcache";
    private static final String INDEX_STORE = "mcindex";

    /**
     * Set by onElement during a parse and cleared by loadRecord once it takes the element.
     */
    public XmlElement pending;

    public static synchronized MessageCache getInstance() {
        if (instance == null) {
            instance = new MessageCache();
        }

        return instance;
    }

    private MessageCache() {
        loadIndex();
    }

    private void removeKey(String key) {
        for (int i = 0; i < index.size(); i += 2) {
            if (!key.equals(index.elementAt(i))) {
                continue;
            }
            
            index.removeElementAt(i);
            index.removeElementAt(i);
        }
    }

    public final void put(String key, XmlElement element) {
        // Existing record id for the key, or -1 when it is new.
        int contentIdx = indexOf(key);
        
        // A cached element under an unknown key returns -1 here, so nothing is stored.
        if ((contentIdx = saveRecord(element, contentIdx)) < 0) {
            return;
        }
    
        removeKey(key);
    
        // Removing any old pair first and inserting at slot 0 moves the key to the front.
        index.insertElementAt(key, 0);
        index.insertElementAt(new Integer(contentIdx), 1);
        
        trimCache();
    
        saveIndex();
    }

    private int indexOf(String s) {
        for (int i = 0; i < index.size(); i += 2) {
            if (!s.equals(index.elementAt(i))) {
                continue;
            }

            return ((Integer)index.elementAt(i + 1)).intValue();
        }

        return -1;
    }

    public final Object get(String s) {
        int i;
        if ((i = indexOf(s)) >= 0) {
            return loadRecord(i);
        }

        return null;
    }

    private void saveIndex() {
        int i;
        DataOutputStream dos = RecordStoreUtil.startWriting();
        
        try {
            // Writes the slot count, twice the number of pairs, which loadIndex counts down by 2.
            dos.writeInt(index.size());
            for (i = 0; i < index.size(); i += 2) {
                dos.writeUTF((String)index.elementAt(i));
                dos.writeInt(((Integer)index.elementAt(i + 1)).intValue());
            }

            RecordStoreUtil.saveRecord(dos, INDEX_STORE, 0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadIndex() {
        DataInputStream dis;
        if ((dis = RecordStoreUtil.readRecord(INDEX_STORE, 0)) != null) {
            try {
                int i = dis.readInt();

                while (i > 0) {
                    index.addElement(dis.readUTF());
                    index.addElement(new Integer(dis.readInt()));
                    i -= 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected final void onElement(XmlElement element) {
        pending = element;
    }

    private XmlElement loadRecord(int contentIdx) {
        try {
            RecordStore rs;
            byte[] byteArr;

            // Opened without create, so a missing store throws and null is returned.
            rs = RecordStore.openRecordStore(CACHE_STORE, false);
            byteArr = rs.getRecord(contentIdx);
            rs.closeRecordStore();

            if (byteArr == null) {
                return null;
            }

            // the parser hands the parsed element back through onElement
            new XmlParser(this).parse(byteArr, byteArr.length);

            XmlElement xmlelement = pending;
            pending = null;
            // Marked so that putting this element again skips rewriting its record.
            xmlelement.setAttribute("cached", "1");
    
            return xmlelement;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void trimCache() {
        try {
            RecordStore rs;
            rs = RecordStore.openRecordStore(CACHE_STORE, false);

            // The last slot holds the oldest pair's record id; shrinking by 2 drops that pair
            // before its record is deleted.
            while (index.size() > MAX_INDEX_SLOTS) {
                Integer recordId = (Integer)index.lastElement();
                index.setSize(index.size() - 2);

                rs.deleteRecord(recordId.intValue());
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int saveRecord(XmlElement element, int contentIdx) {
        if (element.getAttribute("cached") != null) {
            return contentIdx;
        }

        StringBuffer sb = new StringBuffer();

        element.appendTo(sb);
        sb = StringUtils.toUtf8(sb);

        int sz = sb.length();
        // Each char is narrowed to its low 8 bits to fill the byte array.
        byte[] byteArr = new byte[sz];
        for (int i = 0; i < sz; ++i) {
            byteArr[i] = (byte)sb.charAt(i);
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(CACHE_STORE, true);
            // Record ids start at 1, so a positive id overwrites an existing record and -1 adds a
            // new one.
            if (contentIdx > 0) {
                rs.setRecord(contentIdx, byteArr, 0, byteArr.length);
            } else {
                contentIdx = rs.addRecord(byteArr, 0, byteArr.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ce) {
            }
            // On failure -1 makes put return without touching the index.
            return -1;
        }

        return contentIdx;
    }
}
