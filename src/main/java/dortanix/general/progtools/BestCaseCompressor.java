/*
 * Produces a self-describing byte array, a one-byte marker followed by either the raw bytes or a
 * GZip stream, and decompress reverses either form by reading that marker. compress tries GZip and
 * falls back to the raw form when compression does not pay, while packageUncompressed always
 * writes the raw form. Both borrow a buffer from the shared pool and hand it back in finally.
 */
package dortanix.general.progtools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import dortanix.general.progtools.pools.BoutPool;

/**
 * Compresses data with GZip only when that makes it smaller. The first
 * byte of the result marks the format (8 uncompressed, 9 GZip).
 */
public class BestCaseCompressor{
	public static boolean DEBUG=false;
	static final BoutPool bpool=new BoutPool(10,100000);
	public static byte[] packageUncompressed(byte[] dat, int offset, int length) {
		ByteArrayOutputStream bout=bpool.getBout();
		try {
			bout.write(8);
			bout.write(dat, offset, length);
			return bout.toByteArray();
		} finally{
			bpool.done(bout);
		}
	}
	public static byte[] compress(byte[] dat, int offset, int length) {
		/* 9 -> GZip
		 * 8 -> No compression */
		ByteArrayOutputStream bout=bpool.getBout();
		try {
			int blen;
			bout.write(9);
			// Inputs of 23 bytes or fewer get blen = length+1, which always exceeds length, so
			// they are stored raw without running GZip.
			if(length<=23) {
				/* +1 for data token byte; small data is always stored uncompressed */
				blen=length+1;
			}
			else {
				try(GZIPOutputStream gout=new GZIPOutputStream(bout)){
					gout.write(dat, offset, length);
				}
				// Read after the GZip stream has closed so its trailer is counted; the size
				// includes the marker byte.
				blen=bout.size();
			}
			// Compressed output is kept only when marker plus GZip data is at most the input
			// length: 1000 bytes gzipping to 400 gives 401 and is kept, while gzipping to 1020
			// gives 1021 and is replaced by the 1001-byte raw form.
			if(blen>length) {
				/*No compression */
				bout.reset();
				bout.write(8);
				bout.write(dat, offset, length);
				if(DEBUG) {
					System.out.println("[BestCaseCompressor] wrote uncompressed "+bout.size());
				}
			}
			else {
				if(DEBUG) {
					// Prints the ratio as a percentage truncated to two decimals: 401 of 1000
					// gives 4010, then 40.1.
					double fraction=1.0*bout.size()/(length);
					fraction*=10000;
					fraction=(int)fraction;
					fraction/=100;
					System.out.println("[BestCaseCompressor] wrote compressed "+bout.size()+" ("+fraction+"%)");
				}
			}
			return bout.toByteArray();
		} catch(IOException x) {
			x.printStackTrace();
			return null;
		} finally {
			bpool.done(bout);
		}
		
	}
	public static byte[] decompress(byte[] dat) {
		try  {
			if(dat[0]==8) {
				byte[] tmp=new byte[dat.length-1];
				System.arraycopy(dat, 1, tmp, 0, dat.length-1);
				if(DEBUG) {
					System.out.println("[BestCaseCompressor] returned uncompressed "+tmp.length);
				}
				return tmp;
			}
			else if(dat[0]==9) {
				try(ByteArrayInputStream bin=new ByteArrayInputStream(dat,1,dat.length-1)){
					try(GZIPInputStream gin=new GZIPInputStream(bin)){
						try(ByteArrayOutputStream bout=new ByteArrayOutputStream()) {
							byte[] buf=new byte[50000];
							int n=0;
							do {
								n=gin.read(buf);
								if(n>0) {
									bout.write(buf, 0, n);
								}
							} while(n!=-1);
							byte[] ret=bout.toByteArray();
							if(DEBUG) {
								System.out.println("[BestCaseCompressor] returned decompressed "+ret.length);
							}
							return ret;
						}
					}
				}
			}
			else {
				// Any marker other than 8 or 9 ends here and, like a GZip read error, comes back
				// to the caller as null.
				throw new IOException("Invalid data");
			}
		}
		catch(IOException x) {
			x.printStackTrace();
			return null;
		}
	}
}
