package dortanix.bouncycastle;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * BCSetup - The Bouncy Castle setup, with Bouncy Castle's SecureRandom.
 */
public class BCSetup extends AbstractBCSetup{
	/**
	 * Makes the instance once, prepares the security provider configuration and sets INSTANCE.
	 */
	public static synchronized AbstractBCSetup setup() {
		if(INSTANCE==null) {
			BCSetup setup=new BCSetup();
			setup.prepareSecurityProviderConfiguration();
			INSTANCE=setup;
		}
		return INSTANCE;
	}

	@Override
	protected SecureRandom createSecureRandom() {
		try {
			return SecureRandom.getInstance("DEFAULT", new BouncyCastleProvider());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
