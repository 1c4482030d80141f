package unnamed;

import java.util.Vector;

/* Converts simple HTML to the tagged text format.
 */
public final class HtmlToText implements XmlListener {
    public StringBuffer output;
    public Vector images = null;
    
    public String fontColor = "000000";
    public Vector fontStack = new Vector();
    public String linkUrl;
    
    public final String toText(String xhtml, Vector imgs) {
        images = imgs;
        output = new StringBuffer();
        
        XmlParser xmlParser = new XmlParser(this);
        xmlParser.lenient = true;
        xhtml = StringUtil.normalize(xhtml);
        
        // Only the low byte of each char is passed to the parser.
        byte[] bytes = new byte[xhtml.length()];
        
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)xhtml.charAt(i);
        }
        
        try {
            xmlParser.parse(bytes, bytes.length);
            xmlParser.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return output.toString();
    }
    
    public final void endTag(String tag) throws XmlException {
        if (tag.equals("u")) {
            output.append((char) 7);
        } else if (tag.equals("i")) {
            output.append((char) 6);
        } else if (tag.equals("b")) {
            output.append((char) 5);
        } else if (tag.equals("font")) {
            int i = fontStack.size();
            
            if (i == 0) {
                return;
            }
            
            String s = (String) fontStack.lastElement();
            
            fontStack.removeElementAt(i - 1);
            
            if (fontColor.equals(s)) {
                return;
            }
            
            fontColor = s;
            output.append((char) 4);
            output.append(s);
        } else if (tag.equals("a")) {
            output.append("\08");
            if (linkUrl != null) {
                output.append("\09");
                output.append(linkUrl);
                output.append("\09");
                linkUrl = null;
            }
        } else if (tag.equals("img")) {
        }
    }
    
    public final boolean startTag(String tag, Vector attrs) {
        String color;
        int i;
        
        if (tag.equals("u")) {
            output.append((char) 7);
        } else if (tag.equals("i")) {
            output.append((char) 6);
        } else if (tag.equals("b")) {
            output.append((char) 5);
        } else if (tag.equals("hr")) {
            output.append("\u0003\n");
        } else if (tag.equals("font")) {
            if ((color = XmlParser.getAttribute("color", attrs)) != null) {
                if (color.startsWith("#")) {
                    i = 1;
                } else if (isHexColor(color)) {
                    i = 0;
                } else {
                    i = "#00ffff:aqua#000000:black#0000ff:blue#ff00ff:fuchsia#808080:gray#008000:green#00ff00:lime#800000:maroon#000080:navy#808000:olive#800080:purple#ff0000:red#c0c0c0:silver#008080:teal#ffffff:white#ffff00:yellow"
                            .indexOf(color.toLowerCase());
                    
                    if (i < 0) {
                        return false;
                    }
                    i = i - 7;
                    color = "#00ffff:aqua#000000:black#0000ff:blue#ff00ff:fuchsia#808080:gray#008000:green#00ff00:lime#800000:maroon#000080:navy#808000:olive#800080:purple#ff0000:red#c0c0c0:silver#008080:teal#ffffff:white#ffff00:yellow";
                }
                
                // Shorthand RGB stands for RRGGBB
                if (color.length() == i + 3) {
                    color = new StringBuffer().append(color.charAt(i)).append(color.charAt(i))
                            .append(color.charAt(i + 1)).append(color.charAt(i + 1))
                            .append(color.charAt(i + 2)).append(color.charAt(i + 2)).toString();
                    i = 0;
                }
                color = color.substring(i, i + 6);
                
                output.append((char) 4);
                output.append(color);
            } else {
                color = fontColor;
            }
            
            fontStack.addElement(fontColor);
            fontColor = color;
        } else if (tag.equals("br")) {
            output.append('\n');
        } else if (tag.equals("p")) {
            output.append('\n');
        } else if (tag.equals("a")) {
            if ((color = XmlParser.getAttribute("href", attrs)) != null) {
                linkUrl = color;
            }
            output.append("\08");
        } else if (tag.equals("img")
                && (color = XmlParser.getAttribute("src", attrs)) != null) {
            output.append(":imgicon");
            
            if (images != null) {
                i = 0;
                boolean found = false;
                for (; i < images.size(); i++) {
                    ImagePart img = (ImagePart) images.elementAt(i);
                    
                    if (!("cid:" + img.preview).equals(color)) {
                        continue;
                    }
                    
                    img.referenced = true;
                    found = true;
                    break;
                }
                
                if (!found) {
                    ImagePart img;
                    
                    img = new ImagePart(color);
                    img.referenced = true;
                    images.addElement(img);
                    i = images.size() - 1;
                }
                
                if (i < 10) {
                    output.append(0);
                }
                
                output.append(i);
            }
        }
        
        return false;
    }
    
    private static boolean isHexColor(String hex) {
        try {
            Integer.parseInt(hex, 16);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public final void text(String text) {
        text = normalizeUrl(text);
        output.append(text);
    }
    
    private static String normalizeUrl(String s) {
        if (s.startsWith("http://") || s.startsWith("https://")) {
            s = TextCodec.encode(s);
        }
        return s;
    }
    
    public final void whitespace(byte[] ws) {
    }
}
