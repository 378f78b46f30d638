package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The G.711 RTP audio of one call: microphone to RTP and RTP to speaker, on a 20 ms clock given
 * by the microphone (the system timer when there is none). The clock's thread also applies the
 * volumes, plays sounds to the peer, mixes a conference, feeds the voice recording and the VAD
 * levels; a second thread receives RTP into a small buffer and keeps the statistics.
 */
public class AudioStream
{
	/** The running streams of all calls (of every engine in this process). */
	static final List<AudioStream> active = new CopyOnWriteArrayList<AudioStream>();
	/**
	 * A digit's index here is its RFC 2833 event code: 0-9 as themselves, * 10, # 11, A-D 12-15.
	 */
	static final String DTMF_EVENTS = "0123456789*#ABCD";

	Engine engine = null;
	CallInfo call = null;
	DatagramSocket socket = null;
	volatile InetSocketAddress remote = null;
	int line = 0;
	int payloadType = 0;
	int dtmfPayloadType = -1;
	volatile boolean running = false;
	volatile boolean hold = false;
	volatile boolean mute = false;
	volatile boolean conference = false;
	volatile boolean reopen = false;
	/** RTP header extension sent in every packet (profile, length, words), or null. */
	volatile byte[] headerExtension = null;
	AudioRecorder mic = null;
	AudioPlayer speaker = null;
	/** Volumes of this line (50 leaves the samples as they are), on top of the engine's. */
	int volumeIn = 50;
	int volumeOut = 50;
	/** A sound sent to the peer in place of the microphone while it plays. */
	volatile Sound peerSound = null;
	/** The voice recording of this call, if any. */
	volatile WavWriter rec = null;
	int seq = 0;
	int timestamp = 0;
	int ssrc = 0;
	String dtmfQueue = "";
	/** RFC 2833 event being sent (-1: none), its timestamp and the 20 ms packets sent of it. */
	int dtmfEvent = -1;
	int dtmfStart = 0;
	int dtmfFrames = 0;
	/**
	 * 4000 samples hold 500 ms, but pullRx trims to 100 ms once more than 300 ms is queued.
	 */
	short[] rxFifo = new short[4000];
	int rxRead = 0;
	int rxCount = 0;
	boolean rxStarving = true;
	short[] lastRx = new short[160];
	short[] lastTx = new short[160];
	/** For an SRC leg (SIPREC): the recorded call's stream, whose two sides it sends mixed. */
	AudioStream recordOf = null;
	long sentPackets = 0;
	long sentBytes = 0;
	long recvPackets = 0;
	long recvBytes = 0;
	int baseSeq = -1;
	int maxSeq = 0;
	int cycles = 0;
	int lastTransit = 0;
	double jitter = 0;
	/** Voice levels (RMS in percent of full scale) of the sent and the received audio. */
	volatile int levelIn = 0;
	volatile int levelOut = 0;

	public AudioStream(Engine engine, CallInfo call)
	{
		this.engine = engine;
		this.call = call;
	}

	/** Binds the local RTP socket (port 0: any free port) and returns its port, or -1. */
	public int open(String localAddress, int port)
	{
		try
		{
			// An empty address binds the wildcard address.
			InetAddress a = localAddress == null || localAddress.length() < 1 ? null : InetAddress.getByName(localAddress);
			socket = new DatagramSocket(new InetSocketAddress(a, port));
			return socket.getLocalPort();
		}
		catch (Throwable e)
		{
			engine.logException(3, "AudioStream open " + localAddress + ":" + port, e);
			return -1;
		}
	}

