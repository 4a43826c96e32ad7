/*
 * Runs a phone-number registration screen where the user picks a calling code, requests a
 * verification code, then submits the number and code. getYZM posts the code request, and its
 * reply reaches handler. On success, handler starts a 90-second countdown thread that drives
 * countDownHandler. Depending on CheckType, it also registers either an SMS receiver that fills in
 * a six-digit code or a phone-state receiver that submits automatically when the expected caller
 * rings. regist posts the registration, and registHandler saves the result to SharedPreferences
 * and returns it to the launching activity. input_num, input_code, countYZM, resV and _CallNumber
 * are shared between these click handlers, message handlers and receivers.
 */
package com.quavador.ui.registlogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.anzuo.util.FDToastUtil;
import com.quavador.anzuo.util.FDValidateUtil;
import com.quavador.anzuo.util.NetManagement;
import com.quavador.anzuo.util.StringUtil;
import com.quavador.evcs.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class RegistActivity extends SherlockFragmentActivity implements View.OnClickListener {
	/**
	 * Request code for SltMccActivity; onActivityResult matches on it to copy the chosen calling
	 * code into regist_mcc.
	 */
	private static final int REGIEST_MCC = 0;
	EditText regist_tell_num, regist_auth_code;
	Button regist_regist;
	TextView regist_mcc, regist_get_code;
	NetManagement netManagement;
	String userid, input_num, input_code;
	/**
	 * The countdown thread sets this to 90 and lowers it once per second; countDownHandler reads
	 * it to label the get-code view.
	 */
	int count_down;// 设置倒数的时间描述
	/**
	 * Holds the last non-null response body, and both network handlers parse from it, so a reply
	 * whose obj is null or the text "null" is parsed using the previous reply's text.
	 */
	String resV;
	BroadcastReceiver receiver;

	/** 验证码是否已发送（倒计时中） */
	int countYZM;
	final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	final String PHONE_RECEIVED = "android.intent.action.PHONE_STATE";

	private TelephonyManager telephonyManager;

	/**
	 * Gives press feedback by lowering background alpha on press and restoring it on release or
	 * cancel. The close button rests nearly invisible at 5 while other views return to 255.
	 * Returning false lets the click listener still fire.
	 */
	View.OnTouchListener m_TouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v.getId() == R.id.regist_close) {
					v.getBackground().setAlpha(150);
				} else {
					v.getBackground().setAlpha(100);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (v.getId() == R.id.regist_close) {
					v.getBackground().setAlpha(5);
				} else {
					v.getBackground().setAlpha(255);
				}
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evcs_regist);
		telephonyManager = ((TelephonyManager) getSystemService("phone"));
		userid = getIntent().getStringExtra("userID");
		initView();
		netManagement = NetManagement.getNetManagement(this);
		receiver = new IncomingSMSReceiver();// 广播
	}

	@SuppressLint("HandlerLeak")
	public void initView() {
		regist_regist = (Button) findViewById(R.id.regist_regist);
		regist_regist.setOnClickListener(this);
		regist_tell_num = (EditText) findViewById(R.id.regist_tell_num);
		regist_auth_code = (EditText) findViewById(R.id.regist_auth_code);
		regist_get_code = (TextView) findViewById(R.id.regist_get_code);

		regist_get_code.setOnClickListener(this);
		regist_get_code.setOnTouchListener(m_TouchListener);

		Button unregidter = (Button) findViewById(R.id.regist_close);
		unregidter.getBackground().setAlpha(5);
		unregidter.setOnClickListener(this);
		unregidter.setOnTouchListener(m_TouchListener);
		// 得到国家代码
		String MCC = telephonyManager.getSimCountryIso();
		regist_mcc = (TextView) findViewById(R.id.regist_mcc);
		if (MCC.equals("cn")) {
			regist_mcc.setText("+86");
		} else if (MCC.equals("hk")) {
			regist_mcc.setText("+852");
		} else {
			FDToastUtil.show(this, getString(R.string.OutOfService));
		}
		regist_mcc.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REGIEST_MCC:
			if (resultCode == Activity.RESULT_OK) {
				String mcc = data.getStringExtra("MCC");
				regist_mcc.setText(mcc);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regist_close:
			// 将SharedPreferences的值设为no
			FDSharedPreferencesUtil.save(this, "anzuo", "regist", "no");
			finish();
			break;
		case R.id.regist_mcc:
			Intent mccIntent = new Intent();
			mccIntent.setClass(this, SltMccActivity.class);
			startActivityForResult(mccIntent, REGIEST_MCC);
			break;
		case R.id.regist_get_code:// 获取验证码并且自动填写
			input_num = regist_tell_num.getText().toString();
			if ("".equals(input_num)) {
				FDToastUtil.show(this, getString(R.string.PhoneNotEmpty));
			} else if (!FDValidateUtil.isPhoneNumber(input_num)) {
				Toast.makeText(this, getString(R.string.EnterCorrectPhone),
						Toast.LENGTH_SHORT).show();
			} else if (FDValidateUtil.isPhoneNumber(input_num)) {
				// countYZM is 0 only while no countdown runs; otherwise the request is refused
				// with a toast, and the server is not asked again until countDownHandler clears
				// the flag.
				if (countYZM == 0) {
					getYZM();
				} else {
					Toast.makeText(this,
							getString(R.string.VerificationCodeSent),
							Toast.LENGTH_SHORT).show();
					countYZM = 1;
				}
			}
			break;
		case R.id.regist_regist:
			// 手机号/验证码
			input_num = regist_tell_num.getText().toString();
			input_code = regist_auth_code.getText().toString();
			if (TextUtils.isEmpty(input_num)) {
				FDToastUtil.show(this, getString(R.string.PhoneNotEmpty));
			} else if (!FDValidateUtil.isPhoneNumber(input_num)) {
				Toast.makeText(this, getString(R.string.EnterCorrectPhone),
						Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(input_code)) {
				FDToastUtil
						.show(this, getString(R.string.VerificationCodeNotEmpty));
			} else {
				// CheckType "1" with CallNumber "0" submits the code the user typed or that SMS
				// filled in, unlike the "2" plus caller number sent by phoneReceiver.
				regist("1", "0");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread so the countdown thread can update the view. Message 3 shows the
	 * remaining seconds, and at zero it restores the label and clears countYZM so a new code can
	 * be requested.
	 */
	Handler countDownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 如果是改变获取验证码的值
			switch (msg.what) {
			case 3:
				if (count_down == 0) {
					regist_get_code.setText(getString(R.string.GetVerificationCode));
					countYZM = 0;
				} else {
					regist_get_code.setText(count_down
							+ getString(R.string.TryAgainLater));
				}
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (null != msg.obj) {
				if (!msg.obj.equals("null")) {
					resV = (String) msg.obj;
				}
			}
			switch (msg.what) {
			case NetManagement.RESULT_OK:
				JSONObject json = StringUtil.getJsonObject(resV);
				if (null != json) {
					try {
						String Status = json.getString("Status");
						String CheckType = json.getString("CheckType");
						String CallNumber = json.getString("CallNumber");
						// Status 0 means a code is on its way. Status 1 (rejected number) and 9
						// (server error) clear countYZM to re-enable requests. A missing Status,
						// CheckType or CallNumber key throws JSONException and the reply is
						// dropped.
						if ("0".equals(Status)) {
							FDToastUtil.show(
									RegistActivity.this,
									getString(R.string.VerificationCodeSentSuccessfully));
							// Posts one message per second while counting from 90 down to 0. For
							// example, it shows 90 first, and after 90 one-second sleeps it posts
							// 0 and exits.
							new Thread() {
								public void run() {
									count_down = 90;
									while (count_down >= 0) {
										countDownHandler.sendEmptyMessage(3);
										// at 0 a new code may be asked for, whose countdown takes over
										if (count_down == 0) {
											break;
										}
										try {
											sleep(1000);
											count_down--;
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								};
							}.start();
							countYZM = 1;
							// CheckType 1 means the code arrives by SMS and IncomingSMSReceiver
							// fills it in. CheckType 2 means the server calls the phone, and
							// phoneReceiver matches the incoming number against _CallNumber.
							if ("1".equals(CheckType)) {
								IntentFilter filter = new IntentFilter(
										SMS_RECEIVED);
								RegistActivity.this.registerReceiver(receiver,
										filter);
							} else if ("2".equals(CheckType)) {
								IntentFilter mFilter = new IntentFilter();
								mFilter.addAction(PHONE_RECEIVED);
								RegistActivity.this.registerReceiver(
										phoneReceiver, mFilter);
								_CallNumber = CallNumber;
								// Keeps only the last seven digits and allows any digits,
								// optionally after a plus, before them. For example, 02112345678
								// becomes 2345678, and the pattern \+?\d*2345678 then matches
								// +862112345678.
								if (CallNumber.length() > 7) {
									_CallNumber = CallNumber
											.substring(CallNumber.length() - 7);
								}
								// the caller may come in international form, +86...
								_CallNumber = "\\+?\\d*" + _CallNumber;
							}
						} else if ("1".equals(Status)) {
							FDToastUtil.show(RegistActivity.this,
									getString(R.string.NumberIsWrong));
							countYZM = 0;
						} else if ("9".equals(Status)) {
							FDToastUtil.show(RegistActivity.this,
									getString(R.string.SystemError));
							countYZM = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case NetManagement.RESULT_FAIL:
				FDToastUtil
						.show(RegistActivity.this, getString(R.string.SystemError1));
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler registHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (null != msg.obj) {
				if (!msg.obj.equals("null")) {
					resV = (String) msg.obj;
				}
			}
			switch (msg.what) {
			case NetManagement.RESULT_OK:
				JSONObject json = StringUtil.getJsonObject(resV);
				if (null != json) {
					try {
						String Status = json.getString("Status");
						String userID = json.getString("UserID");
						// Status 0 saves the registered flag, phone and UserID under the anzuo
						// preferences and returns phone and ID to the caller. Status 1 means the
						// phone is already registered, 2 a wrong code, 3 a failed verification,
						// and 9 a busy system.
						if (Status.equals("0")) {
							// 将SharedPreferences的值设为yes
							FDSharedPreferencesUtil.save(RegistActivity.this,
									"anzuo", "regist", "yes");
							// 将手机号以键值对的形式保存
							FDSharedPreferencesUtil.save(RegistActivity.this,
									"anzuo", "Phone", input_num);
							FDSharedPreferencesUtil.save(RegistActivity.this,
									"anzuo", "UserID", userID);
							Intent intent = new Intent();
							intent.putExtra("UserPhone", input_num);
							intent.putExtra("UserID", userID);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else if ("1".equals(Status)) {
							FDToastUtil.show(RegistActivity.this,
									getString(R.string.PhoneExistence));
						} else if ("2".equals(Status)) {
							FDToastUtil.show(RegistActivity.this,
									getString(R.string.VerificationCodeError));
						} else if ("3".equals(Status)) {
							FDToastUtil.show(RegistActivity.this,
									getString(R.string.VerificationCodeFailed));
						} else if ("9".equals(Status)) {
							FDToastUtil
									.show(RegistActivity.this,
											getString(R.string.SystemIsBusy));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case NetManagement.RESULT_FAIL:
				FDToastUtil
						.show(RegistActivity.this, getString(R.string.SystemError1));
				break;
			}
		}
	};

	/**
	 * Sends the calling code without its first character, so +852 becomes 852; substring(1) throws
	 * if regist_mcc holds empty text.
	 */
	public void getYZM() {
		// 区号
		String mcc = regist_mcc.getText().toString().substring(1);
		String[] keys = { "UserPhone", "AreaCode" };
		String[] values = { input_num, mcc };
		netManagement.getString(handler, keys, values,
				Constant.member_reg, getString(R.string.Getting));
	}

	/**
	 * userid comes from the launching intent, and input_num and input_code must already be read
	 * from the fields before this is called.
	 */
	public void regist(String CheckType, String CalNumber) {
		String[] keys = { "UserID", "UserPhone", "CheckType", "CallNumber",
				"CheckNo" };
		String[] values = { userid, input_num, CheckType, CalNumber, input_code };
		netManagement.getString(registHandler, keys, values,
				Constant.RegisterPhoneURL, getString(R.string.BeingSubmitted));
	}

	// 接收短信的广播
	private class IncomingSMSReceiver extends BroadcastReceiver {
		/**
		 * Repeats the outer action string so onReceive can check the action.
		 */
		private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

		@Override
		public void onReceive(Context _context, Intent _intent) {
			if (_intent.getAction().equals(SMS_RECEIVED)) {
				Bundle bundle = _intent.getExtras();
				if (null != bundle) {
					// Each PDU is a raw message part, and all parts are decoded before any body is
					// scanned.
					Object[] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] messages = new SmsMessage[pdus.length];
					for (int i = 0; i < pdus.length; i++) {
						messages[i] = SmsMessage
								.createFromPdu((byte[]) pdus[i]);
					}
					for (SmsMessage message : messages) {
						String strFrom = message.getDisplayOriginatingAddress();
						String strMsg = message.getDisplayMessageBody();
						Log.d("SMSReceiver", "From:" + strFrom);
						// 短信内容含验证码，只记录长度
						Log.d("SMSReceiver", "Msg length:" + (strMsg == null ? 0 : strMsg.length()));
						// Looks for a full-width colon followed by six digits. For example,
						// "code：123456" yields 123456 once the colon is stripped. The receiver
						// unregisters after a match, so later texts are ignored.
						Pattern p = Pattern.compile("：" + "\\d{6}");
						Matcher matcher = p.matcher(strMsg);
						if (matcher.find()) {
							String RegistCode = matcher.group();
							RegistCode = RegistCode.replaceAll("：", "");
							regist_auth_code.setText(RegistCode);
							RegistActivity.this.unregisterReceiver(receiver);
						}
					}
				}
			}
		}
	}

	// 来电监听
	String _CallNumber;
	/**
	 * Reacts only to the ringing state. When the caller matches _CallNumber, it rereads both
	 * fields and submits with CheckType 2 and the caller's number, then stops listening.
	 */
	private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				// 记录来电号码
				String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				// 隐藏号码的来电没有号码
				if (phoneNumber != null && phoneNumber.matches(_CallNumber)) {
					input_num = regist_tell_num.getText().toString();
					input_code = regist_auth_code.getText().toString();
					regist("2", phoneNumber);
					RegistActivity.this.unregisterReceiver(phoneReceiver);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Either receiver may never have been registered or may already be unregistered, which
		// makes unregisterReceiver throw, so each call catches and ignores that exception.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			unregisterReceiver(phoneReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
