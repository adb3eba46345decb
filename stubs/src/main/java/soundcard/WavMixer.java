// Stand-in for the sound card: a mixer with one target line, WavTargetDataLine, which plays the WAV file
// named by the system property "soundcard". Only the line lookup works; the rest return plain defaults.
package soundcard;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class WavMixer implements Mixer {
	private final Mixer.Info mixerInfo = new Mixer.Info("WAV sound card", "stubs", "Plays the WAV file named by -Dsoundcard", "1.0") {};
	private final Line.Info targetLineInfo = new Line.Info(TargetDataLine.class);

	@Override
	public Mixer.Info getMixerInfo() {
		return mixerInfo;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { targetLineInfo };
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info) {
		return info.getLineClass().isAssignableFrom(TargetDataLine.class);
	}

	@Override
	public Line getLine(Line.Info info) {
		if(!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
		return new WavTargetDataLine(targetLineInfo);
	}

	@Override
	public int getMaxLines(Line.Info info) {
		// Returns 0, which in Java Sound means no line of this type can be open, yet getLine still
		// returns one; a real mixer gives a count or AudioSystem.NOT_SPECIFIED.
		return 0;
	}

	@Override
	public Line[] getSourceLines() {
		return new Line[0];
	}

	@Override
	public Line[] getTargetLines() {
		return new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("Synchronization is not supported");
	}

	@Override
	public void unsynchronize(Line[] lines) {
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	@Override
	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isOpen() {
		// Always reports open, with open and close doing nothing, unlike a real mixer, which is
		// closed until opened.
		return true;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("No controls");
	}

	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}
