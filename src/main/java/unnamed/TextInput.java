/*
 * Draws a labeled one-line field and edits it through a TextEditor, which reports back via
 * onTextChanged. onTextChanged stores the text and tells an optional LengthListener the new
 * length. Flags are TextField constraint bits: UNEDITABLE disables editing and PASSWORD masks the
 * drawn text. isTrue reports whether the field is read-only.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TextInput implements ListItem, TextChangeListener, Checkable {

    public TextInput(String label, String text, int flags) {
        setText(text);
        // A colon is always appended, so a null label becomes "null:" through string
        // concatenation.
        this.label = (label + ':');
        this.style = flags;

        editable = ((flags & TextField.UNEDITABLE) == 0);
        password = ((flags & TextField.PASSWORD) != 0);

        Font font = FontCache.getSmallPlain();
        // The row holds two small-font lines, the label and the field, plus 3 pixels of spacing.
        height = font.getHeight() * 2 + 3;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Null becomes "", so paint can call length() on the stored text.
        if (text == null) {
            text = "";
        }
        this.text = text;
    }

    public void paint(Graphics g, int color, boolean pointerMode) {
        int width = g.getClipWidth();

        Font font = FontCache.getSmallPlain();
        g.setFont(font);

        g.setColor(0xA00000);
        g.drawString(label, 2, 1, 0);

        // The field is drawn one pixel below the label line.
        g.translate(0, font.getHeight() + 1);

        int fieldHeight = font.getHeight();
        int fieldWidth = width - 0 - 2;

        // fill
        if (editable) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, fieldWidth, fieldHeight - 1);
        }

        // frame
        g.setColor(0x888888);
        g.drawRect(0, 0, fieldWidth, fieldHeight - 1);

        // Narrowing the clip keeps long or masked text inside the frame, 2 pixels short of the
        // field width.
        g.clipRect(0, 0, fieldWidth - 1 - 1, fieldHeight);

        g.setColor(0x000000);

        // An empty field shows the hint text instead, which is empty by default.
        if (text.length() == 0) {
            g.drawString(hint, 2, 0, 0);
        } else {
            if (password) {
                // Draws one asterisk per character, spaced by the asterisk width, so only the
                // length is shown.
                for (int i = 0; i < text.length(); i++) {
                    g.drawChar('*', 2 + i * font.charWidth('*'),
                            0, 0);
                }
            } else {
                g.drawString(text, 2, 0, 0);
            }
        }
    }

    public final int getPaddingLeft() {
        return 0;
    }

    public final int getContentWidth() {
        return 0;
    }

    public final int getBackgroundColor() {
        return 0xFFFFFF;
    }

    public final int getItemHeight() {
        return height;
    }

    public void openEditor() {
        if (editable) {
            // Read-only inputs ignore the request; the editor gets the current text, maxLength (50
            // unless changed) and the original flags, and reports back to this object.
            new TextEditor(label, text, maxLength, this, style);
        }
    }

    public void onTextChanged(String s) {
        text = s;

        if (lengthListener != null) {
            // s must be non-null here, because its length is read for the listener.
            lengthListener.onLengthChanged(s.length());
        }
    }

    public final void setReadOnly(boolean readOnly) {
        editable = !readOnly;
    }

    public final boolean isTrue() {
        // Returns true exactly when the field is not editable.
        return (!editable);
    }
    public String text = "";
    public String label, hint = "";
    public LengthListener lengthListener;
    public BaseScreen form;
    public boolean changed = false, editable, password;
    public int maxLength = 50, style;
    public int height;
}
