package com.tallevia.sstvdecoder.slantcorrection;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Swing panel plus decoder thread. run() reads 16-bit mono at 8000 Hz, waits for a header or two
 * sync pulses, then decodes a 320x256 image and corrects its slant.
 */
public class SSTVDecoder extends JPanel implements Runnable {
	private enum AppState { standby, rx }
	
	// States used by checkBitPattern() to determine the result of checking a bitpattern.
	private enum CheckBitPatternResult { noPattern, headerStart, confirmedSyncPulse }

	// Sync pulse receiving states used by checkBitPattern().
	private enum BitPatternSyncPulseState { noSyncPulseReceived, receivedOneSyncPulse }

	// State used by checkBitPattern() for receiving header bits.
	private enum BitPatternHeaderState { noHeaderBitReceived, recv4, recv41, recv414 }

	private enum Source { SOUNDCARD, FILE }
	
	private static final int SAMPLERATE = 8000; // Sampling rate [Hz].
	/**
	 * In bytes: 4000 frames, 0.5 s.
	 */
	private static final int BUFFERSIZE = 8000;

	private Source soundSource = Source.SOUNDCARD;

	private static final String inputWAVFileName = "slantedcsaj2.wav"; // Used when soundSource is Source.FILE.
	
	private static final long serialVersionUID = 1L;
	private static JFrame frame;

	private TargetDataLine tdl;

	/**
	 * Debug streams of 16-bit little-endian frames. Every write must keep pairs of bytes.
	 */
	private ByteArrayOutputStream wavIn, wav0, wav1, wav2, wav3, wav4, wavSync, wavFM;

	// The current state of the application.
	private AppState appState = AppState.standby;

	AudioInputStream audioInputStream;

	// Martin M1 mode timing, in seconds.
	private double pixelLengthInS = 0.0004576;																											// Image pixel length [s]
	private double syncLengthInS = 0.004862;			// Sync sound length [s]
	private double porchLengthInS = 0.000572;			// Porch sound length [s]
	private double separatorLengthInS = 0.000572;
	private double channelLengthInS = pixelLengthInS * 320;
	private double channelGStartInS = syncLengthInS + porchLengthInS;
	private double channelBStartInS = channelGStartInS + channelLengthInS + separatorLengthInS;		// Start point of channel blue sound [s]
	private double channelRStartInS = channelBStartInS + channelLengthInS + separatorLengthInS;		// Start point of channel red sound [s]
	private double lineLengthInS = syncLengthInS + porchLengthInS + channelLengthInS + separatorLengthInS +
			channelLengthInS + separatorLengthInS +
			channelLengthInS + separatorLengthInS;					// Length of one image line [s]
	/**
	 * 0.446446 s * 256 * 8000 + 8000 = 922321.4 samples, one second beyond the image.
	 */
	private double imageLengthInSamples = lineLengthInS * 256 * SAMPLERATE + SAMPLERATE;
	
	private Color[][] displayedImage = new Color[320][256];

	private int SYNCIMAGEWIDTH = 800;
	private int[][] syncImage = new int[SYNCIMAGEWIDTH][256];

	/**
	 * Display markers. getSkipSamples stores them as offsets from the sync midpoint.
	 */
	private int syncXMin = 0, syncXMid = SYNCIMAGEWIDTH/2, syncXMax = SYNCIMAGEWIDTH;
	private int[] syncAccLine = new int[SYNCIMAGEWIDTH];

	private double[] xvBPV = new double[5], yvBPV = new double[5];

	// Band pass and low pass filter states of the five tone detectors.
	private double[] xvBP0 = new double[5], yvBP0 = new double[5];
	private double[] xvLP0 = new double[5], yvLP0 = new double[3];
	private double[] xvBP1 = new double[5], yvBP1 = new double[5];
	private double[] xvLP1 = new double[5], yvLP1 = new double[3];
	private double[] xvBP2 = new double[5], yvBP2 = new double[5];
	private double[] xvLP2 = new double[5], yvLP2 = new double[3];
	private double[] xvBP3 = new double[5], yvBP3 = new double[5];
	private double[] xvLP3 = new double[5], yvLP3 = new double[3];
	private double[] xvBP4 = new double[5], yvBP4 = new double[5];
	private double[] xvLP4 = new double[5], yvLP4 = new double[3];

	private double[] xvBPSync0 = new double[9], yvBPSync0 = new double[xvBPSync0.length];
	private double[] lowPassSync0xv = new double[9];
	private double lowPassSync0PrevOut;
	private double[] lowPassSyncxv00 = new double[5], lowPassSyncyv00 = new double[3];
	private double[] lowPassSync1xv = new double[lowPassSync0xv.length];
	private double lowPassSync1PrevOut;
	private double[] lowPassSyncxv01 = new double[5], lowPassSyncyv01 = new double[3];

	// Window of squared samples (80 samples) used to estimate the input volume.
	private double[] volumeBuffer = new double[(int)Math.ceil(SAMPLERATE / 100)];
	
	// Initialize the bit pattern check state machine - we start with no pattern found.
	CheckBitPatternResult checkBitPatternResult = CheckBitPatternResult.noPattern;
	private int checkBitPatternSyncPulseCount = 0;
	private int checkBitPatternSamplesBetweenSyncPulsesCount = 0;
	private BitPatternSyncPulseState bitPatternSyncPulseState = BitPatternSyncPulseState.noSyncPulseReceived;
	private BitPatternHeaderState checkBitPatternHeaderState = BitPatternHeaderState.noHeaderBitReceived;
	private int checkBitPattern4count = 0, checkBitPattern1count = 0;

	// FIR low-pass filter coefficients.
	private double[] FIRLPCoeffs = { 0.0001082461,	0.0034041195,	0.0063570207,	0.0078081648,	0.0060550614,
		-0.0002142384,	-0.0104500335,	-0.0211855480, -0.0264527776,	-0.0201269304,
		0.0004419626,	0.0312014771,	0.0606261038,	0.0727491887,	0.0537028370,
		-0.0004362161,	-0.0779387981,	-0.1511168919, -0.1829049634,	-0.1390189257,
		-0.0017097774,	0.2201896764,	0.4894395006,	0.7485289338,	0.9357596142,
		1.0040320616,	0.9357596142,	0.7485289338,	0.4894395006,	0.2201896764,
		-0.0017097774,	-0.1390189257, -0.1829049634,	-0.1511168919, -0.0779387981,
		-0.0004362161,	0.0537028370,	0.0727491887,	0.0606261038,	0.0312014771,
		0.0004419626,	-0.0201269304, -0.0264527776,	-0.0211855480, -0.0104500335,
		-0.0002142384,	0.0060550614,	0.0078081648,	0.0063570207,	0.0034041195,
		0.0001082461
	};
	double[] xvFIRLP1 = new double[FIRLPCoeffs.length];
	double[] xvFIRLP2 = new double[FIRLPCoeffs.length];

