/*
 * Drives the soft-key bar, pop-up menus, a timed alert, the item-list cursor and multi-tap typing
 * directly, without booting the application. A headless MicroEmulator device and an empty current
 * MIDlet are installed once. Key codes for the game actions are read from a Canvas, and an
 * off-screen 240 x 320 Graphics is used for painting. The menu tests build their bar through
 * bar(), which records every fired command in the shared fired vector. They then feed keys through
 * handleKey or dispatchKey and check what fired and where the cursor or screen ended up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** Soft keys and pop-up menus (MenuCanvas, CommandList), list navigation, multi-tap typing. */
public class UiCoreTest {
    /**
     * Device-specific codes for the game actions, filled in by setUpDevice; MIDP lets each device
     * map game actions to its own key codes.
     */
    private static int up, down, left, right, fire;
    /**
     * Off-screen graphics shared by every paint call in these tests.
     */
    private static Graphics g;

    /** The device MicroEmulator's Headless runner sets up, for lcdui Font, Image and Canvas. */
    static void createDevice() throws Exception {
        // Headless keeps its EmulatorContext in a non-public field. Reflection reads it from a
        // fresh instance, so a J2SE device can be created without a window.
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
                UiCoreTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    @BeforeClass
    public static void setUpDevice() throws Exception {
        createDevice();
        // Image.createImage finds resources through the current MIDlet's class.
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
        DeviceUtil.applyKeyLayout(0);
        // A blank Canvas used only to size the screen and to ask the device for its game-action
        // codes.
        Canvas keys = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        DeviceUtil.setScreenSize(keys);
        up = keys.getKeyCode(Canvas.UP);
        down = keys.getKeyCode(Canvas.DOWN);
        left = keys.getKeyCode(Canvas.LEFT);
        right = keys.getKeyCode(Canvas.RIGHT);
        fire = keys.getKeyCode(Canvas.FIRE);
        g = Image.createImage(240, 320).getGraphics();
    }

    /**
     * Shared by all tests; bar() empties it, and so does the first test before its second phase.
     */
    private static final Vector fired = new Vector();

    /**
     * Returns a fresh bar whose listener appends each fired command to fired, after clearing what
     * earlier tests left there.
     */
    private static MenuCanvas bar() {
        fired.removeAllElements();
        MenuCanvas bar = new MenuCanvas();
        bar.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                fired.addElement(c);
            }
        });
        return bar;
    }

    @Test
    public void softKeysFireSingleCommandsAndOpenMenusForSeveral() {
        MenuCanvas bar = bar();
        Command open = new Command("Open", Command.SCREEN, 1);
        Command back = new Command("Back", Command.BACK, 100);
        bar.addCommand(open);
        bar.addCommand(back);
        // One command on each side (priority < 100 left, >= 100 right): the soft keys fire them.
        bar.handleKey(MenuCanvas.KEY_SOFT_LEFT);
        bar.handleKey(MenuCanvas.KEY_SOFT_RIGHT);
        // Each soft key fires its side's single command directly, so fired holds Open, then Back.
        assertEquals(2, fired.size());
        assertSame(open, fired.elementAt(0));
        assertSame(back, fired.elementAt(1));

        // Two left commands (priority < 100): the left key opens the menu, DOWN + FIRE picks.
        Command reply = new Command("Reply", Command.SCREEN, 5);
        bar.addCommand(reply);
        fired.removeAllElements();
        // Reply (priority 5) joins Open on the left, so the left key now opens a menu instead of
        // firing.
        bar.handleKey(MenuCanvas.KEY_SOFT_LEFT);
        assertEquals(0, fired.size());
        bar.paint(g);
        // DOWN moves the highlight from Open to Reply.
        bar.handleKey(down);
        bar.paint(g);
        bar.handleKey(fire);
        assertEquals(1, fired.size());
        assertSame(reply, fired.elementAt(0));
        // Picking an entry also closes the menu.
        assertFalse(bar.isActive());

        // A focused text field's model puts the back command (priority 100) in the left list; it
        // is still removed from there.
        bar.setMenuModel(new MultiTapInputField("To", "", 1, 2));
        bar.removeCommand(back);
        // The bar's leftMenu field is read through MidletRunner.field, so the check looks at the
        // list itself.
        assertFalse(((CommandList) MidletRunner.field(bar, "leftMenu")).commands.contains(back));
    }

    @Test
    public void popupMenuReportsToItsHandlerWithWrap() {
        MenuCanvas bar = bar();
        final Vector picked = new Vector();
        Vector items = new Vector();
        items.addElement(new Command("a", Command.SCREEN, 1));
        items.addElement(new Command("b", Command.SCREEN, 2));
        items.addElement(new Command("c", Command.SCREEN, 3));
        // Choices from this menu go to the given CommandHandler rather than to the bar's listener,
        // as the empty fired check below confirms.
        bar.openMenu(items, 0, -1, -1, new CommandHandler() {
            public void onCommand(Command c) {
                picked.addElement(c);
            }
        }, 5, 32);
        bar.paint(g);
        bar.handleKey(up); // wraps to the last entry
        bar.paint(g);
        // The left soft key picks the highlighted entry, c.
        bar.handleKey(MenuCanvas.KEY_SOFT_LEFT);
        assertSame(items.elementAt(2), picked.elementAt(0));
        assertEquals(0, fired.size());
        assertFalse(bar.isActive());
    }

    @Test
    public void answeredTimedAlertLeavesTheListenersScreen() {
        // Binds GameCanvas to the display of the empty MIDlet installed in setUpDevice.
        GameCanvas.setDisplay(Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
        final Rows parent = new Rows(), next = new Rows();
        GameCanvas.getInstance().setScreen(parent);
        TimedAlert alert = new TimedAlert("Delete?", "A mail", parent, new Updatable() {
            public void onConfirmed() {
                GameCanvas.getInstance().setScreen(next);
            }
        });
        alert.total = 5;
        // Accepting makes onConfirmed switch to next. The timer's run afterwards must leave next
        // on screen and not return to parent.
        alert.commandAction(alert.acceptCommand, null);
        alert.run(); // the alert's timer, ending after the answer
        assertSame(next, GameCanvas.getScreen());
    }

    /** Ten rows of 20 px. */
    static class Rows extends ItemListScreen {
        protected int getItemCount() {
            return 10;
        }

        /**
         * Every row is 20 px high, so the 60 px viewport set in the test holds exactly three rows,
         * which the paging checks rely on.
         */
        protected Pane getItem(int i) {
            return new Pane() {
                public int getHeight() {
                    return 20;
                }

                public int getWidth() {
                    return 10;
                }

                public void paint(Graphics g, int y, boolean f) {
                }

                public void activate() {
                }

                public int getBackgroundColor() {
                    return 0xFFFFFF;
                }

                public int getTextColor() {
                    return 0;
                }
            };
        }
    }

    @Test
    public void listCursorMovesPagesAndWraps() {
        Rows list = new Rows();
        // Layout runs before the viewport height is set and before any key is sent.
        list.layoutItems();
        list.viewportHeight = 60;
        list.dispatchKey(down);
        list.dispatchKey(down);
        assertEquals(2, list.cursor);
        list.dispatchKey(up);
        assertEquals(1, list.cursor);
        list.dispatchKey(up);
        list.dispatchKey(up); // wraps from the first row to the last
        assertEquals(9, list.cursor);
        list.dispatchKey(down); // and from the last back to the first
        assertEquals(0, list.cursor);
        // Back on row 0, the list is unscrolled.
        assertEquals(0, list.scrollY);

        list.dispatchKey(right); // one page (60 px = 3 rows) down
        assertEquals(3, list.cursor);
        assertEquals(60, list.scrollY);
        // LEFT pages back up: cursor 3 minus three rows gives 0, and scroll 60 minus 60 gives 0.
        list.dispatchKey(left);
        assertEquals(0, list.cursor);
        assertEquals(0, list.scrollY);

        // With wrap-around off, UP on row 0 stays there instead of jumping to row 9.
        list.setWrapAround(false);
        list.dispatchKey(up);
        assertEquals(0, list.cursor);
    }

    @Test
    public void multiTapKeyCyclesItsCharacters() {
        MultiTapInputField field = new MultiTapInputField("To", "", 1, 2);
        // Three presses of 2 with no other key between them cycle one character to its third
        // letter, c.
        field.keyPressed(Canvas.KEY_NUM2);
        field.keyPressed(Canvas.KEY_NUM2);
        field.keyPressed(Canvas.KEY_NUM2);
        assertEquals("c", field.getText());
        field.keyPressed(Canvas.KEY_NUM3); // another key starts the next character
        assertEquals("cd", field.getText());
        // clearKey deletes the last character, d.
        field.keyPressed(MultiTapInputField.clearKey);
        assertEquals("c", field.getText());

        // Typed keys reach the focused field through its list's last key when it is painted.
        Rows owner = new Rows();
        // One KEY_NUM9 taken on paint adds w, and the owner's last key reads 0 afterwards, so the
        // same key is not typed twice.
        field.setOwner(owner);
        owner.setLastKey(Canvas.KEY_NUM9);
        field.paint(g, 0, true);
        assertEquals("cw", field.getText());
        assertEquals(0, owner.getLastKey());
    }
}
