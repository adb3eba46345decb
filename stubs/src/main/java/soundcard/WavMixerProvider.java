// Stand-in for the sound card: offers the one mixer of WavMixer, so that AudioSystem.getLine finds a
// TargetDataLine on a machine with no sound card.
package soundcard;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class WavMixerProvider extends MixerProvider {
	private static final WavMixer mixer = new WavMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { mixer.getMixerInfo() };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if(info == null || info.equals(mixer.getMixerInfo())) return mixer;
		throw new IllegalArgumentException("Unknown mixer: " + info);
	}
}
