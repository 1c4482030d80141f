/*
 * Abstract modal box that installs itself as the GameCanvas screen when built and draws a centred
 * bubble holding a bold title, a plain message and, when total is positive, a progress bar filled
 * in the ratio progress/total. Title and message are wrapped into lines once, on the first paint,
 * and the box width comes from the widest wrapped line. Key presses that reach onKeyPressed go to
 * the menu, which reports commands back to this box; subclasses decide what each command does.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class MessageBox extends InputListener implements CommandListener {
    public String message;
    public InputListener parent;
    public String title;
    public Vector lines;
    public int maxWidth;
    public int boxWidth;
    public int titleLines;
    public Font font;
    public Updatable listener;
    public int padding = 6;
    public int progress;
    public int total;

    public MenuCanvas menu = new MenuCanvas();

    public MessageBox(String title, String message, InputListener parent) {
        InputListener target;
        // With a null parent, the screen shown at construction time becomes the parent. It is read
        // before setScreen replaces it with this box.
        if (parent != null) {
            target = parent;
        } else {
            GameCanvas.getInstance();
            target = GameCanvas.getScreen();
        }

        this.parent = target;
        this.title = title;
        this.message = message;
        menu.setCommandListener(this);
        GameCanvas.getInstance().setScreen(this);
    }


    public void paintContent(Graphics g) {
        int width;
        int lineHeight;

        width = g.getClipWidth();
        int screenHeight = g.getClipHeight();
        // Lines wrap 20 pixels narrower than the clip, and the box then adds 16 to the widest
        // width wrapText returned. For example, a 240-pixel clip wraps at 220, and a widest line
        // of 180 gives a 196-pixel box.
        maxWidth = width - 20;


        // Wrapping runs only once. Later changes to title or message are not wrapped again.
        if (lines == null) {
            font = FontCache.getMediumBoldFont();
            lines = new Vector();
            boxWidth = StringUtils.wrapText(title, font, lines, maxWidth);
            font = FontCache.getMediumPlainFont();
            // Lines before this index come from title and are drawn bold. Lines appended from
            // message follow in plain.
            titleLines = lines.size();
            boxWidth = Math.max(
                    boxWidth,
                    StringUtils.wrapText(message, font, lines, maxWidth));
            boxWidth += 16;
        }


        // One font's height serves every line. That is the plain font after the first wrapping,
        // and on later paints whichever font the previous paint's loop set last.
        lineHeight = lines.size() * font.getHeight();
        if (total > 0) {
            // With padding 6, the bar adds 12 pixels. For example, 3 lines of 15 pixels give 57,
            // and the bar starts at 45 with 6 pixels free under it.
            lineHeight += padding * 2;
        }


        g.translate((width - boxWidth) / 2,
                        (screenHeight - lineHeight) / 2);


        BubbleRenderer.drawBubbleFrame(g, lineHeight, boxWidth, 1);


        for (int i = 0; i < lines.size(); i++) {

            String l = (String) lines.elementAt(i);
            font = i < titleLines ? FontCache.getMediumBoldFont()
                                      : FontCache.getMediumPlainFont();

            g.setFont(font);

            int top = i * font.getHeight();
            int lineCenter = (g.getClipWidth() - font.stringWidth(l)) / 2;

            g.setColor(0);
            g.drawString(l, lineCenter, top, Graphics.TOP|Graphics.LEFT);
        }

        if (total > 0) {
            int barTop = lineHeight - 2 * padding;

            g.setColor(0xffffff);
            // drawn region = boxWidth - 6 x padding
            g.fillRect(3, barTop, boxWidth - 6, padding);
            g.setColor(0x808080);
            g.drawRect(3, barTop, boxWidth - 6, padding);
            g.setColor(0x2e63a3);
            // Example: a box 120 wide at progress 3 of 4 fills 114*3/4 = 85 pixels.
            g.fillRect(3, barTop,
                       (boxWidth - 6) * progress / total, padding);
        }

        ItemListScreen.translateTo(g, 0, 0);
        g.setClip(0, 0, width, screenHeight);
        menu.paint(g);
    }

    public abstract void commandAction(Command command, Displayable displayable);

    protected final void onKeyPressed(int keyCode) {
        menu.handleKey(keyCode);
    }
}
