/*
 * Checks BestCaseCompressor round trips. Repetitive input gets marker 9 and shrinks, while random
 * input gets marker 8 and grows by one byte. An unknown marker decompresses to null, and
 * packageUncompressed stores only the requested slice.
 */
package dortanix.general.progtools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class BestCaseCompressorTest{
	private static byte[] roundTrip(byte[] data, int marker) {
		byte[] packed=BestCaseCompressor.compress(data, 0, data.length);
		assertEquals(marker, packed[0]);
		byte[] restored=BestCaseCompressor.decompress(packed);
		assertArrayEquals(data, restored);
		return packed;
	}

	@Test
	void compressAndDecompressRestoreInput() {
		byte[] text="aaaa bbbb aaaa bbbb aaaa bbbb aaaa bbbb aaaa bbbb aaaa bbbb".getBytes(StandardCharsets.UTF_8);
		assertTrue(roundTrip(text, 9).length<text.length);
		byte[] noise=new byte[1000];
		new Random(1).nextBytes(noise);
		// The seed keeps the noise fixed; the stored form is the marker byte plus the 1000 input
		// bytes.
		assertEquals(noise.length+1, roundTrip(noise, 8).length);
	}

	@Test
	void unknownMarkerGivesNull() {
		assertNull(BestCaseCompressor.decompress(new byte[]{7, 1, 2}));
	}

	@Test
	void packageUncompressedStoresSliceWithNothingCarriedOver() {
		// Compresses once first, so the packaging that follows must show no state left from it.
		roundTrip(new byte[100], 9);
		byte[] packed=BestCaseCompressor.packageUncompressed(new byte[]{1, 2, 3, 4}, 1, 2);
		// Offset 1 and length 2 pick bytes 2 and 3, which follow the marker 8.
		assertArrayEquals(new byte[]{8, 2, 3}, packed);
	}
}
