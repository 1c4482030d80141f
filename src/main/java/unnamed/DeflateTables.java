package unnamed;

final class DeflateTables {
    static final int[] lengthExtraBits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    static final int[] distExtraBits = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    static final int[] bitLengthExtraBits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 7};
    static final byte[] bitLengthOrder = new byte[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private static byte[] distCodes;
    private static byte[] lengthCodes;
    static final int[] lengthBase = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 16, 20, 24, 28, 32, 40, 48, 56, 64, 80, 96, 112, 128,
            160, 192, 224, 0};
    static final int[] distBase = new int[]{0, 1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96, 128, 192, 256, 384, 512, 768, 1024, 1536,
            2048, 3072, 4096, 6144, 8192, 12288, 16384, 24576};
    short[] treeCodes;
    int maxCode;
    TreeDesc staticDesc;

    static int getDistCode(int index) {
        if (distCodes == null) {
            distCodes = ResourceReader.readByteArray("/dist_code");
        }

        return index < 256 ? distCodes[index] : distCodes[256 + (index >>> 7)];
    }

    final void buildTree(DeflateState state) {
        short[] treeCodes = this.treeCodes;
        short[] staticTree = this.staticDesc.staticTree;
        int elementCount = this.staticDesc.elems;
        int maxCodeIndex = -1;
        state.heapLen = 0;
        state.heapMax = 573;

        int index;
        for(index = 0; index < elementCount; ++index) {
            if (treeCodes[index << 1] != 0) {
                maxCodeIndex = index;
                state.heap[++state.heapLen] = index;
                state.depth[index] = 0;
            } else {
                treeCodes[(index << 1) + 1] = 0;
            }
        }

        // make sure there are at least two codes of non-zero frequency
        while(state.heapLen < 2) {
            int node = maxCodeIndex < 2 ? ++maxCodeIndex : 0;
            state.heap[++state.heapLen] = node;
            treeCodes[node << 1] = 1;
            state.depth[node] = 0;
            --state.optLen;
            if (staticTree != null) {
                state.staticLen -= staticTree[(node << 1) + 1];
            }
        }

        this.maxCode = maxCodeIndex;
        index = state.heapLen / 2;

        int firstMinIndex;
        int heapIndex;
        for(heapIndex = elementCount; index >= 1; --index) {
            state.pqdownheap(treeCodes, index);
        }

        do {
            index = state.heap[1];
            state.heap[1] = state.heap[state.heapLen--];
            state.pqdownheap(treeCodes, 1);
            firstMinIndex = state.heap[1];
            state.heap[--state.heapMax] = index;
            state.heap[--state.heapMax] = firstMinIndex;
            treeCodes[heapIndex << 1] = (short)(treeCodes[index << 1] + treeCodes[firstMinIndex << 1]);
            state.depth[heapIndex] = (byte)(Math.max(state.depth[index], state.depth[firstMinIndex]) + 1);
            treeCodes[(firstMinIndex << 1) + 1] = treeCodes[(index << 1) + 1] = (short)heapIndex;
            state.heap[1] = heapIndex++;
            state.pqdownheap(treeCodes, 1);
        } while(state.heapLen >= 2);

        state.heap[--state.heapMax] = state.heap[1];
        int[] extraBits = this.staticDesc.extraBits;
        int extraBase = this.staticDesc.extraBase;
        int maxLength = this.staticDesc.maxLength;
        int extraLen = 0;

        int length;
        for(length = 0; length <= 15; ++length) {
            state.blCount[length] = 0;
        }

        treeCodes[(state.heap[state.heapMax] << 1) + 1] = 0;

        for(heapIndex = state.heapMax + 1; heapIndex < 573; ++heapIndex) {
            int heapValue = state.heap[heapIndex];
            length = treeCodes[(treeCodes[(heapValue << 1) + 1] << 1) + 1] + 1;
            if (length > maxLength) {
                length = maxLength;
                ++extraLen;
            }

            treeCodes[(heapValue << 1) + 1] = (short)length;
            if (heapValue <= this.maxCode) {
                ++state.blCount[length];
                int extra = 0;
                if (heapValue >= extraBase) {
                    extra = extraBits[heapValue - extraBase];
                }

                int heapFreq = treeCodes[heapValue << 1];
                state.optLen += heapFreq * (length + extra);
                if (staticTree != null) {
                    state.staticLen += heapFreq * (staticTree[(heapValue << 1) + 1] + extra);
                }
            }
        }

        // redistribute code lengths that exceeded the maximum
        if (extraLen != 0) {
            do {
                length = maxLength - 1;

                while(state.blCount[length] == 0) {
                    --length;
                }

                --state.blCount[length];
                state.blCount[length + 1] += 2;
                --state.blCount[maxLength];
                extraLen -= 2;
            } while(extraLen > 0);

            for(length = maxLength; length != 0; --length) {
                int count = state.blCount[length];
                while(count != 0) {
                    int node = state.heap[--heapIndex];
                    if (node <= this.maxCode) {
                        if (treeCodes[(node << 1) + 1] != length) {
                            state.optLen = state.optLen + (length - treeCodes[(node << 1) + 1]) * treeCodes[node << 1];
                            treeCodes[(node << 1) + 1] = (short)length;
                        }
                        --count;
                    }
                }
            }
        }

        short[] nextCode = new short[16];
        short code = 0;

        for(int bits = 1; bits <= 15; ++bits) {
            nextCode[bits] = code = (short)(code + state.blCount[bits - 1] << 1);
        }

        for(length = 0; length <= maxCodeIndex; ++length) {
            short treeCode;
            if ((treeCode = treeCodes[(length << 1) + 1]) != 0) {
                int value = nextCode[treeCode]++;
                int reversed = 0;
                int bitCount = treeCode;

                // store the code with its bits reversed
                do {
                    reversed |= value & 1;
                    value >>>= 1;
                    reversed <<= 1;
                } while(--bitCount > 0);

                treeCodes[length << 1] = (short)(reversed >>> 1);
            }
        }

    }

    public static byte getLengthCode(int index) {
        if (lengthCodes == null) {
            lengthCodes = ResourceReader.readByteArray("/length_code");
        }

        return lengthCodes[index];
    }
}
