package dortanix.bouncycastle;

import org.bouncycastle.crypto.DataLengthException;

/**
 * SIC (CTR) mode core: each block is XORed with counterOut, the processed counter block, and the
 * counter then advances by one.
 */
public abstract class SICBlockCipherDTLSCore{
    protected final byte[] IV;
    protected final byte[] counter;
    protected final byte[] counterOut;

    protected SICBlockCipherDTLSCore(int blockSize) {
        IV = new byte[blockSize];
        counter = new byte[blockSize];
        counterOut = new byte[blockSize];
    }

    public abstract void init(boolean forEncryption, byte[] key, byte[] iv) throws Exception;

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
        throws DataLengthException, IllegalStateException
    {
        int blockSize = counter.length;
        if (in.length - inOff < blockSize) {
            throw new DataLengthException("input buffer too short");
        }
        if (out.length - outOff < blockSize) {
            throw new DataLengthException("output buffer too short");
        }
        for (int i = 0; i < blockSize; i++) {
            out[outOff + i] = (byte) (counterOut[i] ^ in[inOff + i]);
        }
        /* Big-endian increment, carrying across the whole block */
        for (int i = blockSize - 1; i >= 0 && ++counter[i] == 0; i--) {
        }
        return blockSize;
    }

    public void reset() {
        System.arraycopy(IV, 0, counter, 0, counter.length);
    }
}
