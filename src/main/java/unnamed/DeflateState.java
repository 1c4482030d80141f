/*
 * Turns the bytes a ZStream offers into deflate output, and must be set up by deflateInit before
 * any deflate call. For a zlib stream, deflate writes the two-byte header once, first moves out
 * earlier output, then runs deflateSlow, and on a finish flush appends the Adler-32 trailer.
 * deflateSlow pulls input through fillWindow and readBuf, which also updates the checksum, records
 * literals and matches with tally, and hands each block to flushBlock, whose bits pass through
 * sendBits into pendingBuf. The level only sets header bits and, at 0, skips tree building; the
 * match parameters are fixed. deflateEnd drops the buffers.
 */
package unnamed;

/**
 * Deflate compressor state of a ZStream (zlib format, or raw deflate for a negative window size).
 * LZ77 with hash chains and lazy matching fills a symbol buffer; each full buffer or flush becomes
 * one stored, fixed-Huffman or dynamic-Huffman block, whichever is shortest. DeflateTables builds
 * the Huffman trees on this state's heap. Output collects in pendingBuf until ZStream.flushPending
 * moves it out.
 */
final class DeflateState {
    private static final int MAX_BITS = 15;
    private static final int LITERALS = 256;
    private static final int END_BLOCK = 256;
    /**
     * 286 literal/length symbols: 256 byte values, one end-of-block and 29 length codes.
     */
    private static final int L_CODES = LITERALS + 1 + 29;
    private static final int D_CODES = 30;
    private static final int BL_CODES = 19;
    /**
     * 573 slots, enough for every leaf and inner node of the largest tree.
     */
    private static final int HEAP_SIZE = 2 * L_CODES + 1;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    /**
     * 262 bytes ahead is enough to test a match of up to 258 bytes and hash the string that
     * follows it.
     */
    private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
    /**
     * A 3-byte match farther back than this is dropped, because its distance code costs more than
     * the literals it replaces.
     */
    private static final int TOO_FAR = 4096;
    /**
     * Bit-length symbols: 16 repeats the previous length 3 to 6 times, 17 gives 3 to 10 zeros, 18
     * gives 11 to 138 zeros.
     */
    private static final int REP_3_6 = 16;
    private static final int REPZ_3_10 = 17;
    private static final int REPZ_11_138 = 18;

    // block states
    private static final int NEED_MORE = 0;
    /**
     * Results of deflateSlow that tell deflate whether to return, close the block or finish.
     */
    private static final int BLOCK_DONE = 1;
    private static final int FINISH_STARTED = 2;
    private static final int FINISH_DONE = 3;

    /**
     * INIT until the header is written, BUSY while compressing, FINISH once a finish flush has
     * begun.
     */
    private static final int INIT_STATE = 42;
    private static final int BUSY_STATE = 113;
    private static final int FINISH_STATE = 666;

    private static final short[] staticLtree = makeStaticLtree();
    private static final short[] staticDtree = makeStaticDtree();
    private static final TreeDesc staticLDesc = new TreeDesc(staticLtree, DeflateTables.lengthExtraBits, LITERALS + 1, L_CODES, MAX_BITS);
    private static final TreeDesc staticDDesc = new TreeDesc(staticDtree, DeflateTables.distExtraBits, 0, D_CODES, MAX_BITS);
    /**
     * The bit-length tree has no fixed form, so it has no static codes, and its codes are at most
     * 7 bits long.
     */
    private static final TreeDesc staticBlDesc = new TreeDesc(null, DeflateTables.bitLengthExtraBits, 0, BL_CODES, 7);

    private ZStream strm;
    private int status;
    /**
     * 1 writes the zlib header and trailer, 0 is raw deflate, -1 marks a trailer already written.
     */
    private int wrap;
    private int level;
    /**
     * The flush of the previous call; -1 after output space ran out, so the next call is never
     * rejected as making no progress, since any flush is then greater.
     */
    private int lastFlush;
    /**
     * Running Adler-32 of the input read so far; it starts at 1.
     */
    private int adler;

