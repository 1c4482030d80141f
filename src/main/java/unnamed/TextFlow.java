/*
 * Holds one line of mixed elements and paints them in list order. Strings are drawn in the current
 * style. Integers are tags whose top byte picks an action and whose low 24 bits carry a value.
 * ImageListItem and Pane elements are drawn in place. Style state (color, alignment, underline,
 * bold, italic, link, hidden, character runs) lives only within one paint call and changes as tags
 * are met, so the order of additions defines the styling. getWidth and getHeight cache their
 * results until addElement or setElementAt clears them, and highlights lists element indices that
 * get a fill when painted selected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A component that lays out text, icons, items and borders. */
public class TextFlow extends Vector implements Pane {
    /**
     * Used for measuring strings in getWidth and getHeight.
     */
    public Font font = FontCache.getMediumPlainFont();
    /**
     * Zero means not yet computed, so a line whose height really is 0 is measured again on every
     * call.
     */
    private int cachedHeight;
    private int cachedWidth;
    private Icon frame;
    private int backColor = 0xffffff;
    public int textColor = 0;
    public boolean hasHidden = false;
    /**
     * Element indices stored as Integer and matched by value in paint.
     */
    private Vector highlights = new Vector();

    public TextFlow() {
    }

    public TextFlow(Icon frame) {
        this();
        this.frame = frame;
    }

