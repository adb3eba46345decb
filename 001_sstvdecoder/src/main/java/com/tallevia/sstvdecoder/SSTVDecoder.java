package com.tallevia.sstvdecoder;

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

public class SSTVDecoder extends JPanel implements Runnable {
	// 8000 samples per second.
	private static final int SAMPLERATE = 8000;
	/**
	 * 8000 bytes is 4000 16-bit mono frames, or 0.5 s of audio.
	 */
	private static final int BUFFERSIZE = SAMPLERATE;
	
	private enum SoundSource {
		SOUNDCARD, FILE,
	};
	/**
	 * FILE reads audioInputStream; SOUNDCARD polls tdl.
	 */
	private SoundSource soundSource = SoundSource.FILE; 
	private static final String inputWAVFileName = "csaj2.wav";
	
	
	private static final long serialVersionUID = 1L;
	private static JFrame frame;

	private TargetDataLine tdl;
	private double oneBitSampleCount;
	
	private ByteArrayOutputStream wavIn; 
	private ByteArrayOutputStream wav0, wav1, wav2, wav3, wav4, wavFM;  

	/**
	 * Indexed [x][y]: 320 columns by 256 lines.
	 */
	private Color displayedImage[][] = new Color[320][256];

	/**
	 * Constructor of this class, initializes required resources.
	 * @param tdl TargetDataLine of the audio input.
	 */
	public SSTVDecoder(TargetDataLine tdl) {
		this.tdl = tdl;
		
		wavIn = new ByteArrayOutputStream();
		wav0 = new ByteArrayOutputStream();
		wav1 = new ByteArrayOutputStream();
		wav2 = new ByteArrayOutputStream();
		wav3 = new ByteArrayOutputStream();
		wav4 = new ByteArrayOutputStream();
		wavFM = new ByteArrayOutputStream();

		try {
			// The file is opened whichever source is selected. In FILE mode it must hold 16-bit
			// little-endian mono audio at SAMPLERATE, since getSample decodes it that way.
			audioInputStream = AudioSystem.getAudioInputStream(new File(inputWAVFileName));
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Draws the received image, each pixel as a 3x3 block. A row is drawn until its first unset pixel.
	 */
	@Override
	public void paintComponent (Graphics g) {
		super.paintComponent(g);
		
		// Each pixel is drawn as three 3-pixel lines, forming a 3x3 block.
		final int lineWidth = 3; 
		
		for(int y=0; y<256; y++) {
			for(int x=0; x<320; x++) {
				if(displayedImage[x][y] != null) {
					g.setColor(displayedImage[x][y]);
					g.drawLine(x*lineWidth, y*lineWidth, x*lineWidth+2, y*lineWidth);
					g.drawLine(x*lineWidth, y*lineWidth+1, x*lineWidth+2, y*lineWidth+1);
					g.drawLine(x*lineWidth, y*lineWidth+2, x*lineWidth+2, y*lineWidth+2);
				} else
					break;
			}
		}
	}
	
	/**
	 * Converts a double-type audio sample to audio sample bytes ready to be written to a file.
	 * @param audioDataIn Audio sample to be converted to bytes.
	 * @return Audio sample bytes.
	 */
	private byte[] getBytesFromDouble(double audioDataIn) {
		byte audioDataBytes[] = new byte[2];
		
		// Make sure that the audio sample is valid.
		double audioData = Math.min(1.0, Math.max(-1.0, audioDataIn));

		// Convert the double value to the -32768..32767 signed short range.
		int sample = (int)Math.round((audioData+1)*32767.5)-32768;

		byte high = (byte)(sample >> 8 & 0xFF); // Little endianness.
		byte low = (byte)(sample & 0xFF);

		// The low byte goes first, matching the little-endian format used in writeWavFile.
		audioDataBytes[0] = low;
		audioDataBytes[1] = high;

		return audioDataBytes;
	}
	
	/**
	 * Writes a .wav file.
	 * @param audioDataBytes Byte array containing the audio samples.
	 * @param storedSamples Number of audio samples stored in audioDataBytes, one audio sample = two bytes.
	 * @param fileName Name of the .wav file to be created.
	 */
	private void writeWavFile(byte audioDataBytes[], int storedSamples, String fileName) {		
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLERATE, 16, /*channels*/1, /*samplesize in bytes*/1*2,
				SAMPLERATE, false /*big endian*/);
		// storedSamples is a frame count of 2 bytes each. main reads it after the copy, while the
		// decoder may still add samples, so the copy's own length bounds it.
		AudioInputStream audioInputStream = new AudioInputStream(new ByteArrayInputStream(audioDataBytes), audioFormat, Math.min(storedSamples, audioDataBytes.length/2));
		
		try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
			AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, fileOutputStream);
			audioInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads one sample of audio from the selected audio input.
	 * @return The band-pass filtered audio sample.
	 */
	AudioInputStream audioInputStream;
	public double getSample() {
		int bytesRead;
		byte sample[] = new byte[2];
		double sampleDouble = 0.0;

		try {
			do {
				if(soundSource == SoundSource.SOUNDCARD) {
					// Polls until a whole 16-bit sample is buffered, yielding briefly between
					// polls.
					while(tdl.available() < 2) {
						Thread.sleep(0, 1);
					};
					// Little endian	
					bytesRead = tdl.read(sample, 0, 2);
				} else {
					bytesRead = audioInputStream.read(sample, 0, 2);
					// Past the end of the file, wait as for the sound card instead of spinning.
					if(bytesRead < 2) Thread.sleep(0, 1);
				}				
			} while(bytesRead < 2 && !Thread.currentThread().isInterrupted());

			// Convert sample from signed 16 bit (2bytes) to -1...+1 double.
			sampleDouble = (((sample[0]&0xFF) | (sample[1]<<8))) / 32768.0;
		} catch(InterruptedException e) { Thread.currentThread().interrupt(); } catch(Exception e) {}
		
		// On any exception the sample stays 0.0 and is still recorded and filtered, so the sample
		// count and timing keep advancing.
		wavIn.write(getBytesFromDouble(sampleDouble), 0, 2);
		
		return bandPassSSTVSignal(sampleDouble);
	}

	// Band-pass filter for the SSTV signal.
	//========================================================================================
	private double xvBPV[] = new double[5]; // NZEROS+1
	private double yvBPV[] = new double[5]; // NPOLES+1
	/**
	 * Each call shifts the input and output histories one step. The state persists across calls,
	 * so this filter must see every sample exactly once and in order.
	 */
	public double bandPassSSTVSignal(double sampleIn) {
		xvBPV[0] = xvBPV[1]; xvBPV[1] = xvBPV[2]; xvBPV[2] = xvBPV[3]; xvBPV[3] = xvBPV[4];
		xvBPV[4] = sampleIn / 7.627348301; // Normalize by the filter gain.
		yvBPV[0] = yvBPV[1]; yvBPV[1] = yvBPV[2]; yvBPV[2] = yvBPV[3]; yvBPV[3] = yvBPV[4];
		yvBPV[4] =  (xvBPV[0] + xvBPV[4]) - 2 * xvBPV[2]
				+ ( -0.2722149379 * yvBPV[0]) + ( 0.3385637917 * yvBPV[1])
				+ ( -0.8864523063 * yvBPV[2]) + ( 0.7199258671 * yvBPV[3]);
		
		return yvBPV[4];
	}
	//========================================================================================
	
	// Band-pass filter 0 of the demodulator.
	//========================================================================================
	private double xvBP0[] = new double[5]; // NZEROS+1
	private double yvBP0[] = new double[5]; // NPOLES+1
	/**
	 * The five band-pass filters share the same gain and the same -0.8948743446 term; only the
	 * other feedback coefficients differ.
	 */
	public double bandPassFreq0(double sampleIn) {
		xvBP0[0] = xvBP0[1]; xvBP0[1] = xvBP0[2]; xvBP0[2] = xvBP0[3]; xvBP0[3] = xvBP0[4];
		xvBP0[4] = sampleIn / 684.7831231; // Normalize by the filter gain.
		yvBP0[0] = yvBP0[1]; yvBP0[1] = yvBP0[2]; yvBP0[2] = yvBP0[3]; yvBP0[3] = yvBP0[4];
		yvBP0[4] =  (xvBP0[0] + xvBP0[4]) - 2 * xvBP0[2]
				+ ( -0.8948743446 * yvBP0[0]) + ( 2.3910210304 * yvBP0[1])
				+ ( -3.4874837696 * yvBP0[2]) + ( 2.5276736881 * yvBP0[3]);

		return yvBP0[4];
	}
	//========================================================================================

	// Low-pass filter for the squared output of band-pass filter 0.
	//========================================================================================
	private double xvLP0[] = new double[5];
	private double yvLP0[] = new double[3]; // NPOLES+1
	/**
	 * Two-pole low-pass that smooths the squared band output into a power envelope. Only indices
	 * 0..2 of the input history are used.
	 */
	public double lowPass0(double sampleIn) {
		xvLP0[0] = xvLP0[1]; xvLP0[1] = xvLP0[2];
		xvLP0[2] = sampleIn / 2666.171709; // Normalize by the filter gain.
		yvLP0[0] = yvLP0[1]; yvLP0[1] = yvLP0[2];
		yvLP0[2] =   xvLP0[0] + xvLP0[2] + 2 * xvLP0[1]
				+ ( -0.9459779362 * yvLP0[0]) + ( 1.9444776578 * yvLP0[1]);
		return yvLP0[2];
	}
	//========================================================================================
	
	// Band-pass filter 1 of the demodulator.
	//========================================================================================
	private double xvBP1[] = new double[5]; // NZEROS+1
	private double yvBP1[] = new double[5]; // NPOLES+1
	public double bandPassFreq1(double sampleIn) {
		xvBP1[0] = xvBP1[1]; xvBP1[1] = xvBP1[2]; xvBP1[2] = xvBP1[3]; xvBP1[3] = xvBP1[4];
		xvBP1[4] = sampleIn / 684.783136; // Normalize by the filter gain.
		yvBP1[0] = yvBP1[1]; yvBP1[1] = yvBP1[2]; yvBP1[2] = yvBP1[3]; yvBP1[3] = yvBP1[4];
		yvBP1[4] =  (xvBP1[0] + xvBP1[4]) - 2 * xvBP1[2]
				+ ( -0.8948743446 * yvBP1[0]) + ( 2.1640020371 * yvBP1[1])
				+ ( -3.1983590493 * yvBP1[2]) + ( 2.2876800081 * yvBP1[3]);
		
		return yvBP1[4];
	}
	//========================================================================================

	// Low-pass filter for the squared output of band-pass filter 1.
	//========================================================================================
	private double xvLP1[] = new double[5];
	private double yvLP1[] = new double[3]; // NPOLES+1
	public double lowPass1(double sampleIn) {
		xvLP1[0] = xvLP1[1]; xvLP1[1] = xvLP1[2];
		xvLP1[2] = sampleIn / 2666.171709; // Normalize by the filter gain.
		yvLP1[0] = yvLP1[1]; yvLP1[1] = yvLP1[2];
		yvLP1[2] =   xvLP1[0] + xvLP1[2] + 2 * xvLP1[1]
				+ ( -0.9459779362 * yvLP1[0]) + ( 1.9444776578 * yvLP1[1]);
		return yvLP1[2];
	}
	//========================================================================================
	
	// Band-pass filter 2 of the demodulator.
	//========================================================================================
	private double xvBP2[] = new double[5]; // NZEROS+1
	private double yvBP2[] = new double[5]; // NPOLES+1
	public double bandPassFreq2(double sampleIn) {
		xvBP2[0] = xvBP2[1]; xvBP2[1] = xvBP2[2]; xvBP2[2] = xvBP2[3]; xvBP2[3] = xvBP2[4];
		xvBP2[4] = sampleIn / 684.783143; // Normalize by the filter gain.
		yvBP2[0] = yvBP2[1]; yvBP2[1] = yvBP2[2]; yvBP2[2] = yvBP2[3]; yvBP2[3] = yvBP2[4];
		yvBP2[4] =  (xvBP2[0] + xvBP2[4]) - 2 * xvBP2[2]
				+ ( -0.8948743446 * yvBP2[0]) + ( 1.9236412517 * yvBP2[1])
				+ ( -2.9236524734 * yvBP2[2]) + ( 2.0335820202 * yvBP2[3]);

		return yvBP2[4];
	}
	//========================================================================================

	// Low-pass filter for the squared output of band-pass filter 2.
	//========================================================================================
	private double xvLP2[] = new double[5];
	private double yvLP2[] = new double[3]; // NPOLES+1
	public double lowPass2(double sampleIn) {
		xvLP2[0] = xvLP2[1]; xvLP2[1] = xvLP2[2];
		xvLP2[2] = sampleIn / 2666.171709; // Normalize by the filter gain.
		yvLP2[0] = yvLP2[1]; yvLP2[1] = yvLP2[2];
		yvLP2[2] =   xvLP2[0] + xvLP2[2] + 2 * xvLP2[1]
				+ ( -0.9459779362 * yvLP2[0]) + ( 1.9444776578 * yvLP2[1]);
		return yvLP2[2];
	}
	//========================================================================================
	
	// Band-pass filter 3 of the demodulator.
	//========================================================================================
	private double xvBP3[] = new double[5]; // NZEROS+1
	private double yvBP3[] = new double[5]; // NPOLES+1
	public double bandPassFreq3(double sampleIn) {
		xvBP3[0] = xvBP3[1]; xvBP3[1] = xvBP3[2]; xvBP3[2] = xvBP3[3]; xvBP3[3] = xvBP3[4];
		xvBP3[4] = sampleIn / 684.7831487; // Normalize by the filter gain.
		yvBP3[0] = yvBP3[1]; yvBP3[1] = yvBP3[2]; yvBP3[2] = yvBP3[3]; yvBP3[3] = yvBP3[4];
		yvBP3[4] =  (xvBP3[0] + xvBP3[4]) - 2 * xvBP3[2]
				+ ( -0.8948743446 * yvBP3[0]) + ( 1.4088950412 * yvBP3[1])
				+ ( -2.4440289254 * yvBP3[2]) + ( 1.4894168138 * yvBP3[3]);

		return yvBP3[4];
	}
	//========================================================================================

	// Low-pass filter for the squared output of band-pass filter 3.
	//========================================================================================
	private double xvLP3[] = new double[5];
	private double yvLP3[] = new double[3]; // NPOLES+1
	public double lowPass3(double sampleIn) {
		xvLP3[0] = xvLP3[1]; xvLP3[1] = xvLP3[2];
		xvLP3[2] = sampleIn / 2666.171709; // Normalize by the filter gain.
		yvLP3[0] = yvLP3[1]; yvLP3[1] = yvLP3[2];
		yvLP3[2] =   xvLP3[0] + xvLP3[2] + 2 * xvLP3[1]
				+ ( -0.9459779362 * yvLP3[0]) + ( 1.9444776578 * yvLP3[1]);
		return yvLP3[2];
	}
	//========================================================================================
	
	// Band-pass filter 4 of the demodulator.
	//========================================================================================
	private double xvBP4[] = new double[5]; // NZEROS+1
	private double yvBP4[] = new double[5]; // NPOLES+1
	public double bandPassFreq4(double sampleIn) {
		xvBP4[0] = xvBP4[1]; xvBP4[1] = xvBP4[2]; xvBP4[2] = xvBP4[3]; xvBP4[3] = xvBP4[4];
		xvBP4[4] = sampleIn / 684.7831502; // Normalize by the filter gain.
		yvBP4[0] = yvBP4[1]; yvBP4[1] = yvBP4[2]; yvBP4[2] = yvBP4[3]; yvBP4[3] = yvBP4[4];
		yvBP4[4] =  (xvBP4[0] + xvBP4[4]) - 2 * xvBP4[2]
				+ ( -0.8948743446 * yvBP4[0]) + ( 0.2888565889 * yvBP4[1])
				+ ( -1.9123621269 * yvBP4[2]) + ( 0.3053654444 * yvBP4[3]);

		return yvBP4[4];
	}
	//========================================================================================

	// Low-pass filter for the squared output of band-pass filter 4.
	//========================================================================================
	private double xvLP4[] = new double[5];
	private double yvLP4[] = new double[3]; // NPOLES+1
	public double lowPass4(double sampleIn) {
		xvLP4[0] = xvLP4[1]; xvLP4[1] = xvLP4[2];
		xvLP4[2] = sampleIn / 2666.171709; // Normalize by the filter gain.
		yvLP4[0] = yvLP4[1]; yvLP4[1] = yvLP4[2];
		yvLP4[2] =   xvLP4[0] + xvLP4[2] + 2 * xvLP4[1]
				+ ( -0.9459779362 * yvLP4[0]) + ( 1.9444776578 * yvLP4[1]);
		return yvLP4[2];
	}
	//========================================================================================
		
	
	/**
	 * Returns the index of the frequency band with the strongest signal, it's used by getVisBit() to get the VIS bits.
	 * Also outputs the filtered signals to write .wav files for debugging.
	 * @param sample Audio sample input.
	 * @return Index of the band-pass filter with the highest output.
	 */
	public int demodulator(double sample) {
		double lines[] = new double[5];
		
		// Band-pass filtering at SSTV VIS frequencies.
		lines[0] = bandPassFreq0(sample);
		lines[1] = bandPassFreq1(sample);
		lines[2] = bandPassFreq2(sample);
		lines[3] = bandPassFreq3(sample);
		lines[4] = bandPassFreq4(sample);
		
		// Square the band-passed signals to get their power.
		lines[0] *= lines[0];
		lines[1] *= lines[1];
		lines[2] *= lines[2];
		lines[3] *= lines[3];
		lines[4] *= lines[4];
		
		// Low-pass filtering the band-passed signals.
		lines[0] = lowPass0(lines[0]);
		lines[1] = lowPass1(lines[1]);
		lines[2] = lowPass2(lines[2]);
		lines[3] = lowPass3(lines[3]);
		lines[4] = lowPass4(lines[4]);

		// Debug
		wav0.write(getBytesFromDouble(lines[0]), 0, 2);
		wav1.write(getBytesFromDouble(lines[1]), 0, 2);
		wav2.write(getBytesFromDouble(lines[2]), 0, 2);
		wav3.write(getBytesFromDouble(lines[3]), 0, 2);
		wav4.write(getBytesFromDouble(lines[4]), 0, 2);
		
		// Return the index of the filter with the highest output.
		int maxIndex = 0;
		double maxVal = lines[0];
		for(int i=1; i<lines.length; i++) {
			if(lines[i] > maxVal) {
				maxIndex = i;
				maxVal = lines[i];
			}
		}
		return maxIndex;
	}
	
	/**
	 * Gets one bit of the actual input audio signal, it's used by startVISReceiving() to get the VIS bits.
	 * @return Demodulator output at the end of the bit.
	 */
	public int getVisBit() {
		int val = 0;
		// Only the decision at the last sample is kept. The earlier calls still run so every
		// filter state advances once per sample.
		for(int i=0; i<oneBitSampleCount; i++) {
			val = demodulator(getSample());
			
			wavFM.write(getBytesFromDouble(0), 0, 2);
		}
		// Six bytes of 100 form three 16-bit samples of 25700, about 0.78 of full scale, as a
		// bit-boundary marker in debug0.
		wav0.write(100); wav0.write(100); wav0.write(100); wav0.write(100); wav0.write(100); wav0.write(100); 
		return val;
	}
	
	/**
	 * Handles receiving the VIS code, outputs debugging infos. 
	 */
	public void startVISReceiving() {
		System.out.print("Header received, starting receiving VIS code: ");

		// 240 samples at 8000 samples/s = 30 ms per VIS bit.
		oneBitSampleCount = 240.0; // 30ms
		// Skip half a bit, 15ms.
		for(int i=0; i<oneBitSampleCount/2; i++) {
			demodulator(getSample());
			wavFM.write(getBytesFromDouble(0), 0, 2);
		}

		int VIS = 0;
		int parity = 0;
		boolean parityError = false;
		// Get the VIS bits.
		for(int i=0; i<9; i++) {
			int bitResult = getVisBit();
			
			int bit;
			// Demodulator output 0 means bit 1.
			if (bitResult == 0) bit = 1; else bit = 0;

			switch(i) {
				case 7:
					if(parity != bit) parityError = true;
					break;
				case 8: // Stop bit, ignore it.
					break;
				default:
					if (bitResult == 0) VIS|= bit<<i; // LSBit first
					parity ^= bit;
					System.out.print(bit);
					break;
			}
		}
		System.out.println();
		System.out.print("VIS: " + VIS);
		if(parityError) System.out.print(" parity ERROR"); else System.out.print(" parity OK");
		if(VIS == 0x2C) System.out.println(" VIS MARTIN OK"); else System.out.println(" VIS UNKNOWN ERROR");

		// Wait till the end of the stop bit.
		for(int i=0; i<oneBitSampleCount/4+5; i++) {
			demodulator(getSample());
			wavFM.write(getBytesFromDouble(0), 0, 2);
		}
	}

	/**
	 * Gets audio samples until there's an edge detected in the demodulated signal.
	 * Outputs 0 frequency line to wavFM for debugging.
	 * @param result Int array containing the last and the actual window index: [last, actual]  
	 * @return Returns the int array: [last, actual], the actual value contains the received edge output.
	 */
	public int[] waitForEdge(int[] result) {
		// The previous actual value becomes last, so consecutive calls chain: each returned edge
		// starts at the band where the previous one ended.
		result[0] = result[1];

		while(!Thread.currentThread().isInterrupted()) {
			// Wait for a change at the demodulator output.
			result[1] = demodulator(getSample());
			wavFM.write(getBytesFromDouble(0), 0, 2); // output 0Hz
			
			if (result[0] == result[1]) { // no edge yet
				if (Thread.currentThread().isInterrupted()) break;
				result[0] = result[1];
			} else {
				break; // Got the edge, exit from endless loop.
			}
		}
		return result;
	}

	/**
	 * Waits for the start of the image: a 4-1, 1-4, 4-1 edge sequence at the demodulator output,
	 * then receives the VIS code and the image.
	 */
	public void waitForStart() {
		int edge41Count = 0;
		int[] result = new int[2];
		result[1] = 0;
		result[0] = 0;
		while(!Thread.currentThread().isInterrupted()) {
			result = waitForEdge(result);
			// Any edge that does not fit the expected step falls through to edge41Count = 0, as
			// does every edge after a full image. A mismatching edge is not re-tested as a new 4-1
			// start.
			switch(edge41Count) {
				case 0:
					if(result[0] == 4 && result[1] == 1) { // waiting for 4-1 edge
						edge41Count++;
						System.out.println("Got edge: 41");
						continue;
					}
					break;
				case 1:
					if(result[0] == 1 && result[1] == 4) { // waiting for 1-4 edge
						edge41Count++;
						System.out.println("Got edge: 14");
						continue;
					}
					break;
				case 2:
					if(result[0] == 4 && result[1] == 1) { // got the last 4-1 edge
						startVISReceiving();
						receiveImage();
					}
					break;
			}
			edge41Count = 0;
		}
	}
	
	// FIR low-pass filter coefficients, 51 taps.
	private double FIRLPCoeffs[] = {
			0.0001082461, 0.0034041195, 0.0063570207, 0.0078081648, 0.0060550614, -0.0002142384, -0.0104500335, -0.0211855480,
			-0.0264527776, -0.0201269304, 0.0004419626, 0.0312014771, 0.0606261038, 0.0727491887, 0.0537028370, -0.0004362161,
			-0.0779387981, -0.1511168919, -0.1829049634, -0.1390189257, -0.0017097774, 0.2201896764, 0.4894395006, 0.7485289338,
			0.9357596142, 1.0040320616, 0.9357596142, 0.7485289338, 0.4894395006, 0.2201896764, -0.0017097774, -0.1390189257,
			-0.1829049634, -0.1511168919, -0.0779387981, -0.0004362161, 0.0537028370, 0.0727491887, 0.0606261038, 0.0312014771,
			0.0004419626, -0.0201269304, -0.0264527776, -0.0211855480, -0.0104500335, -0.0002142384, 0.0060550614, 0.0078081648,
			0.0063570207, 0.0034041195, 0.0001082461
	};
	/**
	 * The 51 taps are symmetric, so the delay is 25 samples (3.125 ms) at every frequency. Both
	 * quadrature branches use these coefficients so their delay and gain match.
	 */
	private double xvFIRLP1[] = new double[FIRLPCoeffs.length];
	public double FIRLowPass1(double sampleIn) {
		for(int i=0; i<xvFIRLP1.length-1; i++) {
			xvFIRLP1[i] = xvFIRLP1[i+1];
		}
		xvFIRLP1[xvFIRLP1.length-1] = sampleIn / 5.013665674; // Normalize by the filter gain.

		double sum = 0.0;
		for(int i=0; i<=xvFIRLP1.length-1; i++) {
			sum += FIRLPCoeffs[i] * xvFIRLP1[i];
		}
		
		return sum;
	}
	private double xvFIRLP2[] = new double[FIRLPCoeffs.length];
	public double FIRLowPass2(double sampleIn) {
		for(int i=0; i<xvFIRLP2.length-1; i++) {
			xvFIRLP2[i] = xvFIRLP2[i+1];
		}
		xvFIRLP2[xvFIRLP2.length-1] = sampleIn / 5.013665674;

		double sum = 0.0;
		for(int i=0; i<=xvFIRLP2.length-1; i++) {
			sum += FIRLPCoeffs[i] * xvFIRLP2[i];
		}
		
		return sum;
	}
	
	// Moving-average, to filter out FM noise from the FM-demodulated signal
	private double xvMA1[] = new double[9];
	private double yvMA1prev = 0.0; // run average previous value
	public double noiseReductionFilter1(double sampleIn) {
		for(int i=0; i<xvMA1.length-1; i++) {
			xvMA1[i] = xvMA1[i+1];
		}
		xvMA1[xvMA1.length-1] = sampleIn;
		// After the shift, xvMA1[0] holds the input from 8 calls ago, so adding the newest value
		// and subtracting that one keeps a running sum of the last 8 inputs. The sum is never
		// divided, so the output is 8 times the average; this gain cancels in the frequency ratio.
		yvMA1prev = yvMA1prev + xvMA1[xvMA1.length-1] - xvMA1[0];
		return yvMA1prev;
	}
	private double xvMA2[] = new double[xvMA1.length];
	private double yvMA2prev = 0.0; // run average previous value
	public double noiseReductionFilter2(double sampleIn) {
		for(int i=0; i<xvMA2.length-1; i++) {
			xvMA2[i] = xvMA2[i+1];
		}
		xvMA2[xvMA2.length-1] = sampleIn;
		// Same 8-sample running sum as noiseReductionFilter1; both must keep the same length.
		yvMA2prev = yvMA2prev + xvMA2[xvMA2.length-1] - xvMA2[0];
		return yvMA2prev;
	}

	private double oscPhase = 0.0; 
	private double realPartPrev = 0.0;
	private double imaginaryPartPrev = 0.0;	
	/**
	 * Demodulating the incoming audio samples, outputs the extracted luminance (0..255).
	 * DEBUG: Outputs the FM demodulated signal + 0.2335 to wavFM.
	 * @param sample Audio sample input.
	 * @return FM-demodulated luminance 0..255.
	 * 
	 */
	public int fmDemodulateLuminance(double sample) {
		// Mixing the input signal with a quadrature oscillator.
		oscPhase += Math.PI/2; // Oscillating at 1/4 of the sampling rate.   
		
		double realPart = Math.cos(oscPhase) * sample;
		double imaginaryPart = Math.sin(oscPhase) * sample;
		
		// Wrapping after the fourth step keeps oscPhase within 0..2*PI, so rounding error in the
		// phase does not grow over a long reception.
		if(oscPhase >= Math.PI*2) { // Rotating phase.
			oscPhase -= Math.PI*2;
		}
		
		// Low-pass filtering the real and imaginary parts of the quadrature components.
		realPart = FIRLowPass1(realPart);
		imaginaryPart = FIRLowPass2(imaginaryPart);
		
		// Removing noise from the low-pass filtered signals.
		realPart = noiseReductionFilter1(realPart);
		imaginaryPart = noiseReductionFilter2(imaginaryPart);
		
		// Calculating the derivative of arg(z), z=realPart+j*imaginaryPart = instantaneous frequency
		sample = (imaginaryPart * realPartPrev - realPart * imaginaryPartPrev) / (realPart*realPart + imaginaryPart*imaginaryPart);
		realPartPrev = realPart;
		imaginaryPartPrev = imaginaryPart;
		
		// Debug
		sample += 0.2335;
		wavFM.write(getBytesFromDouble(sample), 0, 2);
		
			// Convert to luminance 0..255.
			int luminance = (int)Math.round(sample / 0.617 * 255);
			// The resulting value has to be inversed.
			luminance = 255 - luminance;
			if(luminance > 255) luminance = 255;
			if(luminance < 0) luminance = 0;

			return luminance;
	}
	
	/**
	 * Handles receiving the image and drawing it at the same time. Line timing is derived from the sample count. Outputs debugging stuff.
	 */
	public void receiveImage() {
		double pixelLengthInS = 457.6/1000000.0; // 457.6us in seconds

		double syncLengthInS = 4862/1000000.0;
		double porchLengthInS = 572/1000000.0;
		
		double separatorLengthInS = 572/1000000.0;
		// 457.6 us * 320 = 146.432 ms per colour channel. At 8000 samples/s one pixel spans about
		// 3.66 samples, so each x is written 3 or 4 times and the last write wins.
		double channelLengthInS = pixelLengthInS * 320;
		
		double channelGStartInS = syncLengthInS + porchLengthInS;
		double channelBStartInS = channelGStartInS + channelLengthInS + separatorLengthInS;
		// Green starts at 5.434 ms, blue at 152.438 ms and red at 299.442 ms into each line.
		final double channelRStartInS = channelBStartInS + channelLengthInS + separatorLengthInS;
		
		double lineLengthInS = syncLengthInS + porchLengthInS + 
				channelLengthInS + separatorLengthInS +
				channelLengthInS + separatorLengthInS +
				channelLengthInS + separatorLengthInS;
		// 4.862 + 0.572 + 3 * (146.432 + 0.572) = 446.446 ms per line, times 256 lines times 8000
		// gives about 914321 samples for the whole image.
		double imageLengthInSamples = lineLengthInS*256*SAMPLERATE;

		double t;
		double linet;
		double nextSyncTime = 0;
		double sample;
		
		// Clear displayed image on screen.
		for(int y=0; y<256; y++) for(int x=0; x<320; x++) displayedImage[x][y] = new Color(0,0,0,0);
		
		// Same three-sample marker, placed in debug2 at the start of the image.
		wav2.write(100); wav2.write(100); wav2.write(100); wav2.write(100); wav2.write(100); wav2.write(100);
		
		// Receiving the image.
		for(int s=0; s<imageLengthInSamples; s++) {
			if(Thread.currentThread().isInterrupted()) break;

			t = s / (double)SAMPLERATE;
			linet = t % lineLengthInS;
			sample = getSample();
			demodulator(sample);
			int lum = fmDemodulateLuminance(sample);
		
			// nextSyncTime only drives the per-line repaint and the debug marker. Pixel positions
			// come from linet, which is derived from the sample count alone; no sync pulse is
			// detected in the audio.
			if(t >= nextSyncTime) { // Start of a new line.
				nextSyncTime += lineLengthInS;
				
				wav1.write(getBytesFromDouble(1), 0, 2);
				
				repaint();
			}			
			
			int x, y;
			if(linet >= channelGStartInS && linet < channelGStartInS+channelLengthInS ||
					linet >= channelBStartInS && linet < channelBStartInS+channelLengthInS ||
					linet >= channelRStartInS && linet < channelRStartInS+channelLengthInS) {
				// y stays within 0..255 because s < imageLengthInSamples keeps t below 256 line
				// lengths.
				y = (int)Math.floor(t / lineLengthInS);

				if(linet >= channelGStartInS && linet < channelGStartInS+channelLengthInS) { // Green channel.
					// linet < start + length keeps x within 0..319.
					x = (int)Math.floor((linet-channelGStartInS) / channelLengthInS * 320.0);
					displayedImage[x][y] = new Color(0, lum, 0); // Make sure we're initializing all pixels of the line.
				}
				
				if(linet >= channelBStartInS && linet < channelBStartInS+channelLengthInS) { // Blue channel.
					x = (int)Math.floor((linet-channelBStartInS) / channelLengthInS * 320.0);
					// Reads the green value written earlier in the same line. Green comes before
					// blue and red within a line, so this order must stay.
					displayedImage[x][y] = new Color(0, displayedImage[x][y].getGreen(), lum);
				}
				
				if(linet >= channelRStartInS && linet < channelRStartInS+channelLengthInS) { // Red channel.
					x = (int)Math.floor((linet-channelRStartInS) / channelLengthInS * 320.0);					
					displayedImage[x][y] = new Color(lum, displayedImage[x][y].getGreen(), displayedImage[x][y].getBlue());
				}
			}
		}
		
		repaint();
		System.out.println("Finished rx.");
	}
	
	/**
	 * Main execution thread.
	 */
	@Override
	public void run() {
		// With no sound card line, the file is still read.
		if(tdl != null) tdl.start();

		waitForStart();
		
		if(tdl != null) {
			tdl.stop();
			tdl.close();
		}
	}
	
	/**
	 * Main function, starting the SSTV receiver.
	 * @param args Parameters (unused).
	 */
	public static void main(String args[]) {
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLERATE, 16, /*channels*/1, /*samplesize in bytes*/1*2,
				SAMPLERATE, false /*big endian*/);
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat, BUFFERSIZE); // buffer size
		