    /**
     * pending counts the output bytes held here; pendingOut is reset here and otherwise left to
     * ZStream.
     */
    byte[] pendingBuf;
    int pendingOut;
    int pending;

    /**
     * window holds twice wSize bytes, so new input can fill the upper half before fillWindow
     * slides it down.
     */
    private int wSize;
    private int wMask;
    private byte[] window;
    private int windowSize;
    /**
     * head gives the latest position for each hash of three bytes, and prev links each position,
     * masked to wSize, to the previous one with the same hash. Position 0 doubles as "no entry",
     * so it is never offered as a match.
     */
    private short[] prev;
    private short[] head;
    private int insH;
    private int hashMask;
    private int hashShift;

    /**
     * Window index where the current block's data begins; it turns negative when a slide pushes
     * that data out, and the block can then not be stored.
     */
    private int blockStart;
    private int matchLength;
    /**
     * prevMatch and prevLength hold the match found one position earlier, for lazy evaluation, and
     * matchAvailable means the byte at strStart - 1 has not been emitted yet.
     */
    private int prevMatch;
    private boolean matchAvailable;
    private int strStart;
    private int matchStart;
    private int lookahead;
    private int prevLength;
    private int maxChainLength;
    private int maxLazyMatch;
    private int goodMatch;
    private int niceMatch;

    /**
     * Each tree uses two shorts per symbol: tree[2n] is the frequency while counting and later the
     * code, and tree[2n+1] is the code length.
     */
    private short[] dynLtree = new short[HEAP_SIZE * 2];
    private short[] dynDtree = new short[(2 * D_CODES + 1) * 2];
    private short[] blTree = new short[(2 * BL_CODES + 1) * 2];
    private DeflateTables lDesc = new DeflateTables();
    private DeflateTables dDesc = new DeflateTables();
    private DeflateTables blDesc = new DeflateTables();

    /**
     * Working storage for tree building: heap is 1-based and holds node indices ordered by
     * frequency, depth breaks ties, and blCount counts codes of each length.
     */
    short[] blCount = new short[MAX_BITS + 1];
    int[] heap = new int[HEAP_SIZE];
    int heapLen;
    int heapMax;
    byte[] depth = new byte[HEAP_SIZE];

    /**
     * Symbol buffer of 16384 entries: a literal byte with distance 0, or a match length minus 3
     * with its distance.
     */
    private int litBufsize;
    private byte[] lBuf;
    private short[] dBuf;
    private int lastLit;

    /**
     * Size in bits of the current block with dynamic and with fixed trees, added up during tree
     * building.
     */
    int optLen;
    int staticLen;

    /**
     * Up to 16 output bits waiting, lowest bit first, with biValid counting them.
     */
    private int biBuf;
    private int biValid;

    /**
     * Returns 0 in every case. A negative wbits selects raw deflate and a negative level means 6.
     * With 15 hash bits, hashShift is (15 + 2) / 3 = 5, so a byte leaves the hash after three
     * shifts. With wbits 15 the window is 32768 bytes and its array 65536.
     */
    final int deflateInit(ZStream z, int level, int wbits) {
        strm = z;
        wrap = 1;
        if (wbits < 0) {
            wrap = 0;
            wbits = -wbits;
        }
        if (level < 0) level = 6;
        this.level = level;
        wSize = 1 << wbits;
        wMask = wSize - 1;
        int hashBits = 15;
        hashMask = (1 << hashBits) - 1;
        hashShift = (hashBits + MIN_MATCH - 1) / MIN_MATCH;
        window = new byte[wSize * 2];
        windowSize = wSize * 2;
        prev = new short[wSize];
        head = new short[1 << hashBits];
        litBufsize = 1 << 14;
        lBuf = new byte[litBufsize];
        dBuf = new short[litBufsize];
        // room for the largest block the symbol buffer can describe
        pendingBuf = new byte[litBufsize * 4];
        pending = 0;
        pendingOut = 0;
        z.totalIn = z.totalOut = 0;
        z.msg = null;
        // Raw streams have no header, so they start as busy.
        status = wrap != 0 ? INIT_STATE : BUSY_STATE;
        adler = 1;
        lastFlush = 0;

        lDesc.treeCodes = dynLtree;
        lDesc.staticDesc = staticLDesc;
        dDesc.treeCodes = dynDtree;
        dDesc.staticDesc = staticDDesc;
        blDesc.treeCodes = blTree;
        blDesc.staticDesc = staticBlDesc;
        biBuf = 0;
        biValid = 0;
        initBlock();

        // The same match parameters apply at every level.
        goodMatch = 8;
        maxLazyMatch = 16;
        niceMatch = 128;
        maxChainLength = 128;
        strStart = 0;
        blockStart = 0;
        lookahead = 0;
        // A length of MIN_MATCH - 1, which is 2, means no match has been found.
        matchLength = prevLength = MIN_MATCH - 1;
        matchAvailable = false;
        insH = 0;
        return 0;
    }

