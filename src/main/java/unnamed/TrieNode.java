/*
 * Trie node whose keys string holds one character per outgoing edge, matched by position to the
 * child node stored at the same index in children.
 */
package unnamed;

import java.util.Vector;

/**
 * A node of a character trie.
 */
final class TrieNode {
    public int value = -1;
    public String keys;
    public Vector children = new Vector();

    public TrieNode() {
        this.keys = new String();
    }

    public TrieNode child(char data) {
        // The character's position in keys selects the child, so keys and children must grow
        // together; an absent character yields null.
        int ind = keys.indexOf(data);
        if (ind == -1) {
            return null;
        } else {
            return (TrieNode) children.elementAt(ind);
        }
    }
}
