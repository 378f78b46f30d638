package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipTest.cmd;

import licstub.LicenseServer;
import org.junit.jupiter.api.Test;

/** The licence check against the refusing stand-in: the phone stays unlicensed and says why. */
class LicenseTest
{
	@Test
	void refusedOrUnreachableLicenceLeavesThePhoneUnlicensed() throws Exception
	{
		LicenseServer lic = LicenseServer.start(0);
		QuariviaCore phone = CoreTest.startPhone("licenseserver=http://127.0.0.1:" + lic.port() + "/check");
		try
		{
			// The first query asks the licence server; the refusal comes as an event too.
			assertTrue(phone.API_HasLicenseLimit());
			assertTrue(HttpTest.pollFor(phone, "LICENSE,ERROR,ERROR: licence refused").contains("LICENSE"));
			// Over the command server a true result reads as OK.
			assertTrue(cmd(phone, "API_HasLicenseLimit").startsWith("OK"));
			assertEquals("ERROR: licence refused", cmd(phone, "API_LcExpired"));
			assertTrue(cmd(phone, "API_CanShowLicKeyUserInput").startsWith("OK"));
			assertFalse(phone.API_EnterLicKey("ABCD-1234"));
			// With the server gone the key is still refused, and the reason becomes unreachable.
			lic.stop();
			assertFalse(phone.API_EnterLicKey("ABCD-1234"));
			assertEquals("ERROR: licence server unreachable", phone.API_LcExpired());
			assertTrue(phone.API_HasLicenseLimit());
		}
		finally
		{
			phone.API_Exit();
			lic.stop();
		}
	}
}
