package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** SmileParser.layoutText: wrapping into TextFlow lines, smileys and links; HTML mail as text. */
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
        assertTrue(line.underlineOn);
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
}
