/*
 * Checks that WmiOp.queryWMI answers from the native API in use, which must be
 * WindowsNativeAPIStandIn, chosen through the dortanix.nativeapi property, for the cast to
 * succeed. Instances come back in the order they were added, and a namespace that was never
 * registered yields WmiOp.emptyInstance.
 */
package dortanix.general.winutils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import dortanix.hidden.JWNativeAPI;
import dortanix.hidden.WindowsNativeAPIStandIn;

class WmiOpTest{
	private static Properties product(String name, String state) {
		Properties p=new Properties();
		p.setProperty("displayName", name);
		p.setProperty("productState", state);
		return p;
	}

	@Test
	void queryWMIAnswersFromRegisteredNativeAPI() {
		WindowsNativeAPIStandIn nativeApi=(WindowsNativeAPIStandIn)JWNativeAPI.getInstance();
		nativeApi.addInstance(WmiOp.WMI_NAMESPACE_SECURIY_CENTER_2, "AntiVirusProduct", product("AV One", "397568"));
		nativeApi.addInstance(WmiOp.WMI_NAMESPACE_SECURIY_CENTER_2, "AntiVirusProduct", product("AV Two", "393472"));

		WMIResults all=WmiOp.queryWMI(WmiOp.WMI_NAMESPACE_SECURIY_CENTER_2, "SELECT displayName, productState FROM AntiVirusProduct");
		assertEquals(2, all.getProperties().length);
		assertEquals("AV One", all.getProperties()[0].getProperty("displayName"));
		assertEquals("393472", all.getProperties()[1].getProperty("productState"));

		// root\Unknown was never registered, so the shared emptyInstance comes back rather than
		// null.
		assertSame(WmiOp.emptyInstance, WmiOp.queryWMI("root\\Unknown", "SELECT * FROM AntiVirusProduct"));
	}
}
