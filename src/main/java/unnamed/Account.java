/*
 * Holds one chat account's connection settings, stores them as a versioned binary record, and
 * builds the socket URL for its connection. hasPassword lazily loads the stored account into the
 * shared AppState, has the controller apply it and refresh the menu, and starts a login when a
 * password was stored. save writes format version 12 with every field. readAccount reads fields
 * according to the version byte, so older records load with defaults for the fields they lack.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Account {
    public String login;
    public String password;
    public String domain = "ya.ru";
    private String host = "xmpp.yandex.ru";
    private int port = 5222;
    public boolean savePassword = true;
    private boolean useSsl;
    private String nickname = "";
    public String resource;
    public int pollTimeout = 200;
    public int pollCount = 1;
    public int maxRetries = 10;
    public String hostAlias = "";
    public boolean useHttpPoll;
    public String proxyHost = "";
    public boolean keepAlive = false;

    public Account() {
        // The resource is the part of the full JID after '/', set here from the device platform.
        resource = new StringBuffer().append("YaOnline.").append(DeviceUtil.getPlatform()).toString();
    }

    /**
     * Has side effects beyond the check: it loads and caches the account on first use, updates the
     * controller, and calls login(0) when the password is non-empty. It returns false when no
     * stored account can be read.
     */
    public static boolean hasPassword() {
        AppState appState = AppState.getInstance();
        if (appState.account == null) {
            appState.account = loadAccount();
        }
        if (appState.account != null) {
            boolean hasPw = appState.account.password.length() > 0;
            appState.controller.applyAccount();
            appState.controller.updateMenu();
            if (hasPw) {
                appState.controller.login(0);
            }
            return hasPw;
        }
        return false;
    }

    /**
     * Returns null only when reading fails before the login is read; a failure later returns the
     * partly read account, with defaults for the fields not reached.
     */
    private static Account readAccount(DataInputStream dis) {
        Account acc = new Account();
        try {
            // fields present depend on the stored format version
            byte ver = dis.readByte();
            acc.login = dis.readUTF();
            acc.password = dis.readUTF();
            // Records older than version 10 keep the default of true.
            if (ver >= 10) {
                acc.savePassword = dis.readBoolean();
            }
            acc.domain = dis.readUTF();
            // the stored host is skipped
            dis.readUTF();
            acc.port = dis.readInt();
            acc.nickname = dis.readUTF();
            acc.resource = dis.readUTF();
            if (ver >= 2) {
                acc.useSsl = dis.readBoolean();
            }
            if (ver >= 7) {
                acc.pollCount = dis.readInt();
                acc.pollTimeout = dis.readInt();
            }
            if (ver >= 8) {
                acc.useHttpPoll = dis.readBoolean();
                // HTTP polling overrides the pollCount and pollTimeout values just read with 1 and
                // 90.
                if (acc.useHttpPoll) {
                    acc.pollCount = 1;
                    acc.pollTimeout = 90;
                }
            }
            if (ver >= 9) {
                acc.proxyHost = dis.readUTF();
            }
            if (ver >= 11) {
                acc.maxRetries = dis.readInt();
                acc.keepAlive = dis.readBoolean();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (acc.login == null) {
            return null;
        }
        return acc;
    }

    public final String getFullJid() {
        return new StringBuffer().append(this.login).append('@').append(this.domain).append('/').append(this.resource).toString();
    }

    public final String getBareJid() {
        return new StringBuffer().append(this.login).append('@').append(this.domain).toString();
    }

    /**
     * Reads record 0 of the account store and returns null when that record is absent or holds no
     * login. If close throws, the account already read is still returned.
     */
    private static Account loadAccount() {
        Account acc = null;
        DataInputStream dis = RecordStoreUtil.readRecord("Yaccntdb", 0);
        if (dis == null) {
            return null;
        }
        try {
            acc = Account.readAccount(dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return acc;
    }

    public final void save() {
        DataOutputStream dos = RecordStoreUtil.startWriting();
        // writeUTF throws on a null string, so a missing host is written as empty.
        if (host == null) {
            host = "";
        }
        try {
            // Version 12 is above every threshold readAccount tests (the highest is 11), so every
            // field written here is read back.
            dos.writeByte(12);
            dos.writeUTF(login);
            // With savePassword off an empty password is stored, so after a reload hasPassword
            // returns false and no automatic login starts.
            dos.writeUTF(savePassword ? password : "");
            dos.writeBoolean(savePassword);
            dos.writeUTF(domain);
            dos.writeUTF(host);
            dos.writeInt(port);
            dos.writeUTF(nickname);
            dos.writeUTF(resource);
            dos.writeBoolean(useSsl);
            dos.writeInt(pollCount);
            dos.writeInt(pollTimeout);
            dos.writeBoolean(useHttpPoll);
            dos.writeUTF(proxyHost);
            dos.writeInt(maxRetries);
            dos.writeBoolean(keepAlive);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RecordStoreUtil.saveRecord(dos, "Yaccntdb", 0, true);
    }

    /**
     * An empty nickname is reported as null.
     */
    public final String getNickname() {
        if (this.nickname.length() == 0) {
            return null;
        }
        return nickname;
    }

    public final XmppConnection createConnection() {
        StringBuffer url = new StringBuffer();
        if (host != null) {
            if (host.length() > 0) {
                url.append(host);
            } else {
                url.append(domain);
            }
        }
        url.append(':');
        url.append(useSsl ? port + 1 : port);
        url.insert(0, useSsl ? "ssl://" : "socket://");
        return new XmppConnection(this, url.toString());
    }

    /**
     * Returns null when HTTP polling is off.
     */
    private String getHttpPollUrl() {
        return useHttpPoll ? "http://xmpp.yandex.ru:8080/http-poll/" : null;
    }

    public final String toString() {
        return getFullJid();
    }
}
