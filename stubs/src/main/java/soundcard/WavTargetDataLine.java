// Stand-in for the sound card: a TargetDataLine that gives 16-bit signed little-endian mono 8000 Hz audio
// read from the WAV file named by the system property "soundcard", as if the radio played it into the
// sound card, as fast as it is read. Past the end of the file, or with no file named, it has no more
// samples. Only open, start, stop, close, available, read and getBufferSize work; the rest return plain
// defaults.
package soundcard;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class WavTargetDataLine implements TargetDataLine {
	private static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000, 16, 1, 2, 8000, false);

	private final Line.Info lineInfo;
	private AudioInputStream audioInputStream;
	private int bufferSize;
	private boolean open, running;

	WavTargetDataLine(Line.Info lineInfo) {
		this.lineInfo = lineInfo;
	}

	@Override
	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		String fileName = System.getProperty("soundcard");
		if(fileName != null) {
			try {
				audioInputStream = AudioSystem.getAudioInputStream(FORMAT, AudioSystem.getAudioInputStream(new File(fileName)));
			} catch(IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
				throw (LineUnavailableException)new LineUnavailableException("Cannot play " + fileName + ": " + e.getMessage()).initCause(e);
			}
		}
		this.bufferSize = bufferSize;
		open = true;
	}

	@Override
	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, FORMAT.getFrameSize() * 4000);
	}

	@Override
	public void open() throws LineUnavailableException {
		open(FORMAT);
	}

	@Override
	public void start() {
		running = true;
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public void close() {
		running = false;
		open = false;
		if(audioInputStream == null) return;
		try {
			audioInputStream.close();
		} catch(IOException e) {}
		audioInputStream = null;
	}

	@Override
	public int available() {
		if(!running || audioInputStream == null) return 0;
		try {
			return audioInputStream.available();
		} catch(IOException e) {
			return 0;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if(audioInputStream == null) return 0;
		try {
			return Math.max(0, audioInputStream.read(b, off, len));
		} catch(IOException e) {
			return 0;
		}
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return running;
	}

	@Override
	public AudioFormat getFormat() {
		return FORMAT;
	}

	@Override
	public void drain() {
	}

	@Override
	public void flush() {
	}

	@Override
	public int getFramePosition() {
		return 0;
	}

	@Override
	public long getLongFramePosition() {
		return 0;
	}

	@Override
	public long getMicrosecondPosition() {
		return 0;
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public Line.Info getLineInfo() {
		return lineInfo;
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
