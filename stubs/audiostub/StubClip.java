// Stands in for the audio device on machines with no sound card: a Clip (AudioSystem.getClip()),
// so that ring tones and prompts "play". Its data is converted to 16-bit PCM and, while running,
// appended in real time to the WAV file named by -Daudiostub.output (see StubLine.WavOut).
package audiostub;

import javax.sound.sampled.*;
import java.io.ByteArrayInputStream;
import java.io.IOException;

final class StubClip extends StubLine implements Clip {
    private byte[] data = new byte[0];
    private int frames, pos, loopStart, loopEnd = -1, loops;
    private WavOut out;

    StubClip(StubMixerProvider.StubMixer mixer, DataLine.Info info, AudioFormat def) { super(mixer, info, def); }

    @Override public void open() throws LineUnavailableException { open(format, new byte[0], 0, 0); }

    @Override public void open(AudioFormat f, byte[] d, int off, int len) throws LineUnavailableException {
        try {
            open(new AudioInputStream(new ByteArrayInputStream(d, off, len), f, len / Math.max(1, f.getFrameSize())));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override public void open(AudioInputStream s) throws LineUnavailableException, IOException {
        if (isOpen()) throw new IllegalStateException("clip already open");
        AudioFormat f = s.getFormat();
        AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
        byte[] d = (f.matches(pcm) ? s : AudioSystem.getAudioInputStream(pcm, s)).readAllBytes();
        synchronized (this) {
            doOpen(pcm, d.length);
            data = d;
            frames = d.length / format.getFrameSize();
            bufferBytes = frames * format.getFrameSize();
            pos = loopStart = loops = 0;
            loopEnd = -1;
        }
    }

    @Override void openImpl() throws LineUnavailableException { out = wavOut(); }

    @Override void closeImpl() { out.close(); out = null; }

    @Override public synchronized void start() {
        if (!open || running) return;
        super.start();
        int g = gen;
        Thread t = new Thread(() -> {   // keeps the clip playing (and firing STOP at the end) unattended
            synchronized (this) {
                while (running && gen == g) {
                    advance();
                    pause(format.getSampleRate() / 50);
                }
            }
        }, "audiostub-clip");
        t.setDaemon(true);
        t.start();
    }

    /** Plays the frames that elapsed since the last call: appends them to the WAV, handles loops and the end. */
    @Override synchronized void advance() {
        long before = (long) dev;
        super.advance();
        int n = (int) ((long) dev - before), fs = format.getFrameSize();
        while (n > 0 && running) {
            int le = loopEnd < 0 ? frames : loopEnd + 1;
            if (loops != 0 && pos == le && le > loopStart) {
                pos = loopStart;
                if (loops > 0) loops--;
                continue;
            }
            int end = loops != 0 && pos < le ? le : frames;
            if (pos >= end) {   // reached the end: stop by itself, as a real clip does
                running = false;
                gen++;
                notifyAll();
                fire(LineEvent.Type.STOP);
                break;
            }
            int k = Math.min(n, end - pos);
            out.write(data, pos * fs, k * fs, gain);
            pos += k;
            n -= k;
        }
    }

    @Override public synchronized long getLongFramePosition() { advance(); return pos; }
    @Override public synchronized int getFrameLength() { return open ? frames : AudioSystem.NOT_SPECIFIED; }
    @Override public synchronized long getMicrosecondLength() {
        return open ? (long) (frames * 1e6 / format.getSampleRate()) : AudioSystem.NOT_SPECIFIED;
    }
    @Override public synchronized void setFramePosition(int f) { advance(); pos = Math.max(0, Math.min(frames, f)); }
    @Override public void setMicrosecondPosition(long us) { setFramePosition((int) (us * format.getSampleRate() / 1e6)); }
    @Override public synchronized void setLoopPoints(int start, int end) {
        if (start < 0 || start >= frames || end >= frames || end >= 0 && end < start)
            throw new IllegalArgumentException("bad loop points " + start + ".." + end + " for " + frames + " frames");
        loopStart = start;
        loopEnd = end;
    }
    @Override public synchronized void loop(int count) { loops = count; start(); }
    @Override public int available() { return 0; }
    @Override public void flush() {}
    @Override public synchronized void drain() {
        while (running) {
            advance();
            if (running) pause(format.getSampleRate() / 50);
        }
    }
}
