/*
 * Covers SIPREC in three ways: a live call that a second phone, acting as the recording server,
 * receives with its metadata and audio; escaping of awkward display names between the XML and the
 * notification line; and the timestamp being in GMT whatever the machine's zone is.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipTest.waitEvent;

import org.junit.jupiter.api.Test;

import sipstub.SipServer;

/** SIPREC: a recorded call also goes to the recording server (a second phone), which gets the SRS event and the audio. */
class MediaSiprecTest
{
	@Test
	void recordedCallGoesToTheRecordingServer() throws Exception
	{
		try (SipServer sip = SipServer.start("port=0"))
		{
			QuariviaCore a = CallTest.phone(sip, "alice"), b = CallTest.phone(sip, "bob");
			try
			{
				StringBuilder eb = new StringBuilder();
				// The recording server is given as an account name, so bob's phone takes the
				// recording session.
				a.common.setSetting("siprecServer", "bob");
				assertTrue(a.API_VoiceRecord(3, 0, ""));
				assertTrue(a.API_Call(-1, "echo"));
				assertTrue(waitEvent(b, eb, "STATUS,1,Incoming,alice"));
				assertTrue(waitEvent(b, eb, "SRS,1,"));
				// Fields are counted from the first "SRS,1," in the event log, so field 3 is
				// alice's call ID and field 10 is the target she dialled.
				String[] srs = eb.substring(eb.indexOf("SRS,1,")).split(",");
				assertEquals(a.LineToCallID(1), srs[3]);
				assertTrue(srs[10].startsWith("sip:echo@"), srs[10]);
				assertTrue(b.API_Accept(1));
				// A VAD report of "VAD,1,1," on bob's line shows that audio reached the recorder;
				// on failure the message shows bob's current VAD state.
				assertTrue(MediaCallTest.waitVad(b, 1).startsWith("VAD,1,1,"), b.API_VAD(1));
				a.API_Hangup(1);
				assertTrue(waitEvent(b, eb, "STATUS,1,Finished,alice"));
			}
			finally
			{
				a.API_Exit();
				b.API_Exit();
			}
		}
	}

	@Test
	void namesWithXmlCharactersAndCommasKeepTheirPlace()
	{
		SiprecSession src = new SiprecSession(SiprecSession.MODE_SRC, new CallInfo(new Engine(), 2));
		src.displayName = "Smith, John";
		src.remoteDisplayName = "Smith & Co <x>";
		String xml = src.buildXml();
		// In the XML the ampersand and angle brackets are escaped.
		assertTrue(xml.contains("<name>Smith &amp; Co &lt;x&gt;</name>"), xml);
		String[] srs = new SiprecSession(SiprecSession.MODE_SRS, new CallInfo(new Engine(), 1)).buildNotification(xml).split(",");
		// A comma in a name is sent as %2C, so it cannot shift the comma-separated fields that
		// follow it.
		assertEquals("Smith%2C John", srs[7]);
		// The escaped XML name is turned back into the plain text in field 11.
		assertEquals("Smith & Co <x>", srs[11]);
	}

	@Test
	void associateTimeIsGmtOnAMachineInAnotherZone()
	{
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+05:00"));
		try
		{
			// The first 13 characters, "yyyy-MM-ddTHH", cover the date and the hour, so with the
			// machine at GMT+5 a local time would differ by five hours.
			String gmt = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).toString().substring(0, 13);
			assertEquals(gmt, SiprecSession.currentTimestamp().substring(0, 13));
		}
		finally
		{
			// The default zone is shared by the whole JVM, so it is restored even when the
			// assertion fails.
			java.util.TimeZone.setDefault(zone);
		}
	}
}
