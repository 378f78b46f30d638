package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** SIPREC metadata: the recording client's XML, read back by the recording server. */
class SiprecSessionTest
{
	@Test
	void metadataBuiltParsedAndNotified()
	{
		Engine engine = new Engine();
		CallInfo call = new CallInfo(engine, 2);
		call.callId = "call-1";
		call.localUri = "sip:alice@127.0.0.1";
		call.remoteUri = "sip:echo@127.0.0.1";
		call.remoteDisplay = "Echo";
		// The recording client's leg to the recorder, recording the call.
		SiprecSession src = new SiprecSession(SiprecSession.MODE_SRC, new CallInfo(engine, 1));
		src.peerCall = call;
		String xml = src.buildXml();
		assertFalse(xml.contains("PARAM_"), xml);
		// Ids are 24-character base64 ids, told apart per session.
		assertEquals(24, src.sessionId.length());
		assertNotEquals(src.participantId, src.remoteParticipantId);

		CallInfo recorderLine = new CallInfo(engine, 3);
		SiprecSession srs = new SiprecSession(SiprecSession.MODE_SRS, recorderLine);
		String[] note = srs.buildNotification(xml).split(",", -1);
		assertEquals("SRS", note[0]);
		assertEquals("3", note[1]);
		assertEquals(src.sessionId, note[2]);
		assertEquals("call-1", note[3]);
		assertEquals("sip:alice@127.0.0.1", note[6]);
		assertEquals("sip:echo@127.0.0.1", note[10]);
		assertEquals("Echo", note[11]);
	}
}
