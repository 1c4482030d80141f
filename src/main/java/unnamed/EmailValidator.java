/*
 * Checks the syntax of email addresses and of JIDs of the form node@domain/resource. Each check
 * splits the input at '@' (and '/' for JIDs) and tests every part, ANDing the results without
 * stopping early. Domains go through a small character state machine. Nodes and resources are
 * checked for length and control characters.
 */
package unnamed;

public final class EmailValidator {

    public static boolean isValidEmail(String address) {
        boolean isValid = true;

        int i = address.indexOf('@');
        if (i != -1) {
            String n = address.substring(0, i);
            String d = address.substring(i + 1);

            if (!isValidNodeChars(n)) {
                isValid = false;
            }
            if (!isValidDomain(d)) {
                isValid = false;
            }
        } else {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Without '@', i is -1, so the node is empty and the domain starts at index 0, e.g.
     * "example.com/home" gives domain "example.com" and resource "home"; an empty node or resource
     * is accepted.
     */
    public static boolean isValidJid(String jid) {
        boolean isValid = true;

        int i = jid.indexOf('@');
        int j = jid.indexOf('/');

        String n = i < 0 ? "" : jid.substring(0, i);
        String d = null;
        String r = "";

        if (j != -1) {
            d = jid.substring(i + 1, j);
            r = jid.substring(j + 1);
        } else {
            d = jid.substring(i + 1);
        }

        if (!isValidNode(n)) {
            isValid = false;
        }
        if (!isValidDomain(d)) {
            isValid = false;
        }
        if (!isValidResource(r)) {
            isValid = false;
        }

        return isValid;
    }

    private static boolean isValidNode(String n) {
        if (n.length() > 255) {
            return false;
        }
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (!isAllowedChar(c, "")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts 1 to 63 characters in which alphanumeric runs are joined by single '.' or '-'. At
     * least one dot is required, no hyphen may follow the last dot, and the text must end in an
     * alphanumeric.
     */
    public static boolean isValidDomain(String d) {
        if (d.length() > 63) {
            return false;
        }
        if (d.length() == 0) {
            return false;
        }
        int s = 0;
        int i = 0;
        int lastDot = -1;
        int lastDash = -1;
        while (i < d.length()) {
            char c = d.charAt(i++);
            // State 0 needs a letter or digit; state 1 follows one and may also take a separator,
            // which drops back to state 0, so "a..b" or "a.-b" fail.
            switch (s) {
                case 1 :
                    if (c == '-') {
                        s = 0;
                        lastDash = i;
                        break;
                    }
                    if (c == '.') {
                        s = 0;
                        lastDot = i;
                        break;
                    }
                    // any other character is checked as in state 0
                case 0 :
                    if ((c >= 'A' && c <= 'Z')
                            || (c >= 'a' && c <= 'z')
                            || (c >= '0' && c <= '9')) {
                        s = 1;
                    } else {
                        return false;
                    }
                    break;
            }
        }

        if (lastDot < 0) {
            return false;
        }

        // lastDash and lastDot hold positions one past the character, e.g. "a-b.c" gives 2 and 4
        // and passes, while "a.b-c" gives 4 and 2 and fails.
        if (lastDash > lastDot) {
            return false;
        }
        if (s != 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same rule as isValidNode: at most 255 characters with no control characters.
     */
    private static boolean isValidResource(String r) {
        if (r.length() > 255) {
            return false;
        }
        for (int i = 0; i < r.length(); i++) {
            char c = r.charAt(i);
            if (!isAllowedChar(c, "")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Characters below space are rejected, and so is any character found in disallowed.
     */
    private static boolean isAllowedChar(char c, String disallowed) {
        if (c < ' ') {
            return false;
        }
        if (disallowed.indexOf(c) < 0) {
            return true;
        }
        return false;
    }

    private static boolean isValidNodeChars(String n) {
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (!isAllowedNodeChar(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used only for the local part of email addresses; lowercase ASCII letters and digits are
     * accepted.
     */
    private static boolean isAllowedNodeChar(char c) {
        if ((c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || ("".indexOf(c) != -1)) {
            return true;
        }
        return false;
    }
}
