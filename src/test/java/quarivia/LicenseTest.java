package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.CoreTest.send;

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
			assertTrue(send(phone, "API_HasLicenseLimit").startsWith("OK"));
			assertEquals("ERROR: licence refused", send(phone, "API_LcExpired"));
			assertTrue(HttpTest.pollFor(phone, "LICENSE,ERROR,ERROR: licence refused").contains("LICENSE"));
			assertTrue(send(phone, "API_CanShowLicKeyUserInput").startsWith("OK"));
			assertTrue(send(phone, "API_EnterLicKey,lickey=ABCD-1234").startsWith("ERROR"));
			lic.stop();
			assertTrue(send(phone, "API_EnterLicKey,lickey=ABCD-1234").startsWith("ERROR"));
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
