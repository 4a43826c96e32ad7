/*
 * Controls call audio through AudioManager: construction switches the audio mode to in-call, and
 * the methods set the speakerphone, microphone mute and the voice-call stream volume.
 */
package com.quavador.anzuo.util;

import android.content.Context;
import android.media.AudioManager;

public class SetMedia {
	AudioManager _am;

	public SetMedia(Context context) {
		this._am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		this._am.setMode(AudioManager.MODE_IN_CALL);
	}

	public void toggleSpeaker(boolean attempt) {
		_am.setSpeakerphoneOn(attempt);
	}

	public void toggleMicro(boolean attempt) {
		// true mutes the microphone and false unmutes it.
		_am.setMicrophoneMute(attempt);
	}
	
	public int getMaxVolume(){
		return _am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public int getCurVolume(){
		return _am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}
	public void setVolume(int tempVolume){
		  // Flags 0 means no volume UI is shown; getMaxVolume() gives the top of the range.
		  _am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, tempVolume, 0);  
	  
	}
}
