package capture;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Beeps when a code has been read.
 */
public class ScanSession {
	private ToneGenerator tone;

	public ScanSession(Activity activity) {
		// The volume keys then adjust the music stream that the beep plays on.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public synchronized void onScanned() {
		try {
			if (tone == null) {
				// Made on the first scan and reused after that; 80 is the volume on a scale of
				// 100.
				tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
			}
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		} catch (RuntimeException e) {
			// No audio output: the scan still counts.
		}
	}

	public synchronized void close() {
		if (tone != null) {
			tone.release();
			tone = null;
		}
	}
}
