/*
 * decode runs main on a named WAV file: the "soundcard" property names the file the stubs'
 * WavTargetDataLine plays, and stdin, stdout and ENTER are handled as in the first decoder test.
 * Each run's output, painted picture and exit state go into a Decoded. The fixture decodes
 * slantedcsaj2.wav once into slanted. Two tests build altered copies of that recording, write them
 * under target and decode each in turn. Slant is judged by finding where each colour bar begins in
 * the top and bottom rows and requiring the two positions to match.
 */
package com.tallevia.sstvdecoder.slantcorrection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs main() with the stand-in sound card playing a recording, presses ENTER once the picture is
 * in, and reads the picture by painting the window's panel.
 */
public class SSTVDecoderTest {
	/**
	 * debugSync.wav is written here as well as the files written by the decoder in the first test.
	 */
	private static final String[] DEBUG_WAVS = { "debugIn.wav", "debug0.wav", "debug1.wav", "debug2.wav", "debug3.wav", "debug4.wav", "debugSync.wav", "debugFM.wav" };
	// White, yellow, cyan, green, magenta, red, blue, black, 40 pixels each.
	private static final int[] BARS = { 0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000 };
	// slantedcsaj2.wav: 0.5 s of silence, then the 0.91 s VIS header sent 310 ppm fast.
	private static final int HEADER_START = 4000, HEADER_END = 4000 + 7277;

	/**
	 * Each decode gets its own Decoded, so the tests that decode their own recording leave the
	 * shared slanted results untouched.
	 */
	private static class Decoded {
		String output;
		BufferedImage picture;
		boolean mainReturned;
	}

	private static Decoded slanted;

	@BeforeClass
	public static void decodeSlantedRecording() throws Exception {
		for(String name : DEBUG_WAVS) new File(name).delete();
		slanted = decode("slantedcsaj2.wav");
	}

