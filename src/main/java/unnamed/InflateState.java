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
        Inflater inf = inflater;
        inf.next_in = z.nextIn;
        inf.next_in_index = z.nextInIndex;
        inf.avail_in = z.availIn;
        inf.next_out = z.nextOut;
        inf.next_out_index = z.nextOutIndex;
        inf.avail_out = z.availOut;
        long inBefore = inf.total_in;
        long outBefore = inf.total_out;
        int result = inf.inflate(flush);
        z.nextInIndex = inf.next_in_index;
        z.availIn = inf.avail_in;
        z.nextOutIndex = inf.next_out_index;
        z.availOut = inf.avail_out;
        z.totalIn += inf.total_in - inBefore;
        z.totalOut += inf.total_out - outBefore;
        z.msg = inf.msg;
        return result;
    }

    final int inflateEnd() {
        return inflater.end();
    }
}
