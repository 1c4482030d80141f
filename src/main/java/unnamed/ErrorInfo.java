package unnamed;

/**
 * An XMPP error: the stanza <error/>, a SASL <failure/> or a <stream:error/>, with its display text.
 */
public final class ErrorInfo {
    /** Conditions by code; code 0 is "no error". */
    private static final String[] CONDITIONS = {null, "bad-request", "not-authorized",
            "feature-not-implemented", "service-unavailable", "item-not-found", "forbidden",
            "internal-server-error", "temporary-auth-failure", "malformed-request",
            "undefined-condition"};
    /** Error type per code: 1 modify, 2 cancel, 3 auth, 4 wait. */
    private static final int[] TYPES = {0, 1, 3, 2, 2, 2, 3, 4, 4, 1, 2};

    public int code;
    public int type;
    public String condition;
    public String text;

    public ErrorInfo(int code, String text) {
        this.code = code;
        this.type = TYPES[code];
        this.condition = CONDITIONS[code];
        this.text = text;
    }

    /** Reads the error of a stanza, or the condition of a SASL failure or stream error. */
    public static ErrorInfo parse(XmlElement element) {
        XmlElement error = element.findChildByName("error");
        if (error == null) {
            error = element;
        }
        ErrorInfo info = new ErrorInfo(CONDITIONS.length - 1, null);
        if (error.children != null) {
            for (int i = 0; i < error.children.size(); i++) {
                XmlElement child = (XmlElement) error.children.elementAt(i);
                if (child.getName().equals("text")) {
                    info.text = child.getText();
                } else {
                    info.condition = child.getName();
                    for (int c = 1; c < CONDITIONS.length; c++) {
                        if (CONDITIONS[c].equals(info.condition)) {
                            info.code = c;
                            info.type = TYPES[c];
                        }
                    }
                }
            }
        }
        return info;
    }

    /** The display text. */
    public final String toString() {
        if ("not-authorized".equals(this.condition)) {
            return ResourceStrings.wrongCredentials;
        }
        if ("temporary-auth-failure".equals(this.condition)) {
            return ResourceStrings.tooManyAuthAttempts;
        }
        if ("malformed-request".equals(this.condition)) {
            return ResourceStrings.invalidLogin;
        }
        return this.text != null ? this.text : this.condition;
    }
}
