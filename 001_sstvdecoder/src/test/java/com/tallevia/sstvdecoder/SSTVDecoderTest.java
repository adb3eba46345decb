/*
 * The fixture starts main in its own thread, swaps System.in for a pipe and System.out for a byte
 * buffer, then polls the buffer until "Finished rx." appears or the time limit passes. It then
 * paints the panel, measures the decoder thread's CPU time over one idle second, and sends ENTER.
 * It stores the results in static fields that four of the tests read. The other two tests build
 * their own SSTVDecoder with a null line: one runs it as a thread, and the other feeds a synthetic
 * VIS burst to startVISReceiving.
 */
package com.tallevia.sstvdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs main() on csaj2.wav as the program is started from its folder, presses ENTER once the
 * picture is in, and reads the picture by painting the window's panel.
 */
public class SSTVDecoderTest {
	/**
	 * The files are deleted before the run so that the length check in
	 * enterWritesTheDebugFilesAndStops sees only files this run wrote; a WAV header alone is 44
	 * bytes, hence "> 44".
	 */
	private static final String[] DEBUG_WAVS = { "debugIn.wav", "debug0.wav", "debug1.wav", "debug2.wav", "debug3.wav", "debug4.wav", "debugFM.wav" };
	// White, yellow, cyan, green, magenta, red, blue, black, 40 pixels each.
	private static final int[] BARS = { 0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000 };

	private static String output;
	private static BufferedImage picture;
	private static boolean mainReturned;
	/**
	 * This is the CPU time in nanoseconds that the decoder thread used in the one-second sleep
	 * after the picture was in; it starts negative and has the later reading added.
	 */
	private static long idleCpuNanos;

	@BeforeClass
	public static void decodeRecording() throws Exception {
		for(String name : DEBUG_WAVS) new File(name).delete();
		PipedOutputStream enter = new PipedOutputStream();
		// The pipe is set before main starts, so the ENTER that main waits for can be written only
		// when the fixture chooses.
		System.setIn(new PipedInputStream(enter));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// With autoflush, each println reaches the byte buffer at once, so the polling loop below
		// sees "Finished rx." as soon as it is printed.
		System.setOut(new PrintStream(out, true));
		try {
			Thread mainThread = new Thread(() -> SSTVDecoder.main(new String[0]));
			mainThread.start();
			// On timeout the fixture goes on rather than hanging, and the tests then fail on the
			// captured output.
			long deadline = System.currentTimeMillis() + 300000;
			while(!out.toString().contains("Finished rx.") && System.currentTimeMillis() < deadline) Thread.sleep(100);
			picture = paintPanel();
			// The rest of the file is read at once; then the decoder waits for the next transmission.
			Thread.sleep(500);
			idleCpuNanos = -decoderCpuNanos();
			Thread.sleep(1000);
			// The two readings are taken one second apart, so the difference is the CPU used in
			// that second; waitsPastTheEndOfTheFileWithoutSpinning allows 300 ms of it.
			idleCpuNanos += decoderCpuNanos();
			enter.write('\n');
			enter.flush();
			// The join is bounded; mainReturned then records whether main really ended after
			// ENTER.
			mainThread.join(60000);
			mainReturned = !mainThread.isAlive();
		} finally {
			// System.out is restored before the captured text is echoed, so the echo goes to the
			// real console.
			System.setOut(stdout);
		}
		output = out.toString();
		System.out.print(output);
	}

	private static BufferedImage paintPanel() throws Exception {
		// The image is 320 by 256 picture pixels drawn at three screen pixels each; pixel() reads
		// the middle one of each 3 by 3 block.
		BufferedImage image = new BufferedImage(960, 768, BufferedImage.TYPE_INT_RGB);
		for(Frame frame : Frame.getFrames()) {
			// If no displayable frame holds an SSTVDecoder, nothing is painted and the new
			// TYPE_INT_RGB image stays all black.
			if(frame.isDisplayable() && frame instanceof JFrame && ((JFrame)frame).getContentPane().getComponent(0) instanceof SSTVDecoder) {
				SSTVDecoder panel = (SSTVDecoder)((JFrame)frame).getContentPane().getComponent(0);
				// Painting runs on the event thread, and invokeAndWait returns only when it is
				// done, so the image is complete when returned.
				SwingUtilities.invokeAndWait(() -> {
					Graphics g = image.createGraphics();
					panel.paint(g);
					g.dispose();
				});
			}
		}
		return image;
	}