    /**
     * Returns -3 when ended in the middle of a stream, else 0; the nulled buffers mean deflateInit
     * must run again before further use.
     */
    final int deflateEnd() {
        pendingBuf = null;
        head = null;
        prev = null;
        window = null;
        lBuf = null;
        dBuf = null;
        return status == BUSY_STATE ? -3 : 0;
    }

    /**
     * flush: 0 none, 2 sync (ends the output on a byte boundary), 4 finish. Returns 0 (ok),
     * 1 (stream end), -2 (bad state) or -5 (no progress possible).
     */
    final int deflate(ZStream z, int flush) {
        // Rejected with -2: no output buffer, an input count without an input array, or another
        // call after finishing with anything but a finish flush.
        if (z.nextOut == null || (z.nextIn == null && z.availIn != 0) || (status == FINISH_STATE && flush != 4)) {
            return -2;
        }
        if (z.availOut == 0) return -5;

        int oldFlush = lastFlush;
        lastFlush = flush;

        if (status == INIT_STATE) {
            // For wSize 32768 and level 6: 8 + (7 << 4) is 0x78, shifted gives 0x7800; level bits
            // 2 << 6 give 0x7880, which is 30848. 30848 % 31 is 3, so 28 is added, giving 0x789C,
            // a multiple of 31 as the header check requires.
            int header = (8 + ((log2(wSize) - 8) << 4)) << 8;
            header |= (level >= 6 ? (level == 6 ? 2 : 3) : (level < 2 ? 0 : 1)) << 6;
            header += 31 - (header % 31);
            status = BUSY_STATE;
            putShortMSB(header);
            adler = 1;
        }

        // Earlier output goes out first; if the buffer fills again, nothing more is done this
        // call.
        if (pending != 0) {
            z.flushPending();
            if (z.availOut == 0) {
                lastFlush = -1;
                return 0;
            }
        } else if (z.availIn == 0 && flush <= oldFlush && flush != 4) {
            return -5;
        }

        if (status == FINISH_STATE && z.availIn != 0) return -5;

        if (z.availIn != 0 || lookahead != 0 || (flush != 0 && status != FINISH_STATE)) {
            int bstate = deflateSlow(flush);
            if (bstate == FINISH_STARTED || bstate == FINISH_DONE) status = FINISH_STATE;
            if (bstate == NEED_MORE || bstate == FINISH_STARTED) {
                if (z.availOut == 0) lastFlush = -1;
                return 0;
            }
            // BLOCK_DONE comes only with a sync flush, since without a flush deflateSlow stops
            // earlier with NEED_MORE.
            if (bstate == BLOCK_DONE) {
                // an empty stored block brings the output to a byte boundary
                storedBlock(0, 0, false);
                z.flushPending();
                if (z.availOut == 0) {
                    lastFlush = -1;
                    return 0;
                }
            }
        }

        // Only a finish adds the trailer; raw streams, or one whose trailer is out, report stream
        // end straight away.
        if (flush != 4) return 0;
        if (wrap <= 0) return 1;

        // The Adler-32 sum is written big-endian, high half first.
        putShortMSB(adler >>> 16);
        putShortMSB(adler & 0xffff);
        z.flushPending();
        // the trailer is written once
        wrap = -1;
        // While trailer bytes still wait in pendingBuf, 0 asks the caller to call again with more
        // room.
        return pending != 0 ? 0 : 1;
    }

