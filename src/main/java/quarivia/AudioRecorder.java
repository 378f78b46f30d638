package quarivia;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Records 8 kHz 16-bit mono PCM from a javax.sound.sampled capture line of the named mixer (the
 * default one when the name is empty or unknown).
 */
public class AudioRecorder
{
	Engine engine = null;
	String device = "";
	TargetDataLine line = null;
	byte[] buf = new byte[0];

	public AudioRecorder(Engine engine, String device)
	{
		this.engine = engine;
		this.device = device == null ? "" : device;
	}

	/** Opens and starts the line; false when there is no capture device. */
	public boolean open()
	{
		try
		{
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, AudioPlayer.FORMAT);
			Mixer.Info mi = engine.findMixer(device, true);
			line = (TargetDataLine) (mi != null ? AudioSystem.getMixer(mi).getLine(info) : AudioSystem.getLine(info));
			// 3200 bytes is a 200 ms capture buffer.
			line.open(AudioPlayer.FORMAT, 3200);
			line.start();
			return true;
		}
		catch (Throwable e)
		{
			engine.logException(3, "AudioRecorder open " + device, e);
			line = null;
			return false;
		}
	}

	/** Reads n samples, waiting for the device in real time; false when the line is closed. */
	public boolean read(short[] s, int n)
	{
		TargetDataLine l = line;
		if (l == null)
			return false;
		if (buf.length < n * 2)
			buf = new byte[n * 2];
		int got = 0;
		// Checks the field, not the local copy, so close() from another thread ends the wait.
		while (got < n * 2 && line != null)
		{
			int r = l.read(buf, got, n * 2 - got);
			if (r <= 0)
				break;
			got += r;
		}
		// A short read means the line closed or failed; the media loop then drops the microphone
		// and runs on the system timer.
		if (got < n * 2)
			return false;
		AudioStream.fromBytes(buf, n, s);
		return true;
	}

	/** Closes the line; with flush the captured data not yet read is dropped first. */
	public void close(boolean flush)
	{
		try
		{
			TargetDataLine l = line;
			// Cleared first, so a read() in progress stops after its current chunk.
			line = null;
			if (l == null)
				return;
			if (flush)
				l.flush();
			l.stop();
			l.close();
		}
		catch (Throwable e)
		{
			engine.logException(3, "AudioRecorder close", e);
		}
	}
}