	// Moving average filter states of the luminance demodulator, 9 samples long.
	private double[] xvMA1 = new double[9];
	private double yvMA1prev = 0;
	private double[] xvMA2 = new double[xvMA1.length];
	private double yvMA2prev = 0;
	private double oscPhase = 0;
	private double realPartPrev = 0, imaginaryPartPrev = 0;

	public SSTVDecoder(TargetDataLine tdl) {
		super();

		this.tdl=tdl;
		wavIn=new ByteArrayOutputStream();
		wav0=new ByteArrayOutputStream();
		wav1=new ByteArrayOutputStream();
		wav2=new ByteArrayOutputStream();
		wav3=new ByteArrayOutputStream();
		wav4=new ByteArrayOutputStream();
		wavSync=new ByteArrayOutputStream();
		wavFM=new ByteArrayOutputStream();

		if (soundSource == Source.FILE) {
			try {
				audioInputStream = AudioSystem.getAudioInputStream(new File(inputWAVFileName));
			} catch(Exception e) {e.printStackTrace();}
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Each pixel is drawn as a 3x3 block, 960x768 in all. A row stops at its first null, so
		// nothing shows before the first image.
		for(int y = 0; y < 256; y++) {
			for(int x = 0; x < 320; x++) {
				if(displayedImage[x][y] == null) break;

				g.setColor(displayedImage[x][y]);
				g.drawLine(x*3, y*3, x*3+2, y*3);
				g.drawLine(x*3, y*3+1, x*3+2, y*3+1);
				g.drawLine(x*3, y*3+2, x*3+2, y*3+2);
			}
		}

		for(int y = 0; y < 256; y++) {
			for(int x = 0; x < SYNCIMAGEWIDTH; x++) {
				if(syncImage[x][y] == 1) g.setColor(Color.CYAN);
				else g.setColor(Color.BLACK);

				// The sync image starts at x=970. Each cell is drawn 3 wide and 3 tall on a 1x2
				// grid, overlapping its neighbours.
				g.drawLine(970+x, y*2, 970+x+2, y*2);
				g.drawLine(970+x, y*2+1, 970+x+2, y*2+1);
				g.drawLine(970+x, y*2+2, 970+x+2, y*2+2);
			}
		}

		g.setColor(Color.GREEN);
		g.drawLine(970+SYNCIMAGEWIDTH/2, 0, 970+SYNCIMAGEWIDTH/2, 512);

		for(int x = 0; x < SYNCIMAGEWIDTH; x++) {
			int color = syncAccLine[x];
			// Color rejects components above 255.
			if(color > 255) color = 255;
			
			g.setColor(new Color(color, color, color));
			g.drawLine(970+x, 520, 970+x, 520);
			g.drawLine(970+x, 520, 970+x, 530);
		}

		// Red marker for the start of the sync pulse region.
		g.setColor(Color.RED);
		g.drawLine(970+syncXMin, 520, 970+syncXMin, 530);
		// Orange marker for the middle of the sync pulse region.
		g.setColor(Color.ORANGE);
		g.drawLine(970+syncXMid, 520, 970+syncXMid, 530);
		// Green marker for the end of the sync pulse region.
		g.setColor(Color.GREEN);
		g.drawLine(970+syncXMax, 520, 970+syncXMax, 530);
	}

	private byte[] getBytesFromDouble(double audioDataIn) {
		byte[] audioDataBytes = new byte[2];

		double audioData = Math.min(1.0, Math.max(-1.0, audioDataIn)); // Limit audioData to [-1;1].
		// -1 gives -32768, 0 gives 0 (32767.5 rounds up), 1 gives 32767. NaN passes the limits and
		// rounds to 0, giving -32768.
		int sample = (int)Math.round((audioData + 1.0) * 32767.5) - 32768; // Get the sample's value.
		byte high = (byte)((sample >> 8) & 0xFF);
		byte low = (byte)(sample & 0xFF);

		// Little-endian, matching the bigEndian=false formats.
		audioDataBytes[0] = low;
		audioDataBytes[1] = high;

		return audioDataBytes;
	}
	
	private void writeWavFile(byte[] audioDataBytes, int storedSamples, String fileName) {
		// Create a WAV file with the data we've gathered.
		// 8000 Hz, 16 bit (2 bytes), mono.
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLERATE, 16, 1, 2, SAMPLERATE, false);
		// The length is in 2-byte frames, so callers pass byte count / 2. main reads the count after
		// the copy, while the decoder may still add samples, so the copy's own length bounds it.
		AudioInputStream audioInputStream = new AudioInputStream(new ByteArrayInputStream(audioDataBytes), audioFormat, Math.min(storedSamples, audioDataBytes.length/2));
		
		try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
			AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, fileOutputStream);
			audioInputStream.close();
		} catch (Exception e) {e.printStackTrace();}
	}

	public double getSample() {
		byte[] sample = new byte[2];
		int bytesRead;
		double sampleDouble=0;

		try {
			do {
				if (soundSource == Source.SOUNDCARD) {
					while(tdl.available() < 2) Thread.sleep(0,1);
					bytesRead = tdl.read(sample, 0, 2);
				} else {
					bytesRead = audioInputStream.read(sample, 0, 2);
					// Past the end of the file, wait as for the sound card instead of spinning.
					if (bytesRead < 2) Thread.sleep(0,1);
				}
			} while (bytesRead < 2 && !Thread.currentThread().isInterrupted());

			// The sign-extended high byte gives a signed 16-bit value, in -1 .. 32767/32768. Any
			// exception leaves 0.0.
			sampleDouble = ((sample[0] & 0xff) | (sample[1] << 8)) / 32768.0;

		} catch (InterruptedException e) { Thread.currentThread().interrupt(); } catch (Exception e) {}

		// wavIn gets the unfiltered sample; the caller gets the band-passed one.
		wavIn.write(getBytesFromDouble(sampleDouble), 0, 2);

		return bandPassSSTVSignal(sampleDouble);
	}

	// Band pass filter for the whole SSTV signal.
	public double bandPassSSTVSignal(double sampleIn) {
		// The input is divided by the filter gain. The history updates on every call, so each
		// signal must pass through its own filter exactly once per sample.
		xvBPV[0] = xvBPV[1];
		xvBPV[1] = xvBPV[2];
		xvBPV[2] = xvBPV[3];
		xvBPV[3] = xvBPV[4];
		xvBPV[4] = sampleIn / 7.627348301;
		yvBPV[0] = yvBPV[1];
		yvBPV[1] = yvBPV[2];
		yvBPV[2] = yvBPV[3];
		yvBPV[3] = yvBPV[4];
		yvBPV[4] =   1.0 * (xvBPV[0] + xvBPV[4]) - 2.0 * xvBPV[2]
				+ ( -0.2722149379 * yvBPV[0]) + (  0.3385637917 * yvBPV[1])
				+ ( -0.8864523063 * yvBPV[2]) + (  0.7199258671 * yvBPV[3]);
		return yvBPV[4];
	}

	// Band pass filter for tone 0.
	public double bandPassFreq0(double sampleIn) {
		xvBP0[0] = xvBP0[1];
		xvBP0[1] = xvBP0[2];
		xvBP0[2] = xvBP0[3];
		xvBP0[3] = xvBP0[4];
		xvBP0[4] = sampleIn / 684.7831231;
		yvBP0[0] = yvBP0[1];
		yvBP0[1] = yvBP0[2];
		yvBP0[2] = yvBP0[3];
		yvBP0[3] = yvBP0[4];
		yvBP0[4] =   1.0 * (xvBP0[0] + xvBP0[4]) - 2.0 * xvBP0[2]
				+ ( -0.8948743446 * yvBP0[0]) + (  2.3910210304 * yvBP0[1])
				+ ( -3.4874837696 * yvBP0[2]) + (  2.5276736881 * yvBP0[3]);
		return yvBP0[4];
	}

	// Low pass filter, fs = 8000.
	public double lowPass0(double sampleIn) {
		// Identical coefficients in each low pass, but each keeps its own state for its own tone.
		xvLP0[0] = xvLP0[1];
		xvLP0[1] = xvLP0[2];
		xvLP0[2] = sampleIn / 2666.171709;
		yvLP0[0] = yvLP0[1];
		yvLP0[1] = yvLP0[2];
		yvLP0[2] =  (xvLP0[0] + xvLP0[2]) + 2 * xvLP0[1]
				+ ( -0.9459779362 * yvLP0[0]) + (  1.9444776578 * yvLP0[1]);
		return yvLP0[2];
	}

	// Band pass filter for tone 1.
	public double bandPassFreq1(double sampleIn) {
		xvBP1[0] = xvBP1[1];
		xvBP1[1] = xvBP1[2];
		xvBP1[2] = xvBP1[3];
		xvBP1[3] = xvBP1[4];
		xvBP1[4] = sampleIn / 684.783136;
		yvBP1[0] = yvBP1[1];
		yvBP1[1] = yvBP1[2];
		yvBP1[2] = yvBP1[3];
		yvBP1[3] = yvBP1[4];
		yvBP1[4] =   1.0 * (xvBP1[0] + xvBP1[4]) - 2.0 * xvBP1[2]
				+ ( -0.8948743446 * yvBP1[0]) + (  2.1640020371 * yvBP1[1])
				+ ( -3.1983590493 * yvBP1[2]) + (  2.2876800081 * yvBP1[3]);
		return yvBP1[4];
	}

	// Low pass filter, fs = 8000.
	public double lowPass1(double sampleIn) {
		xvLP1[0] = xvLP1[1];
		xvLP1[1] = xvLP1[2];
		xvLP1[2] = sampleIn / 2666.171709;
		yvLP1[0] = yvLP1[1];
		yvLP1[1] = yvLP1[2];
		yvLP1[2] =  (xvLP1[0] + xvLP1[2]) + 2 * xvLP1[1]
				+ ( -0.9459779362 * yvLP1[0]) + (  1.9444776578 * yvLP1[1]);
		return yvLP1[2];
	}

	// Band pass filter for tone 2.
	public double bandPassFreq2(double sampleIn) {
		xvBP2[0] = xvBP2[1];
		xvBP2[1] = xvBP2[2];
		xvBP2[2] = xvBP2[3];
		xvBP2[3] = xvBP2[4];
		xvBP2[4] = sampleIn / 684.783143;
		yvBP2[0] = yvBP2[1];
		yvBP2[1] = yvBP2[2];
		yvBP2[2] = yvBP2[3];
		yvBP2[3] = yvBP2[4];
		yvBP2[4] =   1.0 * (xvBP2[0] + xvBP2[4]) - 2.0 * xvBP2[2]
				+ ( -0.8948743446 * yvBP2[0]) + (  1.9236412517 * yvBP2[1])
				+ ( -2.9236524734 * yvBP2[2]) + (  2.0335820202 * yvBP2[3]);
		return yvBP2[4];
	}

	// Low pass filter, fs = 8000.
	public double lowPass2(double sampleIn) {
		xvLP2[0] = xvLP2[1];
		xvLP2[1] = xvLP2[2];
		xvLP2[2] = sampleIn / 2666.171709;
		yvLP2[0] = yvLP2[1];
		yvLP2[1] = yvLP2[2];
		yvLP2[2] =  (xvLP2[0] + xvLP2[2]) + 2 * xvLP2[1]
				+ ( -0.9459779362 * yvLP2[0]) + (  1.9444776578 * yvLP2[1]);
		return yvLP2[2];
	}

	// Band pass filter for tone 3.
	public double bandPassFreq3(double sampleIn) {
		xvBP3[0] = xvBP3[1];
		xvBP3[1] = xvBP3[2];
		xvBP3[2] = xvBP3[3];
		xvBP3[3] = xvBP3[4];
		xvBP3[4] = sampleIn / 684.7831487;
		yvBP3[0] = yvBP3[1];
		yvBP3[1] = yvBP3[2];
		yvBP3[2] = yvBP3[3];
		yvBP3[3] = yvBP3[4];
		yvBP3[4] =   1.0 * (xvBP3[0] + xvBP3[4]) - 2.0 * xvBP3[2]
				+ ( -0.8948743446 * yvBP3[0]) + (  1.4088950412 * yvBP3[1])
				+ ( -2.4440289254 * yvBP3[2]) + (  1.4894168138 * yvBP3[3]);
		return yvBP3[4];
	}

	// Low pass filter, fs = 8000.
	public double lowPass3(double sampleIn) {
		xvLP3[0] = xvLP3[1];
		xvLP3[1] = xvLP3[2];
		xvLP3[2] = sampleIn / 2666.171709;
		yvLP3[0] = yvLP3[1];
		yvLP3[1] = yvLP3[2];
		yvLP3[2] =  (xvLP3[0] + xvLP3[2]) + 2 * xvLP3[1]
				+ ( -0.9459779362 * yvLP3[0]) + (  1.9444776578 * yvLP3[1]);
		return yvLP3[2];
	}

	// Band pass filter for tone 4.
	public double bandPassFreq4(double sampleIn) {
		xvBP4[0] = xvBP4[1];
		xvBP4[1] = xvBP4[2];
		xvBP4[2] = xvBP4[3];
		xvBP4[3] = xvBP4[4];
		xvBP4[4] = sampleIn / 684.7831502;
		yvBP4[0] = yvBP4[1];
		yvBP4[1] = yvBP4[2];
		yvBP4[2] = yvBP4[3];
		yvBP4[3] = yvBP4[4];
		yvBP4[4] =   1.0 * (xvBP4[0] + xvBP4[4]) - 2.0 * xvBP4[2]
				+ ( -0.8948743446 * yvBP4[0]) + (  0.2888565889 * yvBP4[1])
				+ ( -1.9123621269 * yvBP4[2]) + (  0.3053654444 * yvBP4[3]);
		return yvBP4[4];
	}

	// Low pass filter, fs = 8000.
	public double lowPass4(double sampleIn) {
		xvLP4[0] = xvLP4[1];
		xvLP4[1] = xvLP4[2];
		xvLP4[2] = sampleIn / 2666.171709;
		yvLP4[0] = yvLP4[1];
		yvLP4[1] = yvLP4[2];
		yvLP4[2] =  (xvLP4[0] + xvLP4[2]) + 2 * xvLP4[1]
				+ ( -0.9459779362 * yvLP4[0]) + (  1.9444776578 * yvLP4[1]);
		return yvLP4[2];
	}

	// Band pass filter for sync detection.
	public double bandPassSync0(double sampleIn) {
		xvBPSync0[0] = xvBPSync0[1];
		xvBPSync0[1] = xvBPSync0[2];
		xvBPSync0[2] = xvBPSync0[3];
		xvBPSync0[3] = xvBPSync0[4];
		xvBPSync0[4] = xvBPSync0[5];
		xvBPSync0[5] = xvBPSync0[6];
		xvBPSync0[6] = xvBPSync0[7];
		xvBPSync0[7] = xvBPSync0[8];
		xvBPSync0[8] = sampleIn / 32011.29162;
		yvBPSync0[0] = yvBPSync0[1];
		yvBPSync0[1] = yvBPSync0[2];
		yvBPSync0[2] = yvBPSync0[3];
		yvBPSync0[3] = yvBPSync0[4];
		yvBPSync0[4] = yvBPSync0[5];
		yvBPSync0[5] = yvBPSync0[6];
		yvBPSync0[6] = yvBPSync0[7];
		yvBPSync0[7] = yvBPSync0[8];
		yvBPSync0[8] =   1.0 * (xvBPSync0[0] + xvBPSync0[8]) - 4.0 * (xvBPSync0[2]+xvBPSync0[6]) + 6.0 * xvBPSync0[4]
				+ ( -0.6630104844 * yvBPSync0[0]) + (  3.2876809909 * yvBPSync0[1])
				+ ( -9.0428867231 * yvBPSync0[2]) + ( 15.9587423200 * yvBPSync0[3])
				+ (-19.9647036320 * yvBPSync0[4]) + ( 17.6853704240 * yvBPSync0[5])
				+ (-11.1056921240 * yvBPSync0[6]) + (  4.4749283584 * yvBPSync0[7]);
		return yvBPSync0[8];
	}

	// Moving sum filter for the band passed sync signal.
	public double lowPassSync0(double sampleIn) {
		for(int i = 0; i < lowPassSync0xv.length-1; i++) lowPassSync0xv[i] = lowPassSync0xv[i+1]; // shift left.
		lowPassSync0xv[lowPassSync0xv.length - 1] = sampleIn;

		lowPassSync0PrevOut = lowPassSync0PrevOut + lowPassSync0xv[lowPassSync0xv.length - 1] - lowPassSync0xv[0];
		return lowPassSync0PrevOut;
	}
	
	// Low pass filter, fs = 8000.
	public double lowPassSync00(double sampleIn) {
		lowPassSyncxv00[0] = lowPassSyncxv00[1];
		lowPassSyncxv00[1] = lowPassSyncxv00[2];
		lowPassSyncxv00[2] = sampleIn / 2666.171709;
		lowPassSyncyv00[0] = lowPassSyncyv00[1];
		lowPassSyncyv00[1] = lowPassSyncyv00[2];
		lowPassSyncyv00[2] =  (lowPassSyncxv00[0] + lowPassSyncxv00[2]) + 2 * lowPassSyncxv00[1]
				+ ( -0.9459779362 * lowPassSyncyv00[0]) + (  1.9444776578 * lowPassSyncyv00[1]);
		return lowPassSyncyv00[2];
	}

	// Moving sum filter for the unfiltered reference signal of the sync detector.
	public double lowPassSync1(double sampleIn) {
		for(int i = 0; i < lowPassSync1xv.length - 1; i++) lowPassSync1xv[i] = lowPassSync1xv[i+1]; // shift left.
		lowPassSync1xv[lowPassSync1xv.length - 1] = sampleIn;

		lowPassSync1PrevOut = lowPassSync1PrevOut + lowPassSync1xv[lowPassSync1xv.length - 1] - lowPassSync1xv[0];
		return lowPassSync1PrevOut;
	}
	
	// Low pass filter, fs = 8000.
	public double lowPassSync01(double sampleIn) {
		lowPassSyncxv01[0] = lowPassSyncxv01[1];
		lowPassSyncxv01[1] = lowPassSyncxv01[2];
		lowPassSyncxv01[2] = sampleIn / 2666.171709;
		lowPassSyncyv01[0] = lowPassSyncyv01[1];
		lowPassSyncyv01[1] = lowPassSyncyv01[2];
		lowPassSyncyv01[2] =  (lowPassSyncxv01[0] + lowPassSyncxv01[2]) + 2 * lowPassSyncxv01[1]
				+ ( -0.9459779362 * lowPassSyncyv01[0]) + (  1.9444776578 * lowPassSyncyv01[1]);
		return lowPassSyncyv01[2];
	}

	// Returns 0..4 in case of data, 5 in case of sync pulse or -1 if no demodulation should take place.
	public int demodulator(double sample, boolean syncDemodulatorEnabled) {
		// Shift left the volume buffer.
		for(int i = 0; i < volumeBuffer.length-1; i++) volumeBuffer[i] = volumeBuffer[i+1];
		volumeBuffer[volumeBuffer.length-1] = sample*sample;
		
		// Mean of 80 squared samples below 0.0001 means RMS below 0.01. The early return skips
		// every filter and debug write, so filter states pause and the debug files lose those
		// samples. The volume buffer itself is always shifted.
		if (appState == AppState.standby) { // Volume gating only while waiting for a transmission.
			double volume = 0;

			// Add up the windowed-square values.
			for (int i = 0; i < volumeBuffer.length; i++) volume += volumeBuffer[i];

			volume /= volumeBuffer.length; // The volume window length.
			if (volume < 0.0001) return -1; // If no sound, then return nothing...
		}

		double[] lines = new double[5];

		// Measure the energy in each tone band.
		lines[0] = bandPassFreq0(sample);
		lines[1] = bandPassFreq1(sample);
		lines[2] = bandPassFreq2(sample);
		lines[3] = bandPassFreq3(sample);
		lines[4] = bandPassFreq4(sample);
		lines[0] *= lines[0];
		lines[1] *= lines[1];
		lines[2] *= lines[2];
		lines[3] *= lines[3];
		lines[4] *= lines[4];
		lines[0] = lowPass0(lines[0]);
		lines[1] = lowPass1(lines[1]);
		lines[2] = lowPass2(lines[2]);
		lines[3] = lowPass3(lines[3]);
		lines[4] = lowPass4(lines[4]);

		wav0.write(getBytesFromDouble(lines[0]), 0, 2);
		wav1.write(getBytesFromDouble(lines[1]), 0, 2);
		wav2.write(getBytesFromDouble(lines[2]), 0, 2);
		wav3.write(getBytesFromDouble(lines[3]), 0, 2);
		wav4.write(getBytesFromDouble(lines[4]), 0, 2);

		// Sync signal detection.
		double[] syncDetectorLines = new double[2];

		syncDetectorLines[0] = bandPassSync0(sample);
		syncDetectorLines[0] = lowPassSync0(syncDetectorLines[0]);

		syncDetectorLines[0] *= syncDetectorLines[0];

		syncDetectorLines[0] = lowPassSync00(syncDetectorLines[0]);

		wavSync.write(getBytesFromDouble(syncDetectorLines[0]), 0, 2);

		// Reference level from the unfiltered signal.
		syncDetectorLines[1] = sample;
		syncDetectorLines[1] = lowPassSync1(syncDetectorLines[1]);

		syncDetectorLines[1] *= syncDetectorLines[1];

		syncDetectorLines[1] = lowPassSync01(syncDetectorLines[1]);

		// Try to detect the sync pattern.
		if ((syncDemodulatorEnabled) && ((syncDetectorLines[0] / syncDetectorLines[1]) > 0.5)) return 5;

		int maxIndex = 0; double maxVal = lines[0];
		// Strict > means ties go to the lower index, so all-zero energies return 0.
		for(int i=1; i < lines.length; i++) if (lines[i] > maxVal) {
			maxVal = lines[i];
			maxIndex = i;
		}

		return maxIndex;
	}

	public void startVISReceiving() {
		System.out.print("Header received, starting receiving VIS code: ");

		// 80 samples (10 ms) pass after the edge before the first bit decision.
		for(int i = 0; i < 10.0/*ms*/ * SAMPLERATE / 1000; i++) {
			demodulator(getSample(), false);
			wavFM.write(getBytesFromDouble(0), 0, 2);
		}

		// Six raw bytes of 100 put three frames of 0x6464 (25700, about 0.78 of full scale) into
		// the debug stream as a marker. The even byte count keeps later 2-byte frames aligned.
		wav2.write(100);wav2.write(100);wav2.write(100);
		wav2.write(100);wav2.write(100);wav2.write(100);

		int VIS = 0;
		int parity = 0;
		boolean parityError = false;
		for(int i = 0; i < 8; i++) {
			int bitResult = demodulator(getSample(), false);

			wav0.write(100);wav0.write(100);wav0.write(100);
			wav0.write(100);wav0.write(100);wav0.write(100);

			// 240 more samples (30 ms). With the decision sample, decisions fall 241 samples
			// apart.
			for(int b = 0; b < 30.0/*ms*/ * SAMPLERATE / 1000; b++) {
				demodulator(getSample(), false);
				wavFM.write(getBytesFromDouble(0), 0, 2);
			}

			int bit = bitResult==0?1:0;

			switch (i) {
			case 7: // VIS parity bit
				if(parity != bit) parityError = true;
				break;
			default:
				// Bit i lands at position i, least significant first. Parity is the XOR of bits
				// 0..6, compared with bit 7.
				if(bitResult==0) VIS = VIS | (bit << i); // first 7 bit of VIS
				parity = parity ^ bit; // calculate parity
				System.out.print(bit);
			}
		}

		System.out.println();

		System.out.print("VIS: "+VIS);
		if(parityError) System.out.print(" parity ERROR");
		else System.out.print(" parity OK");
		// Only this VIS value sets rx, which switches off the volume gate in demodulator().
		if(VIS == 44) {
			System.out.println(" VIS MARTIN OK");
			appState = AppState.rx;
		} else System.out.println(" VIS UNKNOWN ERROR");
	}
	
	// ------------------------------------------------------------------------------------------------------
	// Function for checking for sync pulse or header bit patterns - it gets as input the bit from demodulator.
	// We use it to determine if we got the beginning of an image.
	// -----------------------------------------------------------------------------------------------------
	// Patterns: sync pulse (5) or header (4, 1, 4, 1).
	public void checkBitPattern(int bitIn) {
		// Check for sync pulse.
		if(bitIn == 5) checkBitPatternSyncPulseCount++; else checkBitPatternSyncPulseCount = 0;

		// If we've received one sync pulse, count the number of samples between them.
		if(bitPatternSyncPulseState == BitPatternSyncPulseState.receivedOneSyncPulse) checkBitPatternSamplesBetweenSyncPulsesCount++;

		// Needs 39 consecutive 5s (0.004862 s * 8000 = 38.9). Only the first qualifying sample of
		// the first pulse zeroes the gap count. A later pulse confirms once the gap reaches 3572
		// samples (0.446446 s * 8000 = 3571.6), with no upper limit on the gap.
		if(checkBitPatternSyncPulseCount >= syncLengthInS * SAMPLERATE) { // If we've got enough pulses.
			if(bitPatternSyncPulseState == BitPatternSyncPulseState.receivedOneSyncPulse) { // If this isn't the first pulse,
				if(checkBitPatternSamplesBetweenSyncPulsesCount >= lineLengthInS * SAMPLERATE) { // and we've got enough samples between the 2 pulses,
					bitPatternSyncPulseState = BitPatternSyncPulseState.noSyncPulseReceived; // then we confirm this sync pulse.
					checkBitPatternResult = CheckBitPatternResult.confirmedSyncPulse;
				}
			} else {
				bitPatternSyncPulseState = BitPatternSyncPulseState.receivedOneSyncPulse; // If it's the first pulse, we just record that we've received it.
				checkBitPatternSamplesBetweenSyncPulsesCount = 0;
			}
		}

		// Check for header signal.
		if(bitIn == 4) checkBitPattern4count++; else checkBitPattern4count = 0;
		// Needs 2320 consecutive 4s (290 ms at 8000 Hz). The counter resets on each trigger, so a
		// run of 4640 fires twice, and the second firing from recv4 falls back to
		// noHeaderBitReceived. Each tone-4 run must therefore last 2320..4639 samples.
		if(checkBitPattern4count >= 290.0/*ms*/ * SAMPLERATE / 1000) {
			checkBitPattern4count = 0;
			switch (checkBitPatternHeaderState) {
			case noHeaderBitReceived:
				checkBitPatternHeaderState = BitPatternHeaderState.recv4;
				break;
			case recv41:
				checkBitPatternHeaderState = BitPatternHeaderState.recv414;
				break;
			default:
				checkBitPatternHeaderState = BitPatternHeaderState.noHeaderBitReceived;
			}
		}

		// A 5 also extends the tone-1 run. 72 samples (9 ms) trigger. From recv4, a run of 144 or
		// more fires twice and resets the state, so that run must be 72..143 samples.
		if((bitIn == 1) || (bitIn == 5)) checkBitPattern1count++; else checkBitPattern1count = 0;
		if(checkBitPattern1count >= 9.0/*ms*/ * SAMPLERATE / 1000) {
			checkBitPattern1count = 0;
			switch (checkBitPatternHeaderState) {
			case recv4:
				checkBitPatternHeaderState = BitPatternHeaderState.recv41;
				break;
			case recv414:
				checkBitPatternHeaderState = BitPatternHeaderState.noHeaderBitReceived;
				checkBitPatternResult = CheckBitPatternResult.headerStart; // Your majesty, we have the header.
				break;
			default:
				checkBitPatternHeaderState = BitPatternHeaderState.noHeaderBitReceived;
			}
		}
	}

	/**
	 * Consumes samples until the demodulator result differs from lastBitResult. The else branch
	 * changes nothing.
	 */
	public void waitForEdge(int lastBitResult) {
		int bitResult=0;
		while(!Thread.currentThread().isInterrupted()) {
			bitResult = demodulator(getSample(), true);
			wavFM.write(getBytesFromDouble(0), 0, 2);

			if(lastBitResult != bitResult) break;
			else lastBitResult = bitResult;
		}
	}

	public double FIRLowPass1(double sampleIn) {
		for(int i = 0; i < xvFIRLP1.length-1; i++) xvFIRLP1[i] = xvFIRLP1[i+1]; // shift left.

		// The 51 taps are symmetric about index 25, giving linear phase with a 25-sample (3.125
		// ms) delay. The input is divided by the coefficient gain.
		xvFIRLP1[xvFIRLP1.length - 1] = sampleIn / 5.013665674;

		double sum = 0;
		for (int i = 0; i <= xvFIRLP1.length-1; i++) sum += FIRLPCoeffs[i] * xvFIRLP1[i];

		return sum;
	}
	
	public double FIRLowPass2(double sampleIn) {
		for(int i = 0; i < xvFIRLP2.length-1; i++) xvFIRLP2[i] = xvFIRLP2[i+1]; // shift left.

		xvFIRLP2[xvFIRLP2.length - 1] = sampleIn / 5.013665674;

		double sum = 0;
		for (int i = 0; i <= xvFIRLP2.length-1; i++) sum += FIRLPCoeffs[i] * xvFIRLP2[i];

		return sum;
	}
	
	// Moving average noise filter for luminance demodulation (real part).
	public double noiseReductionFilter1(double sampleIn) {
		for(int i = 0; i < xvMA1.length-1; i++) xvMA1[i] = xvMA1[i+1]; // shift left.
		xvMA1[xvMA1.length - 1] = sampleIn;

		// y(n) = y(n-1) + x(n) - x(n-8): a running sum of the last eight inputs, with no divide.
		yvMA1prev = yvMA1prev + xvMA1[xvMA1.length - 1] - xvMA1[0];
		return yvMA1prev;
	}
	
	// Moving average noise filter for luminance demodulation (imaginary part).
	public double noiseReductionFilter2(double sampleIn) {
		for(int i = 0; i < xvMA2.length-1; i++) xvMA2[i] = xvMA2[i+1]; // shift left.
		xvMA2[xvMA2.length - 1] = sampleIn;

		yvMA2prev = yvMA2prev + xvMA2[xvMA2.length - 1] - xvMA2[0];
		return yvMA2prev;
	}
	
	// Luminance FM demodulation using a quadrature mixer and phase difference.
	public int fmDemodulateLuminance(double sample) {
		// Create a quadrature component by shifting the oscillator +PI/2 ahead.
		oscPhase += PI/2;
		// A step of PI/2 per sample at 8000 Hz makes a 2000 Hz oscillator whose cos and sin only
		// take 0, 1 and -1.
		double realPart = cos(oscPhase) * sample;
		double imaginaryPart = sin(oscPhase) * sample;
		// The wrap runs after the products, so 2*PI is used once and then becomes 0. Both give the
		// same cos and sin, and the phase stays in [0, 2*PI).
		if (oscPhase >= 2*PI) oscPhase -= 2*PI;

		// Low pass filter the I and Q components.
		realPart = FIRLowPass1(realPart);
		imaginaryPart = FIRLowPass2(imaginaryPart);

		// Remove noise with moving average filtering.
		realPart = noiseReductionFilter1(realPart);
		imaginaryPart = noiseReductionFilter2(imaginaryPart);

		sample = (imaginaryPart * realPartPrev - realPart * imaginaryPartPrev) /
				(realPart * realPart + imaginaryPart * imaginaryPart);
		realPartPrev = realPart;	// current to previous value storage.
		imaginaryPartPrev = imaginaryPart; // current to previous value storage.
		sample += 0.2335; // Offset of the demodulated value.

		wavFM.write(getBytesFromDouble(sample), 0, 2);

		// Scale to [0;255] using a maximum deviation of 0.617.
		// (255 White, 0 Black).
		int luminance = (int)Math.round(sample / 0.617 * 255.0);
		luminance = 255 - luminance; // invert scale.
		if (luminance > 255) luminance = 255;
		if (luminance < 0) luminance = 0;
		return luminance;
	}

	// Converts degrees to radians.
	public double degToRad(double deg) {
		return deg * (PI/180);
	}

	public class SlantInfo {
		public double slantAngle, sampleRate;

		SlantInfo(){
			slantAngle = 90;
			sampleRate = SAMPLERATE; // Slant correction in SampleRate.
		}
	}

	// Try to get the slant angle from the syncImage. 
	public void getSlantInfo(SlantInfo slantInfo) {
		final int MAXSLANT = 150, MINSLANT = 30; // Maximum and minimum slant degrees to search.
		final int slantResolution = 2; // How many angles to check within 1 slant angle degree.
		// Angles 30.0..149.5 degrees in 0.5 degree steps give 240 columns. q runs 60..299 and is
		// stored at q-60.
		int acc[][] = new int[SYNCIMAGEWIDTH][(MAXSLANT-MINSLANT)*slantResolution];
		int d, dMax = 0, qMax = MINSLANT*slantResolution;

		for(d=0;d<SYNCIMAGEWIDTH;d++) for(int q=0;q<(MAXSLANT-MINSLANT)*slantResolution;q++) acc[d][q]=0;
				
		for(int y = 0; y < 256; y++) {
			for(int x = 0; x < SYNCIMAGEWIDTH; x++) {
				if(syncImage[x][y] == 1) {
					for(int q=MINSLANT*slantResolution; q<MAXSLANT*slantResolution; q++) {
						// The offset of 800 lets negative distances index the array. Only 0 < d <
						// 800 is counted.
						d = SYNCIMAGEWIDTH+(int)Math.round(-x*sin(degToRad((double)q/slantResolution)) +
								y*cos(degToRad((double)q/slantResolution)));

						if((d>0)&&(d<SYNCIMAGEWIDTH)) {
							acc[d][q-MINSLANT*slantResolution]++;

							// Strict > keeps the first cell to reach the maximum. Cell [0][0]
							// never gets a vote, so it stays 0 while syncImage is empty.
							if(acc[d][q-MINSLANT*slantResolution] > acc[dMax][qMax-MINSLANT*slantResolution]) {
								dMax = d;
								qMax = q;
							}
						}
					}
				}
			}
		}
		if(acc[dMax][qMax-MINSLANT*slantResolution] == 0) {
			System.out.println("No sync signal found!");
			return;
		}

		slantInfo.slantAngle = (double)qMax/slantResolution; // Should be about 90.
		
		// Correct the sample rate based on the slant angle.
		slantInfo.sampleRate += (Math.tan(degToRad(90.5-slantInfo.slantAngle)) / SYNCIMAGEWIDTH)*slantInfo.sampleRate;
	}
	
	// Get an image with the specified sample rate (performing slant correction if required).
	public void getImage(int[] lumData, int[] syncData, double sampleRate, int skipSamples, boolean reDraw) {
		double nextSyncTime = 0;
		int syncLength = 0;

		// Pixels are reset to BLACK because the blue and red writes read back earlier components,
		// and paintComponent stops a row at the first null.
		for(int y = 0; y < 256; y++) {
			for(int x = 0; x < 320; x++) {
				displayedImage[x][y] = Color.BLACK;
			}
		}
		for(int y = 0; y < 256; y++) {
			for(int x = 0; x < SYNCIMAGEWIDTH; x++) {
				syncImage[x][y] = 0;
			}
		}
		
		double sample = 0;
		int demodRes = -1, oldDemodRes = -1;
		// The interrupt flag stays set, so run() sees it too.
		for(int s = skipSamples; (s < imageLengthInSamples)&& !Thread.currentThread().isInterrupted(); s++) {
			// Time is measured from skipSamples at the given rate. A slightly different rate
			// stretches or shrinks time, shifting pixels progressively down the image.
			double t = (s-skipSamples) / sampleRate;
			
			if(reDraw == false) {			
				sample = getSample();
				// No FM demodulation on already received lumData!
				lumData[s] = fmDemodulateLuminance(sample);
	
				demodRes = demodulator(sample, true);
	
				checkBitPattern(demodRes);
				if(checkBitPatternResult == CheckBitPatternResult.headerStart) return; // If we've got a header.
	
				if(demodRes == 5) {
					// Repaints at most once per line. The next sync is taken only after lineLength
					// - syncLength = 0.441584 s.
					if(t >= nextSyncTime) {
						nextSyncTime = t + lineLengthInS - syncLengthInS;
						repaint();
						wav1.write(getBytesFromDouble(1.0), 0, 2);
	
					}
	
					if(oldDemodRes != demodRes) {
						syncLength = 0;
					}
					// Marks at most 39 samples (count 0..38 < 38.896) at the start of each run of
					// 5s, so long runs do not widen the sync trace.
					if(syncLength < syncLengthInS * SAMPLERATE) {
						syncLength++;
						syncData[s] = 1;
					}
				} else syncData[s] = 0;
	
				oldDemodRes = demodRes;
			}
			
			// Draw a line into the image.
			double linet = t % lineLengthInS;
			int y = (int)Math.floor( t / lineLengthInS );	//line count

			int x;
			if(y < 256) {
				if(((linet >= channelGStartInS) && (linet < channelGStartInS + channelLengthInS)) ||
						((linet >= channelBStartInS) && (linet < channelBStartInS + channelLengthInS)) ||
						((linet >= channelRStartInS) && (linet < channelRStartInS + channelLengthInS))) {

					if((linet >= channelGStartInS) && (linet < channelGStartInS + channelLengthInS)) {
						// Add the green component to the image's pixel storage.
						x = (int)Math.floor((linet - channelGStartInS) / channelLengthInS * 320);
						displayedImage[x][y] = new Color(0, lumData[s], 0);
					}

					if((linet >= channelBStartInS) && (linet < channelBStartInS + channelLengthInS)) {
						// Add the blue component to the image's pixel storage.
						x = (int)Math.floor((linet - channelBStartInS) / channelLengthInS * 320);
						// Relies on green of the same pixel already written this line; in time, G
						// comes before B, and B before R.
						displayedImage[x][y] = new Color(0, displayedImage[x][y].getGreen(), lumData[s]);
					}

					if((linet >= channelRStartInS) && (linet < channelRStartInS + channelLengthInS)) {
						// Add the red component to the image's pixel storage.
						x = (int)Math.floor((linet - channelRStartInS) / channelLengthInS * 320);
						displayedImage[x][y] = new Color(lumData[s], displayedImage[x][y].getGreen(), displayedImage[x][y].getBlue());
					}
				}

				// floor gives 0..799 and +400 gives 400..1199. The wrap subtracts 799, so columns
				// land in 1..799. A pulse at line start sits at column 400, under the green centre
				// line. Row 0 is never marked.
				x = (int)Math.floor( linet / lineLengthInS * SYNCIMAGEWIDTH ) + SYNCIMAGEWIDTH/2;
				if(x > SYNCIMAGEWIDTH-1) x = x-(SYNCIMAGEWIDTH-1);
				if((syncData[s] == 1) && (y > 0)) {
					syncImage[x][y] = 1;
				} else {
					syncImage[x][y] = 0;
				}	
			} 
		}
	}
	
	public int getSkipSamples(int[] syncData, double sampleRate) {
		int xMax = 0, xMin = -1, xMid = -1;
		
		for(int x = 0; x < SYNCIMAGEWIDTH; x++) syncAccLine[x] = 0;
		
		// Looking for sync pulse.
		for(int y = 1; y < 256; y++) {
			for(int x = 0; x < SYNCIMAGEWIDTH; x++) {
				// Column x of row y maps to time (y + x/800) * lineLength, converted at the given
				// rate. Row 0 is skipped. The break ends only the inner loop.
				double t = y * lineLengthInS + (((double)x/SYNCIMAGEWIDTH)*lineLengthInS);
				int s = (int)Math.floor(t * sampleRate);
				if(s >= syncData.length) break;

				syncAccLine[x]+=syncData[s];
				// xMax is the first column holding the highest count.
				if(syncAccLine[x] > syncAccLine[xMax]) xMax = x;
			}
		}

		for(int x = 0; x < SYNCIMAGEWIDTH; x++) {
			// With all counts 0, xMin becomes 0 and never drops below half, so xMid stays -1 and
			// the result clamps to 0.
			if((syncAccLine[x] >= syncAccLine[xMax]*0.5)&&(xMin == -1)) xMin = x; // First position reaching half of the peak.
			
			// We've found the start of the sync region and now the level drops below half of the peak again.
			if((xMin != -1)&&(syncAccLine[x] < syncAccLine[xMax]*0.5)) {
				xMid = (xMin+x)/2;
				
				// Reset the accumulated sync line.
				for(int x2 = 0; x2 < SYNCIMAGEWIDTH; x2++) syncAccLine[x2] = 0;

				for(int y = 1; y < 256; y++) {
					for(int x2 = 0; x2 < SYNCIMAGEWIDTH; x2++) {
						double t = y * lineLengthInS + (((double)x2/SYNCIMAGEWIDTH)*lineLengthInS);
						int s = (int)Math.floor(t * sampleRate);
						if(s >= syncData.length) break;

						syncAccLine[x2]+=syncData[s];
					}
				}

				
				syncXMin = xMin-xMid; // Start of the sync region, relative to its middle.
				syncXMid = 0; // Middle of the sync region.
				syncXMax = x-xMid; // End of the sync region, relative to its middle.

				System.out.print("Skip info: xMaxWeight="+xMax+" xMin="+xMin+" x="+x+" xMid="+xMid+" ");
				break;
			}
		}
		
		// Example: xMid 100 at 8000 Hz gives 100/800 * 0.446446 = 0.055806 s, minus half a sync
		// (0.002431 s), which is 0.053375 s, or 427 samples.
		int shiftSamples = (int)Math.round( (((double)xMid/SYNCIMAGEWIDTH)*lineLengthInS - syncLengthInS/2)*sampleRate );
				
		// Moves the start 45 samples (5.625 ms) earlier. A negative result is clamped to 0 below.
		shiftSamples -= 45;
		
		System.out.println("shiftSamples="+shiftSamples);
		if(shiftSamples < 0) return 0;
		else return shiftSamples;
	}
	
	public void receiveImage() { // The actual image receive goes here.
		// 922322 entries, one per image sample. getImage stops below imageLengthInSamples, so
		// every index fits.
		int lumData[] = new int[(int)Math.ceil(imageLengthInSamples)];
		int syncData[] = new int[(int)Math.ceil(imageLengthInSamples)];
		int i;

		// 53 samples = 6.625 ms.
		for(i = 0; i < 53; i++) { // Skip the end of the VIS code.
			demodulator(getSample(), false);
			wavFM.write(getBytesFromDouble(0), 0, 2);
		}

		wav2.write(100);
		wav2.write(100);
		wav2.write(100);
		wav2.write(100);
		wav2.write(100);
		wav2.write(100);
		
		// The live pass at the nominal rate fills lumData and syncData. Every later pass only
		// redraws from these arrays.
		getImage(lumData, syncData, SAMPLERATE, 0, false);
		// If we've got a new header, exit this function and restart receiving.
		if(checkBitPatternResult == CheckBitPatternResult.headerStart) {
			System.out.println("New header received, restarting rx.");
			return;
		}

		SlantInfo slantInfo = new SlantInfo();
		
		// We've got the raw (original sample rate) image here, with no skipSamples.
		int retryCount = 0;
		// Each Hough run uses the syncImage from the previous redraw at the refined rate. 89..91
		// degrees is accepted, with at most 20 estimates.
		while(true) {				
			getSlantInfo(slantInfo);
			System.out.println("Slant info: angle="+slantInfo.slantAngle+" sampleRate="+slantInfo.sampleRate);				
			getImage(lumData, syncData, slantInfo.sampleRate, 0, true);
			if((slantInfo.slantAngle >= 89) && (slantInfo.slantAngle <= 91)) {
				int skipSamples = getSkipSamples(syncData, slantInfo.sampleRate);

				// Get another image it with slant correction and skipped beginning.
				if(retryCount > 0) getImage(lumData, syncData, slantInfo.sampleRate, skipSamples, true);
				else getImage(lumData, syncData, SAMPLERATE, skipSamples, true);
				
				System.out.println("Slant correction OK.");
				break;
			} else {
				if(retryCount == 20-1) {
					System.out.println("Max slant correction retry count reached, giving up.");
					// After 20 failures, the uncorrected image is drawn at the nominal rate with
					// no skip.
					getImage(lumData, syncData, SAMPLERATE, 0, true);
					break;
				}
				
				retryCount++;
			}
		}
		
		repaint(); // Redraw the final image.

		System.out.println("Finished rx.");
		// Resetting these lets run() resume the header/sync search.
		appState = AppState.standby;
		checkBitPatternResult = CheckBitPatternResult.noPattern;
	}

	@Override
	public void run() {
		tdl.start();

		for(int i = 0; i < volumeBuffer.length; i++) volumeBuffer[i] = 0;

		while (true) {
			// waitForEdge, getImage and getSample leave the interrupt flag set for this check.
			if (Thread.interrupted()) {
				tdl.stop();
				tdl.close(); // Stop recording and release the line.
				break;
			}

			int bitResult = demodulator(getSample(), true);

			wavFM.write(getBytesFromDouble(0), 0, 2);

			// Checking only while noPattern holds a detected pattern until the switch handles it.
			if(checkBitPatternResult == CheckBitPatternResult.noPattern) checkBitPattern(bitResult); // If we're not receiving a image.

			// On a header, wait for the first VIS bit's edge, receive the VIS code and then the image.
			// On a confirmed sync pulse, receive the image directly.
			switch (checkBitPatternResult) {
			case headerStart:
				waitForEdge(bitResult); // wait for the 1st bit edge
				wav2.write(100);wav2.write(100);wav2.write(100);
				wav2.write(100);wav2.write(100);wav2.write(100);

				startVISReceiving();
				checkBitPatternResult = CheckBitPatternResult.noPattern;

				receiveImage();
				break;
			// appState stays standby on this path, so the volume gate still applies during
			// reception.
			case confirmedSyncPulse:
				checkBitPatternResult = CheckBitPatternResult.noPattern;
				System.out.println("Sync pulse confirmed, starting receiving.");

				receiveImage();
				break;
			}
		}
	}

	public static void main(String[] args) {
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLERATE, 16, 1, 2, SAMPLERATE, false);

		DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat, BUFFERSIZE);

		TargetDataLine targetDataLine = null;
		try {
			targetDataLine = (TargetDataLine)AudioSystem.getLine(info);
			// Each decoder field feeds one stream, and the line itself is only touched by the
			// decoder thread.
			targetDataLine.open(audioFormat, BUFFERSIZE);
			System.out.println("Buffer size: "+targetDataLine.getBufferSize());
		} catch (LineUnavailableException e1) {e1.printStackTrace(); return;} // Nothing to receive from.

		frame = new JFrame("SSTV decoder");
		frame.setSize(1650, 800);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {System.exit(0);}
		});
		SSTVDecoder sstvDecoder = new SSTVDecoder(targetDataLine);
		Thread sstvDecoderThread = new Thread(sstvDecoder);
		frame.getContentPane().add(sstvDecoder);
		frame.setVisible(true);

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		sstvDecoderThread.setPriority(Thread.MAX_PRIORITY);
		sstvDecoderThread.start();

		System.out.println("Recording... press ENTER to stop recording!");
		try { br.readLine(); } catch (IOException e) {e.printStackTrace();}

		System.out.println("Stopping...");
		// The decoder thread keeps running while these snapshots are taken. It is interrupted only
		// afterwards.
		sstvDecoder.writeWavFile(sstvDecoder.wavIn.toByteArray(), sstvDecoder.wavIn.size()/2, "debugIn.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav0.toByteArray(), sstvDecoder.wav0.size()/2, "debug0.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav1.toByteArray(), sstvDecoder.wav1.size()/2, "debug1.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav2.toByteArray(), sstvDecoder.wav2.size()/2, "debug2.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav3.toByteArray(), sstvDecoder.wav3.size()/2, "debug3.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav4.toByteArray(), sstvDecoder.wav4.size()/2, "debug4.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wavSync.toByteArray(), sstvDecoder.wavSync.size()/2, "debugSync.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wavFM.toByteArray(), sstvDecoder.wavFM.size()/2, "debugFM.wav");


		sstvDecoderThread.interrupt();
		frame.dispose();

		try {sstvDecoderThread.join();} catch (InterruptedException e) {e.printStackTrace();}

		System.out.println("Recording stopped.");
	}
}