    /**
     * Smallest bit count whose power of two reaches n; 32768 gives 15.
     */
    private static int log2(int n) {
        int bits = 0;
        while ((1 << bits) < n) bits++;
        return bits;
    }

    /**
     * Moves heap[k] down until its children are not smaller, restoring the min-heap.
     */
    final void pqdownheap(short[] tree, int k) {
        int v = heap[k];
        int j = k << 1;
        while (j <= heapLen) {
            if (j < heapLen && smaller(tree, heap[j + 1], heap[j])) j++;
            if (smaller(tree, v, heap[j])) break;
            heap[k] = heap[j];
            k = j;
            j <<= 1;
        }
        heap[k] = v;
    }

    /**
     * On equal frequency the shallower node counts as smaller, which keeps the tree flatter.
     */
    private boolean smaller(short[] tree, int n, int m) {
        short fn = tree[n * 2];
        short fm = tree[m * 2];
        return fn < fm || (fn == fm && depth[n] <= depth[m]);
    }

    /**
     * End-of-block gets a count of 1 since every block ends with it exactly once.
     */
    private void initBlock() {
        for (int i = 0; i < L_CODES; i++) dynLtree[i * 2] = 0;
        for (int i = 0; i < D_CODES; i++) dynDtree[i * 2] = 0;
        for (int i = 0; i < BL_CODES; i++) blTree[i * 2] = 0;
        dynLtree[END_BLOCK * 2] = 1;
        optLen = staticLen = 0;
        lastLit = 0;
    }

    /**
     * The checksum is updated only when wrap is 1, so raw streams and streams past their trailer
     * skip it. One byte 97 from a fresh sum gives s1 = 98, s2 = 98, adler 0x00620062.
     */
    private int readBuf(byte[] buf, int start, int size) {
        int len = strm.availIn;
        if (len > size) len = size;
        if (len == 0) return 0;
        strm.availIn -= len;
        if (wrap == 1) {
            int s1 = adler & 0xffff;
            int s2 = adler >>> 16;
            for (int i = 0; i < len; i++) {
                s1 = (s1 + (strm.nextIn[strm.nextInIndex + i] & 0xff)) % 65521;
                s2 = (s2 + s1) % 65521;
            }
            adler = (s2 << 16) | s1;
        }
        System.arraycopy(strm.nextIn, strm.nextInIndex, buf, start, len);
        strm.nextInIndex += len;
        strm.totalIn += len;
        return len;
    }

    private void fillWindow() {
        do {
            // Free space after the bytes already held in the window.
            int more = windowSize - lookahead - strStart;
            if (strStart >= wSize + wSize - MIN_LOOKAHEAD) {
                // slide the upper half down; hash entries that fall off the window become 0
                System.arraycopy(window, wSize, window, 0, wSize);
                matchStart -= wSize;
                strStart -= wSize;
                blockStart -= wSize;
                for (int n = 0; n < head.length; n++) {
                    int m = head[n] & 0xffff;
                    head[n] = m >= wSize ? (short) (m - wSize) : 0;
                }
                for (int n = 0; n < wSize; n++) {
                    int m = prev[n] & 0xffff;
                    prev[n] = m >= wSize ? (short) (m - wSize) : 0;
                }
                more += wSize;
            }
            // The slide is done even when no input is waiting.
            if (strm.availIn == 0) return;
            lookahead += readBuf(window, strStart + lookahead, more);
            // Seeds the hash with the first two bytes, so insertString only needs to mix in the
            // third.
            if (lookahead >= MIN_MATCH) {
                insH = window[strStart] & 0xff;
                insH = ((insH << hashShift) ^ (window[strStart + 1] & 0xff)) & hashMask;
            }
        } while (lookahead < MIN_LOOKAHEAD && strm.availIn != 0);
    }