	private static long decoderCpuNanos() {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			for(StackTraceElement frame : thread.getStackTrace()) {
				// The decoder thread is picked out by any stack frame in SSTVDecoder.run, and the
				// first such thread found is used.
				if(frame.getClassName().equals(SSTVDecoder.class.getName()) && frame.getMethodName().equals("run")) return threads.getThreadCpuTime(thread.getId());
			}
		}
		throw new AssertionError("no decoder thread running");
	}

	private static int pixel(int x, int y) {
		Color c = new Color(picture.getRGB(x*3+1, y*3+1));
		// Each channel is cut at 127 to 0 or FF, so that, for example, (230, 240, 20) gives
		// 0xFFFF00, yellow.
		return (c.getRed() > 127 ? 0xFF0000 : 0) | (c.getGreen() > 127 ? 0x00FF00 : 0) | (c.getBlue() > 127 ? 0x0000FF : 0);
	}

	@Test
	public void findsTheStartAndReadsTheVisCode() {
		assertTrue(output, output.startsWith("Buffer size: 8000"));
		assertTrue(output, output.contains("Recording... press ENTER to stop recording!"));
		assertTrue(output, output.contains("Got edge: 41\nGot edge: 14\nHeader received, starting receiving VIS code: 0011010\nVIS: 44 parity OK VIS MARTIN OK\n"));
	}

	@Test
	public void drawsTheColourBars() {
		assertTrue(output, output.contains("Finished rx."));
		for(int y : new int[] { 0, 128, 255 }) {
			for(int bar = 0; bar < BARS.length; bar++) {
				// bar*40+20 is the middle of each 40-pixel bar (bar 2 gives x = 100). The colours
				// are compared as hex strings so that a failure shows both values readably.
				assertEquals("bar " + bar + " of row " + y, Integer.toHexString(BARS[bar]), Integer.toHexString(pixel(bar*40+20, y)));
			}
		}
	}

	@Test
	public void waitsPastTheEndOfTheFileWithoutSpinning() {
		assertTrue("decoder used " + idleCpuNanos/1000000 + " ms of CPU in 1 s", idleCpuNanos < 300000000L);
	}

	@Test
	public void enterWritesTheDebugFilesAndStops() {
		assertTrue(output, output.endsWith("Stopping...\nRecording stopped.\n"));
		assertTrue("main returned", mainReturned);
		for(String name : DEBUG_WAVS) assertTrue(name, new File(name).length() > 44);
	}

	// main passes a null line when there is no capture line; the file is read all the same.
	@Test
	public void decodesTheFileWithoutASoundCardLine() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		Thread decoderThread = new Thread(new SSTVDecoder(null));
		try {
			decoderThread.start();
			long deadline = System.currentTimeMillis() + 300000;
			while(!out.toString().contains("Finished rx.") && decoderThread.isAlive() && System.currentTimeMillis() < deadline) Thread.sleep(100);
			// The interrupt ends the decoder's wait past the end of the file; the assertion below
			// checks that the thread did end.
			decoderThread.interrupt();
			decoderThread.join(60000);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("VIS: 44 parity OK VIS MARTIN OK\nFinished rx.\n"));
		assertFalse("decoder thread ended", decoderThread.isAlive());
	}

	/**
	 * A VIS code other than 44 with its parity bit wrong: the start bit, seven data bits least
	 * significant first (1100 Hz = 1, 1300 Hz = 0), the parity bit and the stop bit, 30 ms each.
	 */
	@Test
	public void reportsAParityErrorAndAnUnknownVisCode() throws Exception {
		int vis = 45;
		double[] freqs = new double[10];
		freqs[0] = freqs[9] = 1200;
		// Bits go least significant first; 45 is 0101101 in binary, so bits 0 to 6 give 1100,
		// 1300, 1100, 1100, 1300, 1100 and 1300 Hz.
		for(int i = 0; i < 7; i++) freqs[i+1] = ((vis >> i) & 1) == 1 ? 1100 : 1300;
		freqs[8] = 1100; // 45 has four ones, so its parity bit is 0 (1300 Hz); send 1 instead.
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		double phase = 0;
		for(double freq : freqs) {
			// 240 samples at 8000 Hz is 30 ms per bit.
			for(int s = 0; s < 240; s++) {
				// The phase carries over from tone to tone, so the waveform has no jump at each
				// change of frequency.
				phase += 2*Math.PI*freq/8000;
				int sample = (int)Math.round(Math.sin(phase)*16000);
				// Each sample is written little-endian, low byte first, to match the AudioFormat
				// below.
				audio.write(sample & 0xFF);
				audio.write(sample >> 8 & 0xFF);
			}
		}
		SSTVDecoder decoder = new SSTVDecoder(null);
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		// The frame count is bytes over 2 for 16-bit mono: 10 tones × 240 = 2400 frames.
		decoder.audioInputStream = new AudioInputStream(new ByteArrayInputStream(audio.toByteArray()), format, audio.size()/2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			decoder.startVISReceiving();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("VIS: 45 parity ERROR VIS UNKNOWN ERROR"));
		assertFalse(out.toString(), out.toString().contains("OK"));
	}
}
