package unnamed;

import java.util.Vector;

/**
 * Builds formatted text with control codes from HTML.
 */
public final class HtmlTextBuilder implements XmlListener {
    private StringBuffer output;
    // last color set for a text
    private String currentColor = "000000";
    // previous color set
    private Vector fontStack = new Vector();
    // current tag's single attribute (for embedded links only)
    private String linkHref;

    // list where to find image by its name
    private Vector images = null;


    /**
     * Converts HTML to formatted text
     */
    public String convert(String source, Vector images) {
        this.images = images;
        this.output = new StringBuffer();
        final XmlParser parser = new XmlParser(this);
        parser.lenient = true;

        // Encode the string as UTF-8 bytes
        String utf8 = StringUtils.toUtf8String(source);
        int len = utf8.length();
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            buf[i] = (byte) utf8.charAt(i);
        }

        try {
            parser.parse(buf, buf.length);
            // flush the remaining buffered data
            parser.flush();

        } catch (Exception ignored) { }

        return output.toString();
    }

    /**
     * Allows to ignore starting of unsupported tags
     */
    public boolean startTag(String tag, Vector attributes) {
        String color = "";

        if (tag.equals("u")) {
            output.append("\u0007");

        } else if (tag.equals("i")) {
            output.append("\u0006");

        } else if (tag.equals("b")) {
            output.append("\u0005");

        } else if (tag.equals("hr")) {
            output.append('\03');
            output.append('\n');

        } else if (tag.equals("font")) {
            color = XmlParser.getAttribute("color", attributes);
            if (color != null) {
                int pos;
                // Ensure color string is RRGGBB
                if (color.startsWith("#")) {
                    pos = 1;

                } else if (isHexColor(color)) {
                    pos = 0;

                } else { // HTML color name
                    final String colors = "#00ffff:aqua#000000:black#0000ff:blue#ff00ff:fuchsia#808080:gray#008000:green"
                            + "#00ff00:lime#800000:maroon#000080:navy#808000:olive#800080:purple#ff0000:red"
                            + "#c0c0c0:silver#008080:teal#ffffff:white#ffff00:yellow";

                    pos = (colors + "#").indexOf(":" + color.toLowerCase() + "#");
                    // If color unknown then ignore the tag
                    if (pos < 0) {
                        return false;
                    }
                    pos = pos - 6;
                    color = colors;
                }
                // Shorthand RGB stands for RRGGBB
                if (color.length() == pos + 3) {
                    color = new StringBuffer().append(color.charAt(pos)).append(color.charAt(pos))
                            .append(color.charAt(pos + 1)).append(color.charAt(pos + 1))
                            .append(color.charAt(pos + 2)).append(color.charAt(pos + 2)).toString();
                    pos = 0;
                }
                color = color.substring(pos, pos + 6);

                // Insert a font color command
                output.append("\u0004");
                output.append(color);
            } else {
                color = currentColor;
            }
            fontStack.addElement(currentColor);
            currentColor = color;

        } else if (tag.equals("br")) {
            output.append('\n');

        } else if (tag.equals("p")) {
            output.append('\n');

        } else if (tag.equals("a")) {
            color = XmlParser.getAttribute("href", attributes);
            if (color != null) {
                linkHref = color;
            }
            // Inserts link start marker
            output.append("\08");

        } else if (tag.equals("img")) {
            color = XmlParser.getAttribute("src", attributes);
            if (color != null) {
                output.append(":imgicon");

                if (images == null) return false;
                // search image with the given content ID
                boolean found = false;
                for (int i = 0; i < images.size(); i++) {
                    ChunkedImage img = (ChunkedImage) images.elementAt(i);
                    if (!("cid:" + img.contentId).equals(color)) continue;
                    img.markInline();
                    found = true;
                    // add reference ID
                    if (i < 10) {
                        output.append('0');
                    }
                    output.append(i);
                    break;
                }
                if (!found) {
                    final ChunkedImage img = new ChunkedImage(color);
                    img.markInline();
                    images.addElement(img);
                    // add reference ID
                    int pos = (images.size() - 1);
                    if (pos < 10) {
                        output.append('0');
                    }
                    output.append(pos);
                }
            }
        }
        return false;
    }

    /**
     * Allows to skip closing of tags without open
     */
    public void endTag(String tag) {
        if (tag.equals("u")) {
            output.append("\u0007");

        } else if (tag.equals("i")) {
            output.append("\u0006");

        } else if (tag.equals("b")) {
            output.append("\u0005");

        } else if (tag.equals("font")) {
            final int size = fontStack.size();
            if (size == 0) return;
            final String color = (String) fontStack.lastElement();
            fontStack.removeElementAt(size - 1);

            if (currentColor.equals(color)) return;
            currentColor = color;

            // Insert a font color command
            output.append("\u0004");
            output.append(color);

        } else if (tag.equals("a")) {
            // Inserts link end marker
            output.append("\08");
            if (linkHref != null) {
                output.append("\09");
                output.append(linkHref);
                output.append("\09");
                linkHref = null;
            }
        }
    }

    public void text(String s) {
        // links are passed through the URL codec
        if (s.startsWith("http://") || s.startsWith("https://")) {
            s = UrlCodec.decode(s);
        }
        output.append(s);
    }

    public void binaryData(byte[] data) { }

    private static boolean isHexColor(String s) {
        try {
            Integer.parseInt(s, 16);
            return true;

        } catch (Exception ignored) { }

        return false;
    }
}
