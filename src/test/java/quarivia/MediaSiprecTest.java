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
				a.common.setSetting("siprecServer", "bob");
				assertTrue(a.API_VoiceRecord(3, 0, ""));
				assertTrue(a.API_Call(-1, "echo"));
				assertTrue(waitEvent(b, eb, "STATUS,1,Incoming,alice"));
				assertTrue(waitEvent(b, eb, "SRS,1,"));
				String[] srs = eb.substring(eb.indexOf("SRS,1,")).split(",");
				assertEquals(a.LineToCallID(1), srs[3]);
				assertTrue(srs[10].startsWith("sip:echo@"), srs[10]);
				assertTrue(b.API_Accept(1));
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
}
