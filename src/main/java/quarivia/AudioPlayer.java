package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays 8 kHz 16-bit mono PCM to a javax.sound.sampled playback line of the named mixer (the
 * default one when the name is empty or unknown); play() runs a sound on a thread of its own.
 */
public class AudioPlayer
{
	/**
	 * Signed 16-bit little-endian samples, as toBytes and fromBytes lay them out: 16000 bytes per
	 * second.
	 */
	static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);
	Engine engine = null;
	String device = "";
	SourceDataLine line = null;
	/** 50 leaves the samples as they are; used by play() (a call's stream applies its own). */
	int volume = 50;
	volatile boolean closed = false;
	byte[] buf = new byte[0];

	public AudioPlayer(Engine engine, String device)
	{
		this.engine = engine;
		this.device = device == null ? "" : device;
	}

	/** Opens and starts the line; false when there is no playback device. */
	public boolean open()
	{
		try
		{
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);
			Mixer.Info mi = engine.findMixer(device, false);
			line = (SourceDataLine) (mi != null ? AudioSystem.getMixer(mi).getLine(info) : AudioSystem.getLine(info));
			// 6400 bytes is 400 ms of this format, and a write() without block drops what goes
			// past it.
			line.open(FORMAT, 6400);
			line.start();
			return true;
		}
		catch (Throwable e)
		{
			engine.logException(3, "AudioPlayer open " + device, e);
			line = null;
			return false;
		}
	}

	/** Writes n samples; unless block, what does not fit in the line's buffer is dropped. */
	public void write(short[] s, int n, boolean block)
	{
		SourceDataLine l = line;
		if (l == null || closed)
			return;
		// The buffer only grows, so one allocation serves every later frame of that size.
		if (buf.length < n * 2)
			buf = new byte[n * 2];
		AudioStream.toBytes(s, n, buf);
		int len = n * 2;
		if (!block)
			len = Math.min(len, l.available() / 2 * 2);
		if (len > 0)
			l.write(buf, 0, len);
	}

	/** Plays the sound on its own thread until it ends or the player is closed; then closes. */
	public void play(final AudioStream.Sound sound)
	{
		Thread t = new Thread("AudioPlayer")
		{
			public void run()
			{
				try
				{
					short[] s = new short[160];
					// 160 samples make one 20 ms frame, and the blocking write paces this loop at
					// real time.
					while (!closed && sound.read(s, 160))
					{
						AudioStream.gain(s, 160, volume / 50.0);
						write(s, 160, true);
					}
					sound.stopped = true;
					// Drains only when the sound ran out; after an outside close() the line is
					// already gone and this returns at once.
					close(!closed);
				}
				catch (Throwable e)
				{
					engine.logException(3, "AudioPlayer play", e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** True while play() has not finished. */
	public boolean isPlaying()
	{
		return !closed;
	}

	/** Closes the line; with drain the queued audio is played out first. */
	public void close(boolean drain)
	{
		try
		{
			SourceDataLine l = line;
			// Set before the drain, so a concurrent write() returns instead of feeding a line
			// being closed.
			closed = true;
			line = null;
			if (l == null)
				return;
			if (drain)
				l.drain();
			l.stop();
			l.close();
		}
		catch (Throwable e)
		{
			engine.logException(3, "AudioPlayer close", e);
		}
	}
}