    private int getFrameSpacing() {
        if (frame == null) {
            return 0;
        }
        return frame.tileWidth;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final int getBackgroundColor() {
        return backColor;
    }

    public final void activate() {
    }

    public final void paint(Graphics g, int x, boolean selected) {
        boolean align = false;
        boolean lineOn = false;
        boolean bold = false;
        boolean italic = false;
        boolean unicodeMode = false;
        boolean inLink = false;
        boolean isHidden = false;
        int currentX = 0;
        // Icon frames are centered vertically: a height of 20 with 16-pixel tiles gives y 2. Text
        // below is centered the same way using the font height.
        int currentY = (getHeight() - (frame == null ? 0 : frame.tileHeight)) >> 1;
        int textY = (getHeight() - font.getHeight()) >> 1;
        int iconOffset = getFrameSpacing();
        g.setFont(font);

        // Reads Vector's backing array directly up to elementCount; null slots, such as those left
        // by setElementAt growth, are skipped.
        for (int i = 0; i < elementCount; i++) {
            Object element;
            if ((element = elementData[i]) == null) {
                continue;
            }

            if (element instanceof String) {
                // Hidden mode drops only strings; tags still apply while it is on.
                if (isHidden) {
                    continue;
                }
                String text = (String) element;
                if (unicodeMode) {
                    int origColor = g.getColor();
                    int start = 0;

                    // Draw runs of characters sharing the same high byte, recoloring non-Latin-1 runs
                    for (int end = 0; end < text.length(); ) {
                        end = start;
                        char ch = text.charAt(start);
                        // Starting at end = start always takes at least one character, so each
                        // pass advances. For "ab" followed by one character above 0xFF, the first
                        // run covers two characters in the original color, and the second is
                        // recolored, so 0x0000B0 becomes 0x0060FF.
                        while (end < text.length() && (ch & 0xff00) == (text.charAt(end) & 0xff00)) {
                            end++;
                        }
                        int charColor;
                        if (ch <= 255) {
                            charColor = origColor;
                        } else {
                            switch (origColor) {
                                case 0x0000B0:
                                    charColor = 0x0060FF;
                                    break;
                                case 0xB00000:
                                    charColor = 0xFF4000;
                                    break;
                                case 0x006000:
                                    charColor = 0x00C040;
                                    break;
                                default:
                                    charColor = origColor;
                                    break;
                            }
                        }
                        g.setColor(charColor);
                        int segWidth = font.substringWidth(text, start, end - start);
                        // Right-aligned runs step left before drawing, so each run ends where the
                        // previous one began.
                        if (align) {
                            currentX -= segWidth;
                        }
                        g.drawSubstring(text, start, end - start, currentX, textY, Graphics.TOP | Graphics.LEFT);
                        if (!align) {
                            currentX += segWidth;
                        }
                        start = end;
                    }
                    g.setColor(origColor);
                } else {
                    // A string is highlighted only when its index is in highlights and paint was
                    // called with selected true.
                    boolean isHighlighted = highlights.contains(new Integer(i)) && selected;
                    int savedColor = 0;
                    // The face comes from the bold and italic toggles. The width is measured with
                    // that same font so that the advance matches the drawn text.
                    Font drawFont = FontCache.getFont(bold, italic);
                    int textWidth = drawFont.stringWidth(text);

                    if (align) {
                        currentX -= textWidth;
                    }

                    Font prevFont = g.getFont();
                    drawFont = FontCache.getFont(bold, italic);
                    g.setFont(drawFont);

                    // In a link, text is drawn in color 255, or in white on a 0x316ac5
                    // fill when highlighted. The previous color is restored afterwards.
                    if (inLink) {
                        savedColor = g.getColor();
                        if (isHighlighted) {
                            g.setColor(0x316ac5);
                            g.fillRect(currentX - 1, textY, textWidth + 2, drawFont.getHeight());
                        }
                        g.setColor(isHighlighted ? 0xffffff : 255);
                    }

                    g.drawString(text, currentX, textY, Graphics.TOP | Graphics.LEFT);

                    // The underline sits on the font's bottom pixel row; link text is always
                    // underlined.
                    if (lineOn || inLink) {
                        int lineY = textY + drawFont.getHeight() - 1;
                        g.drawLine(currentX, lineY, currentX + textWidth, lineY);
                    }

                    if (!align) {
                        currentX += textWidth;
                    }
                    g.setFont(prevFont);
                    if (inLink) {
                        g.setColor(savedColor);
                        continue;
                    }
                }
            } else if (element instanceof Integer) {
                int tagValue = (Integer) element;
                // Only the top byte is compared, so a frame tag carries its frame number in the
                // low bits and a color tag its RGB value.
                switch (tagValue & 0xff000000) {
                    case 0:
                        // Without a frame, an icon tag draws nothing and does not move the
                        // position.
                        if (frame != null) {
                            if (align) {
                                currentX -= iconOffset;
                            }
                            frame.drawFrame(g, tagValue, currentX, currentY);
                            if (!align) {
                                currentX += iconOffset;
                            }
                        }
                        break;
                    case 0x01000000:
                        g.setColor(tagValue & 0xffffff);
                        break;
                    case 0x02000000:
                        // From here on, elements run leftward from the clip's right edge; no tag
                        // turns this off within the same paint.
                        align = true;
                        currentX = g.getClipWidth() - 1;
                        break;
                    case 0x03000000:
                        lineOn = !lineOn;
                        break;
                    case 0x04000000:
                        unicodeMode = true;
                        break;
                    case 0x05000000:
                        unicodeMode = false;
                        break;
                    case 0x06000000:
                        // Draws a two-pixel-high rectangle across the clip width at mid-height,
                        // whatever the current position.
                        g.drawRect(0, (getHeight() / 2) - 1, g.getClipWidth() - 2, 2);
                        break;
                    case 0x07000000:
                        bold = !bold;
                        break;
                    case 0x08000000:
                        italic = !italic;
                        break;
                    case 0x09000000:
                        inLink = !inLink;
                        break;
                    case 0x0a000000:
                        isHidden = !isHidden;
                        break;
                    default:
                        break;
                }
            } else if (element instanceof ImageListItem) {
                boolean isHighlighted = highlights.contains(new Integer(i)) && selected;
                ImageListItem item = (ImageListItem) element;
                // Items are centered vertically like text; translate moves the origin down for the
                // item's own painting and back afterwards.
                int itemYOffset = (getHeight() - item.getHeight()) >> 1;
                int prevColor = 0;
                // Right-aligned, the item goes to the left of the previous one, as strings do.
                if (align) {
                    currentX -= item.getWidth();
                }
                if (isHighlighted) {
                    prevColor = g.getColor();
                    g.setColor(0x316ac5);
                    // The selection fill extends 2 pixels past the item on every side.
                    g.fillRect(currentX - 2, itemYOffset - 2, item.getWidth() + 4, item.getHeight() + 4);
                }
                g.translate(0, itemYOffset);
                item.paint(g, currentX, false);
                g.translate(0, -itemYOffset);
                if (!align) {
                    currentX += item.getWidth();
                }
                if (isHighlighted) {
                    g.setColor(prevColor);
                    continue;
                }
            } else if (element instanceof Pane) {
                // A nested pane may change the clip. The saved clip is reapplied afterwards.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                ((Pane) element).paint(g, 0, false);
                // Only Pane types other than ImageListItem reach this branch; they are painted at
                // x 0 and do not move the current position.
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * Adds string widths in the base font, one frame tile width per icon tag when a frame exists,
     * and each ImageListItem's width; other tags and nested Panes add nothing. Two strings 30 and
     * 12 wide plus one icon with 16-pixel tiles give 58.
     */
    public final int getWidth() {
        if (cachedWidth > 0) {
            return cachedWidth;
        }
        int totalWidth = 0;
        int iconOffset = getFrameSpacing();

        for (int i = 0; i < elementCount; i++) {
            Object element;
            if ((element = elementData[i]) == null) {
                continue;
            }

            if (element instanceof String) {
                totalWidth += font.stringWidth((String) element);
            } else if (element instanceof Integer && frame != null) {
                int tagValue = (Integer) element;
                switch (tagValue & 0xff000000) {
                    case 0:
                        totalWidth += iconOffset;
                        break;
                    default:
                        break;
                }
            } else if (element instanceof ImageListItem) {
                totalWidth += ((ImageListItem) element).getWidth();
            }
        }
        cachedWidth = totalWidth;
        return totalWidth;
    }

    /**
     * Unlike Vector, an index past the end grows the list first: with 3 elements, index 5 sets
     * size 6 and leaves slots 3 and 4 null.
     */
    public void setElementAt(Object element, int index) {
        cachedWidth = 0;
        cachedHeight = 0;
        if (index >= elementCount) {
            setSize(index + 1);
        }
        super.setElementAt(element, index);
    }

    /**
     * Height is the largest element height, and each icon tag counts as frame height + 4, or 0
     * without a frame.
     */
    public final int getHeight() {
        if (cachedHeight != 0) {
            return cachedHeight;
        }

        for (int i = 0; i < elementCount; i++) {
            int elementHeight = 0;
            Object element;
            if ((element = elementData[i]) != null) {
                if (element instanceof String) {
                    elementHeight = font.getHeight();
                } else if (element instanceof Integer) {
                    switch (((Integer) element).intValue() & 0xff000000) {
                        case 0:
                            elementHeight = frame == null ? 0 : frame.tileHeight + 4;
                            break;
                        default:
                            break;
                    }
                } else if (element instanceof Pane) {
                    elementHeight = ((Pane) element).getHeight();
                }
                // cachedHeight itself holds the running maximum, so no local total is kept.
                if (elementHeight > cachedHeight) {
                    cachedHeight = elementHeight;
                }
            }
        }
        return cachedHeight;
    }

    /**
     * Clears both caches so the next measurement includes the new element.
     */
    public void addElement(Object element) {
        cachedWidth = 0;
        cachedHeight = 0;
        super.addElement(element);
    }

    /**
     * Adds a raw tag; a value below 0x01000000, such as 5, draws frame 5.
     */
    public final void addTag(int tag) {
        addElement(new Integer(tag));
    }

    /**
     * The color must fit in 24 bits: 0xB00000 becomes tag 0x01B00000, but higher bits would change
     * the tag's action.
     */
    public final void addColor(int color) {
        addElement(new Integer(color | 0x01000000));
    }

    /**
     * Underline flips at each occurrence, so these tags are added in pairs around the text.
     */
    public final void addLineToggle() {
        addElement(new Integer(0x03000000));
    }

    public final void addBoldToggle() {
        addElement(new Integer(0x07000000));
    }

    public final void addItalicToggle() {
        addElement(new Integer(0x08000000));
    }

    /**
     * Toggles link mode in paint.
     */
    public final void addLinkToggle() {
        addElement(new Integer(0x09000000));
    }

    /**
     * hasHidden is set by the first hidden toggle and never cleared here; paint itself does not
     * read it.
     */
    public final void addHiddenToggle() {
        hasHidden = true;
        addElement(new Integer(0x0a000000));
    }

    /**
     * -1 clears every highlight; any other index is appended, duplicates included.
     */
    public final void setHighlight(int index) {
        if (index == -1) {
            highlights.removeAllElements();
            return;
        }
        highlights.addElement(new Integer(index));
    }
}
