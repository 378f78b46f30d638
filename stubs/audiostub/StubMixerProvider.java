// Stands in for the audio device on machines with no sound card: a Java Sound MixerProvider
// (registered in META-INF/services) offering one mixer, "Stub Audio", with a capture line
// (WAV file from -Daudiostub.input, looped, else a 440 Hz tone), a playback line and a Clip
// (both written to the WAV file -Daudiostub.output). All lines run in real time.
package audiostub;

import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import static javax.sound.sampled.AudioSystem.NOT_SPECIFIED;

public final class StubMixerProvider extends MixerProvider {
    static final StubMixer MIXER = new StubMixer();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {MIXER.info}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.info)) return MIXER;
        throw new IllegalArgumentException("not provided by audiostub: " + info);
    }

    static final class StubMixer implements Mixer {
        final Mixer.Info info = new Mixer.Info("Stub Audio", "audiostub", "Stand-in audio device (no sound card)", "1.0") {};
        final List<StubLine> lines = new CopyOnWriteArrayList<>();
        private final Line.Info[] source = {
            new DataLine.Info(SourceDataLine.class, formats(2), 2, NOT_SPECIFIED),
            new DataLine.Info(Clip.class, formats(2), 2, NOT_SPECIFIED)};
        private final Line.Info[] target = {new DataLine.Info(TargetDataLine.class, formats(1), 2, NOT_SPECIFIED)};
        private boolean open;

        private static AudioFormat[] formats(int maxChannels) {
            return Stream.of(1, 2).filter(c -> c <= maxChannels).flatMap(c -> Stream.of(false, true).map(be ->
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NOT_SPECIFIED, 16, c, 2 * c, NOT_SPECIFIED, be)))
                .toArray(AudioFormat[]::new);
        }

        /** 16-bit signed PCM, any rate; capture is mono, playback mono or stereo; either byte order. */
        static boolean supports(Line.Info ours, AudioFormat f) {
            int maxCh = ours.getLineClass() == TargetDataLine.class ? 1 : 2;
            return AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding())
                && (f.getSampleSizeInBits() == 16 || f.getSampleSizeInBits() == NOT_SPECIFIED)
                && (f.getChannels() == NOT_SPECIFIED || f.getChannels() >= 1 && f.getChannels() <= maxCh)
                && (f.getSampleRate() == NOT_SPECIFIED || f.getSampleRate() > 0);
        }

        private static boolean supports(Line.Info ours, Line.Info want) {
            if (!want.getLineClass().isAssignableFrom(ours.getLineClass())) return false;
            return !(want instanceof DataLine.Info)
                || Arrays.stream(((DataLine.Info) want).getFormats()).allMatch(f -> supports(ours, f));
        }

        private static Line.Info[] filter(Line.Info[] all, Line.Info want) {
            return Arrays.stream(all).filter(i -> supports(i, want)).toArray(Line.Info[]::new);
        }

        @Override public Mixer.Info getMixerInfo() { return info; }
        @Override public Line.Info[] getSourceLineInfo() { return source.clone(); }
        @Override public Line.Info[] getTargetLineInfo() { return target.clone(); }
        @Override public Line.Info[] getSourceLineInfo(Line.Info want) { return filter(source, want); }
        @Override public Line.Info[] getTargetLineInfo(Line.Info want) { return filter(target, want); }
        @Override public boolean isLineSupported(Line.Info want) {
            return filter(source, want).length + filter(target, want).length > 0;
        }

        @Override public Line getLine(Line.Info want) throws LineUnavailableException {
            Line.Info[] m = Stream.concat(Arrays.stream(filter(source, want)), Arrays.stream(filter(target, want)))
                .toArray(Line.Info[]::new);
            if (m.length == 0) throw new IllegalArgumentException("Stub Audio does not support " + want);
            DataLine.Info ours = (DataLine.Info) m[0];
            // like real mixers, the requested format becomes the line's default for open()
            AudioFormat[] asked = want instanceof DataLine.Info ? ((DataLine.Info) want).getFormats() : new AudioFormat[0];
            AudioFormat def = StubLine.resolve(asked.length > 0 ? asked[0] : StubLine.DEFAULT);
            Class<?> c = ours.getLineClass();
            if (c == TargetDataLine.class) return new StubCaptureLine(this, ours, def);
            if (c == Clip.class) return new StubClip(this, ours, def);
            return new StubPlaybackLine(this, ours, def);
        }

        @Override public int getMaxLines(Line.Info want) { return isLineSupported(want) ? NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return lines.stream().filter(l -> !(l instanceof TargetDataLine)).toArray(Line[]::new); }
        @Override public Line[] getTargetLines() { return lines.stream().filter(l -> l instanceof TargetDataLine).toArray(Line[]::new); }
        @Override public void synchronize(Line[] l, boolean maintain) { throw new IllegalArgumentException("no synchronization"); }
        @Override public void unsynchronize(Line[] l) { throw new IllegalArgumentException("no synchronization"); }
        @Override public boolean isSynchronizationSupported(Line[] l, boolean maintain) { return false; }

        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public synchronized void open() { open = true; }
        @Override public synchronized void close() { open = false; }
        @Override public synchronized boolean isOpen() { return open || !lines.isEmpty(); }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type t) { return false; }
        @Override public Control getControl(Control.Type t) { throw new IllegalArgumentException("unsupported control: " + t); }
        /**
         * Listeners given to this mixer are dropped, so its open and close reach no listener,
         * unlike Java Sound's Line contract, under which opening or closing a line sends an OPEN
         * or CLOSE event to its listeners.
         */
        @Override public void addLineListener(LineListener l) {}
        @Override public void removeLineListener(LineListener l) {}
    }
}
