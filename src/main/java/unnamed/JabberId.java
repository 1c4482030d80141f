package unnamed;

/**
 * Contains both ID and resource split in two fields.
 */
public final class JabberId {
    // part before slash
    String node;
    // part after slash, including the slash
    String resource;

    public JabberId(String fullId) {
        // Without a slash, the resource is empty and the node is the whole id.
        int slashPos = fullId.indexOf('/');
        if (slashPos < 0) {
            slashPos = fullId.length();
        }
        // the bare id is kept in lower case
        resource = fullId.substring(slashPos);
        node = StringUtils.toLowerCase(fullId.substring(0, slashPos));
    }

    /**
     * Compares with another full id.
     * @param checkResource if false, both resources are ignored for test.
     */
    public boolean matches(JabberId fullId, boolean checkResource) {
        // A null argument never matches.
        return (fullId != null 
                && node.equals(fullId.node)
                && (!checkResource || resource.equals(fullId.resource)));
    }

    /**
     * Returns the part between '@' and the next dot.
     */
    public String getUserName() {
        try {
            int start = node.indexOf('@') + 1;
            int end = node.indexOf('.', start);
            return node.substring(start, end);

        } catch (Exception ignored) {}

        return "-";
    }

    public String getFullId() {
        return (resource.length() == 0) ? node : (node + resource);
    }

    public String getNodeName() {
        try {
            // With no '@', indexOf gives -1 and substring throws, so the whole node is returned.
            return node.substring(0, node.indexOf('@'));

        } catch (Exception ignored) { }

        return node;
    }
}
