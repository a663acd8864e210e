package dortanix.bouncycastle;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.DataLengthException;

/**
 * SIC (CTR) block cipher whose counter blocks are processed by a JCE
 * Cipher initialized with an AES key.
 */
public class SICBlockCipherDTLS extends SICBlockCipherDTLSCore{
    private final Cipher cipher;
    private byte[] cipherOutput;

    /**
     * Basic constructor.
     */
    public SICBlockCipherDTLS(Cipher cipher) {
        // The superclass block size is taken from the supplied cipher.
        super(cipher.getBlockSize());
        this.cipher = cipher;
        // Until init decides otherwise, cipher output goes straight into counterOut.
        cipherOutput = counterOut;
    }
    
    @Override
    public void init(boolean forEncryption, byte[] key, byte[] iv) throws Exception {
    	// iv must be at least IV.length bytes, otherwise arraycopy throws.
    	System.arraycopy(iv, 0, IV, 0, IV.length);
        reset();
        
        /* Initialize the cipher: CTR encrypts the counter blocks both ways */
        SecretKeySpec encodingKey=new SecretKeySpec(key, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, encodingKey);
        
        // A padding transformation can report more than one block. For example, 16 input bytes
        // with PKCS5 padding give 32, so a separate scratch buffer is allocated.
        int len=cipher.getOutputSize(counter.length); /* Input/output data are BLOCK_SIZE length, so request / use accordingly */
        cipherOutput=(len>counterOut.length ? new byte[len] : counterOut);
    }
    
    
    @Override
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
        throws DataLengthException, IllegalStateException
    {
        try {
        	int len=cipher.doFinal(counter, 0, counter.length, cipherOutput, 0);
        	// At least one counter block is needed. A padded output (32 bytes in the case above)
        	// starts with that block.
        	if(len<counterOut.length) {
        		throw new IllegalStateException("Unexpected counter cipher output length: "+len);
        	}
        	
        	/* When a larger output buffer was needed, copy the result
        	 * into the counter out buffer */
        	if(cipherOutput!=counterOut) {
        		System.arraycopy(cipherOutput, 0, counterOut, 0, counterOut.length);
        	}
        	
            return super.processBlock(in, inOff, out, outOff);
        } catch (DataLengthException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void reset() {
        super.reset();
    }
}