	/** Starts sending to and receiving from the peer with the negotiated payload types. */
	public boolean start(String remoteAddress, int remotePort, int payloadType, int dtmfPayloadType)
	{
		try
		{
			// Any type but 8 (PCMA) is sent as 0 (PCMU).
			this.payloadType = payloadType == 8 ? 8 : 0;
			this.dtmfPayloadType = dtmfPayloadType;
			setRemote(remoteAddress, remotePort);
			// The peer is set before this check, so a second start() only moves the peer and the
			// payload types.
			if (running)
				return true;
			if (socket == null && open("", 0) < 0)
				return false;
			if (call != null)
				line = call.lineIndex;
			java.util.Random r = new java.util.Random();
			// Random initial sequence number, timestamp and SSRC, as RTP asks.
			seq = r.nextInt(0x10000);
			timestamp = r.nextInt();
			ssrc = r.nextInt();
			// The receive thread wakes at least every 200 ms to notice that running went false.
			socket.setSoTimeout(200);
			running = true;
			if (call != null && engine.quarivia != null)
				recordOf = engine.quarivia.siprecSource(call);
			active.add(this);
			// An SRC leg is not recorded itself.
			if (engine.recordCalls > 0 && recordOf == null)
				startRecording("", engine.recordCalls);
			Thread t = new Thread(this::sendLoop, "AudioStream-tx");
			t.setDaemon(true);
			t.start();
			t = new Thread(this::receiveLoop, "AudioStream-rx");
			t.setDaemon(true);
			t.start();
			engine.log(5, "EVENT,audio started line " + Engine.intToStr(line) + " port " + Engine.intToStr(socket.getLocalPort()) + " to " + remoteAddress + ":" + Engine.intToStr(remotePort) + " pt " + Engine.intToStr(this.payloadType));
			return true;
		}
		catch (Throwable e)
		{
			engine.logException(3, "AudioStream start", e);
			return false;
		}
	}

	/** New peer address after a re-INVITE; an empty or 0.0.0.0 address sends nothing. */
	public void setRemote(String remoteAddress, int remotePort)
	{
		try
		{
			if (remoteAddress == null || remoteAddress.length() < 1 || remoteAddress.equals("0.0.0.0") || remotePort <= 0)
				remote = null;
			else
				remote = new InetSocketAddress(remoteAddress, remotePort);
		}
		catch (Throwable e)
		{
			engine.logException(3, "AudioStream setRemote", e);
		}
	}

	/** On hold nothing is sent and nothing is played. */
	public void setHold(boolean hold)
	{
		this.hold = hold;
	}

	public void setMute(boolean mute)
	{
		this.mute = mute;
	}

	/**
	 * The ED-137B push-to-talk header extension: profile 0x0067 and one word whose first ten bits
	 * are the PTT type (3 bits: 0 off, 1 normal, 2 coupling, 3 priority, 4 emergency), squelch
	 * (off here) and the PTT id (6 bits); a type below 0 sends none.
	 */
	static byte[] ed137(int pttType, int pttId)
	{
		if (pttType < 0)
			return null;
		// Bit 28 (squelch) stays 0. Example: type 1 and id 5 give 0x21400000.
		int word = (pttType & 7) << 29 | (Math.max(pttId, 0) & 0x3f) << 22;
		// Profile 0x0067, a length of one word, then the word: 8 bytes in all.
		return ByteBuffer.allocate(8).putShort((short) 0x0067).putShort((short) 1).putInt(word).array();
	}

	/** In a conference each line also sends the audio received on the other conference lines. */
	public void setConference(boolean on)
	{
		conference = on;
	}

	/** Reopens the microphone and speaker, e.g. after a device change. */
	public void reopenDevices()
	{
		reopen = true;
	}

	/** Sends one DTMF digit as RFC 2833 events (ignored without a negotiated event payload). */
	public void sendDtmf(char digit)
	{
		// Needs a positive event payload type; dtmfPayloadType() gives -1 when the peer offers
		// none.
		if (dtmfPayloadType > 0 && DTMF_EVENTS.indexOf(Character.toUpperCase(digit)) >= 0)
		{
			synchronized (this)
			{
				// Locked like send(), which takes digits from the front of the queue.
				dtmfQueue += Character.toUpperCase(digit);
			}
		}
	}

