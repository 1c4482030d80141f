/*
 * Draws one row of rich text that is stored as a Vector of mixed elements. Strings are text. An
 * Integer whose top byte is zero is an icon tile index, and any other top byte is a control code
 * that sets a color, switches to right alignment, toggles a style, draws a separator or hides
 * text. ImageListItems and nested ListItems are painted inside the row. paint walks the elements
 * in order with a running x position and style flags, so each control code affects only the
 * elements after it. Width and height are computed on demand and cached, and addElement and
 * setElementAt reset the cache.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ImageHolder extends Vector
implements ListItem {
    public Font font = FontCache.getMediumPlain();
    /**
     * Zero means not yet computed; the add and set methods reset both caches to zero.
     */
    private int cachedHeight;
    private int cachedWidth;
    /**
     * Tile sheet for icon codes; without it icon codes draw nothing and add no width.
     */
    private TiledImage iconSource;
    private int backgroundColor = 0xFFFFFF;
    public int paddingLeft = 0;
    public boolean hasHidden = false;
    /**
     * Integer element indices filled by highlight; paint shades these elements only while the row
     * is selected.
     */
    private Vector highlightedIndices = new Vector();

    public ImageHolder() {
    }

    public ImageHolder(TiledImage image) {
        this();
        this.iconSource = image;
    }

    /**
     * Zero when there is no tile sheet, so icon math still works.
     */
    private int getIconHeight() {
        return this.iconSource == null ? 0 : this.iconSource.tileHeight;
    }

    private int getIconWidth() {
        return this.iconSource == null ? 0 : this.iconSource.tileWidth;
    }

    public final int getPaddingLeft() {
        return this.paddingLeft;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    public final void activate() {
    }

    /**
     * Paint state such as the colour, alignment and style flags starts fresh on every call, and
     * control elements change it as they are met, left to right.
     */
    public final void paint(Graphics g, int width, boolean selected) {
        boolean rightAligned = false;
        boolean underline = false;
        boolean bold = false;
        boolean italic = false;
        boolean shadeWideChars = false;
        boolean link = false;
        boolean hidden = false;
        int xPos = 0;
        // The shift binds looser than the minus, so this centres vertically: content height 20 and
        // icon height 16 give iconY 2.
        int iconY = this.getContentHeight() - this.getIconHeight() >> 1;
        int baseY = this.getContentHeight() - this.font.getHeight() >> 1;
        int iconWidth = this.getIconWidth();
        g.setFont(this.font);
        for (int col = 0; col < this.elementCount; col++) {
            Object element = this.elementData[col];
            if (element != null) {
                if (element instanceof String) {
                    // Hidden mode suppresses only strings; icons, control codes and embedded items
                    // are still drawn.
                    if (!hidden) {
                        String str = (String)element;
                        if (shadeWideChars) {
                            int savedColor = g.getColor();
                            int end;
                            // draws runs of characters sharing the same high byte
                            for (int start = 0; start < str.length(); start = end) {
                                end = start;
                                char ch = str.charAt(start);
                                while (end < str.length() && (ch & 0xFF00) == (str.charAt(end) & 0xFF00)) {
                                    ++end;
                                }
                                g.setColor(ch > '\u00ff' ? ColorUtil.mapColorCode(savedColor) : savedColor);
                                int runWidth = this.font.substringWidth(str, start, end - start);
                                // In right-aligned mode x is moved left before drawing, so each
                                // following element lands to the left of the one before.
                                if (rightAligned) {
                                    xPos -= runWidth;
                                }
                                g.drawSubstring(str, start, end - start, xPos, baseY, Graphics.TOP | Graphics.LEFT);
                                if (!rightAligned) {
                                    xPos += runWidth;
                                }
                            }
                            g.setColor(savedColor);
                        } else {
                            // For a string, the highlight background is drawn only in link mode,
                            // when the row is selected and this index was passed to highlight.
                            boolean needsHighlight = this.highlightedIndices.contains(new Integer(col)) && selected;
                            int oldColor = 0;
                            // Width is measured with the bold/italic font actually used to draw,
                            // so the next element starts right after this text.
                            int textWidth = FontCache.getFont(bold, italic).stringWidth(str);
                            if (rightAligned) {
                                xPos -= textWidth;
                            }
                            Font oldFont = g.getFont();
                            Font currentFont = FontCache.getFont(bold, italic);
                            g.setFont(currentFont);
                            if (link) {
                                oldColor = g.getColor();
                                if (needsHighlight) {
                                    g.setColor(0x316AC5);
                                    g.fillRect(xPos - 1, baseY, textWidth + 2, currentFont.getHeight());
                                }
                                // Link text is white over the highlight and otherwise 255, which
                                // as RGB is pure blue.
                                g.setColor(needsHighlight ? 0xFFFFFF : 255);
                            }
                            g.drawString(str, xPos, baseY, Graphics.TOP | Graphics.LEFT);
                            if (underline || link) {
                                // The underline is drawn on the last pixel row of the current
                                // font's height.
                                int lineY = baseY + currentFont.getHeight() - 1;
                                g.drawLine(xPos, lineY, xPos + textWidth, lineY);
                            }
                            if (!rightAligned) {
                                xPos += textWidth;
                            }
                            // Restoring the font keeps this.font on the Graphics for shaded runs,
                            // which draw with whatever font is set.
                            g.setFont(oldFont);
                            if (link) {
                                g.setColor(oldColor);
                            }
                        }
                    }
                } else if (element instanceof Integer) {
                    // the top byte selects a control code, 0 means an icon index
                    int code = ((Integer)element).intValue();
                    // Masking keeps only the top byte: addColor(0xFF0000) stores 0x01FF0000, which
                    // lands in the color case with color 0xFF0000.
                    switch (code & ~0xFFFFFF) {
                        case 0: {
                            if (this.iconSource == null) break;
                            if (rightAligned) {
                                xPos -= iconWidth;
                            }
                            // The whole code, whose top byte is zero here, is passed as the tile
                            // index.
                            this.iconSource.drawTile(g, code, xPos, iconY);
                            if (!rightAligned) {
                                xPos += iconWidth;
                            }
                            break;
                        }
                        case 0x01000000: {
                            g.setColor(0xFFFFFF & code);
                            break;
                        }
                        case 0x02000000: {
                            rightAligned = true;
                            // Right alignment starts at the right clip edge and lasts to the end
                            // of the row; it cannot be switched off.
                            xPos = g.getClipWidth() - 1;
                            break;
                        }
                        case 0x03000000: {
                            // Underline, bold, italic, link and hidden toggle on each marker, so a
                            // pair of markers encloses the styled elements.
                            underline = !underline;
                            break;
                        }
                        case 0x04000000: {
                            shadeWideChars = true;
                            break;
                        }
                        case 0x05000000: {
                            shadeWideChars = false;
                            break;
                        }
                        case 0x06000000: {
                            // The separator is a 2-pixel-high rectangle across the clip width at
                            // the row's vertical middle.
                            g.drawRect(0, this.getContentHeight() / 2 - 1, g.getClipWidth() - 2, 2);
                            break;
                        }
                        case 0x07000000: {
                            bold = !bold;
                            break;
                        }
                        case 0x08000000: {
                            italic = !italic;
                            break;
                        }
                        case 0x09000000: {
                            link = !link;
                            break;
                        }
                        case 0x0A000000: {
                            hidden = !hidden;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else if (element instanceof ImageListItem) {
                    // Unlike strings, an image item is highlighted whenever the row is selected
                    // and its index is marked, with a 2-pixel margin.
                    boolean needsHighlight = this.highlightedIndices.contains(new Integer(col)) && selected;
                    ImageListItem ico = (ImageListItem)element;
                    int iconTop = this.getContentHeight() - ico.getHeight() >> 1;
                    int savedColor = 0;
                    // Right-aligned, the item goes to the left of the previous one, as strings do.
                    if (rightAligned) {
                        xPos -= ico.getWidth();
                    }
                    if (needsHighlight) {
                        savedColor = g.getColor();
                        g.setColor(0x316AC5);
                        g.fillRect(xPos - 2, iconTop - 2, ico.getWidth() + 4, ico.getHeight() + 4);
                    }
                    // The translation lets the item paint at its own y of zero, centred in the
                    // row, and is undone so later elements keep the row's coordinates.
                    g.translate(0, iconTop);
                    ico.paint(g, xPos, false);
                    g.translate(0, -iconTop);
                    if (!rightAligned) {
                        xPos += ico.getWidth();
                    }
                    if (needsHighlight) {
                        g.setColor(savedColor);
                    }
                } else if (element instanceof ListItem) {
                    // A nested item is painted at x 0 and does not advance xPos.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    ListItem item = (ListItem)element;
                    item.paint(g, 0, false);
                    // A nested item may change the clip, so it is restored to the clip saved
                    // before painting.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }

    /**
     * Sums the string widths in this.font, the icon widths (only when a tile sheet exists) and the
     * image item widths; control codes and nested ListItems add nothing. A row whose width is 0 is
     * measured again on every call.
     */
    public final int getContentWidth() {
        if (this.cachedWidth > 0) {
            return this.cachedWidth;
        }
        int totalWidth = 0;
        int iconWidth = this.getIconWidth();
        int i = 0;
        while (i < this.elementCount) {
            Object element = this.elementData[i];
            if (element != null) {
                if (element instanceof String) {
                    totalWidth += this.font.stringWidth((String)element);
                } else if (element instanceof Integer && this.iconSource != null) {
                    switch (((Integer)element).intValue() & ~0xFFFFFF) {
                        case 0: {
                            totalWidth += iconWidth;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else if (element instanceof ImageListItem) {
                    totalWidth += ((ImageListItem)element).getWidth();
                }
            }
            ++i;
        }
        this.cachedWidth = totalWidth;
        return totalWidth;
    }

    /**
     * Unlike a plain Vector, this grows the row instead of throwing when the index is past the
     * end: with 2 elements, setting index 5 makes the size 6 and leaves indices 2 to 4 null, which
     * paint and the measurements skip.
     */
    public void setElementAt(Object element, int index) {
        this.cachedWidth = 0;
        this.cachedHeight = 0;
        if (index >= this.elementCount) {
            this.setSize(index + 1);
        }
        super.setElementAt(element, index);
    }

    /**
     * The height is the tallest element: the font height for strings, tile height plus 4 for icon
     * codes, and the content height for ListItems. A result of 0 is measured again on every call.
     */
    public final int getContentHeight() {
        if (this.cachedHeight != 0) {
            return this.cachedHeight;
        }
        int i = 0;
        while (i < this.elementCount) {
            int h = 0;
            Object element = this.elementData[i];
            if (element != null) {
                if (element instanceof String) {
                    h = this.font.getHeight();
                } else if (element instanceof Integer) {
                    if ((((Integer)element).intValue() & 0xFF000000) == 0) {
                        h = this.iconSource.tileHeight + 4;
                    }
                } else if (element instanceof ListItem) {
                    h = ((ListItem)element).getContentHeight();
                }
                if (h > this.cachedHeight) {
                    this.cachedHeight = h;
                }
            }
            ++i;
        }
        return this.cachedHeight;
    }

    public void addElement(Object obj) {
        this.cachedWidth = 0;
        this.cachedHeight = 0;
        super.addElement(obj);
    }

    /**
     * The code must have a zero top byte, or paint reads it as a control code.
     */
    public final void addImage(int code) {
        this.addElement(new Integer(code));
    }

    public final void addColor(int rgb) {
        this.addElement(new Integer(0x1000000 | rgb));
    }

    public final void addRightAlign() {
        this.addElement(new Integer(0x02000000));
    }

    public final void addUnderline() {
        this.addElement(new Integer(0x03000000));
    }

    public final void addSeparator() {
        this.addElement(new Integer(0x06000000));
    }

    public final void addBold() {
        this.addElement(new Integer(0x07000000));
    }

    public final void addItalic() {
        this.addElement(new Integer(0x08000000));
    }

    public final void addLink() {
        this.addElement(new Integer(0x09000000));
    }

    /**
     * hasHidden lets callers see that the row contains hidden text.
     */
    public final void addHidden() {
        this.hasHidden = true;
        this.addElement(new Integer(0x0A000000));
    }

    /**
     * An index of -1 clears every highlight; other indices are appended, and duplicates are
     * allowed.
     */
    public final void highlight(int index) {
        if (index == -1) {
            this.highlightedIndices.removeAllElements();
        } else {
            this.highlightedIndices.addElement(new Integer(index));
        }
    }
}
