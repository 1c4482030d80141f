/*
 * Holds one contact's name, node, type, message counts, size and a flag; equality and hashing use
 * node alone, so two Contacts with the same node are equal whatever else differs.
 */
package unnamed;

public final class Contact {

    public String name;
    public String node;
    public String type;
    public int totalCount;
    public int unreadCount;
    public long size;
    public boolean asterisk;

    /**
     * Casts the argument to Contact and compares nodes with String.compareTo, so node must be
     * non-null on this object.
     */
    private int compareNode(Object obj) {
        Contact tmp = (Contact)obj;
        return node.compareTo(tmp.node);
    }

    public final boolean equals(Object obj) {
        if (compareNode(obj) == 0) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return node.hashCode();
    }

    public Contact() { 
    }

    public Contact(String name, String node, String type, int totalCount, int unreadCount, long lastEpoch, boolean asterisk) {
        this.name = name;
        this.node = node;
        this.type = type;
        this.totalCount = totalCount;
        this.unreadCount = unreadCount;
        // The lastEpoch argument is stored in size.
        this.size = lastEpoch;
        this.asterisk = asterisk;
    }

    /**
     * Renders each field as a bracketed label:value pair, node first.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[node:").append(node).append("]");
        sb.append("[name:").append(name).append("]");
        sb.append("[type:").append(type).append("]");
        sb.append("[totalN:").append(totalCount).append("]");
        sb.append("[unreadN:").append(unreadCount).append("]");
        sb.append("[size:").append(size).append("]");
        sb.append("[asterisk:").append(asterisk).append("]");

        return sb.toString();
    }
}