	public void stop()
	{
		// Cleared before the socket closes, so the threads end without logging the exception that
		// follows.
		running = false;
		active.remove(this);
		stopRecording();
		if (socket != null)
			socket.close();
	}

	/** Starts recording the call to a WAV file: 1 the sent audio, 2 the received, 3 both (stereo, sent left). */
	public String startRecording(String file, int what)
	{
		try
		{
			stopRecording();
			if (file == null || file.length() < 1)
				file = engine.recordDirPath() + "rec_" + Engine.intToStr(line) + "_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new java.util.Date()) + ".wav";
			rec = new WavWriter(file, what);
			engine.lastRecFile = file;
			engine.log(5, "EVENT,voice record start line " + Engine.intToStr(line) + " " + file);
			if (call != null && engine.quarivia != null)
				engine.quarivia.siprecStart(call);
			return file;
		}
		catch (Throwable e)
		{
			engine.logException(3, "AudioStream startRecording " + file, e);
			return "";
		}
	}

	public String stopRecording()
	{
		WavWriter w = rec;
		rec = null;
		if (w == null)
			return "";
		w.close();
		engine.log(5, "EVENT,voice record stop line " + Engine.intToStr(line) + " " + w.file);
		return w.file;
	}

	/** The streams of the engine's calls on the line; a negative line gives all of them. */
	static List<AudioStream> of(Engine engine, int line)
	{
		List<AudioStream> l = new ArrayList<AudioStream>();
		for (AudioStream s : active)
		{
			if (s.engine == engine && (line < 0 || s.line == line))
				l.add(s);
		}
		return l;
	}

	/** VAD,line,sending voice (0/1),its level,receiving voice (0/1),its level. */
	String vad()
	{
		return "VAD," + Engine.intToStr(line) + "," + (levelIn > 0 ? "1," : "0,") + Engine.intToStr(levelIn) + "," + (levelOut > 0 ? "1," : "0,") + Engine.intToStr(levelOut);
	}

	/** RTPSTAT,line,sent packets,sent bytes,received packets,received bytes,lost,jitter ms. */
	synchronized String rtpStat()
	{
		// Expected packets minus received ones. Example: base 100, highest 199, no wrap, 98
		// received: 2 lost. Duplicates could push the count below 0, hence the floor of 0.
		long lost = baseSeq < 0 ? 0 : Math.max(0, cycles + maxSeq - baseSeq + 1 - recvPackets);
		// Jitter is kept in 1/8000 s units, so dividing by 8 gives ms.
		return "RTPSTAT," + Engine.intToStr(line) + "," + sentPackets + "," + sentBytes + "," + recvPackets + "," + recvBytes + "," + lost + "," + Engine.intToStr((int) (jitter / 8));
	}

	void openDevices()
	{
		mic = new AudioRecorder(engine, engine.audioDeviceIn);
		if (!mic.open())
			mic = null;
		// Route 2 plays through the ring device.
		speaker = new AudioPlayer(engine, engine.audioRoute == 2 ? engine.audioDeviceRing : engine.audioDeviceOut);
		if (!speaker.open())
			speaker = null;
	}

