// Stands in for the audio device on machines with no sound card: the capture line (microphone).
// Yields 16-bit signed mono PCM at the opened rate, read from the WAV file named by
// -Daudiostub.input (resampled, mixed to mono, looped), else a 440 Hz tone; paced to real time.
package audiostub;

import javax.sound.sampled.*;
import java.io.File;
import java.io.IOException;

final class StubCaptureLine extends StubLine implements TargetDataLine {
    private short[] src;
    private int srcPos;
    private long taken;   // frames handed out by read()

    StubCaptureLine(StubMixerProvider.StubMixer mixer, DataLine.Info info, AudioFormat def) { super(mixer, info, def); }

    @Override void openImpl() throws LineUnavailableException { src = load(Math.round(format.getSampleRate())); srcPos = 0; taken = 0; }
    @Override void closeImpl() {}

    @Override synchronized void advance() {
        super.advance();
        skip((long) dev - taken - bufferBytes / 2);   // overrun: like a real line, the oldest data is lost
    }

    private void skip(long frames) {
        if (frames <= 0) return;
        taken += frames;
        srcPos = (int) ((srcPos + frames) % src.length);
    }

    @Override public synchronized int available() { advance(); return (int) ((long) dev - taken) * 2; }
    @Override public synchronized void flush() { advance(); skip((long) dev - taken); gen++; notifyAll(); }
    @Override public void drain() {}

    /** Blocks until len bytes were captured, or the line is stopped, flushed or closed. */
    @Override public synchronized int read(byte[] b, int off, int len) {
        if (len % 2 != 0) throw new IllegalArgumentException("length " + len + " is not a multiple of the frame size 2");
        boolean be = format.isBigEndian();
        int g = gen, done = 0;
        while (done < len && open) {
            advance();
            int n = (int) Math.min((long) dev - taken, (len - done) / 2);
            if (n > 0) {
                for (int i = 0; i < n; i++, done += 2) {
                    short s = src[srcPos];
                    srcPos = (srcPos + 1) % src.length;
                    b[off + done + (be ? 1 : 0)] = (byte) s;
                    b[off + done + (be ? 0 : 1)] = (byte) (s >> 8);
                }
                taken += n;
            } else if (!running || gen != g) {
                break;
            } else {
                pause(Math.min((len - done) / 2.0 - (dev - taken), bufferBytes / 4.0));
            }
        }
        applyGain(b, off, done, be, gain);
        return done;
    }

    private static short[] load(int rate) throws LineUnavailableException {
        String path = System.getProperty("audiostub.input");
        if (path == null || path.isBlank()) {   // one second of 440 Hz: loops seamlessly at any integer rate
            short[] t = new short[rate];
            for (int i = 0; i < rate; i++) t[i] = (short) Math.round(0.3 * 32767 * Math.sin(2 * Math.PI * 440 * i / rate));
            return t;
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat f = in.getFormat();
            int ch = f.getChannels();
            AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, ch, true, false);
            byte[] raw = (f.matches(pcm) ? in : AudioSystem.getAudioInputStream(pcm, in)).readAllBytes();
            int frames = raw.length / (2 * ch);
            if (frames == 0) throw new IOException("no audio");
            double[] mono = new double[frames];
            for (int i = 0; i < frames; i++) {
                for (int c = 0; c < ch; c++) mono[i] += (short) ((raw[2 * (i * ch + c) + 1] << 8) | (raw[2 * (i * ch + c)] & 0xff));
                mono[i] /= ch;
            }
            double step = f.getSampleRate() / rate;   // source frames per output frame
            short[] out = new short[(int) Math.max(1, frames / step)];
            for (int i = 0; i < out.length; i++) {
                double x = i * step, v;
                int j = (int) x;
                if (step > 1) {   // downsampling: average the covered source frames (crude low-pass)
                    int e = Math.min(frames, (int) (x + step));
                    v = 0;
                    for (int k = j; k < e; k++) v += mono[k];
                    v /= Math.max(1, e - j);
                } else {          // upsampling: linear interpolation
                    v = mono[j] + (mono[Math.min(j + 1, frames - 1)] - mono[j]) * (x - j);
                }
                out[i] = (short) Math.round(v);
            }
            return out;
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
            throw unavailable("audiostub.input " + path, e);
        }
    }
}
