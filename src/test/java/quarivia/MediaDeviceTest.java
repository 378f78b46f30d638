package quarivia;

import static org.junit.jupiter.api.Assertions.*;
import static quarivia.SipTest.cmd;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Audio devices, the ring tone and a local sound on the stand-in mixer. */
class MediaDeviceTest
{
	/** The channels of the stand-in's output file once it is closed. */
	static short[][] closedWav(File f) throws Exception
	{
		for (int i = 0; i < 60; i++, Engine.sleep(50))
		{
			short[][] w = MediaCallTest.readWav(f);
			if (w[0].length > 0)
				return w;
		}
		// After 3 s without samples the caller gets null.
		return null;
	}

	@Test
	void devicesRingToneAndLocalSound() throws Exception
	{
		QuariviaCore p = CoreTest.startPhone();
		String out = System.getProperty("audiostub.output");
		try
		{
			assertEquals("Stub Audio", cmd(p, "API_GetAudioDeviceList,dev=0"));
			assertEquals("OK: API_SetAudioDevice succeed", cmd(p, "API_SetAudioDevice,dev=2,devicename=stub audio"));
			assertEquals("stub audio", cmd(p, "API_GetAudioDevice,dev=2"));
			// Naming a device that does not exist fails, and the earlier choice of "stub audio" is
			// left as it was.
			assertEquals("ERROR: API_SetAudioDevice failed", cmd(p, "API_SetAudioDevice,dev=0,devicename=none"));
			assertEquals("OK: API_AudioDevice succeed", cmd(p, "API_AudioDevice"));
			File ring = new File(p.common.workDir, "ring.wav"), local = new File(p.common.workDir, "local.wav");
			// Set before the ring starts, so that this sound is written to ring.wav and not to the
			// file of the later local sound.
			System.setProperty("audiostub.output", ring.getPath());
			assertTrue(p.API_StartRing(1));
			Engine.sleep(600);
			assertTrue(p.API_StopRing(1));
			short[][] w = closedWav(ring);
			// A ring tone built from two frequencies must show a strong amplitude at both 440 Hz
			// and 480 Hz over the whole file.
			assertTrue(MediaCallTest.amp(w[0], 440, 0, w[0].length) > 3000 && MediaCallTest.amp(w[0], 480, 0, w[0].length) > 3000);
			System.setProperty("audiostub.output", local.getPath());
			MediaCallTest.writeWav(new File(p.common.workDir, "beep.wav"), MediaCallTest.tone(1000, 500, 8000), 8000);
			assertTrue(p.API_SetVolumeOut(25));
			assertTrue(p.API_PlaySound(1, "beep.wav", 0, false, true, false, -1, "", false));
			w = closedWav(local);
			// The 1000 Hz beep played at output volume 25 must come out at an amplitude of 4000,
			// within 200.
			assertEquals(4000, MediaCallTest.amp(w[0], 1000, 0, w[0].length), 200);
		}
		finally
		{
			if (out == null)
				System.clearProperty("audiostub.output");
			else
				System.setProperty("audiostub.output", out);
			p.API_Exit();
		}
	}
}
