package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipTest.waitEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** Video of a call through the command server: ffmpeg started and stopped by the async tasks. */
class VideoTest
{
	/** A connected call on line 1 whose peer takes video on 127.0.0.1 at port. */
	static CallInfo videoCall(QuariviaCore phone, int port, String extra)
	{
		CallInfo c = new CallInfo(phone.common, 1);
		c.callId = "vid1";
		c.state = CallInfo.SPEAKING;
		c.invite = new SipMessage("");
		c.remoteTarget = "sip:127.0.0.1:" + port;
		// Video is offered at port with payload type 96 as H264 and 97 as VP8; extra adds
		// attributes after them.
		c.remoteSdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\nm=video " + port + " RTP/AVP 96 97\r\n"
			+ "a=rtpmap:96 H264/90000\r\na=rtpmap:97 VP8/90000\r\n" + extra;
		phone.mainthread.lines[1] = c;
		return c;
	}

	@Test
	void addVideoSendsRtpToThePeerAndRestartsWhileItRuns() throws Exception
	{
		QuariviaCore phone = CoreTest.startPhone("videoTestMode=1");
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			CallInfo c = videoCall(phone, peer.getLocalPort(), "");
			StringBuilder ev = new StringBuilder();
			String answer = CoreTest.send(phone, "API_AddVideo,line=1,direction=2");
			assertTrue(answer.startsWith("OK"), answer);
			assertTrue(waitEvent(phone, ev, "VIDEO,START,3,1,vid1,") && waitEvent(phone, ev, "VIDEO,START,2"), ev.toString());
			// H.264 RTP to the peer from the call's own port
			peer.setSoTimeout(15000);
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			peer.receive(p);
			// The low 7 bits of the second RTP byte are the payload type; 96 is H264 in the SDP.
			assertEquals(96, p.getData()[1] & 0x7F);
			// The packet must come from the call's own video port.
			assertEquals(c.openVideo(), p.getPort());
			// again while it runs: stops, then starts
			ev.setLength(0);
			// The second AddVideo must stop the running video before starting it again.
			assertTrue(phone.API_AddVideo(1, 1, 2) && waitEvent(phone, ev, "VIDEO,STOP,2") && waitEvent(phone, ev, "VIDEO,START,2") && ev.indexOf("STOP") < ev.indexOf("START"), ev.toString());
			// Exactly one of each afterwards, so the restart leaves no process behind.
			WindowTest.waitFor(() -> running("ffmpeg") == 1 && running("ffplay") == 1, "one ffmpeg and one ffplay");
			// the call ends (hang-up)
			assertTrue(phone.API_Hangup(1));
			// "/ff" matches the full command paths of both ffmpeg and ffplay.
			WindowTest.waitFor(() -> running("/ff") == 0, "ffmpeg and ffplay end");
		}
		finally
		{
			phone.API_Exit();
		}
	}

	/** The test's child processes that run a command containing name. */
	static long running(String name)
	{
		// Counts only direct children; a command the system does not report counts as an empty
		// string.
		return ProcessHandle.current().children().filter(h -> h.info().command().orElse("").contains(name)).count();
	}

	@Test
	void startEventCarriesWhatThePeersSdpAsksFor() throws Exception
	{
		// external-module mode: the event only, no process; the target is the call's relay
		QuariviaCore phone = CoreTest.startPhone("videoMode=3");
		try
		{
			// The extra SDP caps the bandwidth at 500 kbit/s and the frame rate at 15.
			CallInfo c = videoCall(phone, 5004, "b=AS:500\r\na=framerate:15\r\na=fmtp:96 profile-level-id=42e01f;packetization-mode=0;max-mbps=40500\r\n");
			assertTrue(phone.API_GetIncomingVideoEndpoint(1));
			assertTrue(phone.API_AddVideo(1, 1, 1));
			// codec, payload type, level 3.1 (place 10: 1600x1200 preset, 3000k at 25 fps) lowered to the SDP's 500k and 15 fps
			assertTrue(waitEvent(phone, new StringBuilder(), "VIDEO,START,3,1,vid1,127.0.0.1," + c.relay.input.getLocalPort() + ",H264,96,10,500,500,15,15,1600,1200,"
				+ "profile-level-id=42e01f;packetization-mode=0;max-mbps=40500,baseline,yuv420p,3.1,0,max-mbps=40500,"
				+ ",,,,a=rtpmap:96 H264/90000|a=fmtp:96 profile-level-id=42e01f;packetization-mode=0;max-mbps=40500,\r\n"));
			assertTrue(phone.API_GetVideoEndpoint(1));
			assertTrue(phone.API_StopVideo(-1, 2));
			// The relay is closed here, apart from the phone's exit.
			c.closeRelay();
		}
		finally
		{
			phone.API_Exit();
		}
	}
}
