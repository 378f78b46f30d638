// Stands in for the audio device on machines with no sound card: common base of the stub lines
// (format handling, a real-time device clock, MASTER_GAIN, line events) and the WAV writer
// used by the playback line and the Clip.
package audiostub;

import javax.sound.sampled.*;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import java.util.concurrent.*;

abstract class StubLine implements DataLine {
    static final AudioFormat DEFAULT = new AudioFormat(8000f, 16, 1, true, false);
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "audiostub-events");
        t.setDaemon(true);
        return t;
    });

    final StubMixerProvider.StubMixer mixer;
    final DataLine.Info info;
    final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    AudioFormat format;
    int bufferBytes;
    boolean open, running;
    int gen;      // bumped by stop/flush/close so that blocked read/write/drain return
    double dev;   // device position in frames (captured or played); advances in real time while running
    private long last;

    StubLine(StubMixerProvider.StubMixer mixer, DataLine.Info info, AudioFormat def) {
        this.mixer = mixer;
        this.info = info;
        this.format = def;
    }

    abstract void openImpl() throws LineUnavailableException;
    abstract void closeImpl();

    static AudioFormat resolve(AudioFormat f) {
        return new AudioFormat(f.getSampleRate() > 0 ? f.getSampleRate() : 8000f, 16,
            f.getChannels() > 0 ? f.getChannels() : 1, true, f.isBigEndian());
    }

    synchronized void doOpen(AudioFormat f, int bufferSize) throws LineUnavailableException {
        if (!StubMixerProvider.StubMixer.supports(info, f)) throw new IllegalArgumentException("Stub Audio: unsupported format " + f);
        AudioFormat r = resolve(f);
        if (open) {
            if (r.matches(format)) return;
            throw new IllegalStateException("line already open with " + format);
        }
        int fs = r.getFrameSize();
        format = r;
        bufferBytes = bufferSize > 0 ? Math.max(fs, bufferSize / fs * fs) : Math.round(r.getSampleRate() / 2) * fs;
        dev = 0;
        openImpl();
        open = true;
        mixer.lines.add(this);
        fire(LineEvent.Type.OPEN);
    }

    @Override public void open() throws LineUnavailableException { doOpen(format, AudioSystem.NOT_SPECIFIED); }
    public void open(AudioFormat f) throws LineUnavailableException { doOpen(f, AudioSystem.NOT_SPECIFIED); }
    public void open(AudioFormat f, int bufferSize) throws LineUnavailableException { doOpen(f, bufferSize); }

    static LineUnavailableException unavailable(String what, Exception e) {
        LineUnavailableException x = new LineUnavailableException(what + ": " + e);
        x.initCause(e);
        return x;
    }

    WavOut wavOut() throws LineUnavailableException {
        try {
            return new WavOut(format);
        } catch (IOException e) {
            throw unavailable("audiostub.output", e);
        }
    }

    @Override public void close() {
        synchronized (this) {
            if (!open) return;
            stop();
            open = false;
            gen++;
            closeImpl();
            notifyAll();
        }
        mixer.lines.remove(this);
        fire(LineEvent.Type.CLOSE);
    }

    @Override public synchronized void start() {
        if (!open || running) return;
        running = true;
        last = System.nanoTime();
        notifyAll();
        fire(LineEvent.Type.START);
    }

    @Override public synchronized void stop() {
        advance();
        if (!running) return;
        running = false;
        gen++;
        notifyAll();
        fire(LineEvent.Type.STOP);
    }

    synchronized void advance() {
        if (!running) return;
        long now = System.nanoTime();
        dev += (now - last) * (double) format.getSampleRate() / 1e9;
        last = now;
    }

    /** Waits (monitor held by caller) for about the time the given number of frames takes. */
    void pause(double frames) {
        long ns = Math.max(200_000L, (long) (frames * 1e9 / format.getSampleRate()));
        try {
            wait(ns / 1_000_000, (int) (ns % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            gen++;
        }
    }

    void fire(LineEvent.Type type) {
        if (listeners.isEmpty()) return;
        LineEvent ev = new LineEvent(this, type, getLongFramePosition());
        EVENTS.execute(() -> listeners.forEach(l -> l.update(ev)));
    }

    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public synchronized long getLongFramePosition() { advance(); return (long) dev; }
    @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getSampleRate()); }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return bufferBytes; }
    @Override public synchronized boolean isRunning() { return running; }
    @Override public boolean isActive() { return isRunning(); }
    @Override public synchronized boolean isOpen() { return open; }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return info; }
    @Override public Control[] getControls() { return new Control[] {gain}; }
    @Override public boolean isControlSupported(Control.Type t) { return FloatControl.Type.MASTER_GAIN.equals(t); }
    @Override public Control getControl(Control.Type t) {
        if (isControlSupported(t)) return gain;
        throw new IllegalArgumentException("unsupported control: " + t);
    }
    @Override public void addLineListener(LineListener l) { if (l != null) listeners.add(l); }
    @Override public void removeLineListener(LineListener l) { listeners.remove(l); }

    /** Applies MASTER_GAIN (dB; the minimum mutes) to 16-bit samples in place. */
    static void applyGain(byte[] b, int off, int len, boolean bigEndian, FloatControl g) {
        float db = g.getValue();
        if (db == 0f) return;
        double k = db <= g.getMinimum() ? 0 : Math.pow(10, db / 20);
        for (int i = off; i + 1 < off + len; i += 2) {
            int hi = bigEndian ? i : i + 1, lo = bigEndian ? i + 1 : i;
            int s = (int) Math.max(-32768, Math.min(32767, Math.round(((b[hi] << 8) | (b[lo] & 0xff)) * k)));
            b[hi] = (byte) (s >> 8);
            b[lo] = (byte) s;
        }
    }

    /** 16-bit PCM WAV file from -Daudiostub.output (default tmpdir/audiostub-out.wav); -2, -3... if in use. */
    static final class WavOut {
        private static final Set<String> IN_USE = new HashSet<>();
        final File file;
        private final RandomAccessFile raf;
        private final AudioFormat fmt;
        private long bytes;

        WavOut(AudioFormat fmt) throws IOException {
            this.fmt = fmt;
            String base = System.getProperty("audiostub.output",
                new File(System.getProperty("java.io.tmpdir"), "audiostub-out.wav").getPath());
            File f = new File(base);
            synchronized (IN_USE) {
                for (int i = 2; !IN_USE.add(f.getAbsolutePath()); i++) f = new File(base.replaceFirst("(\\.wav)?$", "-" + i + ".wav"));
            }
            file = f;
            try {
                raf = new RandomAccessFile(f, "rw");
                raf.setLength(0);
                header();
            } catch (IOException e) {
                synchronized (IN_USE) { IN_USE.remove(f.getAbsolutePath()); }
                throw e;
            }
        }

        void write(byte[] b, int off, int len, FloatControl gain) {
            byte[] c = Arrays.copyOfRange(b, off, off + len);
            applyGain(c, 0, len, fmt.isBigEndian(), gain);
            if (fmt.isBigEndian()) for (int i = 0; i + 1 < len; i += 2) { byte t = c[i]; c[i] = c[i + 1]; c[i + 1] = t; }
            try {
                raf.write(c);
                bytes += len;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void truncate(long drop) {
            try {
                bytes -= drop;
                raf.setLength(44 + bytes);
                raf.seek(44 + bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void close() {
            try (raf) {
                header();
            } catch (IOException e) {
                System.err.println("audiostub: finishing " + file + " failed: " + e);
            } finally {
                synchronized (IN_USE) { IN_USE.remove(file.getAbsolutePath()); }
            }
        }

        private void header() throws IOException {
            int ch = fmt.getChannels(), rate = Math.round(fmt.getSampleRate());
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt((int) (36 + bytes)).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) ch).putInt(rate).putInt(rate * ch * 2)
                .putShort((short) (ch * 2)).putShort((short) 16).put("data".getBytes()).putInt((int) bytes);
            raf.seek(0);
            raf.write(h.array());
            raf.seek(44 + bytes);
        }
    }
}