    /**
     * Mixes in the byte at pos + 2, makes pos the head of its chain and returns the old head as a
     * match candidate.
     */
    private int insertString(int pos) {
        insH = ((insH << hashShift) ^ (window[pos + MIN_MATCH - 1] & 0xff)) & hashMask;
        int hashHead = head[insH] & 0xffff;
        prev[pos & wMask] = head[insH];
        head[insH] = (short) pos;
        return hashHead;
    }

    private int longestMatch(int curMatch) {
        int chainLength = maxChainLength;
        int bestLen = prevLength;
        int maxDist = wSize - MIN_LOOKAHEAD;
        // Candidates at or below limit are too far back for a distance to reach them.
        int limit = strStart > maxDist ? strStart - maxDist : 0;
        int nice = niceMatch;
        // When the previous match is already good, only a quarter of the chain is searched.
        if (prevLength >= goodMatch) chainLength >>= 2;
        if (nice > lookahead) nice = lookahead;
        int maxLen = MAX_MATCH;
        if (strStart + maxLen > windowSize) maxLen = windowSize - strStart;
        do {
            int match = curMatch;
            // Rejects a candidate at once unless it agrees at bestLen, where a longer match must
            // also agree, and in its first two bytes.
            if (window[match + bestLen] != window[strStart + bestLen]
                    || window[match + bestLen - 1] != window[strStart + bestLen - 1]
                    || window[match] != window[strStart] || window[match + 1] != window[strStart + 1]) {
                continue;
            }
            int len = 2;
            while (len < maxLen && window[strStart + len] == window[match + len]) len++;
            if (len > bestLen) {
                matchStart = curMatch;
                bestLen = len;
                if (len >= nice) break;
            }
        } while ((curMatch = prev[curMatch & wMask] & 0xffff) > limit && --chainLength != 0);
        // Capped at lookahead so a match never claims bytes not yet read.
        return bestLen <= lookahead ? bestLen : lookahead;
    }

    /**
     * Lazy matching: a match is emitted only if the next position finds no longer one; otherwise
     * the earlier byte goes out as a literal and the new match waits.
     */
    private int deflateSlow(int flush) {
        while (true) {
            if (lookahead < MIN_LOOKAHEAD) {
                fillWindow();
                // Without a flush it waits for more input so every match search has its full
                // lookahead.
                if (lookahead < MIN_LOOKAHEAD && flush == 0) return NEED_MORE;
                if (lookahead == 0) break;
            }
            int hashHead = 0;
            if (lookahead >= MIN_MATCH) hashHead = insertString(strStart);

            prevLength = matchLength;
            prevMatch = matchStart;
            matchLength = MIN_MATCH - 1;
            if (hashHead != 0 && prevLength < maxLazyMatch && strStart - hashHead <= wSize - MIN_LOOKAHEAD) {
                matchLength = longestMatch(hashHead);
                // A 3-byte match farther than TOO_FAR is treated as no match.
                if (matchLength == MIN_MATCH && strStart - matchStart > TOO_FAR) matchLength = MIN_MATCH - 1;
            }

            if (prevLength >= MIN_MATCH && matchLength <= prevLength) {
                // the previous match is kept: emit it and hash the strings it covers
                int maxInsert = strStart + lookahead - MIN_MATCH;
                // The match began one byte back, hence the distance from strStart - 1. For
                // prevLength 5, strStart moves from s to s + 4 and positions s + 1 to s + 3 are
                // hashed, s having been hashed above.
                boolean full = tally(strStart - 1 - prevMatch, prevLength - MIN_MATCH);
                lookahead -= prevLength - 1;
                prevLength -= 2;
                do {
                    if (++strStart <= maxInsert) insertString(strStart);
                } while (--prevLength != 0);
                matchAvailable = false;
                matchLength = MIN_MATCH - 1;
                strStart++;
                if (full) {
                    flushBlockOnly(false);
                    if (strm.availOut == 0) return NEED_MORE;
                }
            } else if (matchAvailable) {
                if (tally(0, window[strStart - 1] & 0xff)) flushBlockOnly(false);
                strStart++;
                lookahead--;
                if (strm.availOut == 0) return NEED_MORE;
            } else {
                matchAvailable = true;
                strStart++;
                lookahead--;
            }
        }
        // At the end of input the last waiting literal is emitted before the block closes.
        if (matchAvailable) {
            tally(0, window[strStart - 1] & 0xff);
            matchAvailable = false;
        }
        flushBlockOnly(flush == 4);
        // With the output full, the caller must come back to move out the rest.
        if (strm.availOut == 0) return flush == 4 ? FINISH_STARTED : NEED_MORE;
        return flush == 4 ? FINISH_DONE : BLOCK_DONE;
    }

