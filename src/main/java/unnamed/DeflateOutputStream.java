/*
 * Compresses bytes written to it and passes the result to a wrapped stream, as zlib data or, with
 * nowrap, raw deflate. Each write points the shared ZStream at the caller's array and calls
 * deflate in a loop, copying each fill of the 512-byte outBuffer to out. close first drains the
 * remaining output with Z_FINISH. It then always releases the deflate state and closes the wrapped
 * stream, even when finishing fails.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jzlib.JZlib;

public final class DeflateOutputStream extends OutputStream {
	/**
	 * Public, so callers can reach the input and output cursors and totals that deflate updates on
	 * each call.
	 */
	public ZStream zStream=new ZStream();	
	private int bufferSize=512;
	/**
	 * Z_NO_FLUSH lets deflate hold input back; a caller may set a stronger mode so each write
	 * pushes out what it has buffered.
	 */
	public int flushMode=JZlib.Z_NO_FLUSH;
	private byte[] outBuffer=new byte[bufferSize];
	private OutputStream out;
	private boolean compressing;
	private byte[] singleByte=new byte[1];	
	
	public DeflateOutputStream(final OutputStream out) {
		this(out,false);
	}
	
	public DeflateOutputStream(final OutputStream out, final boolean nowrap) {		
		this.out=out;
	     zStream.deflateState=new DeflateState();
	     // A negative window size gives raw deflate with no zlib header or checksum.
	     zStream.deflateState.deflateInit(zStream,JZlib.Z_DEFAULT_COMPRESSION,nowrap?-9:9);
		 compressing=true;
	}
	
	public final void write(final int b) throws IOException {
		singleByte[0]=(byte)b;
		write(singleByte,0,1);
	}
	
	public final void write(final byte b[], final int off, final int len) throws IOException {		
        // An empty write returns before the stream state is touched.
        if (len==0) return;
		
		zStream.nextIn=b;
		zStream.nextInIndex=off;
		zStream.availIn=len;
		
		int error;
		
		// Each pass gives deflate the whole outBuffer again, because the previous pass already
		// copied out what it produced.
		do {
			zStream.nextOut=outBuffer;
		    zStream.nextOutIndex=0;
		    zStream.availOut=bufferSize;
		    
	    	if (compressing) error=zStream.deflate(flushMode);
			else error=zStream.inflate(flushMode);
	    	
		    if (error!=JZlib.Z_OK) {
		       throw new ZStreamException(
		           new StringBuffer().append(compressing?"de":"in").append("flating: ").
		           append(zStream.msg).toString());
		    }
		    
		    // Bytes produced this pass: with availOut left at 412, 512-412 = 100 bytes are
		    // written.
		    out.write(outBuffer,0,bufferSize-zStream.availOut);
		} while (zStream.availIn>0 || zStream.availOut==0);
	}
	
	private void release() {
		if (zStream==null) return;
		if (compressing) {
			if (zStream.deflateState!=null) {
				zStream.deflateState.deflateEnd();
				zStream.deflateState=null;
			}
		}
		else {
			if (zStream.inflateState!=null) {
				zStream.inflateState.inflateEnd();
				zStream.inflateState=null;
			}
		}
		
		zStream.nextIn=null;
		zStream.nextOut=null;
		zStream.msg=null;
		// With zStream null, this stream cannot be written again; close then does nothing.
		zStream=null;
	} 
	
	public final void close() throws IOException {
		if (zStream==null) return;
		try {		
			int error;
			
			do {
				zStream.nextOut=outBuffer;
			    zStream.nextOutIndex=0;
			    zStream.availOut=bufferSize;
				if (compressing) error=zStream.deflate(JZlib.Z_FINISH);
				else error=zStream.inflate(JZlib.Z_FINISH);
			    
				// Z_OK means output is still pending and the loop goes on; Z_STREAM_END marks the
				// last block.
				if (error!=JZlib.Z_STREAM_END && error!=JZlib.Z_OK) {
				   throw new ZStreamException(new StringBuffer().append(compressing?"de":"in").
				   append("flating: ").append(zStream.msg).toString());
				}
				
			    if (bufferSize-zStream.availOut>0) out.write(outBuffer,0,bufferSize-zStream.availOut);
			}
			while(zStream.availIn>0 || zStream.availOut==0);
			
			flush();
		}
		catch(final IOException close) {
			throw close;
		}
		finally {
			// Runs on success and on failure alike, so the deflate state is ended and the wrapped
			// stream closed either way.
			release();
			out.close();
			out=null;
		}
	}	
	
	public final void flush() throws IOException {
		out.flush();
	}
}
