/*
 * Turns a configuration XML string into a Hashtable of settings. parseConfig resets the state and
 * feeds bytes to XmlParser, which calls startTag, text and endTag back on this object. startTag
 * records attributes and chooses which buffer the following text fills, and endTag switches
 * collection off. After parsing, the four text entries are always put, as empty text or "0" when
 * their tag never appeared.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ConfigParser implements XmlListener {
    private Hashtable result;
    /**
     * 0 ignores text; 1 fills changelog, 2 the update URL, 3 uuid and 4 the UI action log switch.
     */
    private int state; //Текущее состояние
    private StringBuffer changelog;
    private StringBuffer updateUrl;

    private StringBuffer uuid;

    private StringBuffer uiActLog;

    public final Hashtable parseConfig(String input) {
        result = new Hashtable();
        state = 0;

        XmlParser parser = new XmlParser(this);
        // Each char of the converted string is cut to its low 8 bits to form the byte array the
        // parser reads.
        String s = StringUtils.toUtf8String(input);
        byte[] b = new byte[s.length()];
        for(int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
        // Parse errors are swallowed, so whatever was collected before a failure is still
        // returned.
        try {
            parser.parse(b, b.length);
            parser.flush();
        } catch(Exception e) {}

        result.put("changelog", changelog == null ? "" : changelog.toString());
        result.put("update_url", updateUrl == null ? "" : updateUrl.toString());
        result.put("uuid", uuid == null ? "" : uuid.toString());
        result.put("ui_act_log_switch", uiActLog == null ? "0" : uiActLog.toString());
        return result;
    }

    public final boolean startTag(String tag, Vector attributes) {
        if(!tag.equals("startup")) {
            if(tag.equals("app")) {
                final String appVersion = XmlParser.getAttribute("cur_app_version", attributes);
                final String minAppVersion = XmlParser.getAttribute("min_app_version", attributes);
                result.put("cur_app_version", appVersion);
                result.put("min_app_version", minAppVersion);
                state = 2;
                // The update URL is taken from the text inside the app element.
                updateUrl = new StringBuffer();
            } else if(tag.equals("changelog")) {
                state = 1;
                changelog = new StringBuffer();
            } else if(tag.equals("uuid")){
                state = 3;
                uuid = new StringBuffer();
            } else if(tag.equals("ui_actions_log")){
                state = 4;
                uiActLog = new StringBuffer();
                String events = XmlParser.getAttribute("events", attributes);
                result.put("ui_act_log_modes", events);
            }
        }
        return false;
    }

    public final void endTag(String tag) {
        // Any closing tag ends collection, so text after a nested child's end tag inside a tracked
        // element is dropped.
        state = 0;
    }

    public final void text(String text) {
        switch(state) {
            case 1:
                if(changelog != null) changelog.append(text);
                break;
            case 2:
                if(updateUrl != null) updateUrl.append(text);
                break;
            case 3:
                if (uuid != null){
                    uuid.append(text);
                }
                break;
            case 4:
                if (uiActLog != null){
                    uiActLog.append(text);
                }
        }
    }

    public final void binaryData(byte[] data) {
    }
}
