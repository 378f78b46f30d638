package quarivia;

import java.net.InetAddress;

/**
 * One call line: its SIP dialog, SDP and media.
 */
public class CallInfo
{
	/**
	 * Indexed by the state constants below, so both must keep the same order.
	 */
	static final String[] STATES = { "Idle", "Calling", "Ringing", "Incoming", "Speaking", "Hold", "Finished" };
	static final int IDLE = 0, CALLING = 1, RINGING = 2, INCOMING = 3, SPEAKING = 4, HOLD = 5, FINISHED = 6;
	String callId = "";
	Engine engine = null;
	int lineIndex = 0;
	CallInfo.RemoteInfo remoteInfo = new RemoteInfo();
	String sipSessionId = "";
	// the dialog
	MainLogic.Account account = null;
	boolean incoming = false;
	int state = IDLE;
	String peer = "", remoteUri = "", remoteDisplay = "", localUri = "", localTag = "", remoteTag = "", remoteTarget = "";
	java.util.ArrayList<String> routes = new java.util.ArrayList<String>();
	int localCseq = 1;
	/** The initial INVITE, sent or received, and where a received one came from. */
	SipMessage invite = null;
	String inviteSource = "";
	SipMessage lastReceived = null, lastSent = null;
	/** The call whose REFER this call carries out: it hears the outcome by NOTIFY. */
	CallInfo referrer = null;
	/** The ACK of a 2xx (sent again when the 2xx repeats) and a 2xx sent again until its ACK. */
	String ackText = "", okText = "";
	long okNext = 0, okEnd = 0;
	int okInterval = 500;
	/** Headers (SetSIPHeader, UUI) and SDP lines (SetSDPField) for the next request or SDP. */
	String extraHeaders = "", sdpFields = "", rtpExtension = "";
	String discReason = "";
	boolean hold = false, mute = false, remoteHold = false, video = false, cancelled = false, ignored = false, conference = false, mediaStarted = false, videoAccepted = false;
	/** Direction sent while on hold: 0 inactive, 1 sendonly. */
	int holdDirection = 1, sdpVersion = 0;
	/** Audio and video direction when not on hold: 0 none, 1 send, 2 both, 3 receive (as API_AddVideo); API_Call, API_Accept and API_VideoAccept set them. */
	int audioDirection = 2, videoDirection = 2;
	long startTime = Engine.now(), connectTime = 0, endTime = 0;
	// the media: the local SDP sent and the remote SDP received (the video section reads both)
	String localSdp = "", remoteSdp = "";
	AudioStream audio = null;
	int rtpPort = 0;

	CallInfo(Engine engine, int line)
	{
		this.engine = engine;
		// Both fields hold the line: lineIndex for the call, line for its video side.
		this.lineIndex = this.line = line;
		sipSessionId = MainLogic.token(16);
	}

	String statusText()
	{
		// "Ignored" shows only while incoming, "Remote hold" only while speaking.
		return ignored && state == INCOMING ? "Ignored" : remoteHold && state == SPEAKING ? "Remote hold" : STATES[state];
	}

	/** Sets the audio and video direction codes; a value outside 0..3 keeps the call's. */
	void setDirections(int audio, int video)
	{
		audioDirection = audio >= 0 && audio <= 3 ? audio : audioDirection;
		videoDirection = video >= 0 && video <= 3 ? video : videoDirection;
	}

	/** line,status,peer,display,callid,direction,seconds connected,disconnect reason */
	public String getDetails()
	{
		// 0 before the call connects; after the end it stays at the time it was connected.
		long secs = connectTime < 1 ? 0 : ((endTime > 0 ? endTime : Engine.now()) - connectTime) / 1000;
		return lineIndex + "," + statusText() + "," + peer + "," + remoteDisplay + "," + callId + "," + (incoming ? "in" : "out") + "," + secs + "," + discReason;
	}

	public String getLocalAor()
	{
		return localUri;
	}

	public String getLocalDisplayName()
	{
		return account == null ? "" : account.display;
	}

	public String getRemoteAor()
	{
		return remoteUri;
	}

	public String getRemoteDisplayName()
	{
		return remoteDisplay;
	}

	/** Binds the RTP port when not yet bound; the port to put in the SDP. */
	int openAudio(String address)
	{
		if (audio == null)
		{
			audio = new AudioStream(engine, this);
			// A setting of 0 binds any free port.
			rtpPort = audio.open(address, engine.getIntSetting("rtpport", 0));
			// When binding fails, an even port in 10000..19998 is still advertised; audio stays
			// set, so later calls return this same port.
			if (rtpPort < 1)
				rtpPort = 10000 + 2 * engine.randomRange(0, 4999);
		}
		return rtpPort;
	}

	/** One value of the SDP: the rest of the first line starting with prefix (e.g. "c=", "m=audio "). */
	static String sdpLine(String sdp, String prefix)
	{
		// Only the first matching line counts; "" when none matches.
		for (String l : sdp.split("\r?\n"))
			if (l.startsWith(prefix))
				return l.substring(prefix.length()).trim();
		return "";
	}

