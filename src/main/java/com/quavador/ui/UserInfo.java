/*
 * Activity for the user's personal settings screen. RegistCheck reads registration state, user ID,
 * phone and nickname from the "anzuo" preferences and fills the register label. If no nickname is
 * cached, it asks the server for one, and the handler shows and caches the reply. One onClick
 * switch routes every tap: the register label opens account details or registration, the config
 * entry toggles the call-mode picker, and the radio options save the call mode. Leaving the screen
 * returns phone, user ID and call mode to the caller with RESULT_OK.
 */
package com.quavador.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.anzuo.util.NetManagement;
import com.quavador.anzuo.util.StringUtil;
import com.quavador.evcs.R;
import com.quavador.ui.registlogin.RegistActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人设置信息类
 *
 * */
public class UserInfo extends SherlockFragmentActivity implements View.OnClickListener {

	/**
	 * Call modes: voip matches _SessionType 0 and telephone matches 1, in both onClick and
	 * updateFromPrefs.
	 */
	enum Profile {
		voip, telephone
	}

	/**
	 * True when the "regist" preference equals "yes", or after a successful registration result;
	 * it decides between account details and registration, and whether the call-mode picker may
	 * open.
	 */
	private boolean _isRegister; // 是否注册
	private String _Nickname; // 用户呢称
	private String _Phone; // 电话号码
	private String _UserID; // 用户ID
	private TextView _register;
	/**
	 * 0 for VOIP, 1 for telephone; it is stored in preferences as a string and returned to the
	 * caller by backConfig.
	 */
	private int _SessionType;

	private RadioButton _telephoneOption; // 广域网通话模式
	private RadioButton _voipOption; // VOIP通话模式

	/**
	 * Container of the call-mode options; hidden at start and shown only to registered users
	 * through the config entry.
	 */
	private LinearLayout _sessionSlt;

	/**
	 * Request codes that let onActivityResult tell which child screen is answering.
	 */
	private final static int REGIEST_PHONE = 0x000;
	private final static int ACCOUNT_DETAILS = 0x001;

	public String get_UserID() {
		return _UserID;
	}

