/*
 * Shows a number field and an OK button side by side. OK returns RESULT_OK with the trimmed number
 * as EXTRA_PHONE_NUMBER, the first active SIP account's id as "id", and the call_id extra the
 * activity was started with. The account is looked up in the content provider when OK is pressed,
 * not when the screen opens.
 */
package com.quavador.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quavador.api.SipProfile;
import com.quavador.db.DBProvider;
import com.quavador.evcs.R;

/**
 * Asks for the number to call or to transfer to; returns it with the active SIP account's id and
 * the call_id that it was given.
 */
public class PickupSipUri extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		final EditText number = new EditText(this);
		number.setHint(R.string.sip_uri);
		Button ok = new Button(this);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra(Intent.EXTRA_PHONE_NUMBER, number.getText().toString().trim());
				result.putExtra("id", activeAccountId());
				// The caller's call_id is passed straight back; it is -1 when the starting intent
				// had none.
				result.putExtra("call_id", getIntent().getIntExtra("call_id", -1));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		// Zero width with weight 1 lets the field take all of the row's space to the left of the
		// button.
		layout.addView(number, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(ok);
		setContentView(layout);
	}

	/**
	 * Queries accounts with active=1 and builds a SipProfile from the first row only. Returns -1
	 * when the cursor is null or empty, and the finally block closes the cursor on every path.
	 */
	private long activeAccountId() {
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
				"active=?", new String[] { "1" }, null);
		try {
			return c != null && c.moveToFirst() ? new SipProfile(c).id : -1L;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