	/** The media clock: one 20 ms frame each way per turn. */
	void sendLoop()
	{
		short[] s = new short[160];
		short[] rx = new short[160];
		// 512 bytes: a 12-byte header and 160 of payload leave 340 for the header extension.
		byte[] pkt = new byte[512];
		long next = System.nanoTime();
		try
		{
			// An SRC leg takes its audio from recordOf, not from devices.
			if (recordOf == null)
				openDevices();
			while (running)
			{
				if (reopen)
				{
					reopen = false;
					// No drain, so the old speaker's queued audio is dropped.
					closeAudio(engine, speaker, mic, false);
					openDevices();
				}
				// The blocking microphone read is the 20 ms clock; once it fails the system timer
				// paces the loop.
				if (mic != null && !mic.read(s, 160))
					mic = null;
				if (mic == null)
				{
					java.util.Arrays.fill(s, (short) 0);
					next += 20000000L;
					// Sleeps to the next 20 ms tick; when more than 200 ms late it resyncs instead
					// of sending a burst to catch up.
					long w = next - System.nanoTime();
					if (w > 0)
						Thread.sleep(w / 1000000, (int) (w % 1000000));
					else if (w < -200000000L)
						next = System.nanoTime();
				}
				if (recordOf != null)
				{
					System.arraycopy(recordOf.lastTx, 0, s, 0, 160);
					mix(s, recordOf.lastRx);
				}
				// Mute comes before the peer sound, so a sound still reaches the peer while muted.
				if (mute)
					java.util.Arrays.fill(s, (short) 0);
				Sound ps = peerSound;
				// Cleared only if no other sound was set meanwhile.
				if (ps != null && !ps.read(s, 160) && peerSound == ps)
					peerSound = null;
				// Both volumes at 50 give 1.0 (unchanged); 100 and 50 give 2.0.
				gain(s, 160, engine.volumeIn * volumeIn / 2500.0);
				if (conference)
				{
					for (AudioStream o : active)
					{
						// The other lines' last received frames, at most one frame old, are added
						// after this line's send volume.
						if (o != this && o.conference && o.engine == engine)
							mix(s, o.lastRx);
					}
				}
				levelIn = level(s, levelIn);
				// Kept before the hold check, so an SRC leg still gets this side while held.
				System.arraycopy(s, 0, lastTx, 0, 160);
				if (!hold)
					send(s, pkt);
				// Advances on hold and without a peer too, so the RTP clock stays continuous.
				timestamp += 160;
				pullRx(rx);
				gain(rx, 160, engine.volumeOut * volumeOut / 2500.0);
				levelOut = level(rx, levelOut);
				System.arraycopy(rx, 0, lastRx, 0, 160);
				// Non-blocking, so a full speaker buffer drops audio instead of stalling the
				// clock.
				if (!hold && speaker != null)
					speaker.write(rx, 160, false);
				WavWriter w = rec;
				if (w != null)
					w.write(s, rx, 160);
			}
		}
		catch (Throwable e)
		{
			if (running)
				engine.logException(3, "AudioStream send", e);
		}
		closeAudio(engine, speaker, mic, true);
		mic = null;
		speaker = null;
	}

	/** Closes the lines on async tasks (TASK_AUDIO_CLOSE_PLAYER/RECORDER); drain plays the queued audio out. */
	static void closeAudio(Engine engine, AudioPlayer p, AudioRecorder r, boolean drain)
	{
		// Closing on tasks keeps drain() and close() from holding up the calling thread.
		AsyncTask t;
		if (p != null)
		{
			t = new AsyncTask(engine);
			t.taskType = AsyncTask.TASK_AUDIO_CLOSE_PLAYER;
			t.audioPlayer = p;
			t.boolParam = drain;
			t.start();
		}
		if (r != null)
		{
			t = new AsyncTask(engine);
			t.taskType = AsyncTask.TASK_AUDIO_CLOSE_RECORDER;
			t.audioRecorder = r;
			t.boolParam = true;
			t.start();
		}
	}