	private static Decoded decode(String wavFileName) throws Exception {
		Decoded decoded = new Decoded();
		// The property has to be set before main opens its line, because WavTargetDataLine reads
		// it in open.
		System.setProperty("soundcard", wavFileName);
		PipedOutputStream enter = new PipedOutputStream();
		System.setIn(new PipedInputStream(enter));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Thread mainThread = new Thread(() -> SSTVDecoder.main(new String[0]));
			mainThread.start();
			long deadline = System.currentTimeMillis() + 600000;
			while(!out.toString().contains("Finished rx.") && System.currentTimeMillis() < deadline) Thread.sleep(100);
			// The panel is painted after "Finished rx." and before ENTER, while the window is
			// still up.
			decoded.picture = paintPanel();
			enter.write('\n');
			enter.flush();
			mainThread.join(60000);
			decoded.mainReturned = !mainThread.isAlive();
		} finally {
			System.setOut(stdout);
		}
		decoded.output = out.toString();
		System.out.print(decoded.output);
		return decoded;
	}

	private static BufferedImage paintPanel() throws Exception {
		BufferedImage image = new BufferedImage(960, 768, BufferedImage.TYPE_INT_RGB);
		for(Frame frame : Frame.getFrames()) {
			if(frame.isDisplayable() && frame instanceof JFrame && ((JFrame)frame).getContentPane().getComponent(0) instanceof SSTVDecoder) {
				SSTVDecoder panel = (SSTVDecoder)((JFrame)frame).getContentPane().getComponent(0);
				SwingUtilities.invokeAndWait(() -> {
					Graphics g = image.createGraphics();
					panel.paint(g);
					g.dispose();
				});
			}
		}
		return image;
	}

	private static int pixel(BufferedImage picture, int x, int y) {
		Color c = new Color(picture.getRGB(x*3+1, y*3+1));
		return (c.getRed() > 127 ? 0xFF0000 : 0) | (c.getGreen() > 127 ? 0x00FF00 : 0) | (c.getBlue() > 127 ? 0x0000FF : 0);
	}

	private static void assertBars(BufferedImage picture, int y) {
		for(int bar = 0; bar < BARS.length; bar++) {
			assertEquals("bar " + bar + " of row " + y, Integer.toHexString(BARS[bar]), Integer.toHexString(pixel(picture, bar*40+20, y)));
		}
	}

	// The first column of each bar after the first in row y.
	private static int[] barEdges(BufferedImage picture, int y) {
		int[] edges = new int[BARS.length-1];
		for(int bar = 1; bar < BARS.length; bar++) {
			// The scan starts at bar*40-20, the middle of the previous bar (20 for bar 1), and
			// moves right to the first pixel of this bar's colour; if none is found, it stops at
			// column 319.
			int x = bar*40-20;
			while(x < 319 && pixel(picture, x, y) != BARS[bar]) x++;
			edges[bar-1] = x;
		}
		return edges;
	}

	private static byte[] samples(String wavFileName) throws Exception {
		try(AudioInputStream in = AudioSystem.getAudioInputStream(new File(wavFileName))) {
			// readAllBytes returns sample data without the WAV header, so sample n starts at byte
			// 2n.
			return in.readAllBytes();
		}
	}

	private static String writeWav(String fileName, byte[] audio) throws Exception {
		File file = new File("target", fileName);
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(audio), format, audio.length/2), AudioFileFormat.Type.WAVE, file);
		return file.getPath();
	}

	@Test
	public void readsTheVisHeaderAndCorrectsTheSlant() {
		assertTrue(slanted.output, slanted.output.startsWith("Buffer size: 8000\nRecording... press ENTER to stop recording!\n"));
		assertTrue(slanted.output, slanted.output.contains("Header received, starting receiving VIS code: 0011010\nVIS: 44 parity OK VIS MARTIN OK\n"));
		assertTrue(slanted.output, slanted.output.contains("Slant info: angle="));
		assertTrue(slanted.output, slanted.output.contains("shiftSamples="));
		assertTrue(slanted.output, slanted.output.contains("Slant correction OK.\nFinished rx.\n"));
	}

	@Test
	public void drawsTheBarsStraight() {
		assertBars(slanted.picture, 0);
		assertBars(slanted.picture, 255);
		int[] top = barEdges(slanted.picture, 0), bottom = barEdges(slanted.picture, 255);
		for(int i = 0; i < top.length; i++) {
			// A two-pixel tolerance on each edge means the bars stand straight from row 0 to row
			// 255.
			assertEquals("top " + Arrays.toString(top) + " bottom " + Arrays.toString(bottom), top[i], bottom[i], 2);
		}
	}

	@Test
	public void enterWritesTheDebugFilesAndStops() {
		assertTrue(slanted.output, slanted.output.endsWith("Stopping...\nRecording stopped.\n"));
		assertTrue("main returned", slanted.mainReturned);
		for(String name : DEBUG_WAVS) assertTrue(name, new File(name).length() > 44);
	}

	@Test
	public void startsOnTwoSyncPulsesWithoutHeader() throws Exception {
		byte[] audio = samples("slantedcsaj2.wav");
		// The header's 7277 samples are dropped and 8000*2 zero bytes are left at the end, one
		// second of silence, since a new byte array is all zeros.
		byte[] cut = new byte[audio.length - (HEADER_END-HEADER_START)*2 + 8000*2];
		System.arraycopy(audio, 0, cut, 0, HEADER_START*2);
		System.arraycopy(audio, HEADER_END*2, cut, HEADER_START*2, audio.length - HEADER_END*2);
		Decoded decoded = decode(writeWav("headerless.wav", cut));

		assertTrue(decoded.output, decoded.output.contains("Sync pulse confirmed, starting receiving.\n"));
		// With the header cut out, no VIS code is read, so reception can only have begun on the
		// sync pulses.
		assertTrue(decoded.output, !decoded.output.contains("VIS:"));
		assertBars(decoded.picture, 128);
	}

	@Test
	public void newHeaderRestartsReception() throws Exception {
		byte[] audio = samples("slantedcsaj2.wav");
		// 20 lines of about 3571 samples past the header's end: (11277 + 71420) × 2 = 165394
		// bytes.
		int cutOff = (HEADER_END + 20*3571)*2; // 20 lines into the first picture.
		// copyOf keeps the first cutOff bytes and pads the rest; the whole recording is then
		// copied in at cutOff, so a second transmission breaks into the first picture.
		byte[] spliced = Arrays.copyOf(audio, cutOff + audio.length);
		System.arraycopy(audio, 0, spliced, cutOff, audio.length);
		Decoded decoded = decode(writeWav("spliced.wav", spliced));

		String[] parts = decoded.output.split("New header received, restarting rx.\n");
		// Exactly two parts means the restart message was printed once, with more output after it.
		assertEquals(decoded.output, 2, parts.length);
		assertTrue(decoded.output, parts[0].contains("VIS: 44 parity OK VIS MARTIN OK\n"));
		assertTrue(decoded.output, !parts[0].contains("Finished rx."));
		assertTrue(decoded.output, parts[1].contains("VIS: 44 parity OK VIS MARTIN OK\n"));
		assertTrue(decoded.output, parts[1].contains("Slant correction OK.\nFinished rx.\n"));
		// The painted picture is the second, complete one.
		assertBars(decoded.picture, 0);
		assertBars(decoded.picture, 255);
	}
}
