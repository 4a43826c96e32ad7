/*
 * Shows the phone number and an editable nickname taken from the starting intent. Save sends the
 * user id and the trimmed nickname to SaveUserInfo through NetManagement, and the reply comes back
 * to the handler. If the reply has Status 0, the nickname is stored in shared preferences under
 * "Nickname" and the activity finishes with RESULT_OK. Any other outcome shows an error toast and
 * leaves the screen open.
 */
package com.quavador.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.anzuo.util.FDToastUtil;
import com.quavador.anzuo.util.NetManagement;
import com.quavador.anzuo.util.StringUtil;
import com.quavador.evcs.R;

import org.json.JSONObject;

/** The registered account: its phone, and the nickname that SaveUserInfo keeps as DisplayName. */
public class AccountDetails extends SherlockActivity {
	/**
	 * Read once from the "userID" extra and sent unchanged with every save; it is null if the
	 * caller left the extra out.
	 */
	private String _UserID;
	private EditText _nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_UserID = getIntent().getStringExtra("userID");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView phone = new TextView(this);
		phone.setText(getString(R.string.phone_number) + ": " + getIntent().getStringExtra("Phone"));
		_nickname = new EditText(this);
		_nickname.setHint(R.string.nickname);
		_nickname.setText(getIntent().getStringExtra("Nickname"));
		Button save = new Button(this);
		save.setText(R.string.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The nickname is trimmed here and again when the handler saves it, so the server
				// and the preferences get the same text unless the field is edited while the
				// request is running.
				NetManagement.getNetManagement(AccountDetails.this).getString(handler,
						new String[] { "UserID", "DisplayName" },
						new String[] { _UserID, _nickname.getText().toString().trim() }, Constant.SaveUserInfo,
						getString(R.string.BeingSubmitted));
			}
		});
		layout.addView(phone);
		layout.addView(_nickname);
		layout.addView(save);
		setContentView(layout);
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// json stays null unless msg.what is RESULT_OK. A missing Status field reads as -1, so
			// only an explicit 0 takes the success branch.
			JSONObject json = msg.what == NetManagement.RESULT_OK ? StringUtil.getJsonObject((String) msg.obj) : null;
			if (json != null && json.optInt("Status", -1) == 0) {
				FDSharedPreferencesUtil.save(AccountDetails.this, Constant.spName, "Nickname",
						_nickname.getText().toString().trim());
				// The caller gets RESULT_OK only after a save succeeds; backing out gives the
				// default canceled result.
				setResult(RESULT_OK);
				finish();
			} else {
				FDToastUtil.show(AccountDetails.this, getString(R.string.SystemError1));
			}
		}
	};
}
