/*
 * Makes test sounds as 16-bit little-endian mono PCM, writes and reads them as WAV with
 * javax.sound.sampled, and measures one frequency by a single-bin Fourier sum over 100 ms windows.
 * One test calls the echo account while recording, plays and streams sound into the call, lowers
 * the volume and checks the recording's two channels, the VAD and RTP counters and the
 * recorded-file commands. The others read the receiving level from API_VAD to follow conference
 * mixing, and catch RTP packets on a local UDP socket to decode the push-to-talk header extension.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipTest.cmd;
import static quarivia.SipTest.waitEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import sipstub.SipServer;

/** A call to the echo account: sound played and streamed into it, its recording, volume, VAD, RTP statistics, recorded files. */
class MediaCallTest
{
	/** A tone of amplitude 8000 as 16-bit PCM at the rate. */
	static byte[] tone(int hz, int ms, float rate)
	{
		// Two bytes per sample; for example, 1000 Hz for 800 ms at 16000 Hz gives 12800 samples
		// and 25600 bytes.
		byte[] b = new byte[(int) (rate * ms / 1000) * 2];
		for (int i = 0; i < b.length / 2; i++)
		{
			short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
			// The low byte comes first, matching the little-endian format writeWav declares.
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}

	static void writeWav(File f, byte[] pcm, float rate) throws Exception
	{
		// The frame count is bytes divided by 2, one 16-bit sample per mono frame.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(rate, 16, 1, true, false), pcm.length / 2), AudioFileFormat.Type.WAVE, f);
	}

	/** The channels of an 8 kHz WAV. */
	static short[][] readWav(File f) throws Exception
	{
		AudioInputStream in = AudioSystem.getAudioInputStream(f);
		int ch = in.getFormat().getChannels();
		byte[] b = in.readAllBytes();
		// Samples are interleaved: sample i goes to channel i % ch at frame i / ch.
		short[][] w = new short[ch][b.length / 2 / ch];
		for (int i = 0; i < b.length / 2; i++)
			w[i % ch][i / ch] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
		return w;
	}

	/** The largest amplitude of the frequency in 100 ms pieces of the samples from..to. */
	static double amp(short[] s, int hz, int from, int to)
	{
		double max = 0;
		// A window is 800 samples, 100 ms at 8 kHz; a tail shorter than 800 is skipped.
		for (int p = from; p + 800 <= to; p += 800)
		{
			double re = 0, im = 0;
			for (int i = p; i < p + 800; i++)
			{
				re += s[i] * Math.cos(2 * Math.PI * hz * i / 8000);
				im += s[i] * Math.sin(2 * Math.PI * hz * i / 8000);
			}
			// Dividing the magnitude by 400, half the window, gives the tone's amplitude, so a
			// tone of 8000 measures about 8000; this is why the checks use 6000.
			max = Math.max(max, Math.hypot(re, im) / 400);
		}
		return max;
	}

	static String waitVad(QuariviaCore p, int line)
	{
		// Polls for up to 3 s until the fifth comma field of the VAD answer is 1, then reads the
		// VAD once more.
		for (int i = 0; i < 60 && !p.API_VAD(line).matches("VAD,\\d,.,\\d+,1,.*"); i++)
			Engine.sleep(50);
		return p.API_VAD(line);
	}

	@Test
	void recordedEchoCallHoldsThePlayedSound() throws Exception
	{
		try (SipServer sip = SipServer.start("port=0"))
		{
			QuariviaCore p = CallTest.phone(sip, "alice");
			try
			{
				writeWav(new File(p.common.workDir, "beep.wav"), tone(1000, 800, 16000), 16000);
				// Recording is asked for before any call exists, and the recording read after
				// hangup shows the call was still recorded.
				assertEquals("OK: API_VoiceRecord succeed", cmd(p, "API_VoiceRecord,startstop=3,now=0"));
				assertEquals("1", cmd(p, "API_Call,peer=echo"));
				assertTrue(waitEvent(p, new StringBuilder(), "STATUS,1,Speaking,echo"));
				// These readings taken before any sound is sent are the baseline for the later
				// comparisons.
				String[] vad = waitVad(p, 1).split(","), rtp = p.API_RTPStat(1).split(",");
				assertEquals("OK: API_PlaySound succeed", cmd(p, "API_PlaySound,file=beep.wav,islocal=false,toremotepeer=true,line=1,async=false"));
				byte[] t2 = tone(2000, 400, 8000);
				assertTrue(p.API_StreamSoundBuff(1, 0, t2, t2.length) && p.API_StreamSoundBuff(1, 0, t2, 0));
				Engine.sleep(700);
				assertEquals("OK: API_SetVolume succeed", cmd(p, "API_SetVolume,dev=1,volume=10,line=1"));
				Engine.sleep(600);
				String[] vad2 = p.API_VAD(1).split(","), rtp2 = p.API_RTPStat(1).split(",");
				// After the volume drop, the receiving level in the sixth field must fall below a
				// third of its earlier value.
				assertTrue(Integer.parseInt(vad2[5]) * 3 < Integer.parseInt(vad[5]), vad[5] + " " + vad2[5]);
				// The third and fifth fields of the RTP statistics must each grow by more than 50
				// while the sounds flow.
				assertTrue(Long.parseLong(rtp2[4]) > Long.parseLong(rtp[4]) + 50 && Long.parseLong(rtp2[2]) > Long.parseLong(rtp[2]) + 50);
				assertTrue(p.API_VoiceRecord(0, 0, ""));
				p.API_Hangup(1);
				File rec = new File(p.API_GetLastRecFileName());
				short[][] w = readWav(rec);
				// Both channels have the same length, because readWav sizes them together.
				int n = w[1].length;
				assertEquals(2, w.length);
				// Channel 0 holds what was sent and channel 1 what came back; both must carry the
				// played 1000 Hz tone.
				assertTrue(amp(w[0], 1000, 0, n) > 6000 && amp(w[1], 1000, 0, n) > 6000, "played sound sent and echoed");
				assertTrue(amp(w[1], 2000, 0, n) > 6000, "streamed sound echoed");
				// The 440 Hz level in the last 2400 samples, 300 ms, must be under a third of its
				// level in the first 4000.
				assertTrue(amp(w[1], 440, n - 2400, n) * 3 < amp(w[1], 440, 0, 4000), "volume");
				// recorded files: upload, delete the last, clear
				java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
				com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
				http.createContext("/up/", x -> {
					got.write(x.getRequestBody().readAllBytes());
					x.sendResponseHeaders(201, -1);
					x.close();
				});
				http.start();
				// The test server takes the body and answers 201; the bytes it received must equal
				// the recording file's length.
				assertTrue(p.API_RecFiles_UploadEx("", "http://127.0.0.1:" + http.getAddress().getPort() + "/up"));
				http.stop(0);
				assertEquals(rec.length(), got.size());
				assertTrue(p.API_RecFiles_Del());
				assertFalse(rec.exists());
				// An extra file is placed in the folder so that Clear must remove more than the
				// last recording.
				java.nio.file.Files.write(new File(rec.getParentFile(), "old.wav").toPath(), t2);
				assertTrue(p.API_RecFiles_Clear());
				assertEquals(0, rec.getParentFile().list().length);
			}
			finally
			{
				p.API_Exit();
			}
		}
	}

	/** The receiving level in the VAD of the phone's line. */
	static int heard(QuariviaCore p, int line)
	{
		return Integer.parseInt(p.API_VAD(line).split(",")[5]);
	}

	@Test
	void conferenceSendsEachLineTheOthersAudio() throws Exception
	{
		try (SipServer sip = SipServer.start("port=0", "ring=0"))
		{
			QuariviaCore a = CallTest.phone(sip, "alice"), b = CallTest.phone(sip, "bob");
			try
			{
				StringBuilder ea = new StringBuilder(), eb = new StringBuilder();
				assertTrue(a.API_Call(-1, "echo"));
				assertTrue(waitEvent(a, ea, "STATUS,1,Speaking"));
				// A peer added to the conference is called on a new line.
				assertTrue(a.API_Conf("bob"));
				assertTrue(waitEvent(b, eb, "STATUS,1,Incoming,alice"));
				assertTrue(b.API_Accept(1));
				assertTrue(waitEvent(a, ea, "STATUS,2,Speaking,bob"));
				// Alice is muted: bob hears only his own voice, echoed back through line 1.
				a.API_Mute(-2, true);
				waitVad(b, 1);
				assertTrue(heard(b, 1) > 0, b.API_VAD(1));
				// The line leaves the conference: bob hears nothing any more.
				assertTrue(a.API_ConfEx(2, "", false, -1));
				// Waits up to 2 s for the level to reach 0.
				for (int i = 0; i < 40 && heard(b, 1) > 0; i++)
					Thread.sleep(50);
				assertEquals(0, heard(b, 1), b.API_VAD(1));
			}
			finally
			{
				a.API_Exit();
				b.API_Exit();
			}
		}
	}

	@Test
	void pushToTalkGoesInTheRtpHeaderExtension() throws Exception
	{
		try (SipServer sip = SipServer.start("port=0", "ring=0"); java.net.DatagramSocket peer = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress()))
		{
			QuariviaCore p = CallTest.phone(sip, "alice");
			try
			{
				assertTrue(p.API_Call(-1, "echo"));
				assertTrue(waitEvent(p, new StringBuilder(), "STATUS,1,Speaking"));
				CallInfo c = p.mainthread.call(1);
				// Media must be running before its remote address is changed to the local UDP
				// socket.
				for (int i = 0; i < 40 && !c.mediaStarted; i++)
					Thread.sleep(50);
				c.audio.setRemote("127.0.0.1", peer.getLocalPort());
				assertTrue(cmd(p, "API_ED137PTT,line=1,ptt=1,pttid=5").startsWith("OK"));
				peer.setSoTimeout(2000);
				byte[] b = new byte[600];
				java.net.DatagramPacket d = new java.net.DatagramPacket(b, b.length);
				// Packets are skipped until one has the RTP extension bit, 0x10 in the first byte,
				// set.
				do
					peer.receive(d);
				while ((b[0] & 0x10) == 0);
				// The extension follows the 12-byte fixed header: a 16-bit profile, a length of
				// one 32-bit word, then that word.
				java.nio.ByteBuffer r = java.nio.ByteBuffer.wrap(b, 12, 8);
				assertEquals(0x0067, r.getShort());
				assertEquals(1, r.getShort());
				int word = r.getInt();
				// The top 3 bits of the word hold the PTT state 1, and bits 22 to 27 hold the PTT
				// id 5.
				assertEquals(1, word >>> 29);
				assertEquals(5, (word >> 22) & 0x3f);
				// The length is 12 header bytes plus 8 extension bytes plus 160 payload bytes.
				assertEquals(12 + 8 + 160, d.getLength());
			}
			finally
			{
				p.API_Exit();
			}
		}
	}
}
