/*
 * Shows that push notifications stay off: setting them fails both with no licence and after a
 * "pushlicense" parameter is set, and both getters then report 0.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Push notifications need a licence, which the phone never has. */
class PushTest
{
	@Test
	void pushStaysOffWithoutALicence() throws Exception
	{
		QuariviaFacade facade = new QuariviaFacade();
		assertTrue(facade.initSipStack());
		// The work directory gets a trailing slash, since file names are appended to it.
		facade.engine.workDir = Files.createTempDirectory("push").toString() + "/";
		try
		{
			assertFalse(facade.setPushNotifications(1, "token123", "org.example.app", "127.0.0.1:9"));
			// Not even a setting licenses push.
			facade.phone.API_SetParameter("pushlicense", "1");
			assertFalse(facade.setPushNotifications(1, "token123", "org.example.app", "127.0.0.1:9"));
			assertEquals(0, facade.getPushNotifications());
			assertEquals(0, facade.getPushNotificationsEx(false));
		}
		finally
		{
			// Both are static Engine fields, so they are reset for the tests that run later in the
			// same JVM.
			Engine.pushLicense = 0;
			Engine.pushStateSetting = 0;
		}
	}
}
