/*
 * Starts the application and shuts it down. The first startApp puts a full-screen canvas on the
 * display, logs the screen size, shows a splash screen and starts a background thread. On that
 * thread, run sets up settings, commands and the screen ring, picks the first form from the stored
 * account state and queues an update check. Later startApp calls only resume the canvas through
 * setSuspended. saveAndExit writes the main form, the account folders, traffic, settings and usage
 * data before ending the MIDlet, and the static instance lets code without a MIDlet reference
 * reach it.
 */
package midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.DeviceUtil;
import unnamed.UpdateChecker;
import unnamed.AppSettings;
import unnamed.TrafficStats;
import unnamed.CommandRouter;
import unnamed.AppState;
import unnamed.AppUsageStats;
import unnamed.AccountInfo;
import unnamed.Account;
import unnamed.SplashScreen;
import unnamed.GameCanvas;
import unnamed.FolderNode;
import unnamed.ScreenRing;
import unnamed.CallbackQueue;
import unnamed.MailList;
import unnamed.MainForm;
import unnamed.LoginForm;
import unnamed.WelcomeForm;

public class YaOnline extends MIDlet implements Runnable {
    /**
     * False until the first startApp has finished its setup; every later startApp call takes the
     * resume branch instead of building the UI again.
     */
    private boolean started;
    /**
     * True after setSuspended(true) until the next setSuspended(false).
     */
    public boolean suspended;
    public static YaOnline instance;
    public SplashScreen splash;

    public YaOnline() {
        // Stored before startApp runs so static code such as saveAndExit can call notifyDestroyed
        // without a reference to the MIDlet.
        instance = this;
    }

    public void pauseApp() {}

    public void startApp() {
        if (started) {
            setSuspended(false);
        } else {
            Display display = Display.getDisplay(this);
            GameCanvas canvas = GameCanvas.getInstance();
            // Full-screen mode is switched on before setScreenSize reads the canvas, so the stored
            // width and height cover the whole screen.
            canvas.setFullScreenMode(true);
            GameCanvas.setDisplay(display);
            display.setCurrent(canvas);
            DeviceUtil.setScreenSize(canvas);
            AppUsageStats.getInstance().recordEvent(9, 
                new StringBuffer()
                    .append("SCR_W=")
                    .append(DeviceUtil.getScreenWidth())
                    .append(";SCR_H=")
                    .append(DeviceUtil.getScreenHeight())
                    .toString()
            );
            // The splash is assigned before the thread starts because run passes it the next
            // screen.
            splash = new SplashScreen();
            GameCanvas.getInstance().setScreen(splash);
            started = true;
            // Startup work runs on its own thread so startApp returns while the splash is showing.
            new Thread(this).start();
        }
    }

    public void run() {
        // Runs first: the memory probe may fill and release the heap and then pause, and the cache
        // limit it sets is read later when maps are opened.
        DeviceUtil.updateCacheLimit();
        AppSettings.getInstance();
        CommandRouter.init();
        registerScreens();
        splash.setNextScreen(MailList.getInstance());
        // A stored password leads straight to the mail list; without one, a welcome form is built
        // when there is no current state and a login form when there is.
        if (Account.hasPassword()) {
            MailList.getInstance().fitCursorByBottom();
        } else if (AppState.current == null) {
            new WelcomeForm();
        } else {
            new LoginForm(true);
        }
        // Called before the enqueue so the static UpdateChecker.instance passed next has been
        // created.
        UpdateChecker.getInstance();
        CallbackQueue.getInstance().enqueue(UpdateChecker.instance, null);
    }

    public static void registerScreens() {
        ScreenRing ring = ScreenRing.getInstance();
        // Clearing first lets this run again without adding the same screens twice; the mail list
        // is added before the main form.
        ring.reset();
        ring.addScreen(MailList.getInstance(), false);
        ring.addScreen(MainForm.getInstance(), false);
    }

    public void destroyApp(boolean unconditional) {
        saveAndExit();
        notifyDestroyed();
    }

    public final void setSuspended(boolean suspend) {
        GameCanvas canvas = GameCanvas.getInstance();
        if (suspend) {
            // A suspend passes null to showDisplayable; a resume puts the current screen back on
            // the canvas only when the app was suspended, so a resume without a prior suspend
            // changes nothing.
            GameCanvas.showDisplayable(null);
        } else if (suspended) {
            canvas.setScreen(GameCanvas.getScreen());
        }
        // Updated last so the branch above sees the previous state.
        suspended = suspend;
    }

    public static void saveAndExit() {
        MainForm mainForm = MainForm.getInstance();
        mainForm.flush();
        mainForm.persist();
        AccountInfo accountInfo = AccountInfo.getInstance();
        RecordStore rs = null;
        try {
            // The store is deleted first so each save starts from an empty store; a failure, for
            // example when no store exists yet, is ignored.
            RecordStore.deleteRecordStore("mailmanager");
        } catch (Exception e) {}
        try {
            rs = RecordStore.openRecordStore("mailmanager", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record layout: for each folder, an int length followed by that many bytes. No
            // folders gives a zero-length record.
            for (int i = 0; i < accountInfo.folders.size(); i++) {
                FolderNode folder = (FolderNode)accountInfo.folders.elementAt(i);
                byte[] folderData = folder.toBytes();
                // Example: two folders of 10 and 20 bytes give 4 + 10 + 4 + 20 = 38 bytes.
                dos.writeInt(folderData.length);
                dos.write(folderData);
            }
            dos.close();
            byte[] foldersData = baos.toByteArray();
            // After the delete the new store is normally empty and the record is added; record 1
            // is overwritten only when the store still holds records.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, foldersData, 0, foldersData.length);
            } else {
                rs.addRecord(foldersData, 0, foldersData.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                // Closing in finally releases the store even when writing failed.
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
        // Runs even when the account save failed, because the errors above are swallowed.
        // The traffic totals live in the settings record (DetailsScreen shows them across runs).
        TrafficStats.getInstance().save();
        AppSettings.getInstance().save();
        AppUsageStats.getInstance().saveToStore(false);
        instance.notifyDestroyed();
    }
}
