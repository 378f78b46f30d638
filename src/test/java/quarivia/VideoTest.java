package quarivia;

import static org.junit.jupiter.api.Assertions.*;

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
		c.remoteSdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\nm=video " + port + " RTP/AVP 96 97\r\n"
			+ "a=rtpmap:96 H264/90000\r\na=rtpmap:97 VP8/90000\r\n" + extra;
		phone.mainthread.lines[1] = c;
		return c;
	}

	/** The notifications until one starts with prefix; fails after 15 s. */
	static String waitEvent(QuariviaCore phone, String prefix)
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
			for (String s : phone.common.pollNotifications(200).split("\r\n"))
				if (s.startsWith(prefix))
					return s;
		return fail("no event " + prefix);
	}

	@Test
	void addVideoSendsRtpToThePeersPortUntilStopped() throws Exception
	{
		QuariviaCore phone = CoreTest.startPhone("videoTestMode=1");
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			CallInfo c = videoCall(phone, peer.getLocalPort(), "");
			String answer = CoreTest.send(phone, "API_AddVideo,line=1,direction=1");
			assertTrue(answer.startsWith("OK"), answer);
			assertTrue(waitEvent(phone, "VIDEO,START,").startsWith("VIDEO,START,3,1,vid1,127.0.0.1,"));
			// the peer gets H.264 RTP (payload type 96) from the port in the call's own SDP
			peer.setSoTimeout(15000);
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			peer.receive(p);
			assertEquals(0x80, p.getData()[0] & 0xC0);
			assertEquals(96, p.getData()[1] & 0x7F);
			assertEquals(c.openVideo(), p.getPort());
			Process ffmpeg = phone.common.ffmpegProcess;
			assertTrue(CoreTest.send(phone, "API_StopVideo,line=1,direction=1").startsWith("OK"));
			assertEquals("VIDEO,STOP,3,1,vid1,", waitEvent(phone, "VIDEO,STOP,"));
			assertTrue(ffmpeg.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
			assertFalse(phone.API_GetVideoEndpoint(1));
			c.closeRelay();
		}
		finally
		{
			phone.API_Exit();
		}
	}

	@Test
	void startEventCarriesWhatThePeersSdpAsksFor() throws Exception
	{
		// external-module mode: the event only, no process; the target comes from the peer's SDP
		QuariviaCore phone = CoreTest.startPhone("videoMode=3");
		try
		{
			CallInfo c = videoCall(phone, 5004, "b=AS:500\r\na=framerate:15\r\na=fmtp:96 profile-level-id=42e01f;packetization-mode=0;max-mbps=40500\r\n");
			assertTrue(phone.API_GetIncomingVideoEndpoint(1));
			assertTrue(phone.API_AddVideo(1, 1, 1));
			// codec, payload type, level 3.1 (place 10: 1600x1200 preset, 3000k at 25 fps) lowered to the SDP's 500k and 15 fps
			assertEquals("VIDEO,START,3,1,vid1,127.0.0.1,5004,H264,96,10,500,500,15,15,1600,1200,"
				+ "profile-level-id=42e01f;packetization-mode=0;max-mbps=40500,baseline,yuv420p,3.1,0,max-mbps=40500,"
				+ "127.0.0.1,5004,m=video 5004 RTP/AVP 96 97,,a=rtpmap:96 H264/90000|a=fmtp:96 profile-level-id=42e01f;packetization-mode=0;max-mbps=40500,",
				waitEvent(phone, "VIDEO,START,"));
			assertTrue(phone.API_GetVideoEndpoint(1));
			assertTrue(phone.API_StopVideo(-1, 2));
			c.closeRelay();
		}
		finally
		{
			phone.API_Exit();
		}
	}
}
