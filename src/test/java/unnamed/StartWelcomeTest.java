package unnamed;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

/** Start with no stored account: splash, then the welcome form; its Exit saves and ends. */
public class StartWelcomeTest {
    @Test
    public void splashGivesWayToWelcomeFormAndExitSavesAndEnds() throws Exception {
        MidletRunner.boot("midlet.YaOnline");
        Assert.assertTrue(GameCanvas.getScreen() instanceof SplashScreen);
        MidletRunner.waitForScreen(WelcomeForm.class);

        // The welcome form's right soft key is Exit.
        MidletRunner.press(MenuCanvas.KEY_SOFT_RIGHT);
        MidletRunner.waitFor("MIDlet destroyed", new MidletRunner.Condition() {
            public boolean holds() {
                return MidletRunner.midletEnded();
            }
        });
        RecordStore folders = RecordStore.openRecordStore("mailmanager", false);
        Assert.assertEquals(1, folders.getNumRecords());
        folders.closeRecordStore();
        RecordStore.openRecordStore("roster", false).closeRecordStore();
    }
}
