package unnamed;

import com.jcraft.jzlib.Inflater;

/**
 * Inflate state of a ZStream. The inflating itself is done by JZlib's Inflater; each call hands
 * the ZStream's buffers over to it and takes back the positions and totals.
 */
final class InflateState {
    private Inflater inflater;

    final int init(ZStream z) {
        inflater = new Inflater();
        return inflater.init();
    }

    final int inflate(ZStream z, int flush) {
        inflater.next_in = z.nextIn;
        inflater.next_in_index = z.nextInIndex;
        inflater.avail_in = z.availIn;
        inflater.next_out = z.nextOut;
        inflater.next_out_index = z.nextOutIndex;
        inflater.avail_out = z.availOut;
        long inBefore = inflater.total_in;
        long outBefore = inflater.total_out;
        int result = inflater.inflate(flush);
        z.nextInIndex = inflater.next_in_index;
        z.availIn = inflater.avail_in;
        z.nextOutIndex = inflater.next_out_index;
        z.availOut = inflater.avail_out;
        z.totalIn += inflater.total_in - inBefore;
        z.totalOut += inflater.total_out - outBefore;
        z.msg = inflater.msg;
        return result;
    }

    final int inflateEnd() {
        return inflater.end();
    }
}
