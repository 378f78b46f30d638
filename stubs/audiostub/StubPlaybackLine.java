// Stands in for the audio device on machines with no sound card: the playback line (speaker).
// Everything written is appended to the WAV file named by -Daudiostub.output (default
// java.io.tmpdir/audiostub-out.wav; header finalized on close); writes are paced to real time.
package audiostub;

import javax.sound.sampled.*;

final class StubPlaybackLine extends StubLine implements SourceDataLine {
    private WavOut out;
    private long written;   // frames accepted by write()

    StubPlaybackLine(StubMixerProvider.StubMixer mixer, DataLine.Info info, AudioFormat def) { super(mixer, info, def); }


    @Override void openImpl() throws LineUnavailableException { out = wavOut(); written = 0; }

    @Override void closeImpl() { out.close(); out = null; }

    @Override synchronized void advance() {
        super.advance();
        if (dev > written) dev = written;   // underrun: the device waits for data
    }

    private int bufferFrames() { return bufferBytes / format.getFrameSize(); }

    @Override public synchronized int available() {
        advance();
        return (int) Math.floor(bufferFrames() - (written - dev)) * format.getFrameSize();
    }

    @Override public synchronized boolean isActive() { advance(); return running && dev < written; }

    @Override public synchronized void flush() {
        advance();
        long drop = written - (long) Math.ceil(dev);
        if (drop > 0) {
            written -= drop;
            out.truncate(drop * format.getFrameSize());
        }
        gen++;
        notifyAll();
    }

    /** Blocks until the queued data has been played (or the line is stopped, flushed or closed). */
    @Override public synchronized void drain() {
        int g = gen;
        while (open && gen == g) {
            advance();
            if (dev >= written) break;
            pause(written - dev);
        }
    }

    /** Blocks while the buffer is full, like a real line; returns early if stopped, flushed or closed. */
    @Override public synchronized int write(byte[] b, int off, int len) {
        int fs = format.getFrameSize();
        if (len % fs != 0) throw new IllegalArgumentException("length " + len + " is not a multiple of the frame size " + fs);
        int g = gen, done = 0;
        while (done < len && open && gen == g) {
            advance();
            int n = (int) Math.min((long) Math.floor(bufferFrames() - (written - dev)), (len - done) / fs);
            if (n > 0) {
                out.write(b, off + done, n * fs, gain);
                written += n;
                done += n * fs;
            } else {
                pause(running ? Math.min((len - done) / (double) fs, bufferFrames() / 2.0) : bufferFrames());
            }
        }
        return done;
    }
}
