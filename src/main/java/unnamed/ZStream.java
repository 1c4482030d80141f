/*
 * Holds the input and output cursors, totals and message that DeflateState and InflateState work
 * on. deflate and inflate pass the call to whichever state is set, and return Z_STREAM_ERROR if
 * that state is missing. flushPending moves buffered deflate output into nextOut, as far as
 * availOut allows.
 */
package unnamed;

import com.jcraft.jzlib.JZlib;

public final class ZStream {	
	public byte[] nextIn;
	public int nextInIndex;
	
	public int availIn;
	
	public long totalIn;
	
	public byte[] nextOut;
	public int nextOutIndex;
	
	public int availOut;
	
	public long totalOut;
	
	public String msg;
	
	DeflateState deflateState;
	InflateState inflateState;

	public ZStream() {
	}
	
	public final int inflate(final int flush) {
		if (this.inflateState==null) return JZlib.Z_STREAM_ERROR;
		return this.inflateState.inflate(this,flush); 
	}
	
	public final int deflate(final int flush) {
		if (this.deflateState==null) return JZlib.Z_STREAM_ERROR;
		return this.deflateState.deflate(this,flush);
	}
	
	final void flushPending() {
		int len=this.deflateState.pending;
		
		// Copies at most the free output space: with 700 bytes pending and availOut at 512, it
		// copies 512 bytes and 188 stay pending.
		if (len>this.availOut) len=this.availOut;
		if (len==0) return;

		System.arraycopy(this.deflateState.pendingBuf,this.deflateState.pendingOut,this.nextOut,this.nextOutIndex,len);

		this.nextOutIndex+=len;
		this.deflateState.pendingOut+=len;
		this.totalOut+=len;
		this.availOut-=len;
		this.deflateState.pending-=len;
		// Once the pending buffer is drained, its read position returns to the start.
		if (this.deflateState.pending==0) {
			this.deflateState.pendingOut=0;
		}
	}	
}
