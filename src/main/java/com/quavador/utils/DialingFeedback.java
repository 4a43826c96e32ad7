/*
 * Plays a short local tone per key through a ToneGenerator that exists only between resume and
 * pause.
 */
package com.quavador.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** The DTMF tone that the dial pad plays locally for each key. */
public class DialingFeedback {
	private final boolean inCall;
	private ToneGenerator toneGenerator;

	public DialingFeedback(Context context, boolean inCall) {
		this.inCall = inCall;
	}

	public void resume() {
		if (toneGenerator == null) {
			// In a call the tone goes to the voice-call stream, otherwise to the DTMF stream, at
			// volume 80 of 100.
			toneGenerator = new ToneGenerator(inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF, 80);
		}
	}

	public void pause() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	public void giveFeedback(int tone) {
		// Before resume or after pause there is no generator, so the key plays nothing; each tone
		// lasts 150 ms.
		if (toneGenerator != null) {
			toneGenerator.startTone(tone, 150);
		}
	}
}
