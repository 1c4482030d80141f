package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The program's stored state: the account in use, the start folder of the mail list and the own
 * mood. The state is stored once an account has logged in; without it the first start shows the
 * welcome form.
 */
public final class AppState {
    public static AppState instance;
    /** The state read from the store at start; null when none was stored yet. */
    public static AppState current;
    /** The account in use (read from the store by Account.hasPassword or entered in LoginForm). */
    public static Account account;
    /** The contact list that logs the account in. */
    public MainForm controller;
    public String startFolder = "";
    public String mood = "";

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    private AppState() {
        DataInputStream in = RecordStoreUtil.readRecord("appstate", 0);
        if (in == null) {
            return;
        }
        try {
            startFolder = in.readUTF();
            mood = in.readUTF();
            in.close();
            current = this;
        } catch (Exception e) {
        }
    }

    public final void save() {
        DataOutputStream out = RecordStoreUtil.startWriting();
        try {
            out.writeUTF(startFolder);
            out.writeUTF(mood);
        } catch (Exception e) {
        }
        RecordStoreUtil.saveRecord(out, "appstate", 0, true);
        current = this;
    }
}
