/*
 * Shows a padded text view holding the about_text string, filled with the version from
 * StringUtil.getVersion.
 */
package com.quavador.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.quavador.anzuo.util.StringUtil;
import com.quavador.evcs.R;

/** The app and its version. */
public class EvcsAbout extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// setPadding takes pixels, not dp, so this margin looks smaller on dense screens.
		text.setPadding(24, 24, 24, 24);
		text.setText(getString(R.string.about_text, StringUtil.getVersion(this)));
		setContentView(text);
	}
}