    /**
     * dist 0 records literal lc; otherwise lc is the length minus 3 and the distance minus 1
     * selects its code. Returns true one entry before the buffer is full.
     */
    private boolean tally(int dist, int lc) {
        dBuf[lastLit] = (short) dist;
        lBuf[lastLit] = (byte) lc;
        lastLit++;
        if (dist == 0) {
            dynLtree[lc * 2]++;
        } else {
            dist--;
            dynLtree[(DeflateTables.getLengthCode(lc) + LITERALS + 1) * 2]++;
            dynDtree[DeflateTables.getDistCode(dist) * 2]++;
        }
        return lastLit == litBufsize - 1;
    }

    private void flushBlockOnly(boolean eof) {
        // A negative blockStart passes -1, so the block is never stored.
        flushBlock(blockStart >= 0 ? blockStart : -1, strStart - blockStart, eof);
        blockStart = strStart;
        strm.flushPending();
    }

    private void flushBlock(int buf, int storedLen, boolean eof) {
        int maxBlIndex = 0;
        int optLenb;
        int staticLenb;
        if (level > 0) {
            lDesc.buildTree(this);
            dDesc.buildTree(this);
            maxBlIndex = buildBlTree();
            // Bits plus the 3-bit header, rounded up to bytes.
            optLenb = (optLen + 3 + 7) >>> 3;
            staticLenb = (staticLen + 3 + 7) >>> 3;
            if (staticLenb <= optLenb) optLenb = staticLenb;
        } else {
            optLenb = staticLenb = storedLen + 5;
        }

        // A stored block costs its data plus 4 length bytes. With 100 bytes of data, 120 bytes
        // dynamic and 110 fixed, 104 <= 110, so it is stored.
        if (storedLen + 4 <= optLenb && buf != -1) {
            storedBlock(buf, storedLen, eof);
        } else if (staticLenb == optLenb) {
            // sendBits writes the low bit first, so the final flag comes first, then block type 1
            // for fixed or 2 for dynamic.
            sendBits((1 << 1) + (eof ? 1 : 0), 3);
            compressBlock(staticLtree, staticDtree);
        } else {
            sendBits((2 << 1) + (eof ? 1 : 0), 3);
            sendAllTrees(lDesc.maxCode + 1, dDesc.maxCode + 1, maxBlIndex + 1);
            compressBlock(dynLtree, dynDtree);
        }
        initBlock();
        // The last block is padded to a byte boundary.
        if (eof) biWindup();
    }

    /**
     * Type 0 header, padding to a byte, then the length and its one's complement, then the raw
     * bytes taken from the window.
     */
    private void storedBlock(int buf, int storedLen, boolean eof) {
        sendBits(eof ? 1 : 0, 3);
        biWindup();
        putShort(storedLen);
        putShort(~storedLen);
        System.arraycopy(window, buf, pendingBuf, pending, storedLen);
        pending += storedLen;
    }

