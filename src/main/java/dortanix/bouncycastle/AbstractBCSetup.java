package dortanix.bouncycastle;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dortanix.general.ostools.win32.OSWinJW;

/**
 * AbstractBCSetup - Contains low-level setup for the Bouncy Castle crypto library,
 * including Security Provider ordering on legacy Windows platforms.
 * <p>
 * This is a base class that should implement createSecureRandom
 */
public abstract class AbstractBCSetup{
	/**
	 * Lazily created SecureRandom object
	 */
	protected SecureRandom secureRandomInstance;
	/**
	 * Guards the lazy creation in getSecureRandom so createSecureRandom runs at most once per
	 * instance.
	 */
	protected final Object SR_LOCK=new Object();
	protected volatile Boolean isBCFips=null;
	/**
	 * The static instance of the AbstractBCSetup
	 */
	public static AbstractBCSetup INSTANCE;
	
	/**
	 * Gets essentially a random nextLong which is guaranteed 
	 * not to be the int min value of a long. This value is safe
	 * to be used as a negative -> positive value.
	 */
	public long getNextAbsID() {
		long id=0;
		do {
			id=getSecureRandom().nextLong();
		} while(id==Long.MIN_VALUE);
		return Math.abs(id);
	}
	public UUID randomUUID() {
	    byte[] randomBytes = new byte[16];
	    getSecureRandom().nextBytes(randomBytes);

	    // Byte 6 keeps its low nibble and gets version 4 in the high nibble, e.g. 0xAB becomes
	    // 0x4B.
	    randomBytes[6]  &= 0x0f;  /* clear version        */
	    randomBytes[6]  |= 0x40;  /* set to version 4     */
	    // Byte 8 keeps its low six bits and gets top bits 10 for the RFC 4122 variant, e.g. 0xFF
	    // becomes 0xBF.
	    randomBytes[8]  &= 0x3f;  /* clear variant        */
	    randomBytes[8]  |= 0x80;  /* set to IETF variant  */

	    ByteBuffer bb = ByteBuffer.wrap(randomBytes);

	    long mostSigBits = bb.getLong();
	    long leastSigBits = bb.getLong();

	    return new UUID(mostSigBits, leastSigBits);
	}
	
	public SecureRandom getSecureRandom() {
		synchronized(SR_LOCK) {
			if(secureRandomInstance==null) {
				secureRandomInstance=createSecureRandom();
			}
		}
		return secureRandomInstance;
	}
	
	/**
	 * Creates the SecureRandom instance used by this setup
	 */
	protected abstract SecureRandom createSecureRandom();
	
	/**
	 * Only acts on legacy Windows, and only when SunMSCAPI is listed. The remaining providers are
	 * then shifted down to close the gap, keeping their order.
	 */
	protected void prepareSecurityProviderConfiguration() {
		if(!isLegacyWindows()) {
			return;
		}
		int providerCount=0;
		boolean removedSunMSCAPI=false;
		List<String> providers=new ArrayList<>();
		// Scanning stops at the first missing index, so providers listed after a gap in the
		// numbering are neither seen nor moved.
		for(int i=1;;i++) {
			String provider=Security.getProperty("security.provider."+i);
			if(provider==null) {
				break;
			}
			// Blank slots still count, so every slot that existed is blanked or rewritten below.
			providerCount=i;
			if(provider.trim().length()==0) {
				continue;
			}
			if(provider.contains("sun.security.mscapi.SunMSCAPI")) {
				removedSunMSCAPI=true;
			}
			else {
				providers.add(provider);
			}
		}
		if(!removedSunMSCAPI) {
			return;
		}
		/* We're on a legacy Windows platform and SunMSCAPI has been found:
		 * renumber the remaining providers and blank out the leftover slots.
		 */
		for(int i=0;i<providers.size();i++) {
			Security.setProperty("security.provider."+(i+1), providers.get(i));
		}
		for(int i=providers.size()+1; i<=providerCount; i++) {
			Security.setProperty("security.provider."+(i), "");
		}
		removeSunMSCAPIFromStrongRandoms();
		System.out.println("[BCSetup] Disabled SunMSCAPI security provider for legacy Windows");
	}
	
	private void removeSunMSCAPIFromStrongRandoms() {
		String algorithms=Security.getProperty("securerandom.strongAlgorithms");
		if(algorithms==null) {
			return;
		}
		// Entries are comma separated "algorithm:provider" pairs. For example "A:SunMSCAPI,B:SUN"
		// becomes "B:SUN". If every entry names SunMSCAPI, the property becomes "".
		if(algorithms.contains("SunMSCAPI")) {
			StringBuilder keptAlgorithms=new StringBuilder();
			for(String alg:algorithms.split(",")) {
				if(!alg.contains("SunMSCAPI")) {
					if(keptAlgorithms.length()>0) {
						keptAlgorithms.append(",");
					}
					keptAlgorithms.append(alg.trim());
				}
			}
			Security.setProperty("securerandom.strongAlgorithms", keptAlgorithms.toString());
		}
	}

	private boolean isLegacyWindows() {
		return OSWinJW.isWindowsXpOr2003()||OSWinJW.isWindowsPreXp();
	}
}
