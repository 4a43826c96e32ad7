/*
 * Shows one seek bar that sets the call volume through SetMedia; its range is SetMedia's maximum
 * and it starts at the current volume.
 */
package com.quavador.ui.incall;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavador.anzuo.util.SetMedia;
import com.quavador.evcs.R;

/** The call volume. */
public class InCallMediaControl extends Activity implements SeekBar.OnSeekBarChangeListener {
	private SetMedia setMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMedia = new SetMedia(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(this);
		label.setText(R.string.volume);
		SeekBar volume = new SeekBar(this);
		volume.setMax(setMedia.getMaxVolume());
		volume.setProgress(setMedia.getCurVolume());
		// The listener is attached after setProgress, so the starting value writes nothing back.
		volume.setOnSeekBarChangeListener(this);
		layout.addView(label);
		layout.addView(volume);
		setContentView(layout);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the user's drags set the volume; changes made by code are ignored.
		if (fromUser) {
			setMedia.setVolume(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
