package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** SmileParser.layoutText: wrapping into TextFlow lines, smileys and links; HTML mail as text; painting a TextFlow. */
public class TextLayoutTest {

    @BeforeClass
    public static void setUpDevice() throws Exception {
        UiCoreTest.createDevice();
    }

    private static Vector layout(String text, int width) {
        Vector lines = new Vector();
        SmileParser parser = SmileParser.getInstance();
        parser.maxWidth = width;
        parser.layoutText(text, 0, false, true, false, lines, new ToggleListener() {
            public void onChanged(boolean done) {
            }
        }, null);
        return lines;
    }

    private static String strings(TextFlow line) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.size(); i++) {
            if (line.elementAt(i) instanceof String) {
                sb.append(line.elementAt(i));
            }
        }
        return sb.toString();
    }

    @Test
    public void wrapsTextIntoLinesThatFitTheWidth() {
        String text = "one two three four five six seven eight nine ten eleven twelve";
        Font font = FontCache.getMediumPlainFont();
        int width = font.stringWidth("one two three");
        Vector lines = layout(text, width);
        assertTrue(lines.size() >= 4);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = strings((TextFlow) lines.elementAt(i));
            assertTrue(line, font.stringWidth(line.trim()) <= width);
            all.append(line);
        }
        assertEquals(text, all.toString());
    }

    @Test
    public void findsSmileysAndLinksInALine() {
        // ";-)" is line 2 of /smiles.txt, so it is drawn as tile 2.
        TextFlow line = (TextFlow) layout("hi ;-) see http://example.org/a ok", 1000).elementAt(0);
        assertTrue(line.contains(new Integer(2)));
        assertTrue(line.hasHidden);
        int link = line.indexOf(new Integer(0x09000000));
        assertEquals("http://example.org/a", line.elementAt(link + 1));
        // The link's target follows it between the hidden-text tags.
        assertEquals(new Integer(0x0A000000), line.elementAt(link + 3));
        assertEquals("http://example.org/a", line.elementAt(link + 4));
        assertEquals(" ok", strings(line).substring(strings(line).length() - 3));
        // a picture token that ends the text is drawn as the picture icon
        assertTrue(((TextFlow) layout("look :imgicon", 1000).elementAt(0)).contains(new Integer(27)));
    }

    @Test
    public void htmlShortColoursKeepTheTextAfterThem() {
        // "#f00" and "0f0" stand for ff0000 and 00ff00; code 4 and six digits set the colour
        String text = new HtmlTextBuilder().convert("<p><font color=\"#f00\">red</font>, <font color=\"0f0\">green</font> and more</p>", null);
        assertEquals("\n\u0004ff0000red\u0004000000, \u000400ff00green\u0004000000 and more", text);
    }

    /** A 10 x 10 pane that notes the clip it is painted with. */
    static class Box implements Pane {
        int clipX = -1, clipY = -1;

        public int getHeight() {
            return 10;
        }

        public int getWidth() {
            return 10;
        }

        public void paint(Graphics g, int y, boolean f) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            g.clipRect(0, 0, 1, 1);
        }

        public void activate() {
        }

        public int getBackgroundColor() {
            return 0xFFFFFF;
        }

        public int getTextColor() {
            return 0;
        }
    }

    @Test
    public void flowPaintsRightAlignedImagesAndKeepsTheClipAroundPanes() {
        Image red = Image.createImage(10, 10);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 10, 10);
        Image row = Image.createImage(100, 20);
        g = row.getGraphics();
        // after the right-align tag an image ends at the right edge
        TextFlow flow = new TextFlow();
        flow.addTag(0x02000000);
        flow.addElement(new ImageListItem(red, "red"));
        flow.paint(g, 0, false);
        int[] pixel = new int[1];
        row.getRGB(pixel, 0, 1, 94, 5, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);

        // with the origin moved, the pane after a pane that narrows the clip gets the same clip
        Box first = new Box(), second = new Box();
        flow = new TextFlow();
        flow.addElement(first);
        flow.addElement(second);
        g.translate(5, 7);
        g.setClip(0, 0, 50, 10);
        flow.paint(g, 0, false);
        assertEquals(0, second.clipX);
        assertEquals(0, second.clipY);

        // an icon tag in a flow without icons has no height of its own
        flow = new TextFlow();
        flow.addTag(3);
        flow.addElement("a");
        assertEquals(flow.font.getHeight(), flow.getHeight());
    }
}
