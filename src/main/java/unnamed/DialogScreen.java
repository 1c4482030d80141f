/*
 * Shows a centred message box over the current screen: a wrapped bold heading, a wrapped plain
 * message, an optional progress bar, and a button bar drawn underneath. The constructor stores the
 * screen to return to (the one passed in, or the canvas's current screen when null) and then makes
 * itself the canvas's screen. paintContent wraps the text on the first paint and reuses the line
 * list afterwards. Key presses go to the button bar, which reports its commands to the subclass's
 * commandAction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class DialogScreen extends InputListener
    implements javax.microedition.lcdui.CommandListener
{

    public DialogScreen(String title, String text, InputListener screen)
    {
    	InputListener actual;
    	if (screen != null) {
    		actual = screen;
    	} else {
    		GameCanvas.getInstance();
    		actual = GameCanvas.getScreen();
    	}
    	parentScreen = actual;
        padding = 6;
        buttonBar = new MenuCanvas();
        heading = title;
        message = text;
        buttonBar.setCommandListener(this);
        GameCanvas.getInstance().setScreen(this);
    }

    protected final void paintContent(Graphics g)
    {
        int screenW = g.getClipWidth();
        int screenH = g.getClipHeight();
        textWidth = screenW - 20;
        // Text is wrapped only on the first paint, so later paints keep the first lines and
        // boxWidth even if the clip width changes.
        if(lines == null)
        {
            font = FontCache.getMediumBoldFont();
            lines = new Vector();
            if(heading != null)
                boxWidth = StringUtils.wrapText(heading, font, lines, textWidth);
            font = FontCache.getMediumPlainFont();
            // Every line before headingLineCount came from the heading and is drawn bold; with no
            // heading this is 0. boxWidth keeps the larger of the two wrap results, plus 16 of
            // margin.
            headingLineCount = lines.size();
            boxWidth = Math.max(boxWidth, StringUtils.wrapText(message, font, lines, textWidth));
            boxWidth += 16;
        }
        // Height uses one font's line height for every line, and a progress bar adds two paddings:
        // 6 lines of 15 pixels plus 12 gives 102.
        int boxHeight = lines.size() * font.getHeight();
        if(progressMax > 0)
            boxHeight += 2 * padding;
        // The translation centres the box and stays in effect until translateTo at the end resets
        // it for the button bar.
        g.translate((screenW - boxWidth) / 2, (screenH - boxHeight) / 2);
        BubbleRenderer.drawBubbleFrame(g, boxHeight, boxWidth, 1);
        for(int i = 0; i < lines.size(); i++)
        {
            String line = (String)lines.elementAt(i);
            font = i >= headingLineCount ? FontCache.getMediumPlainFont() : FontCache.getMediumBoldFont();
            g.setFont(font);
            int lineY = i * font.getHeight();
            int lineX = (g.getClipWidth() - font.stringWidth(line)) / 2;
            g.setColor(0);
            g.drawString(line, lineX, lineY, Graphics.LEFT | Graphics.TOP);
        }

        if(progressMax > 0)
        {
            // The bar fills one padding of height inside the bottom 2 * padding of the box.
            int barY = boxHeight - 2 * padding;
            g.setColor(0xFFFFFF);
            g.fillRect(3, barY, boxWidth - 6, padding);
            g.setColor(0x808080);
            g.drawRect(3, barY, boxWidth - 6, padding);
            g.setColor(0x2E63A3);
            // Multiplying before dividing keeps precision: with boxWidth 200, progress 30 and
            // progressMax 120 the fill is (194 * 30) / 120 = 48 pixels.
            g.fillRect(3, barY, ((boxWidth - 6) * progress) / progressMax, padding);
        }
        // The translation and clip are reset so the button bar paints in whole-screen coordinates.
        ItemListScreen.translateTo(g, 0, 0);
        g.setClip(0, 0, screenW, screenH);
        buttonBar.paint(g);
    }

    protected final void onKeyPressed(int keyCode)
    {
        buttonBar.handleKey(keyCode);
    }

    public abstract void commandAction(Command command, Displayable displayable);

    private String message;
    protected InputListener parentScreen;
    private String heading;
    private Vector lines;
    private int textWidth;
    private int boxWidth;
    private int headingLineCount;
    private Font font;
    protected Updatable listener;
    private int padding;
    protected int progress;
    protected int progressMax;
    protected MenuCanvas buttonBar;
}
