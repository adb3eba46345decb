package com.tallevia.sstvdecoder.slantcorrection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The rules that the jobs of SSTVDecoder rest on, through the class's own methods.
 */
public class SSTVDecoderRulesTest {
	private static final double LINE_LENGTH_IN_S = 0.446446;
	private static final int IMAGE_SAMPLES = 922322;

	// The band the demodulator picks at the end of 200 ms of a steady tone.
	private static int band(double freq, boolean syncDemodulatorEnabled) {
		SSTVDecoder decoder = new SSTVDecoder(null);
		int result = 0;
		for(int s = 0; s < 1600; s++) result = decoder.demodulator(0.5*Math.sin(2*Math.PI*freq*s/8000), syncDemodulatorEnabled);
		return result;
	}

	@Test
	public void demodulatorPicksTheToneBandTheSyncPulseAndGatesSilence() {
		assertEquals(0, band(1100, false));
		assertEquals(1, band(1200, false));
		assertEquals(2, band(1300, false));
		assertEquals(3, band(1500, false));
		assertEquals(4, band(1900, false));
		assertEquals(5, band(1200, true));
		assertEquals(-1, band(0, true));
	}

	@Test
	public void lowPassSync0KeepsTheSumOfTheLastEightInputs() {
		SSTVDecoder decoder = new SSTVDecoder(null);
		double sum = 0;
		for(int i = 0; i < 20; i++) sum = decoder.lowPassSync0(1.0);
		assertEquals(8.0, sum, 1e-9);
	}

	private static String patternResult(int[]... runs) {
		SSTVDecoder decoder = new SSTVDecoder(null);
		for(int[] run : runs) for(int i = 0; i < run[1]; i++) decoder.checkBitPattern(run[0]);
		return String.valueOf(decoder.checkBitPatternResult);
	}

	@Test
	public void checkBitPatternFindsTheHeaderAndTwoSyncPulses() {
		// {band, samples}: 300 ms of 1900 Hz, 10 ms of 1200 Hz, 300 ms of 1900 Hz, the start bit.
		assertEquals("headerStart", patternResult(new int[] {4, 2400}, new int[] {1, 80}, new int[] {4, 2400}, new int[] {1, 80}));
		assertEquals("noPattern", patternResult(new int[] {4, 4700}, new int[] {1, 80}, new int[] {4, 2400}, new int[] {1, 80}));
		// Two 39-sample sync pulses that start one line (3572 samples) apart.
		assertEquals("confirmedSyncPulse", patternResult(new int[] {5, 39}, new int[] {3, 3533}, new int[] {5, 39}));
		assertEquals("noPattern", patternResult(new int[] {5, 39}, new int[] {3, 3533}));
	}

	// Sync marks 39 samples long, one a line at the given sender's rate, offset samples into the line.
	private static int[] syncMarks(double sampleRate, int offset) {
		int[] syncData = new int[IMAGE_SAMPLES];
		for(int line = 0; line < 257; line++) {
			int start = (int)Math.round(line*LINE_LENGTH_IN_S*sampleRate) + offset;
			for(int s = start; s < start+39 && s < IMAGE_SAMPLES; s++) syncData[s] = 1;
		}
		return syncData;
	}

	@Test
	public void getSlantInfoFindsTheSendersSampleRate() {
		SSTVDecoder decoder = new SSTVDecoder(null);
		int[] syncData = syncMarks(7997.6, 500);
		decoder.getImage(new int[IMAGE_SAMPLES], syncData, 8000, 0, true);
		SSTVDecoder.SlantInfo slantInfo = decoder.new SlantInfo();
		decoder.getSlantInfo(slantInfo);
		assertEquals(7997.6, slantInfo.sampleRate, 0.3);
	}

	@Test
	public void getSlantInfoLeavesTheRateOnAnEmptyTrace() {
		SSTVDecoder decoder = new SSTVDecoder(null);
		decoder.getImage(new int[IMAGE_SAMPLES], new int[IMAGE_SAMPLES], 8000, 0, true);
		SSTVDecoder.SlantInfo slantInfo = decoder.new SlantInfo();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			decoder.getSlantInfo(slantInfo);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("No sync signal found!\n", out.toString());
		assertEquals(90.0, slantInfo.slantAngle, 0);
		assertEquals(8000.0, slantInfo.sampleRate, 0);
	}

	@Test
	public void getSkipSamplesFindsTheLineStartAndDrawsTheAccumulatedSyncLine() {
		SSTVDecoder decoder = new SSTVDecoder(null);
		// 500 samples into the line, 116 of 800 columns to the middle of the 39-sample marks.
		int shiftSamples = decoder.getSkipSamples(syncMarks(8000, 500), 8000);
		// The line starts 45 samples (5.625 ms) before the sync pulse.
		assertEquals(500-45, shiftSamples, 5);

		BufferedImage window = new BufferedImage(1800, 540, BufferedImage.TYPE_INT_RGB);
		Graphics g = window.createGraphics();
		decoder.paintComponent(g);
		g.dispose();
		assertEquals(Color.WHITE, new Color(window.getRGB(970+116, 525)));
		assertEquals(Color.BLACK, new Color(window.getRGB(970+300, 525)));
	}
}
