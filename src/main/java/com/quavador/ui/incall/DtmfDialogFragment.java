/*
 * Builds a three-column grid of twelve buttons from KEYS. KEY_CODES and TONES are parallel arrays
 * with the same indexes, so button i sends the key code and tone for the i-th character of KEYS.
 * newInstance stores the call id in the fragment arguments, and onCreateDialog reads it back. Each
 * press goes to the host activity, which must implement OnDtmfListener.
 */
package com.quavador.ui.incall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

/** The DTMF dial pad for one call; each key goes to the activity as an OnDtmf call. */
public class DtmfDialogFragment extends DialogFragment {
	private static final String CALL_ID = "call_id";
	/**
	 * The order sets the layout (rows 1-3, 4-6, 7-9, *0#) and must match KEY_CODES and TONES; all
	 * three must keep the same length.
	 */
	private static final String KEYS = "123456789*0#";
	private static final int[] KEY_CODES = { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
			KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
			KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND };
	/**
	 * TONE_DTMF_S and TONE_DTMF_P are the star and pound tones, at the same indexes as * and # in
	 * KEYS.
	 */
	private static final int[] TONES = { ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
			ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
			ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
			ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0,
			ToneGenerator.TONE_DTMF_P };

	public interface OnDtmfListener {
		void OnDtmf(int call, int keyCode, int dialTone);
	}

	public static DtmfDialogFragment newInstance(int callId) {
		DtmfDialogFragment fragment = new DtmfDialogFragment();
		Bundle args = new Bundle();
		args.putInt(CALL_ID, callId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reading the call id from the arguments keeps it when the system recreates the fragment;
		// a value set through a constructor would be lost.
		final int callId = getArguments().getInt(CALL_ID);
		GridLayout pad = new GridLayout(getActivity());
		pad.setColumnCount(3);
		for (int i = 0; i < KEYS.length(); i++) {
			// Copied to a final local so the listener can capture it. For example, key 9 is '*',
			// which sends KEYCODE_STAR and TONE_DTMF_S.
			final int key = i;
			Button button = new Button(getActivity());
			button.setText(String.valueOf(KEYS.charAt(i)));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((OnDtmfListener) getActivity()).OnDtmf(callId, KEY_CODES[key], TONES[key]);
				}
			});
			pad.addView(button);
		}
		return new AlertDialog.Builder(getActivity()).setView(pad).create();
	}
}