	/** The G.711 payload type to use: the first one the remote offers, else PCMU. */
	int payloadType()
	{
		// The first 0 or 8 token of the m=audio line wins.
		for (String p : sdpLine(remoteSdp, "m=audio ").split(" "))
			if (p.equals("0") || p.equals("8"))
				return Engine.parseInt(p, 0);
		return 0;
	}

	int dtmfPayloadType()
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("a=rtpmap:(\\d+) telephone-event").matcher(remoteSdp);
		// The first telephone-event mapping; 101 if its number doesn't parse.
		return m.find() ? Engine.parseInt(m.group(1), 101) : -1;
	}

	/** What both the direction code (0 none, 1 send, 2 both, 3 receive) and the peer's SDP part for the media allow: its sendonly is receive here, its recvonly send. */
	static int allowed(int code, String sdp)
	{
		int peer = sdp.contains("a=inactive") ? 0 : sdp.contains("a=sendonly") || sdpLine(sdp, "c=").endsWith(" 0.0.0.0") ? 3 : sdp.contains("a=recvonly") ? 1 : 2;
		// Example: both (2) against a sendonly peer gives receive (3); send (1) against sendonly
		// gives none (0). An empty SDP counts as 2 and leaves the code as it is.
		return code == 2 ? peer : code == peer || peer == 2 ? code : 0;
	}

	/** The a= direction of a media line: the direction code, or as held; in an answer only what mirrors the offer's direction (offer: its part for the media, "" when this side offers). */
	String direction(int code, String offer)
	{
		// The array follows the order of the direction codes.
		return new String[] { "inactive", "sendonly", "sendrecv", "recvonly" }[allowed(hold ? holdDirection : code, offer)];
	}

	/** The local SDP offer or answer (to the peer's offer, "" when this side offers): PCMU/PCMA and telephone-event, a video m-line when the call has video. */
	String buildSdp(String address, String offer)
	{
		int pt = payloadType();
		// The o= version goes up on every build, so each new SDP carries a new version.
		String s = "v=0\r\no=- " + (startTime / 1000) + " " + (++sdpVersion) + " IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 " + address + "\r\nt=0 0\r\n";
		// The preferred G.711 type comes first, the other one (8 - pt) second, telephone-event
		// last.
		s += "m=audio " + openAudio(address) + " RTP/AVP " + pt + " " + (8 - pt) + " 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n";
		// Only the audio part of the offer decides the audio direction.
		s += "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\n" + rtpExtension + sdpFields + "a=" + direction(audioDirection, offer.split("m=video")[0]) + "\r\n";
		if (video)
		{
			int vpt = engine.getPayloadType(engine.videoCodecOut);
			String codec = engine.getCodecName(engine.getCodecType(engine.videoCodecOut));
			// Types below 96 aren't dynamic, so 96 is used instead.
			if (vpt < 96)
				vpt = 96;
			s += "m=video " + openVideo() + " RTP/AVP " + vpt + "\r\na=rtpmap:" + vpt + " " + (codec.length() > 0 ? codec : "H264") + "/90000\r\na=" + direction(videoDirection, Engine.sdpVideo(offer)) + "\r\n";
		}
		else if (sdpLine(remoteSdp, "m=video ").split(" ").length > 2)
			s += "m=video 0 RTP/AVP " + sdpLine(remoteSdp, "m=video ").split(" ")[2] + "\r\n"; // video declined
		return localSdp = s;
	}

	/** Takes a remote SDP: its address, port, codecs and, from the peer's offer, whether the peer holds the call. */
	void setRemoteSdp(String sdp, boolean offer)
	{
		if (sdp == null || !sdp.contains("m=audio"))
			return;
		remoteSdp = sdp;
		// Hold is read from the audio part only.
		sdp = sdp.split("m=video")[0];
		// Only an offer changes remoteHold; an answer leaves it.
		if (offer)
			remoteHold = sdp.contains("a=sendonly") || sdp.contains("a=inactive") || sdpLine(sdp, "c=").endsWith(" 0.0.0.0");
	}

	/** Starts the RTP audio toward the remote SDP, or updates a running one (TASK_START_MEDIA). */
	public int startMedia(int type, String reason)
	{
		try
		{
			if (audio == null || remoteSdp.length() < 1 || state == FINISHED)
				return 0;
			// The c= value without its "IN IP4 " or "IN IP6 " prefix.
			String addr = sdpLine(remoteSdp, "c=").replaceAll("^IN IP[46] ", "");
			int port = Engine.parseInt(sdpLine(remoteSdp, "m=audio ").split(" ")[0], 0);
			engine.log(5, "EVENT,start media line " + lineIndex + " to " + addr + ":" + port + " (" + reason + ")");
			if (!mediaStarted)
				mediaStarted = audio.start(addr, port, payloadType(), dtmfPayloadType());
			else
				audio.setRemote(addr, port);
			// Either side holding silences the stream.
			audio.setHold(hold || remoteHold);
			audio.setMute(mute);
			audio.setConference(conference);
			if (video)
				engine.startVideo(this, 0, -1);
			return mediaStarted ? 1 : 0;
		}
		catch (Throwable e)
		{
			engine.logException(3, "startMedia", e);
			return 0;
		}
	}

	/** Runs startMedia in an async task, as the media path does. */
	void startMediaAsync(String reason)
	{
		AsyncTask t = new AsyncTask(engine);
		t.taskType = AsyncTask.TASK_START_MEDIA;
		t.mediaSession = this;
		t.stringParam1 = reason;
		t.start();
	}

	void stopMedia()
	{
		if (audio != null)
			audio.stop();
		if (engine.videoEndpoint == this)
			engine.stopVideo(lineIndex, 2);
		closeRelay();
		mediaStarted = false;
	}
	// ---- video ----
	/** As a video endpoint: the line, the peer's name and the peer's video address and port (from its SDP). */
	int line = 0;
	String name = "";
	String peerAddress = "";
	int peerPort = 0;
	CallInfo.Relay relay = null;
	CallInfo.SdpInfo sdpInfo = new SdpInfo("");
	/** What the call's video sends: 3 the camera, 4 the screen. */
	int videoType = 3;

	/** Binds the call's video RTP port (its relay) when not yet bound; the port for the m=video line. */
	int openVideo()
	{
		try
		{
			if (relay == null)
				relay = new Relay(engine.configuredVideoPort > 0 ? engine.configuredVideoPort : engine.defaultVideoPort);
			return relay.socket.getLocalPort();
		}
		catch (Throwable e)
		{
			engine.logException(3, "openVideo", e);
			// A port of 0 in m=video declines the video.
			return 0;
		}
	}

	public void closeRelay()
	{
		if (relay != null)
			relay.stop();
	}

	/** The SDP of this side: where it receives. */
	public String getReceiveSdp()
	{
		return localSdp;
	}

	/** The peer's SDP: where this side sends. */
	public String getSendSdp()
	{
		return remoteSdp;
	}

	/** The peer's video media section. */
	static class SdpInfo
	{
		String media = "";
		/** The m=video line: port, profile and payload types. */
		String summary = "";

		SdpInfo(String media)
		{
			this.media = media;
			// The first line of the section.
			summary = media.split("\n")[0].trim();
		}

		/** The a= lines of a payload type, joined by '|'. */
		public String getPayloadSdp(int pt)
		{
			return Engine.sdpPayloadLines(media, pt).trim().replace("\r\n", "|");
		}
	}

	/**
	 * A call's video RTP: a socket on the port in the SDP that sends to and hears from the peer, and one
	 * on 127.0.0.1 that ffmpeg sends to (Engine.videoPort). What the peer sends goes on to 127.0.0.1 at
	 * playbackPort, where ffplay listens.
	 */
	static class Relay implements Runnable
	{
		java.net.DatagramSocket socket = null, input = null;
		volatile java.net.InetSocketAddress peer = null;
		volatile int playbackPort = 0;

		Relay(int port) throws java.io.IOException
		{
			try
			{
				socket = new java.net.DatagramSocket(port);
			}
			catch (java.net.SocketException e)
			{
				socket = new java.net.DatagramSocket(0);
			}
			// Bound to loopback on any free port.
			input = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress());
			for (String n : new String[] {"VideoRelay", "VideoRelayIn"})
			{
				Thread t = new Thread(this, n);
				t.setDaemon(true);
				t.start();
			}
		}

		public void run()
		{
			// Both threads share run(): a name ending in "In" selects the loopback socket, so the
			// names must stay as they are.
			boolean in = Thread.currentThread().getName().endsWith("In");
			java.net.DatagramSocket s = in ? input : socket;
			byte[] b = new byte[65536];
			java.net.DatagramPacket p = new java.net.DatagramPacket(b, b.length);
			// stop() closes the sockets, which ends both loops.
			while (!s.isClosed())
			{
				try
				{
					p.setLength(b.length);
					s.receive(p);
					if (in)
						send(b, p.getLength());
					else if (playbackPort > 0)
						input.send(new java.net.DatagramPacket(b, p.getLength(), InetAddress.getLoopbackAddress(), playbackPort));
				}
				catch (Throwable e)
				{
				}
			}
		}

		/** Sends one RTP packet to the peer; false before the peer is known. */
		boolean send(byte[] data, int len) throws java.io.IOException
		{
			if (peer == null)
				return false;
			socket.send(new java.net.DatagramPacket(data, len, peer));
			return true;
		}

		public void stop()
		{
			socket.close();
			input.close();
		}
	}

	// ---- end video ----

	static class RemoteInfo
	{
		/** The peer's Session-ID header. */
		String sessionId = "";
	}
}
