/*
 * Push-style XML tokenizer that takes bytes in chunks and reports text, start tags with
 * attributes, end tags and base64 payloads to an XmlListener. All parsing state lives in fields
 * (state, textBuffer, tagName, attributes and the base64 accumulator), so input may be split
 * anywhere between parse calls. flush reports text left over at the end. Attributes are a flat
 * Vector of name, value pairs, which getAttribute searches. Text and attribute values pass through
 * decodeText, which resolves entities and rebuilds UTF-8 bytes into chars in place. When startTag
 * returns true, the element's content is decoded as base64 up to the next '<'.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class XmlParser
{

    public XmlParser(XmlListener handler)
    {
        this.handler = handler;
        state = 0;
        // One buffer serves in turn for text, end-tag names, attribute names and attribute values,
        // and it is cleared at each switch between them.
        textBuffer = new StringBuffer(32768);
        tagName = new StringBuffer();
    }

    public final void parse(byte data[], int length)
        throws XmlException
    {
        int dataIdx = 0;
        while(length > 0) 
        {
            length--;
            // Each byte is widened to a char in the range 0 to 255; multi-byte UTF-8 is put back
            // together later in decodeText.
            char ch = (char)(data[dataIdx++] & 0xff);
            switch(state)
            {
            case 0:
                if(ch == '<')
                {
                    state = 1;
                    // Any nonempty run of text before a tag is reported, including whitespace
                    // between tags.
                    if(textBuffer.length() > 0)
                        handler.text(decodeText(textBuffer));
                    textBuffer.setLength(0);
                    tagName.setLength(0);
                    attributes = new Vector();
                } else
                {
                    textBuffer.append(ch);
                }
                break;

            case 1:
                // '?' is skipped, so "<?xml" gives the tag name "xml". The closing "?>" is skipped
                // in the attribute state, and its '>' reports a start tag.
                if(ch == '?')
                    break;
                // For "</a>" the tag name is empty, so this only switches to the end-tag state.
                // For "<a/>" a start tag "a" is reported, and "a" is left in textBuffer so the
                // next '>' also reports endTag("a").
                if(ch == '/')
                {
                    state = 2;
                    textBuffer.setLength(0);
                    if(tagName.length() > 0)
                    {
                        String tag = tagName.toString();
                        handler.startTag(tag, attributes);
                        textBuffer.append(tag);
                    }
                    break;
                }
                if(ch == ' ' || ch == '\r' || ch == '\n')
                {
                    state = 3;
                    break;
                }
                if(ch == '>')
                {
                    state = 0;
                    // A true result from the handler makes the element's content be read as
                    // base64.
                    if(handler.startTag(tagName.toString(), attributes))
                        state = 8;
                } else
                {
                    tagName.append(ch);
                    // "<![CDATA[" builds up in tagName; when the whole marker has been read, the
                    // parser switches to raw CDATA collection.
                    if(ch == '[' && tagName.toString().equals("![CDATA["))
                        state = 6;
                }
                break;

            case 2:
                // Whitespace inside an end tag is ignored; the name builds up in textBuffer until
                // '>'.
                if(ch == ' ' || ch == '\r' || ch == '\n')
                    break;
                if(ch == '>')
                {
                    state = 0;
                    handler.endTag(textBuffer.toString());
                    textBuffer.setLength(0);
                } else
                {
                    textBuffer.append(ch);
                }
                break;

            case 3:
                // Between attributes, whitespace and '?' are skipped, and other characters build
                // the attribute name up to '='.
                if(ch == '?' || ch == ' ' || ch == '\r' || ch == '\n')
                    break;
                if(ch == '=')
                {
                    state = 9;
                    attributeName = textBuffer.toString();
                    textBuffer.setLength(0);
                } else
                if(ch == '>' || ch == '/')
                {
                    // end of the attribute list: handled as in a tag name
                    textBuffer.setLength(0);
                    if(ch == '/')
                    {
                        state = 2;
                        if(tagName.length() > 0)
                        {
                            String tag = tagName.toString();
                            handler.startTag(tag, attributes);
                            textBuffer.append(tag);
                        }
                    } else
                    {
                        state = 0;
                        if(handler.startTag(tagName.toString(), attributes))
                            state = 8;
                    }
                } else
                {
                    textBuffer.append(ch);
                }
                break;

            case 4:
                // A single-quoted value ends only at the next single quote, so double quotes
                // inside it are kept as content.
                if(ch == '\'')
                {
                    state = 3;
                    attributes.addElement(attributeName);
                    attributes.addElement(decodeText(textBuffer));
                    textBuffer.setLength(0);
                } else
                {
                    textBuffer.append(ch);
                }
                break;

            case 5:
                // A double-quoted value ends only at the next double quote, so single quotes
                // inside it are kept.
                if(ch == '"')
                {
                    state = 3;
                    attributes.addElement(attributeName);
                    attributes.addElement(decodeText(textBuffer));
                    textBuffer.setLength(0);
                } else
                {
                    textBuffer.append(ch);
                }
                break;

            case 9:
                // After '=', a quote starts a quoted value. Unquoted values are accepted only when
                // lenient is set, so "a=1>" gives the value "1" in lenient mode and throws at '1'
                // otherwise. '>' straight after '=' always throws.
                if(ch == '\'')
                {
                    state = 4;
                    textBuffer.setLength(0);
                } else
                if(ch == '"')
                {
                    state = 5;
                    textBuffer.setLength(0);
                } else
                if(ch != ' ' && ch != '\r' && ch != '\n')
                {
                    if(ch == '>')
                    {
                        if(textBuffer.length() == 0)
                        {
                            throw new XmlException("Malformed XML stream");
                        }
                        attributes.addElement(attributeName);
                        attributes.addElement(decodeText(textBuffer));
                        textBuffer.setLength(0);
                        state = 0;
                        if(handler.startTag(tagName.toString(), attributes))
                            state = 8;
                    } else
                    if(lenient)
                        textBuffer.append(ch);
                    else
                        throw new XmlException("Malformed XML stream");
                } else
                if(textBuffer.length() != 0)
                {
                    // whitespace ends an unquoted value
                    state = 3;
                    attributes.addElement(attributeName);
                    attributes.addElement(decodeText(textBuffer));
                    textBuffer.setLength(0);
                }
                break;

            case 6:
                // Every CDATA byte is kept until the buffer ends in "]]>". That marker is cut off,
                // and the content stays in textBuffer to be reported as text, through decodeText,
                // at the next '<'.
                textBuffer.append(ch);
                if(ch == '>')
                {
                    int len = textBuffer.length();
                    // charAt(len - 3 + 1) is the second-to-last char, so this checks the two ']'
                    // before the final '>'.
                    if(len >= 3 && textBuffer.charAt(len - 3) == ']' && textBuffer.charAt(len - 3 + 1) == ']')
                    {
                        textBuffer.setLength(len - 3);
                        state = 0;
                    }
                }
                break;

            case 8:
                // bits starts at 1 as a marker: after four 6-bit symbols it reaches bit 24
                // (0x1000000), which shows that a full group of three bytes is ready.
                base64Stream = new ByteArrayOutputStream(4096);
                bits = 1;
                paddingCount = 0;
                state = 7;
                // fall through

            case 7:
                int value = -1;
                // Maps 'A'-'Z' to 0-25, 'a'-'z' to 26-51 and '0'-'9' to 52-61. Any other char,
                // such as a line break, stays -1 and adds no bits.
                if(ch > '@' && ch < '[')
                    value = ch - 65;
                else
                if(ch > '`' && ch < '{')
                    value = (ch + 26) - 97;
                else
                if(ch > '/' && ch < ':')
                    value = (ch + 52) - 48;
                else
                if(ch == '+')
                    value = 62;
                else
                if(ch == '/')
                    value = 63;
                else
                if(ch == '=')
                {
                    // '=' adds six zero bits and counts as padding, so fewer bytes come out of the
                    // final group.
                    value = 0;
                    paddingCount++;
                } else
                if(ch == '<')
                {
                    try
                    {
                        // '<' ends the payload. It is reported only when under 0x10000 bytes, and
                        // the parser goes back to reading a tag name for the closing tag.
                        base64Stream.close();
                        if(base64Stream.size() < 0x10000)
                            handler.binaryData(base64Stream.toByteArray());
                    }
                    catch(Exception e) { }
                    base64Stream = null;
                    textBuffer.setLength(0);
                    tagName.setLength(0);
                    state = 1;
                    break;
                }
                if(value >= 0)
                    bits = (bits << 6) + value;
                // "TWFu" gives 19, 22, 5 and 46, which shift into 0x4D616E below the marker and
                // write the bytes 'M', 'a', 'n'. One '=' drops the last byte, and two drop the
                // last two.
                if(base64Stream.size() < 0x10000 && bits >= 0x1000000)
                {
                    base64Stream.write((bits >> 16) & 0xff);
                    if(paddingCount < 2)
                        base64Stream.write((bits >> 8) & 0xff);
                    if(paddingCount == 0)
                        base64Stream.write(bits & 0xff);
                    bits = 1;
                }
                break;
            }
        }
    }

    /**
     * Decoding rewrites buf in place. destIdx never passes srcIdx because every output char
     * consumes at least one input char; the buffer is then cut to destIdx.
     */
    private static String decodeText(StringBuffer buf)
        throws XmlException
    {
        int srcIdx = 0;
        int destIdx = 0;
        int len = buf.length();
        while(srcIdx < len) 
        {
            char ch = buf.charAt(srcIdx++);
            if(ch == '&')
            {
                // The name runs up to ';' or the end of the buffer, and srcIdx skips the name plus
                // one char for the ';'.
                String entityName = readEntityName(buf, srcIdx, len);
                srcIdx += entityName.length() + 1;
                // "&amp;" followed by another reference decodes to one character, e.g.
                // "&amp;quot;" gives '"' and "&amp;#38;" gives '&'. Any other follow-up leaves '&'
                // and does not consume the next name.
                if(entityName.equals("amp"))
                {
                    ch = '&';
                    if(srcIdx < len)
                        if(buf.charAt(srcIdx) == '#')
                        {
                            String numStr = readEntityName(buf, srcIdx, len);
                            try
                            {
                                // "&amp;#38;" gives 38, which is '&'. If the digits don't parse,
                                // ch stays '&' and the "#..." text is copied as plain chars.
                                ch = (char)Integer.parseInt(numStr.substring(1, numStr.length()));
                                srcIdx += numStr.length() + 1;
                            }
                            catch(NumberFormatException notNumber) { }
                        } else
                        {
                            String nextEntity = readEntityName(buf, srcIdx, len);
                            if(nextEntity.startsWith("quot"))
                            {
                                srcIdx += nextEntity.length() + 1;
                                ch = '"';
                            } else
                            if(nextEntity.startsWith("gt"))
                            {
                                srcIdx += nextEntity.length() + 1;
                                ch = '>';
                            } else
                            if(nextEntity.startsWith("lt"))
                            {
                                srcIdx += nextEntity.length() + 1;
                                ch = '<';
                            } else
                            if(nextEntity.startsWith("raquo"))
                            {
                                srcIdx += nextEntity.length() + 1;
                                ch = '"';
                            } else
                            if(nextEntity.startsWith("laquo"))
                            {
                                srcIdx += nextEntity.length() + 1;
                                ch = '"';
                            } else
                            if(nextEntity.startsWith("nbsp"))
                            {
                                srcIdx += nextEntity.length() + 1;
                                ch = ' ';
                            } else
                            if(nextEntity.startsWith("ndash") || nextEntity.startsWith("mdash"))
                            {
                                srcIdx += nextEntity.length() + 1;
                                ch = '-';
                            }
                        }
                } else
                if(entityName.equals("apos"))
                    ch = '\'';
                else
                if(entityName.equals("quot"))
                    ch = '"';
                else
                if(entityName.equals("gt"))
                    ch = '>';
                else
                if(entityName.equals("lt"))
                    ch = '<';
                else
                if(entityName.equals("raquo"))
                    ch = '"';
                else
                if(entityName.equals("laquo"))
                    ch = '"';
                else
                if(entityName.equals("nbsp"))
                    ch = ' ';
                else
                if(entityName.equals("ndash") || entityName.equals("mdash"))
                    ch = '-';
                else
                if(entityName.startsWith("#x"))
                    ch = (char)Integer.parseInt(entityName.substring(2, entityName.length()), 16);
                else
                if(entityName.charAt(0) == '#')
                    ch = (char)Integer.parseInt(entityName.substring(1, entityName.length()));
                else
                    srcIdx -= entityName.length() + 1;
                buf.setCharAt(destIdx++, ch);
                continue;
            }
            // Chars below 0x80 are ASCII and are copied as they are.
            if(ch < '\200')
            {
                buf.setCharAt(destIdx++, ch);
                continue;
            }
            // A byte from 0x80 to 0xBF cannot start a sequence, and a sequence cut off at the end
            // of the buffer also throws.
            if(ch < '\300')
                throw new XmlException("Bad UTF-8 Encoding encountered");
            if(srcIdx >= len)
                throw new XmlException("Bad UTF-8 Encoding encountered");
            char c1 = buf.charAt(srcIdx++);
            if(c1 < '\200')
                throw new XmlException("Bad UTF-8 Encoding encountered");
            if(ch < '\340')
            {
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                buf.setCharAt(destIdx++, (char)((ch & 0x1f) << 6 | c1 & 0x3f));
                continue;
            }
            if(srcIdx >= len)
                throw new XmlException("Bad UTF-8 Encoding encountered");
            char c2 = buf.charAt(srcIdx++);
            if(c2 < '\200')
                throw new XmlException("Bad UTF-8 Encoding encountered");
            if(ch < '\360')
            {
                buf.setCharAt(destIdx++, (char)((ch & 0xf) << 12 | (c1 & 0x3f) << 6 | c2 & 0x3f));
                continue;
            }
            if(srcIdx >= len)
                throw new XmlException("Bad UTF-8 Encoding encountered");
            char c3 = buf.charAt(srcIdx++);
            if(c3 < '\200')
            {
                throw new XmlException("Bad UTF-8 Encoding encountered");
            } else
            {
                // A four-byte sequence encodes a code point too large for one char, so it becomes
                // '?'.
                buf.setCharAt(destIdx++, '?');
                continue;
            }
        }
        buf.setLength(destIdx);
        return buf.toString();
    }

    /**
     * Reads up to ';' or the end. The ';' is consumed but not returned, so callers add one to the
     * name length.
     */
    private static String readEntityName(StringBuffer buf, int start, int end)
    {
        StringBuffer entity = new StringBuffer(6);
        char ch;
        while(start < end && (ch = buf.charAt(start++)) != ';')
            entity.append(ch);

        return entity.toString();
    }

    public final void flush()
        throws XmlException
    {
        // Only text between tags is reported; a partly read tag stays buffered in its state.
        if(state == 0)
        {
            if(textBuffer.length() > 0)
                handler.text(decodeText(textBuffer));
            textBuffer.setLength(0);
        }
    }

    /**
     * attrs alternates name and value, so for ["id","7","type","get"] asking for "type" returns
     * "get". The first match wins, and null is returned if the name is absent or attrs is null.
     */
    public static final String getAttribute(String attrName, Vector attrs)
    {
        if(attrs == null)
            return null;
        for(int i = 0; i < attrs.size(); i += 2)
            if(((String)attrs.elementAt(i)).equals(attrName))
                return (String)attrs.elementAt(i + 1);

        return null;
    }

    private StringBuffer textBuffer;
    private StringBuffer tagName;
    private Vector attributes;
    /**
     * 0 text, 1 tag name, 2 end tag, 3 attribute list, 4 single-quoted value, 5 double-quoted
     * value, 6 CDATA, 7 base64 content, 8 start of base64, 9 after '='.
     */
    private int state;
    private XmlListener handler;
    private String attributeName;
    private ByteArrayOutputStream base64Stream;
    private int bits;
    private int paddingCount;
    /**
     * When set, unquoted attribute values are accepted instead of raising XmlException.
     */
    public boolean lenient;
}
