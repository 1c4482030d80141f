package unnamed;

/**
 * Fixed data of one deflate tree kind (literal/length, distance or bit length): its static tree,
 * element count, extra bits per code from extraBase on, and the longest code allowed.
 */
final class TreeDesc {
    short[] staticTree;
    int[] extraBits;
    int extraBase;
    int elems;
    int maxLength;

    TreeDesc(short[] staticTree, int[] extraBits, int extraBase, int elems, int maxLength) {
        this.staticTree = staticTree;
        this.extraBits = extraBits;
        this.extraBase = extraBase;
        this.elems = elems;
        this.maxLength = maxLength;
    }
}