		TargetDataLine targetDataLine = null;
		try {
			targetDataLine = (TargetDataLine)AudioSystem.getLine(info);
			// Open from the default audio-input device
			targetDataLine.open(audioFormat, BUFFERSIZE); // buffer size in bytes
			System.out.println("Buffer size: " + targetDataLine.getBufferSize());
		} catch (LineUnavailableException | IllegalArgumentException e1) { // No capture line.
			e1.printStackTrace();
		}

		// Displaying frame to ease control of recording.
		SSTVDecoder.frame = new JFrame("SSTV decoder");
		// 1050x900 holds the 960x768 image drawn at 3x scale.
		SSTVDecoder.frame.setSize(1050, 900);
		SSTVDecoder.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		
		SSTVDecoder sstvDecoder = new SSTVDecoder(targetDataLine);
		Thread sstvDecoderThread = new Thread(sstvDecoder);
		SSTVDecoder.frame.getContentPane().add(sstvDecoder);
		SSTVDecoder.frame.setVisible(true);
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		sstvDecoderThread.setPriority(Thread.MAX_PRIORITY); // Better timing priority for the receiver thread.
		sstvDecoderThread.start();
		
		System.out.println("Recording... press ENTER to stop recording!");
		try { br.readLine(); } catch (IOException e) { e.printStackTrace(); }
		
		System.out.println("Stopping...");
		
		// size()/2 converts the byte count into 16-bit samples.
		sstvDecoder.writeWavFile(sstvDecoder.wavIn.toByteArray(), sstvDecoder.wavIn.size()/2, "debugIn.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav0.toByteArray(), sstvDecoder.wav0.size()/2, "debug0.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav1.toByteArray(), sstvDecoder.wav1.size()/2, "debug1.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav2.toByteArray(), sstvDecoder.wav2.size()/2, "debug2.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav3.toByteArray(), sstvDecoder.wav3.size()/2, "debug3.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wav4.toByteArray(), sstvDecoder.wav4.size()/2, "debug4.wav");
		sstvDecoder.writeWavFile(sstvDecoder.wavFM.toByteArray(), sstvDecoder.wavFM.size()/2, "debugFM.wav");

		sstvDecoderThread.interrupt();
		SSTVDecoder.frame.dispose();
		try {
			sstvDecoderThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		System.out.println("Recording stopped.");
	}
}