    private int buildBlTree() {
        scanTree(dynLtree, lDesc.maxCode, false);
        scanTree(dynDtree, dDesc.maxCode, false);
        blDesc.buildTree(this);
        int maxBlIndex;
        // Trailing unused bit-length codes in sending order are left out, but at least 4 are
        // always sent.
        for (maxBlIndex = BL_CODES - 1; maxBlIndex >= 3; maxBlIndex--) {
            if (blTree[DeflateTables.bitLengthOrder[maxBlIndex] * 2 + 1] != 0) break;
        }
        // Adds 3 bits per bit-length code sent and the 5, 5 and 4 bits of the three counts.
        optLen += 3 * (maxBlIndex + 1) + 5 + 5 + 4;
        return maxBlIndex;
    }

    /**
     * Run-length codes a tree's code lengths: counts the bit-length symbols (send false) or sends
     * them (send true).
     */
    private void scanTree(short[] tree, int maxCode, boolean send) {
        int prevlen = -1;
        int nextlen = tree[1];
        int count = 0;
        int maxCount = 7;
        int minCount = 4;
        if (nextlen == 0) {
            maxCount = 138;
            minCount = 3;
        }
        // A sentinel length past maxCode ends the last run when counting.
        if (!send) tree[(maxCode + 1) * 2 + 1] = (short) 0xffff;
        for (int n = 0; n <= maxCode; n++) {
            int curlen = nextlen;
            nextlen = n < maxCode || !send ? tree[(n + 1) * 2 + 1] : -1;
            // Runs grow while lengths repeat and the run has not hit its limit.
            if (++count < maxCount && curlen == nextlen) continue;
            if (count < minCount) {
                if (send) {
                    // For 5 equal nonzero lengths after a different one, the length is sent once
                    // and the other 4 as symbol 16 with value 1.
                    do sendCode(curlen, blTree); while (--count != 0);
                } else {
                    blTree[curlen * 2] += count;
                }
            } else if (curlen != 0) {
                if (send) {
                    if (curlen != prevlen) {
                        sendCode(curlen, blTree);
                        count--;
                    }
                    sendCode(REP_3_6, blTree);
                    sendBits(count - 3, 2);
                } else {
                    if (curlen != prevlen) blTree[curlen * 2]++;
                    blTree[REP_3_6 * 2]++;
                }
            } else if (count <= 10) {
                if (send) {
                    sendCode(REPZ_3_10, blTree);
                    sendBits(count - 3, 3);
                } else {
                    blTree[REPZ_3_10 * 2]++;
                }
            } else if (send) {
                // For 20 zeros, symbol 18 is sent with value 9 in 7 bits.
                sendCode(REPZ_11_138, blTree);
                sendBits(count - 11, 7);
            } else {
                blTree[REPZ_11_138 * 2]++;
            }
            count = 0;
            prevlen = curlen;
            // The limits for the next run depend on whether it is zeros or a repeat of this
            // length.
            if (nextlen == 0) {
                maxCount = 138;
                minCount = 3;
            } else if (curlen == nextlen) {
                maxCount = 6;
                minCount = 3;
            } else {
                maxCount = 7;
                minCount = 4;
            }
        }
    }

    /**
     * Sends the counts of literal, distance and bit-length codes, the 3-bit lengths in
     * bitLengthOrder, then both trees run-length coded.
     */
    private void sendAllTrees(int lcodes, int dcodes, int blcodes) {
        sendBits(lcodes - 257, 5);
        sendBits(dcodes - 1, 5);
        sendBits(blcodes - 4, 4);
        for (int rank = 0; rank < blcodes; rank++) {
            sendBits(blTree[DeflateTables.bitLengthOrder[rank] * 2 + 1], 3);
        }
        scanTree(dynLtree, lcodes - 1, true);
        scanTree(dynDtree, dcodes - 1, true);
    }

