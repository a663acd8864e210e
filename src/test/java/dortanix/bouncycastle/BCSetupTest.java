/*
 * Tests BCSetup. The first test checks that setup returns one shared instance whose UUIDs are
 * random version 4 and whose IDs are never negative. The second checks that preparing the provider
 * configuration keeps SunMSCAPI when os.name is Linux and removes it when os.name is Windows XP.
 * That test rewrites global security and system properties and restores them in finally.
 */
package dortanix.bouncycastle;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BCSetupTest{
	private static final String MSCAPI="sun.security.mscapi.SunMSCAPI";

	@Test
	void setupGivesVersion4UUIDsAndNonNegativeIds() {
		BCSetup.setup();
		assertSame(AbstractBCSetup.INSTANCE, BCSetup.setup());
		UUID uuid=AbstractBCSetup.INSTANCE.randomUUID();
		// Version 4 is the random UUID type, and variant 2 is the IETF layout.
		assertEquals(4, uuid.version());
		assertEquals(2, uuid.variant());
		for(int i=0;i<100;i++) {
			assertTrue(AbstractBCSetup.INSTANCE.getNextAbsID()>=0);
		}
	}

	@Test
	void legacyWindowsDropsSunMSCAPI() {
		Security.getProviders();
		String osName=System.getProperty("os.name");
		String strong=Security.getProperty("securerandom.strongAlgorithms");
		List<String> providers=new ArrayList<>();
		// Reads security.provider.1, 2 and so on until the first missing number, so n is the count
		// of configured providers.
		for(int i=1;Security.getProperty("security.provider."+i)!=null;i++) {
			providers.add(Security.getProperty("security.provider."+i));
		}
		int n=providers.size();
		try {
			Security.setProperty("security.provider.2", MSCAPI);
			Security.setProperty("securerandom.strongAlgorithms", "Windows-PRNG:SunMSCAPI,DRBG:SUN");

			System.setProperty("os.name", "Linux");
			new BCSetup().prepareSecurityProviderConfiguration();
			assertEquals(MSCAPI, Security.getProperty("security.provider.2"));

			System.setProperty("os.name", "Windows XP");
			new BCSetup().prepareSecurityProviderConfiguration();
			// On Windows XP the entry at slot 2 is removed and each later provider moves down one
			// slot: original provider i+1 now sits at i, and slot n is left as an empty string.
			assertEquals(providers.get(0), Security.getProperty("security.provider.1"));
			for(int i=2;i<n;i++) {
				assertEquals(providers.get(i), Security.getProperty("security.provider."+i));
			}
			assertEquals("", Security.getProperty("security.provider."+n));
			// The Windows-PRNG:SunMSCAPI entry is dropped, leaving DRBG:SUN.
			assertEquals("DRBG:SUN", Security.getProperty("securerandom.strongAlgorithms"));
		} finally {
			System.setProperty("os.name", osName);
			Security.setProperty("securerandom.strongAlgorithms", strong);
			// Writes every original entry back, including slot n, which was blanked.
			for(int i=0;i<n;i++) {
				Security.setProperty("security.provider."+(i+1), providers.get(i));
			}
		}
	}
}
