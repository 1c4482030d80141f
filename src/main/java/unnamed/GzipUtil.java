/*
 * Produces gzip data: it deflates the input raw, without a zlib header, then adds a gzip header
 * plus a trailer holding the CRC32 and length of the original bytes. Any exception gives null
 * instead of an array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class GzipUtil {
	public final static byte[] compress(byte[] src) {
		try {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DeflateOutputStream dos=new DeflateOutputStream(baos,true);
			dos.write(src);
			dos.close();
			baos.close();			
			
			// The CRC and length cover the uncompressed input, as the gzip trailer requires.
			return wrapGzip(baos.toByteArray(),src.length,Crc32.compute(src));
		}
		catch (Exception e) {
			new StringBuffer().append("Zip exception ").append(e);
		}
		
		return null;
	}
	
	// Wraps raw deflate data in a gzip header and a CRC32/length trailer.
	private final static byte[] wrapGzip(byte[] src, int originalLength, int crc) {
		try {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			// The gzip magic bytes, then compression method 8, which is deflate.
			dos.write(0x1f);
			dos.write(0x8b);
			dos.write(0x08);
			// Six zero bytes fill the flags, modification time and extra-flags fields; 0xff marks
			// the operating system as unknown.
			dos.write(new byte[6]);
			dos.write(0xff);
			dos.write(src);
			
			// Both trailer fields are written little-endian, lowest byte first.
			dos.write(crc&0xff);
			dos.write((crc>>>8)&0xff);
			dos.write((crc>>>16)&0xff);
			dos.write(crc>>>24);
			
			dos.write(originalLength&0xff);
			dos.write((originalLength>>>8)&0xff);
			dos.write((originalLength>>>16)&0xff);
			dos.write(originalLength>>>24);			
			
			dos.close();
			baos.close();
			return baos.toByteArray();
		}
		catch (Exception e) {
			new StringBuffer().append("formGzipCompliantByteArray ").append(e);
		}
		
		return null;
	}		
}