    private void compressBlock(short[] ltree, short[] dtree) {
        for (int lx = 0; lx < lastLit; lx++) {
            int dist = dBuf[lx] & 0xffff;
            int lc = lBuf[lx] & 0xff;
            if (dist == 0) {
                sendCode(lc, ltree);
            } else {
                int code = DeflateTables.getLengthCode(lc);
                sendCode(code + LITERALS + 1, ltree);
                int extra = DeflateTables.lengthExtraBits[code];
                if (extra != 0) sendBits(lc - DeflateTables.lengthBase[code], extra);
                // Distances were stored plus one so that 0 can mean a literal, and are reduced
                // before the code lookup.
                dist--;
                code = DeflateTables.getDistCode(dist);
                sendCode(code, dtree);
                extra = DeflateTables.distExtraBits[code];
                if (extra != 0) sendBits(dist - DeflateTables.distBase[code], extra);
            }
        }
        sendCode(END_BLOCK, ltree);
    }

    private void sendCode(int c, short[] tree) {
        sendBits(tree[c * 2] & 0xffff, tree[c * 2 + 1] & 0xffff);
    }

    /**
     * If biValid is 14 and 5 bits arrive, their low 2 bits complete 16, two bytes go out, and
     * their top 3 bits stay with biValid 3.
     */
    private void sendBits(int value, int length) {
        if (biValid > 16 - length) {
            biBuf |= (value << biValid) & 0xffff;
            putShort(biBuf);
            biBuf = (value & 0xffff) >>> (16 - biValid);
            biValid += length - 16;
        } else {
            biBuf |= (value << biValid) & 0xffff;
            biValid += length;
        }
    }

    /**
     * Writes out the bits left and pads to a byte, as stored blocks and the stream end need.
     */
    private void biWindup() {
        if (biValid > 8) putShort(biBuf);
        else if (biValid > 0) pendingBuf[pending++] = (byte) biBuf;
        biBuf = 0;
        biValid = 0;
    }

    /**
     * Low byte first, as block data needs; putShortMSB writes the zlib header and trailer
     * big-endian.
     */
    private void putShort(int w) {
        pendingBuf[pending++] = (byte) w;
        pendingBuf[pending++] = (byte) (w >>> 8);
    }

    private void putShortMSB(int b) {
        pendingBuf[pending++] = (byte) (b >> 8);
        pendingBuf[pending++] = (byte) b;
    }

    private static short[] makeStaticLtree() {
        // 288 lengths: codes 0-143 take 8 bits, 144-255 take 9, 256-279 take 7 and 280-287 take 8.
        int[] lengths = new int[L_CODES + 2];
        for (int n = 0; n < lengths.length; n++) {
            lengths[n] = n < 144 ? 8 : n < 256 ? 9 : n < 280 ? 7 : 8;
        }
        return canonicalTree(lengths);
    }

    private static short[] makeStaticDtree() {
        int[] lengths = new int[D_CODES];
        // All 30 distance codes take 5 bits.
        for (int n = 0; n < D_CODES; n++) lengths[n] = 5;
        return canonicalTree(lengths);
    }

    /**
     * Canonical Huffman codes for the given lengths, bit-reversed as sendBits writes them, in the
     * tree layout code, length.
     */
    private static short[] canonicalTree(int[] lengths) {
        int[] count = new int[MAX_BITS + 1];
        for (int n = 0; n < lengths.length; n++) count[lengths[n]]++;
        int[] nextCode = new int[MAX_BITS + 1];
        int code = 0;
        for (int bits = 1; bits <= MAX_BITS; bits++) {
            // The first code of each length follows the last code of the length below, doubled.
            code = (code + count[bits - 1]) << 1;
            nextCode[bits] = code;
        }
        short[] tree = new short[lengths.length * 2];
        for (int n = 0; n < lengths.length; n++) {
            int len = lengths[n];
            int value = nextCode[len]++;
            // Reversed because codes are defined from their top bit while sendBits writes the low
            // bit first: distance code 1, 00001, is stored as 10000, which is 16.
            int reversed = 0;
            for (int i = 0; i < len; i++) {
                reversed = (reversed << 1) | (value & 1);
                value >>>= 1;
            }
            tree[n * 2] = (short) reversed;
            tree[n * 2 + 1] = (short) len;
        }
        return tree;
    }
}
