/*
 * Creates fonts on first request and keeps them in static fields, so later calls return the same
 * Font objects. getFont serves the four style combinations in the system face at the medium size,
 * while the named getters use the proportional face. Nothing here is synchronized, and the cached
 * fonts are kept for the life of the class.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Cached font objects.
 */
public final class FontCache {
    private static Font smallPlainFont;
    private static Font smallBoldFont;
    private static Font mediumPlainFont;
    private static Font mediumBoldFont;
    private static Font largePlainFont;
    private static Font tinyPlainFont;

    private static Font plainFont;
    private static Font boldFont;
    private static Font italicFont;
    private static Font boldItalicFont;

    /**
     * All three size fields hold Font.SIZE_SMALL, so the small, medium and large fonts differ only
     * in face and style, not in size.
     */
    private static int smallSize = Font.SIZE_SMALL;
    private static int mediumSize = Font.SIZE_SMALL;
    private static int largeSize = Font.SIZE_SMALL;

    public static Font getFont(boolean bold, boolean italic) {
        // Bold with italic is tested first so the combined style is not served by the bold-only
        // branch. The plain branch falls through to the shared return.
        if(bold && italic) {
            if(boldItalicFont == null)
                boldItalicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, mediumSize);

            return boldItalicFont;
        } else if(bold) {
            if(boldFont == null)
                boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, mediumSize);

            return boldFont;
        } else if(italic) {
            if(italicFont == null)
                italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, mediumSize);

            return italicFont;
        } else {
            if(plainFont == null)
                plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, mediumSize);
        }

        return plainFont;
    }

    public static Font getSmallPlainFont() {
        if(smallPlainFont == null)
            smallPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, smallSize);

        return smallPlainFont;
    }

    public static Font getSmallBoldFont() {
        if(smallBoldFont == null)
            smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, smallSize);

        return smallBoldFont;
    }

    public static Font getMediumPlainFont() {
        if(mediumPlainFont == null)
            mediumPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, mediumSize);

        return mediumPlainFont;
    }

    public static Font getMediumBoldFont() {
        if(mediumBoldFont == null)
            mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, mediumSize);

        return mediumBoldFont;
    }

    public static Font getLargePlainFont() {
        if(largePlainFont == null)
            largePlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, largeSize);

        return largePlainFont;
    }

    public static Font getTinyFont() {
        if(tinyPlainFont == null)
            tinyPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        return tinyPlainFont;
    }
}
