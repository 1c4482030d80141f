package unnamed;

import java.io.DataOutputStream;

import midlet.YaOnline;

/** The MIDlet with an account stored before it starts: login given, no password saved. */
public class StoredAccountMidlet extends YaOnline {
    public StoredAccountMidlet() {
        Account account = new Account();
        account.login = "alice";
        account.password = "";
        account.save();
        DataOutputStream out = RecordStoreUtil.startWriting();
        try {
            out.writeUTF("");
            out.writeUTF("");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        RecordStoreUtil.saveRecord(out, "appstate", 0, true);
    }
}