	private NetManagement _netManagement;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evcs_info);
		// Must be set before RegistCheck, which may send a network request through it.
		_netManagement = NetManagement.getNetManagement(this);

		_sessionSlt = (LinearLayout) findViewById(R.id.sessiontype);
		_sessionSlt.setVisibility(View.GONE);
		_voipOption = (RadioButton) findViewById(R.id.voip_option);
		_telephoneOption = (RadioButton) findViewById(R.id.telephone_option);
		_voipOption.setOnClickListener(this);
		_telephoneOption.setOnClickListener(this);
		// The rows around the radio buttons select the same mode as the buttons themselves.
		findViewById(R.id.voip_session_option).setOnClickListener(this);
		findViewById(R.id.telephone_session_option).setOnClickListener(this);

		findViewById(R.id.info_config).setOnClickListener(this);
		findViewById(R.id.info_about).setOnClickListener(this);
		findViewById(R.id.info_feedback).setOnClickListener(this);
		_register = (TextView) findViewById(R.id.info_register);
		Button goBack = (Button) findViewById(R.id.info_back);

		goBack.setOnClickListener(this);

		// The back button is nearly transparent at rest; _TouchListener raises the alpha while it
		// is pressed.
		goBack.getBackground().setAlpha(5);
		goBack.setOnTouchListener(_TouchListener);

		// Runs last because it writes to _register and the radio buttons found above.
		RegistCheck();

	}

	// 按钮效果
	private View.OnTouchListener _TouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) { // 如果按钮被按下，则变为白色效果
				v.getBackground().setAlpha(150);
			} else if (event.getAction() == MotionEvent.ACTION_UP) { // 如果按钮被松开，则显示透明背景效果
				v.getBackground().setAlpha(5);
			}

			// Returning false leaves the touch unconsumed, so the click listener still fires and
			// the back button still reaches backConfig.
			return false;
		}
	};

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_back:
			backConfig();
			break;
		case R.id.info_register:
			if (_isRegister) {
				Intent intent = new Intent();
				intent.setClass(UserInfo.this, AccountDetails.class);
				intent.putExtra("userID", _UserID);
				intent.putExtra("Phone", _Phone);
				intent.putExtra("Nickname", _Nickname);
				// When account details closes, onActivityResult reruns RegistCheck to reload the
				// values from preferences.
				startActivityForResult(intent, ACCOUNT_DETAILS);
			} else {
				// An unregistered user with an empty ID or "0" gets a failure toast instead of the
				// registration screen.
				if (_UserID.isEmpty() || _UserID.equals("0"))
					Toast.makeText(UserInfo.this,
							getString(R.string.registered_failed), Toast.LENGTH_LONG)
							.show();
				else
					Showregist(_UserID);
			}
			break;
		case R.id.info_config:

			if (_isRegister) {
				// Each tap by a registered user flips the picker between shown and hidden.
				if (_sessionSlt.getVisibility() == View.GONE) {
					_sessionSlt.setVisibility(View.VISIBLE);
				} else {
					_sessionSlt.setVisibility(View.GONE);
				}
			} else {
				_sessionSlt.setVisibility(View.GONE);
			}
			break;
		case R.id.voip_option:
		case R.id.voip_session_option:
			_SessionType = 0;
			// The preference is written before the radios change, so the stored mode and the shown
			// mode agree.
			savePrefs();
			setProfile(Profile.voip);
			break;
		case R.id.telephone_option:
		case R.id.telephone_session_option:
			_SessionType = 1;
			savePrefs();
			setProfile(Profile.telephone);
			break;
		case R.id.info_feedback:
			Intent feedbackIntent = new Intent();	// Feedbackintent包装待发送数据
			feedbackIntent.putExtra("UserID", _UserID);
			feedbackIntent.setClass(UserInfo.this, feedback.class);
			startActivity(feedbackIntent);
			break;
		case R.id.info_about:
			Intent Aboutintent = new Intent();
			Aboutintent.setClass(UserInfo.this, EvcsAbout.class);
			startActivity(Aboutintent);
			break;
		default:
			break;
		}
	}

	/**
	 * Packs phone, ID and call mode as the result for the calling screen, then closes; both the
	 * back button and onBackPressed use it.
	 */
	private void backConfig() {
		Intent intent = new Intent();
		intent.putExtra("UserPhone", _Phone);
		intent.putExtra("UserID", _UserID);
		intent.putExtra("SessionType", _SessionType);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	@Override
	public void onBackPressed() {
		backConfig();
		super.onBackPressed();
	}

	/**
	 * 注册页
	 * 
	 * @param userID
	 */
	private void Showregist(String userID) {
		Intent intent = new Intent();
		intent.setClass(UserInfo.this, RegistActivity.class);
		intent.putExtra("userID", userID);
		startActivityForResult(intent, REGIEST_PHONE);
	}

	/**
	 * 注册界面返回该函数
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REGIEST_PHONE:
			if (resultCode == RESULT_OK) {
				// These are the keys RegistActivity puts in its result.
				_Phone = data.getStringExtra("UserPhone");
				_UserID = data.getStringExtra("UserID");
				_isRegister = true;
				_register.setText(_Phone);
				// Reloads the call mode, because registration may have changed the "regist"
				// preference.
				updateFromPrefs();
			}
			// The label's background returns to full opacity whatever result came back.
			_register.getBackground().setAlpha(255);
			break;
		case ACCOUNT_DETAILS:
			RegistCheck();
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	private void setProfile(Profile mode) {
		// Exactly one of the two options ends up checked.
		_voipOption.setChecked(mode == Profile.voip);

		_telephoneOption.setChecked(mode == Profile.telephone);
	}

	private void savePrefs() {
		FDSharedPreferencesUtil.save(this, "anzuo", "sessionType",
				String.valueOf(_SessionType));
	}

	/**
	 * For a registered user, an empty or non-numeric stored mode falls back to 1, so a stored
	 * "abc" gives telephone; an unregistered user always gets 0 (VOIP).
	 */
	private void updateFromPrefs() {
		String checkRegist = FDSharedPreferencesUtil.get(UserInfo.this,
				"anzuo", "regist");

		if (checkRegist.equals("yes")) {

			String sessionType = FDSharedPreferencesUtil.get(UserInfo.this,
					"anzuo", "sessionType");
			if (sessionType.isEmpty())
				_SessionType = 1;
			else
				try {
					_SessionType = Integer.parseInt(sessionType);
				} catch (NumberFormatException e) {
					_SessionType = 1;
				}
		}
		else
			_SessionType = 0;

		Profile mode = Profile.telephone;
		if (_SessionType == 0)
			mode = Profile.voip;
		setProfile(mode);
	}

	/**
	 * 判断用户是否注册
	 * */
	private void RegistCheck() {
		// The user ID is read in every case; nickname and phone are reset so values from an
		// earlier check do not linger.
		_UserID = FDSharedPreferencesUtil.get(UserInfo.this, "anzuo", "UserID");
		_Nickname = "";
		_Phone = "";

		String checkRegist = FDSharedPreferencesUtil.get(UserInfo.this,
				"anzuo", "regist");

		// The listener is attached here rather than in onCreate, and attaching it again on later
		// checks is harmless.
		_register.setOnClickListener(this);

		if (checkRegist.equals("yes")) {
			_Phone = FDSharedPreferencesUtil
					.get(UserInfo.this, "anzuo", "Phone");
			_Nickname = FDSharedPreferencesUtil.get(UserInfo.this, "anzuo",
					"Nickname");

			// With no cached nickname, the server is asked by user ID and the phone is shown
			// meanwhile; the handler replaces the label when the reply arrives.
			if (_Nickname.equals("")) {
				String[] key = { "UserID" };
				String[] values = { _UserID };
				_netManagement.getString(handler, key, values,
						Constant.GetUserInfo, "");

				_register.setText(_Phone);
			} else
				_register.setText(_Nickname);

			_isRegister = true;

		} else {
			_register.setText(getString(R.string.register));
			_isRegister = false;
		}

		updateFromPrefs();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		private String resV;

		@Override
		public void handleMessage(Message msg) {

			// A null reply or the text "null" keeps the previous resV.
			if (msg.obj != null && !msg.obj.equals("null")) {
				resV = (String) msg.obj;
			}
			switch (msg.what) {
			case NetManagement.RESULT_OK: // 用户信息返回
				JSONObject json = StringUtil.getJsonObject(resV);
				if (json != null) {
					try {
						// The DisplayName is cached only when it is non-empty, so the next
						// RegistCheck skips the request; a missing key throws and the phone stays
						// shown.
						_Nickname = json.getString("DisplayName");
						if (_Nickname.equals(""))
							_register.setText(_Phone);
						else {
							FDSharedPreferencesUtil.save(UserInfo.this, "anzuo",
									"Nickname", _Nickname);
							_register.setText(_Nickname);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
}