	/** One RTP packet: the frame in G.711, or the RFC 2833 digit in progress. */
	void send(short[] s, byte[] pkt) throws Exception
	{
		InetSocketAddress to = remote;
		if (to == null)
			return;
		byte[] ext = headerExtension;
		// The 12-byte RTP header, followed by the extension as given.
		int h = 12 + (ext == null ? 0 : ext.length);
		int len = 160;
		int pt = payloadType;
		int ts = timestamp;
		boolean marker = false;
		synchronized (this)
		{
			if (dtmfEvent < 0 && dtmfQueue.length() > 0)
			{
				dtmfEvent = DTMF_EVENTS.indexOf(dtmfQueue.charAt(0));
				// A digit starts only after the previous one is done; the marker goes on its first
				// packet.
				dtmfQueue = dtmfQueue.substring(1);
				dtmfStart = timestamp;
				dtmfFrames = 0;
				marker = true;
			}
		}
		if (dtmfEvent >= 0)
		{
			// 100 ms of the event, then its end sent three times
			dtmfFrames++;
			// Frames 1-5 carry durations of 160 to 800 samples; frames 6-8 carry the end, with
			// 960.
			int dur = Math.min(dtmfFrames, 6) * 160;
			pkt[h] = (byte) dtmfEvent;
			// Volume 10 sits in the low six bits; 0x80 is the end bit.
			pkt[h + 1] = (byte) (dtmfFrames > 5 ? 0x8a : 0x0a);
			pkt[h + 2] = (byte) (dur >> 8);
			pkt[h + 3] = (byte) dur;
			len = 4;
			pt = dtmfPayloadType;
			// Every packet of one event carries the event's start timestamp.
			ts = dtmfStart;
			if (dtmfFrames >= 8)
				dtmfEvent = -1;
		}
		else
		{
			for (int i = 0; i < 160; i++)
				pkt[h + i] = pt == 8 ? alaw(s[i]) : ulaw(s[i]);
		}
		if (ext != null)
			System.arraycopy(ext, 0, pkt, 12, ext.length);
		// Version 2; 0x10 marks the header extension.
		pkt[0] = (byte) (ext == null ? 0x80 : 0x90);
		pkt[1] = (byte) (pt | (marker ? 0x80 : 0));
		ByteBuffer.wrap(pkt, 2, 10).putShort((short) seq).putInt(ts).putInt(ssrc);
		socket.send(new DatagramPacket(pkt, h + len, to));
		synchronized (this)
		{
			seq++;
			sentPackets++;
			sentBytes += len;
		}
	}

