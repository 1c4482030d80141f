package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text field edited in place with the phone keypad. A digit key types the first character of
 * its multi-tap entry; pressing the same key again within the multi-tap delay replaces that
 * character by the next one of the entry. Keys reach the field through its owner's last key,
 * which the field takes when it is painted.
 */
public class MultiTapInputField extends LabeledTextField {
    /** Key codes that delete the character before the caret; set by DeviceUtil.applyKeyLayout. */
    public static int clearKey = -8;
    public static int backKey = 8;
    /** Multi-tap delay in tenths of a second; set by DeviceUtil.applyKeyLayout. */
    public static int tapDelay = 8;
    /** Characters of the keys 0-9 for each input mode, read from /keys.txt. */
    public static String[][] multiTapTable;
    /** Deletes the character before the caret. */
    public static Command deleteCharCommand = new Command(ResourceStrings.clear, Command.SCREEN, 150);

    /** Row of multiTapTable used for typing. */
    public int inputMode;
    private int caret;
    private int pendingKey;
    private int tapIndex;
    private long tapTime;
    private boolean modeOnTop;
    private Vector commands;

    /**
     * flags are the LabeledTextField flags (TextField constraints); mode is the starting input
     * mode.
     */
    public MultiTapInputField(String label, String text, int flags, int mode) {
        super(label, text, flags);
        inputMode = mode;
        commands = new Vector();
        commands.addElement(deleteCharCommand);
    }

    public static int nextMode(int mode) {
        return (mode + 1) % multiTapTable.length;
    }

    /** Keys that type their own character, as on a full keyboard. */
    public static boolean isLetterKey(int keyCode) {
        return keyCode > Canvas.KEY_NUM9 || (keyCode >= 32 && keyCode < Canvas.KEY_NUM0 && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR);
    }

    public void setText(String s) {
        super.setText(s);
        caret = getText().length();
        pendingKey = 0;
    }

    /** Commands the soft-key bar shows while this field is focused. */
    public final Vector getCommands() {
        return commands;
    }

    public final void commandAction(Command command) {
        if (command == deleteCharCommand) {
            deleteChar();
            ItemListScreen.repaintScreen();
        }
    }

    /** The label line then shows the name of the input mode. */
    public final void showLabelOnTop() {
        modeOnTop = true;
        showModeLabel();
    }

    public final void showModeLabel() {
        if (modeOnTop) {
            String keys = multiTapTable[inputMode][2];
            label = keys.length() > 3 ? keys.substring(0, 3) : keys;
        }
    }

    public final boolean isAtStart() {
        return caret == 0;
    }

    public final boolean isAtEnd() {
        return caret >= getText().length();
    }

    public final void keyPressed(int keyCode) {
        String text = getText();
        if (keyCode == clearKey || keyCode == backKey) {
            deleteChar();
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            String chars = multiTapTable[inputMode][keyCode - Canvas.KEY_NUM0];
            long now = System.currentTimeMillis();
            if (keyCode == pendingKey && caret > 0 && now - tapTime < tapDelay * 100L) {
                tapIndex = (tapIndex + 1) % chars.length();
                edit(text.substring(0, caret - 1) + chars.charAt(tapIndex) + text.substring(caret), caret);
            } else {
                tapIndex = 0;
                edit(text.substring(0, caret) + chars.charAt(0) + text.substring(caret), caret + 1);
            }
            pendingKey = keyCode;
            tapTime = now;
        } else if (isLetterKey(keyCode)) {
            edit(text.substring(0, caret) + (char) keyCode + text.substring(caret), caret + 1);
        } else {
            pendingKey = 0;
            int action = GameCanvas.getInstance().getGameAction(keyCode);
            if (action == Canvas.LEFT && caret > 0) {
                caret--;
            } else if (action == Canvas.RIGHT && caret < text.length()) {
                caret++;
            }
        }
    }

    private void deleteChar() {
        pendingKey = 0;
        if (caret > 0) {
            String text = getText();
            edit(text.substring(0, caret - 1) + text.substring(caret), caret - 1);
        }
    }

    private void edit(String text, int newCaret) {
        super.setText(text);
        caret = newCaret;
        if (listener != null) {
            listener.onStateChanged(text.length());
        }
    }

    public void paint(Graphics g, int w, boolean selected) {
        int key;
        if (selected && owner != null && (key = owner.getLastKey()) != 0) {
            owner.clearLastKey();
            keyPressed(key);
        }
        String text = getText();
        Font font = FontCache.getSmallPlainFont();
        int width = g.getClipWidth() - 2;
        int height = font.getHeight();
        g.setFont(font);
        g.setColor(0xA00000);
        g.drawString(label, 2, 1, Graphics.TOP | Graphics.LEFT);
        g.translate(0, height + 1);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height - 1);
        g.setColor(0x888888);
        g.drawRect(0, 0, width, height - 1);
        g.clipRect(1, 0, width - 2, height);
        g.setColor(0);
        // Long text is shifted left so the caret stays inside the box.
        int caretX = font.stringWidth(text.substring(0, caret));
        int shift = caretX > width - 6 ? caretX - (width - 6) : 0;
        g.drawString(text.length() == 0 && !selected ? hint : text, 2 - shift, 0, Graphics.TOP | Graphics.LEFT);
        if (selected) {
            g.drawLine(2 - shift + caretX, 1, 2 - shift + caretX, height - 3);
        }
    }
}
