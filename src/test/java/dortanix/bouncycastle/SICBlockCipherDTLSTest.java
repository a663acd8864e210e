/*
 * Checks SICBlockCipherDTLS against the JCE's AES/CTR. Three blocks encrypted one at a time must
 * equal the AES/CTR/NoPadding output and must decrypt back to the input. A padded ECB cipher must
 * give the same bytes, and buffers shorter than a block must be refused.
 */
package dortanix.bouncycastle;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.DataLengthException;
import org.junit.jupiter.api.Test;

class SICBlockCipherDTLSTest{
	private static final byte[] KEY=new byte[16];
	/* Ends in ff fe, so the counter carries across bytes within 48 bytes */
	private static final byte[] IV=new byte[16];
	private static final byte[] PLAIN=new byte[48];
	static {
		for(int i=0;i<16;i++) {
			KEY[i]=(byte)i;
			IV[i]=(byte)(0xf0+i);
		}
		for(int i=0;i<PLAIN.length;i++) {
			PLAIN[i]=(byte)(i*7);
		}
		// These two assignments come after the loop and override its fe ff. The counters per block
		// are then ...fd ff fe, ...fd ff ff, and ...fe 00 00 for the third block.
		IV[14]=(byte)0xff;
		IV[15]=(byte)0xfe;
	}

	private static byte[] run(String transformation, boolean forEncryption, byte[] in) throws Exception {
		SICBlockCipherDTLS sic=new SICBlockCipherDTLS(Cipher.getInstance(transformation));
		sic.init(forEncryption, KEY, IV);
		byte[] out=new byte[in.length];
		for(int off=0;off<in.length;off+=16) {
			// processBlock returns 16 for every full block.
			assertEquals(16, sic.processBlock(in, off, out, off));
		}
		return out;
	}

	private static byte[] jceCtr() throws Exception {
		Cipher ctr=Cipher.getInstance("AES/CTR/NoPadding");
		ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return ctr.doFinal(PLAIN);
	}

	@Test
	void encryptMatchesJceCtrAndDecryptRestores() throws Exception {
		byte[] encrypted=run("AES/ECB/NoPadding", true, PLAIN);
		// The JCE counter also starts at IV and increments the whole block big-endian, so equality
		// shows the carry into byte 13 matches.
		assertArrayEquals(jceCtr(), encrypted);
		assertArrayEquals(PLAIN, run("AES/ECB/NoPadding", false, encrypted));
	}

	@Test
	void paddedCipherGivesSameBytes() throws Exception {
		// The padded ECB transformation must yield the same keystream, so the output equals plain
		// CTR.
		assertArrayEquals(jceCtr(), run("AES/ECB/PKCS5Padding", true, PLAIN));
	}

	@Test
	void shortBufferThrowsDataLengthException() throws Exception {
		SICBlockCipherDTLS sic=new SICBlockCipherDTLS(Cipher.getInstance("AES/ECB/NoPadding"));
		sic.init(true, KEY, IV);
		// 20 bytes read from offset 8 leaves only 12 bytes of input. In the second call, writing
		// from offset 1 leaves only 15 bytes of output.
		assertThrows(DataLengthException.class, () -> sic.processBlock(new byte[20], 8, new byte[16], 0));
		assertThrows(DataLengthException.class, () -> sic.processBlock(new byte[16], 0, new byte[16], 1));
	}
}
