/*
 * Loads and saves the contact list as one record. The record holds a contact count, then for each
 * contact the jid, name, group title and subscription as UTF strings, followed by the pending-ask
 * flag. run and save must keep this field order identical. Exceptions are swallowed, so a failed
 * load keeps whatever contacts were added before the failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Roster persister.
 *
 */
final class RosterPersister implements Runnable {
    private final MainForm roster;

    public RosterPersister(MainForm roster) {
        this.roster = roster;
    }

    /** Loads roster. */
    public void run() {
        try {
            roster.resetContacts();

            String name, jid, group, subscription;
            boolean askPending;

            DataInputStream is = RecordStoreUtil.readRecord("roster", 0);

            int len = is.readInt();
            for(int i = 0; i < len; i++) {
                jid = is.readUTF();
                name = is.readUTF();
                group = is.readUTF();
                subscription = is.readUTF();

                askPending = is.readBoolean();

                // Empty strings stand for a missing name and for the default group, matching save,
                // which writes a null name as "".
                if(name.length() == 0)
                    name = null;

                if(group.length() == 0)
                    group = GroupList.defaultGroup;

                roster.addContact(name, jid, group, subscription, askPending);
            }

            is.close();
            // Contacts are sorted once after all have been added, and then the form is told that
            // loading has finished.
            VectorSorter.sortVector(roster.getContacts());

            roster.onRosterLoaded();
        } catch(Exception ignored) {
        }
    }

    /**
     * Persists roster into recordstore.
     */
    public void save() {
        DataOutputStream os = RecordStoreUtil.startWriting();
        try {
            int len = roster.getContacts().size();

            os.writeInt(len);
            for(int i = 0; i < len; i++) {
                BaseEntry c = (BaseEntry)roster.getContacts().elementAt(i);

                os.writeUTF(c.jid);
                os.writeUTF((c.name == null) ? "" : c.name);
                os.writeUTF(c.group.title);
                os.writeUTF(c.subscription);
                os.writeBoolean(c.askPending);
            }

            RecordStoreUtil.saveRecord(os, "roster", 0, true);
        } catch(Exception ignored) {
        }
    }
}