	void receiveLoop()
	{
		byte[] b = new byte[2048];
		short[] s = new short[2048];
		DatagramPacket p = new DatagramPacket(b, b.length);
		while (running)
		{
			try
			{
				p.setLength(b.length);
				socket.receive(p);
			}
			catch (SocketTimeoutException e)
			{
				continue;
			}
			catch (Throwable e)
			{
				if (running)
					engine.logException(3, "AudioStream receive", e);
				break;
			}
			int n = p.getLength();
			// Too short for a header, or not RTP version 2.
			if (n < 12 || (b[0] & 0xc0) != 0x80)
				continue;
			// Skips the CSRCs (4 bytes each) and, when present, the extension: 4 bytes plus its
			// length in words.
			int off = 12 + (b[0] & 0x0f) * 4;
			if ((b[0] & 0x10) != 0 && n >= off + 4)
				off += 4 + (((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff)) * 4;
			if ((b[0] & 0x20) != 0)
				n -= b[n - 1] & 0xff;
			if (n < off)
				continue;
			int pt = b[1] & 0x7f;
			// Counted for every packet: DTMF, other types and held calls alike.
			received(b, n - off);
			if (hold || pt == dtmfPayloadType || (pt != 0 && pt != 8))
				continue;
			for (int i = 0; i < n - off; i++)
				s[i] = (short) (pt == 8 ? unalaw(b[off + i]) : unulaw(b[off + i]));
			pushRx(s, n - off);
		}
	}

	/** Statistics of one received packet: counts, highest sequence number, jitter (RFC 3550). */
	synchronized void received(byte[] b, int payload)
	{
		int sq = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		recvPackets++;
		recvBytes += payload;
		// Transit in 1/8000 s units (nanoTime / 125000), the G.711 RTP clock; only differences
		// between packets matter.
		int transit = (int) (System.nanoTime() / 125000) - ByteBuffer.wrap(b, 4, 4).getInt();
		if (baseSeq < 0)
		{
			baseSeq = maxSeq = sq;
		}
		else
		{
			// A move forward within half the sequence space counts as newer; duplicates and late
			// packets leave maxSeq as it is.
			int d = (sq - maxSeq) & 0xffff;
			if (d > 0 && d < 0x8000)
			{
				// A smaller number that is still newer means the 16-bit counter wrapped.
				if (sq < maxSeq)
					cycles += 0x10000;
				maxSeq = sq;
			}
			// RFC 3550 smoothing: each new deviation moves the estimate by 1/16.
			jitter += (Math.abs(transit - lastTransit) - jitter) / 16;
		}
		lastTransit = transit;
	}

	synchronized void pushRx(short[] s, int n)
	{
		for (int i = 0; i < n; i++)
		{
			// When full, the oldest sample is dropped to make room.
			if (rxCount == rxFifo.length)
			{
				rxRead = (rxRead + 1) % rxFifo.length;
				rxCount--;
			}
			rxFifo[(rxRead + rxCount++) % rxFifo.length] = s[i];
		}
	}

	/** The next received frame; after running dry it waits for 60 ms of audio, and it keeps at most 300 ms. */
	synchronized void pullRx(short[] s)
	{
		// Below 20 ms it starves and plays again only from 60 ms, so a thin stream doesn't stutter
		// frame by frame.
		if (rxCount < 160)
			rxStarving = true;
		else if (rxCount >= 480)
			rxStarving = false;
		// Over 300 ms queued, only the newest 100 ms are kept, to cut the delay.
		if (rxCount > 2400)
		{
			rxRead = (rxRead + rxCount - 800) % rxFifo.length;
			rxCount = 800;
		}
		for (int i = 0; i < 160; i++)
		{
			if (rxStarving)
			{
				s[i] = 0;
				continue;
			}
			s[i] = rxFifo[rxRead];
			rxRead = (rxRead + 1) % rxFifo.length;
			rxCount--;
		}
	}

	static byte ulaw(int v)
	{
		int mask = 0xff;
		// μ-law works on 14-bit magnitudes; 0x21 is its bias of 132 at that scale.
		v >>= 2;
		if (v < 0)
		{
			v = -v;
			mask = 0x7f;
		}
		v = Math.min(v, 8159) + 0x21;
		// The segment is the top bit's position minus 5; the biased peak of 8192 gives 8 and the
		// top code.
		int seg = Math.max(0, 26 - Integer.numberOfLeadingZeros(v));
		if (seg >= 8)
			return (byte) (0x7f ^ mask);
		return (byte) (((seg << 4) | ((v >> (seg + 1)) & 0xf)) ^ mask);
	}

	static int unulaw(byte b)
	{
		int u = ~b & 0xff;
		int t = (((u & 0xf) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
	}

	static byte alaw(int v)
	{
		int mask = 0xd5;
		// A-law works on 13 bits; negatives use -v-1, so -1 codes like 0.
		v >>= 3;
		if (v < 0)
		{
			v = -v - 1;
			mask = 0x55;
		}
		// The segment is the top bit's position minus 4: segment 0 covers 0..31, segment 1 32..63,
		// and both shift by 1.
		int seg = Math.max(0, 27 - Integer.numberOfLeadingZeros(v));
		if (seg >= 8)
			return (byte) (0x7f ^ mask);
		return (byte) (((seg << 4) | ((v >> (seg < 2 ? 1 : seg)) & 0xf)) ^ mask);
	}

	static int unalaw(byte b)
	{
		int a = (b ^ 0x55) & 0xff;
		int seg = (a & 0x70) >> 4;
		int t = ((a & 0xf) << 4) + (seg == 0 ? 8 : 0x108);
		if (seg > 1)
			t <<= seg - 1;
		return (a & 0x80) != 0 ? t : -t;
	}

	static void toBytes(short[] s, int n, byte[] b)
	{
		for (int i = 0; i < n; i++)
		{
			// Little-endian, matching FORMAT.
			b[2 * i] = (byte) s[i];
			b[2 * i + 1] = (byte) (s[i] >> 8);
		}
	}

	static void fromBytes(byte[] b, int n, short[] s)
	{
		for (int i = 0; i < n; i++)
			s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
	}

	static short clip(double v)
	{
		return (short) Math.max(-32768, Math.min(32767, Math.round(v)));
	}

	static void gain(short[] s, int n, double k)
	{
		// The loop is skipped at unity gain, so the samples stay bit-exact.
		if (k != 1)
		{
			for (int i = 0; i < n; i++)
				s[i] = clip(s[i] * k);
		}
	}

	static void mix(short[] s, short[] o)
	{
		for (int i = 0; i < s.length; i++)
			s[i] = clip(s[i] + o[i]);
	}

	/** RMS in percent of full scale, falling slowly from the previous level. */
	static int level(short[] s, int previous)
	{
		double sum = 0;
		for (short v : s)
			sum += (double) v * v;
		// Decays by 1/8 per frame (40 falls to 35 in silence), so the VAD flag clears only some
		// frames after the voice stops.
		return Math.max((int) (Math.sqrt(sum / s.length) * 100 / 32768), previous * 7 / 8);
	}

	/** Audio from in, as 8 kHz 16-bit mono PCM: a WAV or other audio file is converted, anything else is taken as that PCM. */
	static InputStream pcmStream(InputStream in) throws Exception
	{
		// AudioSystem needs mark and reset to probe the file type.
		InputStream b = in.markSupported() ? in : new BufferedInputStream(in);
		try
		{
			return AudioSystem.getAudioInputStream(AudioPlayer.FORMAT, AudioSystem.getAudioInputStream(b));
		}
		catch (UnsupportedAudioFileException e)
		{
			// Not a known audio file: its bytes are played as raw PCM.
			return b;
		}
	}

	/** A sound file (relative to the work directory) as 8 kHz 16-bit mono PCM, or null. */
	static byte[] loadPcm(Engine engine, String path)
	{
		if (!new File(path).isAbsolute())
			path = engine.workDir + path;
		try (InputStream in = pcmStream(new FileInputStream(path)))
		{
			return in.readAllBytes();
		}
		catch (Throwable e)
		{
			engine.logException(3, "AudioStream load " + path, e);
			return null;
		}
	}

	/** on ms of two tones, then off ms of silence: one period of a ring or ringback tone. */
	static byte[] tone(int f1, int f2, int on, int off)
	{
		// 8 samples per ms. Each tone peaks at 4000, so their sum stays under full scale.
		short[] s = new short[(on + off) * 8];
		for (int i = 0; i < on * 8; i++)
			s[i] = (short) (4000 * (Math.sin(2 * Math.PI * f1 * i / 8000) + Math.sin(2 * Math.PI * f2 * i / 8000)));
		byte[] b = new byte[s.length * 2];
		toBytes(s, s.length, b);
		return b;
	}

	/** A sound fed from in (see pcmStream) by a thread of its own, keeping about a second ahead. */
	static Sound streamSound(final Engine engine, final InputStream in)
	{
		final Sound snd = new Sound(new byte[0], false, true);
		Thread t = new Thread("AudioStream-feed")
		{
			public void run()
			{
				try (InputStream pcm = pcmStream(in))
				{
					// 1600 bytes is 100 ms; waitRoom(16000) holds the feeder one second ahead of
					// playback.
					byte[] b = new byte[1600];
					int n;
					while (!snd.stopped && (n = pcm.readNBytes(b, 0, b.length)) > 0)
					{
						snd.append(b, 0, n);
						snd.waitRoom(16000);
					}
				}
				catch (Throwable e)
				{
					engine.logException(3, "AudioStream feed", e);
				}
				// Always reached, so read() returns false once the fed data is played out.
				snd.end();
			}
		};
		t.setDaemon(true);
		t.start();
		return snd;
	}

	/** 8 kHz 16-bit mono PCM to play: a whole sound (looped if asked) or one fed in pieces. */
	static class Sound
	{
		byte[] data;
		int len;
		int pos = 0;
		boolean loop;
		/** More pieces may come: while none is waiting it plays silence. */
		boolean feeding;
		volatile boolean stopped = false;

		Sound(byte[] pcm, boolean loop, boolean feeding)
		{
			data = pcm;
			len = pcm.length;
			this.loop = loop;
			this.feeding = feeding;
		}

		synchronized void append(byte[] b, int off, int n)
		{
			// The played part is dropped first, so the array only grows by what is still unplayed.
			System.arraycopy(data, pos, data, 0, len - pos);
			len -= pos;
			pos = 0;
			if (len + n > data.length)
				data = java.util.Arrays.copyOf(data, Math.max(len + n, data.length * 2));
			System.arraycopy(b, off, data, len, n);
			len += n;
		}

		synchronized void end()
		{
			feeding = false;
		}

		synchronized void waitRoom(int max) throws InterruptedException
		{
			// A timed wait, so stopping is seen even without a notify.
			while (len - pos > max && !stopped)
				wait(20);
		}

		/** Fills s with the next n samples (silence past the data); false, leaving s, when the sound is over. */
		synchronized boolean read(short[] s, int n)
		{
			// Over only when stopped, or when less than one sample is left with no more feeding
			// and nothing to loop.
			if (stopped || (len - pos < 2 && !feeding && !(loop && len > 1)))
				return false;
			for (int i = 0; i < n; i++)
			{
				// A trailing odd byte is never played.
				if (len - pos < 2 && loop)
					pos = 0;
				if (len - pos < 2)
				{
					s[i] = 0;
					continue;
				}
				s[i] = (short) ((data[pos] & 0xff) | (data[pos + 1] << 8));
				pos += 2;
			}
			// Wakes a feeder waiting in waitRoom.
			notifyAll();
			return true;
		}
	}

	/** A WAV file written as the frames come: mono, or stereo for both directions. */
	static class WavWriter
	{
		String file;
		int what;
		RandomAccessFile f;
		long bytes = 0;
		/**
		 * 160 samples, two channels, two bytes each.
		 */
		byte[] buf = new byte[640];

		WavWriter(String file, int what) throws Exception
		{
			this.file = file;
			// Anything outside 1..3 records both directions.
			this.what = what < 1 || what > 3 ? 3 : what;
			File p = new File(file).getAbsoluteFile().getParentFile();
			if (p != null)
				p.mkdirs();
			f = new RandomAccessFile(file, "rw");
			// An existing file is truncated.
			f.setLength(0);
			header();
		}

		synchronized void write(short[] tx, short[] rx, int n) throws Exception
		{
			if (f == null)
				return;
			int k = 0;
			for (int i = 0; i < n; i++)
			{
				if (what != 2)
				{
					buf[k++] = (byte) tx[i];
					buf[k++] = (byte) (tx[i] >> 8);
				}
				if (what != 1)
				{
					buf[k++] = (byte) rx[i];
					buf[k++] = (byte) (rx[i] >> 8);
				}
			}
			f.write(buf, 0, k);
			bytes += k;
		}

		void header() throws Exception
		{
			int ch = what == 3 ? 2 : 1;
			ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			// The sizes are those written so far: the header goes out with 0 at first and is
			// rewritten on close.
			h.put("RIFF".getBytes()).putInt((int) (36 + bytes)).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) ch)
				.putInt(8000).putInt(16000 * ch).putShort((short) (2 * ch)).putShort((short) 16).put("data".getBytes()).putInt((int) bytes);
			f.seek(0);
			f.write(h.array());
			// Back to the end, so writing continues after the data.
			f.seek(44 + bytes);
		}

		synchronized void close()
		{
			try
			{
				if (f != null)
				{
					header();
					f.close();
				}
			}
			catch (Throwable e)
			{
			}
			// Later writes become no-ops, even after a failed close.
			f = null;
		}
	}
}
