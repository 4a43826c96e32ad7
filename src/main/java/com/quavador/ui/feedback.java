/*
 * Activity that collects feedback text and sends it to the server with the user ID passed in by
 * UserInfo. Every tap closes the screen, whether the user submitted text or pressed back. The
 * handler receives the server reply into resV.
 */
package com.quavador.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.NetManagement;
import com.quavador.evcs.R;

/** 意见反馈 */
public class feedback extends SherlockActivity implements View.OnClickListener {

	private String _UserID;
	private NetManagement _netManagement;
	private EditText edtFeedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.evcs_feedback);

		_netManagement = NetManagement.getNetManagement(this);

		// Arrives under the "UserID" extra set by UserInfo's feedback entry.
		_UserID = getIntent().getStringExtra("UserID");

		Button goBack = (Button) findViewById(R.id.feedback_back);
		findViewById(R.id.feedback).setOnClickListener(this);

		edtFeedback = (EditText) findViewById(R.id.edit_feedback);

		goBack.setOnClickListener(this);

		// Nearly transparent at rest; _TouchListener brightens it while pressed.
		goBack.getBackground().setAlpha(5);
		goBack.setOnTouchListener(_TouchListener);

	}

	/**
	 * 按钮效果函数
	 * */
	private View.OnTouchListener _TouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setAlpha(150);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.getBackground().setAlpha(5);
			}

			// Not consuming the touch lets the click still reach onClick.
			return false;
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.feedback:
			String feedback = edtFeedback.getText().toString().trim();

			// Text that is blank after trimming is not sent, but the screen still closes.
			if (!(feedback.isEmpty())) {
				String[] key = { "UserID", "Message" };
				String[] values = { _UserID, feedback };
				// The request also carries the feedback_submitted text, and the reply goes to
				// handler.
				_netManagement.getString(handler, key, values,
						Constant.UploadUserFeedbackInfo,
						getString(R.string.feedback_submitted));
			}

			break;
		default:
			break;
		}

		// Runs for every click, including right after a submit, so the screen closes without
		// waiting for the reply.
		finish();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		private String resV;

		@Override
		public void handleMessage(Message msg) {

			// A null reply or the text "null" keeps the previous value.
			if (msg.obj != null && !msg.obj.equals("null")) {
				resV = (String) msg.obj;
			}

			switch (msg.what) {

			}

		}
	};
}
