/*
 * Runs the in-call screen for two kinds of session, picked by the SessionType extra: 0 follows a
 * SIP call through the bound SipService, and 1 shows a phone call driven through SetMedia and the
 * telephony service. On the SIP path, callsInfo and lastMediaState are refreshed from service
 * broadcasts. UpdateUIFromCallRunnable then picks the priority call and uses it to drive the
 * controls, the timer, the wake lock, the proximity sensor and a delayed quit. Alongside the call,
 * a web view and a chat list show content pushed on the "Message" broadcast for the session held
 * in the dial service's user status. Outgoing chat, uploads and page actions go out as MessageCall
 * objects on Constant.queue. Session content is only accepted, and pages only load, after the dial
 * service has connected.
 */
package com.quavador.ui.incall;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.internal.telephony.ITelephony;
import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.SetMedia;
import com.quavador.anzuo.util.StringUtil;
import com.quavador.anzuo.util.UploadUtil;
import com.quavador.api.IDialService;
import com.quavador.api.ISipService;
import com.quavador.api.MediaState;
import com.quavador.api.SipCallSession;
import com.quavador.api.SipUri;
import com.quavador.api.UserInfoStatus;
import com.quavador.evcs.R;
import com.quavador.messageBase.Message;
import com.quavador.messageSpec.MessageCall;
import com.quavador.messageSpec.TypeOfMessage;
import com.quavador.messageSystem.MessageConnectedEnd;
import com.quavador.messageSystem.MessageIncallStart;
import com.quavador.service.DialService;
import com.quavador.service.SipService;
import com.quavador.ui.CameraCallActivity;
import com.quavador.ui.PickupSipUri;
import com.quavador.ui.ProgressWebView;
import com.quavador.ui.incall.locker.IOnLeftRightChoice;
import com.quavador.ui.incall.locker.ScreenLocker;
import com.quavador.utils.CallsUtils;
import com.quavador.utils.DialingFeedback;
import com.quavador.utils.Log;
import com.quavador.utils.PreferencesProviderWrapper;
import com.quavador.utils.Theme;
import com.quavador.utils.keyguard.KeyguardWrapper;
import com.quavador.zxing.activity.CaptureActivity;
import com.jialin.chat.ChatMessage;
import com.jialin.chat.MessageAdapter;
import com.jialin.chat.MessageInputToolBox;
import com.jialin.chat.OnOperationListener;
import com.jialin.chat.Option;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for call-control triggers, the screen locker's left/right handles,
 * proximity decisions, DTMF keys and view clicks, so each callback below is reached from a
 * different widget or manager.
 */
public class InCallActivity extends SherlockFragmentActivity implements IOnCallActionTrigger, IOnLeftRightChoice, CallProximityManager.ProximityDirector, DtmfDialogFragment.OnDtmfListener, View.OnClickListener {

	private static final String THIS_FILE = "InCallActivity";
	private static final String CALL_ID = "call_id";
	// Settings
	private CallProximityManager proximityManager;
	/**
	 * Read from preferences for SIP sessions; when true, proximity changes flip the speaker and
	 * proximity may activate with the speaker on. A manual speaker toggle clears it for the rest
	 * of the activity.
	 */
	private boolean useAutoDetectSpeaker = false;
	/**
	 * Set the first time the priority call reaches state 5, so the speaker is forced on once and
	 * not on every later UI pass; a later manual speaker choice is then not overridden.
	 */
	private boolean speakerRouted = false;
	private DialingFeedback dialFeedback;

	// Graphical elements
	private InCallControls inCallControls;
	private TextView remoteName;
	private Chronometer elapsedTime;
	private PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock videoWakeLock;
	private SurfaceView cameraPreview;

	// Service binding things
	private ISipService service;
	/**
	 * Lock shared by the call broadcast receiver and UpdateUIFromCallRunnable around reads and
	 * refetches of callsInfo and lastMediaState.
	 */
	private Object callMutex = new Object();
	/**
	 * Snapshot of every call; it starts as the single call from the launching intent and is
	 * replaced whole on service connect and on each CALL_CHANGED broadcast, never edited in place.
	 */
	private SipCallSession[] callsInfo = null;
	private MediaState lastMediaState;
	/**
	 * True between SIP service connect and disconnect; onKeyDown uses it to tell a missing active
	 * call from a service that has not answered yet.
	 */
	private boolean serviceConnected = false;

	private static final int PICKUP_SIP_URI_XFER = 0;
	private static final int PICKUP_SIP_URI_NEW_CALL = 1;

	/**
	 * Milliseconds between delayedQuit and finish, so the ended-call screen stays up for three
	 * seconds.
	 */
	private static final int QUIT_DELAY = 3000;
	/**
	 * Created only for SIP sessions; while it is null, delayedQuit finishes at once instead of
	 * waiting.
	 */
	private Timer quitTimer;

	private AlertDialog infoDialog;

	private PreferencesProviderWrapper prefsWrapper;
	private PowerManager powerManager;

	private KeyguardWrapper keyguardManager;

	private TelephonyManager _telMgr;
	private UserInfoStatus _userStatus;
	private IDialService dialService;
	private boolean isFirst;
	private ProgressWebView mWebView;
	/**
	 * 0 for a SIP call, 1 for a phone call, also 0 when the extra is absent; read once in onCreate
	 * and used by every lifecycle method to pick services, receivers and controls.
	 */
	private int _SessionType;
	private LinearLayout _ctrlCallBar;
	/**
	 * Whether the user opened the call bar by tapping ctrl_bar; pushed content only shows or hides
	 * the bar while this is true.
	 */
	private boolean _callBarShow;
	private MessageInputToolBox _box;
	private ListView _listView;
	private MessageAdapter _adapter;
	private DataReceiver m_dataReceiver;
	/**
	 * Request codes 2 to 5 stay clear of the pick-up codes 0 and 1 so onActivityResult can switch
	 * on all of them.
	 */
	private static final int REQUEST_EX_PHOTO = 2;
	private static final int REQUEST_EX_FILE = 3;
	private static final int SCAN_BARCODE = 4;
	private static final int CAMERACALL = 5;
	private SetMedia setMedia;
	/**
	 * Handles serialized messages on the "Message" action. TYPE_MESSAGE content for the current
	 * session switches the view between web page and chat and is acknowledged, and
	 * TYPE_CONNECTEDEND closes the screen.
	 */
	private class DataReceiver extends BroadcastReceiver {
		@SuppressLint("ShowToast")
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("InCallActivity","receiveData");
			byte[] data = intent.getExtras().getByteArray("receiveData");
			Message msg = null;
			try {
				// A payload that fails to deserialize leaves msg null; a toast shows the error and
				// the null check below drops the broadcast.
				msg = Message.deserialize(data);
			} catch (IOException e) {
				e.printStackTrace();
                Toast.makeText(getApplication(), e.getLocalizedMessage(), 3000).show();
			}
			String ReString = "";
			if (msg != null) {
				ReString = msg.get_returnMsg().trim();
			}
			if (msg == null) {
				return;
			}
			switch (msg.getType()) {
			case TypeOfMessage.TYPE_MESSAGE: {
				// Content pushed for the current session
				JSONObject json = StringUtil.getJsonObject(ReString);
				Log.d("InCallActivity", String.valueOf(json));
				if (json != null) {
					try {
						String SessionID = json.getString("SessionID");
						int Type = json.getInt("Type");
						String Content = json.getString("Content");
						// _userStatus comes with the dial service's connection
						if (_userStatus != null && _userStatus._SessionID.equals(SessionID)) {
							if (Type == Constant.PT_URL) {
								// Show the web page
								mWebView.setVisibility(View.VISIBLE);
								if (_callBarShow) {
									_ctrlCallBar.setVisibility(View.VISIBLE);
								}

								_listView.setVisibility(View.GONE);
								_box.setVisibility(View.GONE);
								// A blank URL still switches to the web view but keeps whatever
								// page is already loaded.
								if (Content.trim().length() != 0) {
									// The bridge is set before loading because an added or removed
									// JavaScript interface only takes effect on the next page
									// load. The asset loading page shows first, the requested URL
									// then replaces it, and that URL is saved as the session's
									// current page.
									bridgeFor(Content);
									mWebView.loadUrl("file:///android_asset/loading.html");
									mWebView.loadUrl(Content);
									_userStatus._CurUrl = Content;
								}
							} else {
								// Show the chat messages
								if (isFirst){
									isFirst = false;
								}
								// Content of any type other than URL, text or photo changes no
								// view but is still acknowledged below.
								if (Type == Constant.PT_TEXT) {
									mWebView.setVisibility(View.GONE);
									if (_callBarShow) {
										_ctrlCallBar.setVisibility(View.GONE);
									}
									_listView.setVisibility(View.VISIBLE);
									_box.setVisibility(View.VISIBLE);
									createReplayMsg(Content, 0);
								} else if (Type == Constant.PT_PHOTO) {
									mWebView.setVisibility(View.GONE);
									if (_callBarShow) {
										_ctrlCallBar.setVisibility(View.GONE);
									}
									_listView.setVisibility(View.VISIBLE);
									_box.setVisibility(View.VISIBLE);
									// Photo content is a server path, so prefixing DOWNHOST gives
									// the address the chat list loads; a Content of "a.jpg"
									// becomes DOWNHOST followed by "a.jpg".
									createReplayMsg(Constant.DOWNHOST + Content, 1);
								}
							}
							// Acknowledge the content message
							String [] values = { SessionID }; 
							// The acknowledgement echoes the incoming sno with status 2 and a JSON
							// holding the session id under Constant.SessionKey. It is queued for
							// sending, not sent here.
							String CallMsg = StringUtil.getJsonString(Constant.SessionKey, values);
							MessageCall callMeg = new MessageCall(TypeOfMessage.TYPE_MESSAGERES);
							callMeg.set_status(2);
							callMeg.set_sno(msg.get_sno());
							callMeg.set_Json(CallMsg);
							Constant.queue.add(callMeg);
						}
					} catch (JSONException e1) {
						// JSON lacking SessionID, Type or Content ends here with a toast and no
						// acknowledgement.
						Toast.makeText(InCallActivity.this, e1.getMessage(), 3000).show();		
					}
				}
				break;
			}
			case TypeOfMessage.TYPE_CONNECTEDEND: {
				// Call finished
				finish();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Builds the shared UI, registers the message receiver and binds the dial service for every
	 * session. It then either binds the SIP service and call receivers (type 0) or turns on the
	 * speaker and starts the timer (type 1).
	 */
	@SuppressLint( { "SetJavaScriptEnabled", "NewApi" })
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(THIS_FILE, "Create in call");

		setContentView(R.layout.evcs_in_call);
		isFirst = true;
		// Any value other than 0 or 1 skips both session branches below, leaving only the shared
		// web and chat setup.
		_SessionType = getIntent().getIntExtra("SessionType", 0);
		// Lifts every StrictMode check for this thread so disk or network work on the main thread
		// is neither reported nor penalised.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		_ctrlCallBar = (LinearLayout) findViewById(R.id.ctrl_call_bar);
		_ctrlCallBar.setVisibility(View.GONE);
		_callBarShow = false;
		// Must run before initListView, which hides _box and would otherwise touch a null field.
		initMessageInputToolBox();
		initListView();

		// Registered for every session type, which onDestroy relies on when it unregisters it
		// without a check.
		m_dataReceiver=new DataReceiver(); 
        IntentFilter filter=new IntentFilter(); 
        filter.addAction("Message"); 
        registerInternalReceiver(m_dataReceiver, filter); 
		mWebView = (ProgressWebView) findViewById(R.id.webViewInfo);
		WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setDefaultTextEncodingName("UTF-8");
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Added for every page at first; bridgeFor removes it again whenever the URL about to load
		// is not under DOWNHOST.
		mWebView.addJavascriptInterface(this, "JavaScriptInterface");
		prefsWrapper = new PreferencesProviderWrapper(this);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Screen-bright lock that wakes the screen when taken and leaves it lit briefly after
		// release. It is not reference counted, so one release undoes any number of acquires.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.quavador.onIncomingCall");
		wakeLock.setReferenceCounted(false);

		View endButton = findViewById(R.id.endButton);
		View ctrlbar = findViewById(R.id.ctrl_bar);
		endButton.setOnClickListener(this);
		ctrlbar.setOnClickListener(this);
		// An alpha of 5 out of 255 leaves the bar background nearly invisible while the bar still
		// receives taps.
		ctrlbar.getBackground().setAlpha(5);
		inCallControls = (InCallControls) findViewById(R.id.inCallControls);
		inCallControls.setOnTriggerListener(this);

		remoteName = (TextView) findViewById(R.id.contact_name_display_name);
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);

		ScreenLocker overlayLayout = (ScreenLocker) findViewById(R.id.lockerOverlay);
		overlayLayout.setActivity(this);
		overlayLayout.setOnLeftRightListener(this);

		// Bound for both session types; its connection supplies _userStatus and loads the
		// session's current page.
		bindService(new Intent(this, DialService.class), _Dialconnection,
				Context.BIND_AUTO_CREATE);
		if (_SessionType == 0) {
			// The call passed in is shown at once, before the SIP service connects and replaces
			// callsInfo with its full list.
			SipCallSession currentSessionCall = getIntent().getParcelableExtra("call_info");
			synchronized (callMutex) {
				callsInfo = new SipCallSession[1];
				callsInfo[0] = currentSessionCall;
			}

			bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);
			// One receiver instance takes all three actions, and onDestroy's single unregister
			// removes every filter registered for it.
			registerInternalReceiver(callStateReceiver, new IntentFilter("com.quavador.service.CALL_CHANGED"));
			registerInternalReceiver(callStateReceiver, new IntentFilter("com.quavador.service.MEDIA_CHANGED"));
			registerInternalReceiver(callStateReceiver, new IntentFilter("com.quavador.service.SHOW_SAS"));
			inCallControls.setCallState(currentSessionCall);

			dialFeedback = new DialingFeedback(this, true);
			if (prefsWrapper.getPreferenceBooleanValue("prevent_screen_rotation")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			if (quitTimer == null) {
				quitTimer = new Timer("Quit-timer");
			}

			useAutoDetectSpeaker = prefsWrapper.getPreferenceBooleanValue("auto_detect_speaker");
		} else if (_SessionType == 1) {
			// A phone session has no SIP service, so speaker and microphone go through SetMedia
			// and the chronometer counts from now. The controls get a fresh SipCallSession and a
			// MediaState marked speaker-on, so they show the speaker as active.
			_telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			setMedia = new SetMedia(InCallActivity.this);
			setMedia.toggleSpeaker(true);
			String phone = getIntent().getStringExtra("phone");
			remoteName.setText(phone);
			elapsedTime.start();
			elapsedTime.setVisibility(View.VISIBLE);
			inCallControls.setCallState(new SipCallSession());
			lastMediaState = new MediaState();
			lastMediaState.isSpeakerphoneOn = true;
			inCallControls.setMediaState(lastMediaState);
		}

		// Created for both session types, so delayedQuit and onTrigger can call it
		// unconditionally.
		proximityManager = new CallProximityManager(this, this, overlayLayout);
		keyguardManager = KeyguardWrapper.getKeyguardManager(this);
		applyTheme();
	}

	/**
	 * Unlocks the keyguard and broadcasts the start message on every start, so a stop/start cycle
	 * sends it again; onStop re-locks.
	 */
	@Override
	protected void onStart() {
		Log.d(THIS_FILE, "Start in call");
		super.onStart();
		keyguardManager.unlock();
		sendStartMsg();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only SIP sessions have dialFeedback and calls to refresh from.
		if (_SessionType == 0) {
			dialFeedback.resume();
			
			// Update ui from current call
			runOnUiThread(new UpdateUIFromCallRunnable());
			
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_SessionType == 0) {
			dialFeedback.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		keyguardManager.lock();
	}

	/**
	 * Tears down in reverse of onCreate: dialogs and the quit timer first, then the dial binding
	 * and message receiver common to both sessions, then the SIP-only binding, wake lock,
	 * proximity tracking and call receiver.
	 */
	@SuppressLint("Wakelock")
	@Override
	protected void onDestroy() {
		if (infoDialog != null) {
			infoDialog.dismiss();
		}
		// Cancel quit timer
		if (quitTimer != null) {
			quitTimer.cancel();
			quitTimer.purge();
			quitTimer = null;
		}
		
		// Unbound for every session type because onCreate binds it for both.
		unbindService(_Dialconnection);
		unregisterReceiver(m_dataReceiver);
		
		if (_SessionType == 0) {
			
			
			// Unbinding can throw if the SIP binding never took hold; the exception is swallowed
			// so teardown continues.
			try {
				unbindService(connection);
			} catch (Exception e) {
				// Just ignore that
			}
			service = null;
			
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			proximityManager.stopTracking();
			proximityManager.release(0);
			
			try {
				unregisterReceiver(callStateReceiver);
			} catch (IllegalArgumentException e) {
				// That's the case if not registered for example
			}
		}


		super.onDestroy();
	}

	/**
	 * Stores the new intent so later getIntent calls see it; the session type and call read in
	 * onCreate are not read again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		Log.d(THIS_FILE, "New intent is launched");
		super.onNewIntent(intent);
	}

	/**
	 * Hides the camera preview and, for SIP sessions, re-applies the call state to the controls
	 * after the layout change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(THIS_FILE, "Configuration changed");

		// Hide camera preview for now
		if (cameraPreview != null && cameraPreview.getVisibility() == View.VISIBLE) {
			cameraPreview.setVisibility(View.GONE);
		}
		// Update UI for buttons; a phone-type session has no SIP calls to update from
		if (_SessionType == 0) {
			runOnUiThread(new UpdateUIFromCallRunnable());
		}
		
	}

	private void applyTheme() {
		
		Theme.getCurrentTheme(this);
		
	}

	/**
	 * Routes each returned request code to its follow-up: SIP transfer or new call, file or photo
	 * upload, or passing a scan or camera result back to the page.
	 */
	@SuppressLint("ShowToast")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICKUP_SIP_URI_XFER: {
			if (resultCode == RESULT_OK && service != null) {
				String callee = data.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				// The call id comes back in the CALL_ID extra that XFER_CALL placed on the
				// request; -1 means it is missing, and then nothing is transferred.
				int callId = data.getIntExtra(CALL_ID, -1);
				if (callId != -1) {
					try {
						service.xfer(callId, callee);
					} catch (RemoteException e) {
					}
				}
			}
			break;
		}
		case PICKUP_SIP_URI_NEW_CALL: {
			if (resultCode == RESULT_OK && service != null) {
				String callee = data.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				// The account id arrives as a long under "id" and is narrowed to int for makeCall;
				// -1 skips the call.
				long accountId = data.getLongExtra("id", -1L);
				if (accountId != -1L) {
					try {
						service.makeCall(callee, (int) accountId);
					} catch (RemoteException e) {
					}
				}
			}
			break;
		}
		case REQUEST_EX_FILE: {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				final File file = UploadUtil.getFileCache(uri.toString());
				// 2 * 1024 * 1024 is 2,097,152 bytes; a file of that size or larger is refused
				// with a toast and never uploaded.
				if (file.length() < (1024 * 1024 * 2)) {
					// Upload the file in the background
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The chat entry is added before the upload so the user sees it
							// pending. Its state later becomes 1 on success or 2 on failure, each
							// change applied on the UI thread.
							final ChatMessage message = new ChatMessage(0, 1,
									"Tom", "avatar", "Jerry", "avatar",
									uri.toString(), true, false, new Date());
							// the list's data changes on the UI thread alone
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_adapter.getData().add(message);
								}
							});
							String returnURl = UploadUtil.uploadFile(file, Constant.RequestURL);
							if (returnURl != null) {
								// The server answers "code|path". Success needs exactly two parts
								// with code "1": "1|files/x.doc" sends "files/x.doc" as PT_FILE
								// content. Anything else, such as "0|error", marks the entry
								// failed and toasts the raw answer.
								String[] sReturnStr = returnURl.split("\\|");
								if (sReturnStr.length != 2
										|| !sReturnStr[0].equals("1")) {
									runOnUiThread(new Thread(new Runnable() {
										@Override
										public void run() {
											message.setState(2);
											_adapter.notifyDataSetChanged();
											Toast.makeText(getBaseContext(), returnURl, 1000).show();
										}
									}));
								} else {
									// Only queues the message, so calling it from this worker
									// thread does not touch views.
									sendContent(sReturnStr[1], Constant.PT_FILE);
									runOnUiThread(new Thread(new Runnable() {
										@Override
										public void run() {
											message.setState(1);
											_adapter.notifyDataSetChanged();
										}
									}));
								}
							} else {
								runOnUiThread(new Thread(new Runnable() {
									@Override
									public void run() {
										message.setState(2);
										_adapter.notifyDataSetChanged();
									}
								}));
							}
						}
					}).start();
				} else {
					Toast.makeText(this, getString(R.string.files_larger), 1000).show();
				}
			}
			break;
		}
		case REQUEST_EX_PHOTO: {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				// The image is decoded toward 200x200 first, and that decoded bitmap is what gets
				// uploaded, not the original file.
				ImageLoader.getInstance().loadImage(uri.toString(), new ImageSize(200, 200), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
						// Upload the image in the background
						new Thread(new Runnable() {
							@Override
							public void run() {
								final ChatMessage message = new ChatMessage(1, 0,
										"Tom", "avatar", "Jerry", "avatar",
										imageUri, true, true, new Date());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										_adapter.getData().add(message);
									}
								});
								String returnURl = UploadUtil.uploadFile(loadedImage, Constant.RequestURL);
								if (returnURl != null) {
									String[] sReturnStr = returnURl.split("\\|");
									if (sReturnStr.length != 2
											|| !sReturnStr[0].equals("1")) {
										runOnUiThread(new Thread(new Runnable() {
											@Override
											public void run() {
												message.setState(2);
												_adapter.notifyDataSetChanged();
												Toast.makeText(getBaseContext(), returnURl, 1000).show();
											}
										}));
									} else {
										sendContent(sReturnStr[1], Constant.PT_PHOTO);
										// Points the entry at the server copy so the list shows
										// DOWNHOST plus the returned path instead of the local
										// URI.
										message.setContent(Constant.DOWNHOST + sReturnStr[1]);
										runOnUiThread(new Thread(new Runnable() {
											@Override
											public void run() {
												message.setState(1);
												_adapter.notifyDataSetChanged();
											}
										}));
									}
								} else {
									runOnUiThread(new Thread(new Runnable() {
										@Override
										public void run() {
											message.setState(2);
											_adapter.notifyDataSetChanged();
										}
									}));
								}
							}
						}).start();
						super.onLoadingComplete(imageUri, view, loadedImage);
					}
				});
			}
			break;
		}
		case SCAN_BARCODE: {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				// Hands the scan result to the page's ReceiveApp function with 4097, the same type
				// the page used to ask for the scan. JSONObject.quote escapes the text into a
				// valid JavaScript string literal.
				mWebView.loadUrl("javascript:ReceiveApp(" + JSONObject.quote(result) + ", '4097')");
			}
			break;
		}
		case CAMERACALL: {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String Result = bundle.getString("result");
				// Same hand-back for the camera screen's result, tagged 4098 to match the request
				// type sendContent handled.
				mWebView.loadUrl("javascript:ReceiveApp(" + JSONObject.quote(Result) + ", '4098')");				
			}
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * SIP connection: stores the binder, takes the full call list, marks the service connected,
	 * then refreshes controls and media on the UI thread.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		/**
		 * Bind service
		 */
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			service = ISipService.Stub.asInterface(arg1);
			// When we are connected to service, we can say to activity that
			// all could be updated
			try {
				callsInfo = service.getCalls();
				serviceConnected = true;
				runOnUiThread(new UpdateUIFromCallRunnable());
				runOnUiThread(new UpdateUIFromMediaRunnable());
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Can't get back the call", e);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceConnected = false;
			// Any later UI pass then counts no calls and starts the delayed quit.
			callsInfo = null;
		}
	};

	/**
	 * Folds every call through getPrioritaryCall; returns null for a missing list, and also for an
	 * empty one since the fold starts from null.
	 */
	private SipCallSession getActiveCallInfo() {
		SipCallSession mainCallInfo = null;
		if (callsInfo != null) {
			for (SipCallSession callInfo : callsInfo) {
				mainCallInfo = getPrioritaryCall(callInfo, mainCallInfo);
			}
			return mainCallInfo;
		}
		return null;
	}

	/**
	 * Returns whichever of the candidate and the current best wins. A null or ended candidate
	 * keeps the current best, and a missing or ended best loses to any live candidate. A held
	 * candidate keeps the best, while a held best loses to an unheld candidate. Between two live
	 * unheld calls, the one started earlier, or equally early, wins: calls started at 100 and 50
	 * give the one at 50 in either order. If all calls ended, the first non-null one stays.
	 */
	private SipCallSession getPrioritaryCall( SipCallSession aCallInfo, SipCallSession aActualPrioritaryCall) {
		SipCallSession newPrioritaryCall = aActualPrioritaryCall;
		if (aCallInfo != null) {
			// If not set last call is more prioritary
			if (aActualPrioritaryCall == null) {
				newPrioritaryCall = aCallInfo;
			} else if ((!aCallInfo.isAfterEnded())) { // If currently set one
				// has been destroyed
				// check if new one is more recent
				if (aActualPrioritaryCall.isAfterEnded()) {
					newPrioritaryCall = aCallInfo;
				} else if ((!(aCallInfo.isLocalHeld()))) {
					// A call that is not on hold wins over a held one
					if (aActualPrioritaryCall.isLocalHeld()) {
						newPrioritaryCall = aCallInfo;
					} else if (aCallInfo.getCallStart() <= aActualPrioritaryCall.getCallStart()) {
						// Both active: keep the call started first
						newPrioritaryCall = aCallInfo;
					}
				}
			}
		}
		return newPrioritaryCall;
	}

	/**
	 * Based on call state we update ui
	 * remoteContact : remote display name
	 * call state
	 * hold state and incoming video show
	 */
	private class UpdateUIFromCallRunnable implements Runnable {

		@Override
		public void run() {
			// Counts live calls as held or main under callMutex and picks the priority call, then
			// updates timer, name and controls. A priority call in state 0 or 6 quits and returns;
			// states 1 to 4 take the screen wake lock, and state 5 routes the speaker once.
			// Proximity is re-evaluated last, and a list with no live calls also quits.
			SipCallSession mainCallInfo = null;
			int mainsCalls = 0;
			int heldsCalls = 0;

			synchronized (callMutex) {
				if (callsInfo != null) {
					for (SipCallSession callInfo : callsInfo) {
						Log.d(THIS_FILE, "We have a call " + callInfo.getCallId() + " / " + callInfo.getCallState() + "/" + callInfo.getMediaStatus());
						if (!(callInfo.isAfterEnded())) {
							if (callInfo.isLocalHeld()) {
								heldsCalls++;
							} else {
								mainsCalls++;
							}
						}
						mainCallInfo = getPrioritaryCall(callInfo, mainCallInfo);
					}
				}
			}
			updateElapsedTimer();
			// Update the remote display name and state
			if ((mainsCalls + heldsCalls) >= 1) {
				String aRemoteUri = mainCallInfo.getRemoteContact();
				if (aRemoteUri != null) {
					remoteName.setText(SipUri.getDisplayedSimpleContact(aRemoteUri));
				}
			}
			// Update in call controls
			if ((mainsCalls + heldsCalls) >= 1) {
				inCallControls.setCallState(mainCallInfo);
			} else {
				inCallControls.setCallState(null);
			}

			if (mainCallInfo != null) {
				Log.d(THIS_FILE, "Active call is " + mainCallInfo.getCallId());
				// Update the remote display name and state
				Log.d(THIS_FILE, "Update ui from call " + mainCallInfo.getCallId() + " state " + CallsUtils.getStringCallState(mainCallInfo, InCallActivity.this));

				// Manage the wake lock state
				switch (mainCallInfo.getCallState()) {
				case 0:
				case 6:
					// Call is terminated
					Log.d(THIS_FILE, "Active call session is disconnected or null wait for quit...");
					onDisplayVideo(false);
					delayedQuit();
					// Returning here skips the proximity update and the zero-count check below, so
					// this pass calls delayedQuit only once.
					return;
				case 1:
				case 2:
				case 3:
				case 4:
					// No way for the screen to sleep
					Log.d(THIS_FILE, "Acquire wake up lock");
					if (wakeLock != null && !wakeLock.isHeld()) {
						wakeLock.acquire();
					}
					break;
				case 5:
					// Do not acquire the wake lock here in case of confirmed
					// The problem is that we receive directly call state to
					// confirmed

					// Route audio to the speaker once the call is confirmed
					if (service != null && !speakerRouted) {
						try {
							// The flag is raised before the remote call, so a failing call is not
							// retried on later passes.
							speakerRouted = true;
							service.setSpeakerphoneOn(true);
						} catch (RemoteException e) {
							Log.e(THIS_FILE, "Was not able to call service method", e);
						}
					}
					break;
				default:
					break;
				}
				Log.d(THIS_FILE, "we leave the update ui function");
			}

			proximityManager.updateProximitySensorMode();

			// Reached when every call has ended but the priority call was not in state 0 or 6, or
			// when the list is null or empty.
			if ((heldsCalls + mainsCalls) == 0) {
				Log.d(THIS_FILE, "heldsCalls + mainsCalls == 0");
			
				delayedQuit();
				
			}
		}
	}

	/**
	 * Pushes lastMediaState to the controls and re-checks the proximity sensor, whose decision
	 * depends on the speaker and Bluetooth state.
	 */
	private class UpdateUIFromMediaRunnable implements Runnable {
		@Override
		public void run() {
			inCallControls.setMediaState(lastMediaState);
			proximityManager.updateProximitySensorMode();
		}
	}

	/**
	 * Shows or hides the camera preview surface on the UI thread and passes it, or null to reset,
	 * to SipService.setVideoWindow, holding videoWakeLock while shown; it does nothing but log
	 * when no preview view exists.
	 */
	private class UpdateVideoPreviewRunnable implements Runnable {
		private final boolean show;

		UpdateVideoPreviewRunnable(boolean show) {
			this.show = show;
		}

		@SuppressLint("Wakelock")
		@Override
		public void run() {
			
			if (cameraPreview != null) {
				cameraPreview.setVisibility(show ? View.VISIBLE : View.GONE);

				if (show) {
					// Force the screen to stay on
					if (videoWakeLock != null) {
						videoWakeLock.acquire();
					}

					SipService.setVideoWindow(-1, cameraPreview, true);
				} else {
					if (videoWakeLock != null && videoWakeLock.isHeld()) {
						videoWakeLock.release();
					}
					// Reset default camera preview
					SipService.setVideoWindow(-1, null, true);
				}
			} else {
				Log.w(THIS_FILE, "No camera preview available to be shown");
			}
		}
	};

	/**
	 * Quit the call
	 */
	private class QuitTimerTask extends TimerTask {

		/**
		 * Runs on the quit timer's own thread and calls finish from there.
		 */
		@Override
		public void run() {
			Log.d(THIS_FILE, "Run quit timer");
			finish();
		}

	};
 
	/**
	 * Called from the call controls and from the ended-call path; the work is posted because view
	 * changes must happen on the UI thread.
	 */
	@Override
	public void onDisplayVideo(boolean show) {
		// We need to run the video display in UI thread so main activity need
		// to be topmost
		runOnUiThread(new UpdateVideoPreviewRunnable(show));
	}

	/**
	 * Synchronized because the UI runnable and the end button both reach it. Each call releases
	 * the wake lock and proximity, broadcasts the end message, hides the controls and schedules
	 * finish 3000 ms later. Phone sessions have no quitTimer and finish at once.
	 */
	private synchronized void delayedQuit() {
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.d(THIS_FILE, "Releasing wake up lock");
			wakeLock.release();
		}
		proximityManager.release(0);
		sendEndMsg();
		inCallControls.setVisibility(View.GONE);

		Log.d(THIS_FILE, "Start quit timer");
		if (quitTimer != null) {
			quitTimer.schedule(new QuitTimerTask(), QUIT_DELAY);
		} else {
			finish();
		}
	}

	
	/**
	 * Receives the SIP service's broadcasts. CALL_CHANGED refetches every call and refreshes the
	 * UI. MEDIA_CHANGED stores the media state only when it differs from the last one, so
	 * identical repeats cause no UI work. SHOW_SAS opens the confirmation dialog for the call
	 * carried in the intent.
	 */
	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.quavador.service.CALL_CHANGED")) {
				if (service != null) {
					try {
						// Retrieve the calls
						synchronized (callMutex) {
							callsInfo = service.getCalls();
							runOnUiThread(new UpdateUIFromCallRunnable());
						}
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Not able to retrieve calls");
					}
				}
			} else if (action.equals("com.quavador.service.MEDIA_CHANGED")) {
				// Update active call
				if (service != null) {
					try {
						MediaState mediaState = service.getCurrentMediaState();
						Log.d(THIS_FILE, "Media update ...." + mediaState.isSpeakerphoneOn);
						synchronized (callMutex) {
							if (!mediaState.equals(lastMediaState)) {
								lastMediaState = mediaState;
								runOnUiThread(new UpdateUIFromMediaRunnable());
							}
						}
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Can't get the media state ", e);
					}
				}
			} else if (action.equals("com.quavador.service.SHOW_SAS")) {
				// New SAS to confirm
				SipCallSession callSession = intent.getParcelableExtra("call_info");
				String sas = intent.getStringExtra(Intent.EXTRA_SUBJECT);
				runOnUiThread(new ShowZRTPInfoRunnable(callSession, sas));
			}
		}
	};

	/**
	 * Builds the SAS dialog on the UI thread and also serves as its button listener. Yes reports
	 * the SAS verified for the stored call and dismisses; no just dismisses.
	 */
	private class ShowZRTPInfoRunnable implements Runnable, DialogInterface.OnClickListener {
		private SipCallSession callSession;
		private String sasString;

		public ShowZRTPInfoRunnable(SipCallSession call, String sas) {
			callSession = call;
			sasString = sas;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Log.d(THIS_FILE, "ZRTP confirmed");
				if (service != null) {
					try {
						service.zrtpSASVerified(callSession.getCallId());
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Error while calling service", e);
					}
					dialog.dismiss();
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				dialog.dismiss();
			}
		}

		@Override
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(InCallActivity.this);
			Resources r = getResources();
			builder.setTitle("ZRTP supported by remote party");
			builder.setMessage("Do you confirm the SAS : " + sasString);
			builder.setPositiveButton(r.getString(R.string.yes), this);
			builder.setNegativeButton(r.getString(R.string.no), this);
			builder.create().show();
		}

	}

	/**
	 * Called from UI thread when an action is triggered by one of the call trigger buttons
	 */
	@Override
	public void onTrigger(int whichAction, SipCallSession call) {
		// These actions need a valid call
		if ((whichAction == TAKE_CALL) 
			|| (whichAction == DONT_TAKE_CALL) 
			|| (whichAction == DECLINE_CALL) 
			|| (whichAction == TERMINATE_CALL)
			|| (whichAction == DETAILED_DISPLAY) 
			|| (whichAction == TOGGLE_HOLD)
			|| (whichAction == START_RECORDING)
			|| (whichAction == STOP_RECORDING) 
			|| (whichAction == DTMF_DISPLAY)
			|| (whichAction == XFER_CALL) 
			|| (whichAction == TRANSFER_CALL) 
			|| (whichAction == START_VIDEO) 
			|| (whichAction == STOP_VIDEO)) {
			// Actions in the list above need a real call, so a null call or one with id -1 is
			// logged and dropped before the proximity timer restarts. Mute, speaker, Bluetooth,
			// media settings and add call run even with a null call.
			if (call == null) {
				Log.e(THIS_FILE, "Try to do an action on a null call !!!");
				return;
			}
			if (call.getCallId() == -1) {
				Log.e(THIS_FILE, "Try to do an action on an invalid call !!!");
				return;
			}
		}

		// Every accepted action restarts the proximity timer, so the screen stays usable while the
		// user works the controls.
		proximityManager.restartTimer();

		switch (whichAction) {
		case TAKE_CALL: {
			// Take call
			try {
				if (service != null) {
					Log.d(THIS_FILE, "Answer call " + call.getCallId());

					// For now just consider you are on call you can see the video
					boolean shouldHoldOthers = false;
					// Answering a call not yet confirmed then holds every other unheld call in
					// state 5, leaving only the new call live.
					if (call.isBeforeConfirmed()) {
						shouldHoldOthers = true;
					}

					service.answer(call.getCallId(), 200);
					if (shouldHoldOthers && (callsInfo != null)) {
						for (SipCallSession c : callsInfo) {
							if (5 == c.getCallState()) {
								if (!c.isLocalHeld() && c.getCallId() != call.getCallId()) {
									Log.d(THIS_FILE, "Hold call " + c.getCallId());
									service.hold(c.getCallId()); // hold the confirm call
								}
							}
						}
					}
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case TERMINATE_CALL:
		case DONT_TAKE_CALL: {
			// Hang up
			try {
				if (service != null) {
					service.hangup(call.getCallId(), 0);
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case DECLINE_CALL: {
			// Decline as busy
			try {
				if (service != null) {
					// Differs from TERMINATE_CALL and DONT_TAKE_CALL only in the status code
					// passed, 486 instead of 0.
					service.hangup(call.getCallId(), 486);
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case MUTE_ON:
		case MUTE_OFF: {
			// Microphone mute
			try {
				// SIP sessions go through the service; phone sessions, where no SIP service is
				// bound, fall back to SetMedia.
				if (service != null) {
					service.setMicrophoneMute(whichAction == MUTE_ON);
				}
				else if (setMedia != null) {
					setMedia.toggleMicro(whichAction == MUTE_ON);
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		//Bluetooth
		case BLUETOOTH_ON:
		case BLUETOOTH_OFF: {
			try {
				if (service != null) {
					service.setBluetoothOn(whichAction == BLUETOOTH_ON);
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		
		//Speaker
		case SPEAKER_ON:
		case SPEAKER_OFF: {
			try {
				if (service != null) {
					Log.d(THIS_FILE, "Manually switch to speaker");
					// A manual choice turns automatic speaker switching off, so later proximity
					// changes no longer override it.
					useAutoDetectSpeaker = false;
					service.setSpeakerphoneOn(whichAction == SPEAKER_ON);
				}
				else if (setMedia != null) {					
					setMedia.toggleSpeaker(whichAction == SPEAKER_ON);
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case DETAILED_DISPLAY: {
			// Call infos
			try {
				if (service != null) {
					// Only one info dialog exists at a time; the field also lets onDestroy dismiss
					// it.
					if (infoDialog != null) {
						infoDialog.dismiss();
					}

					String infos = service.showCallInfosDialog(call.getCallId());
					String natType = service.getLocalNatType();

					// Spannable string
					SpannableStringBuilder buf = new SpannableStringBuilder();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					// First part
					buf.append(infos);

					// Second part
					if (!TextUtils.isEmpty(natType)) {
						// The NAT line is appended only when the service reports a type, then the
						// whole text gets the small text style.
						buf.append("\r\nLocal NAT type detected : ");
						buf.append(natType);
					}

					TextAppearanceSpan textSmallSpan = new TextAppearanceSpan(this, android.R.style.TextAppearance_Small);
					buf.setSpan(textSmallSpan, 0, buf.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					infoDialog = builder.setIcon(android.R.drawable.ic_dialog_info).setMessage(buf).setNeutralButton(R.string.ok, null).create();

					infoDialog.show();
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case TOGGLE_HOLD: {
			// Do hold
			try {
				if (service != null) {
					// Media status 0 or 2 makes the button re-invite the call with true; any other
					// status holds it, so one button toggles between the two.
					if (call.getMediaStatus() == 2 || call.getMediaStatus() == 0) {
						service.reinvite(call.getCallId(), true);
					} else {
						service.hold(call.getCallId()); 
					}
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case MEDIA_SETTINGS: {
			// Media controls
			Intent intent = new Intent(InCallActivity.this,
					InCallMediaControl.class);
			intent.putExtra("SessionType",_SessionType);
			startActivity(intent);
			break;
		}
		case ADD_CALL: {
			// Pick a new call
			Intent intent = new Intent(InCallActivity.this,
					PickupSipUri.class);
			startActivityForResult(intent, PICKUP_SIP_URI_NEW_CALL);
			break;
		}
		case XFER_CALL: {
			// Transfer
			Intent intent = new Intent(InCallActivity.this,
					PickupSipUri.class);
			// The call id rides on the request and comes back in the result, where the transfer is
			// made.
			intent.putExtra(CALL_ID, call.getCallId());
			startActivityForResult(intent, PICKUP_SIP_URI_XFER);
			break;
		}
		case TRANSFER_CALL: {
			// Merge with another ongoing call
			ArrayList<SipCallSession> remoteCall = new ArrayList<SipCallSession>();
			if (callsInfo != null) {
				for (SipCallSession callinfo : callsInfo) {
					if ((callinfo.getCallId() != call.getCallId()) && callinfo.isOngoing()) {
						remoteCall.add(callinfo);
					}
				}
			}
			if (remoteCall.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(InCallActivity.this);
				String[] simpleAdapter = new String[remoteCall.size()];
				for (int i = 0; i < remoteCall.size(); i++) {
					simpleAdapter[i] = remoteCall.get(i).getRemoteContact();
				}
				builder.setSingleChoiceItems(simpleAdapter, -1,
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int item) {
								if (service != null) {
									try {
										service.xferReplace(call.getCallId(), 
												remoteCall.get(item).getCallId(), 1);
									} catch (RemoteException e) {
										Log.e(THIS_FILE, "Was not able to call service method", e);
									}

								}

								dialog.dismiss();
							}

						}).setCancelable(true).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
			}

			break;
		}
		case START_RECORDING: {
			// Start recording
			try {
				if (service != null) {
					service.startRecording(call.getCallId(), 3);
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case STOP_RECORDING: {
			// Stop recording
			try {
				if (service != null) {
					service.stopRecording(call.getCallId());
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case DTMF_DISPLAY: {
			// Dialpad
			showDialpad(call.getCallId());
			break;
		}
		case START_VIDEO:
		case STOP_VIDEO: {
			// Video on / off
			try {
				if (service != null) {
					Bundle callOpt = new Bundle();
					// Video is switched by updating the call's options with the opt_call_video
					// flag rather than by a dedicated service method.
					callOpt.putBoolean("opt_call_video", whichAction == START_VIDEO);
					service.updateCallOptions(call.getCallId(), callOpt);
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case ZRTP_TRUST: {
			// Confirm ZRTP SAS
			try {
				if (service != null) {
					service.zrtpSASVerified(call.getCallId());
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		case ZRTP_REVOKE: {
			// Revoke ZRTP SAS
			try {
				if (service != null) {
					service.zrtpSASRevoke(call.getCallId());
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to call service method", e);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Opens the DTMF dialog for the call; its key presses return through OnDtmf carrying this call
	 * id.
	 */
	private void showDialpad(int callId) {
		DtmfDialogFragment newFragment = DtmfDialogFragment.newInstance(callId);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void OnDtmf(int call, int keyCode, int dialTone) {
		proximityManager.restartTimer();
		// Tones go to the service only for a real call while bound, and the local feedback tone
		// plays only after the send succeeds.
		if (service != null && call != -1) {

			try {
				service.sendDtmf(call, keyCode);
				dialFeedback.giveFeedback(dialTone);
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Was not able to send dtmf tone", e);
			}
		}
	}

	/**
	 * Volume keys adjust call volume through the SIP service and are consumed, search is
	 * swallowed, and other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(THIS_FILE, "Key down : " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			Log.d(THIS_FILE, "onKeyDown: Volume button pressed");
			int direction = AudioManager.ADJUST_RAISE;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				direction = AudioManager.ADJUST_LOWER;
			}
			SipCallSession call = getActiveCallInfo();
			// No active call while connected: let the system handle the key
			if (call == null && serviceConnected) {
				break;
			}

			// Without a bound service, as in phone sessions, the key is still consumed and the
			// volume is left unchanged.
			if (service != null) {
				try {
					service.adjustVolume(call, direction, 1);
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "Can't adjust volume", e);
				}
			}
			return true;
		}
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Swallows the key-up of call, volume and search keys so their default actions do not run
	 * after onKeyDown dealt with the press.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		Log.d(THIS_FILE, "Key up : " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_SEARCH: {
			return true;
		}
		default:
		}

		return super.onKeyUp(keyCode, event);
	}

	/*
	 * proximity sensor management
	 */

	@Override
	public void onLeftRightChoice(int whichHandle) {
		// Handle 0 drops the proximity screen and restarts its timer; handle 1 ends the active
		// call, and a null active call is then dropped by onTrigger's guard.
		switch (whichHandle) {
		case 0:
			// If we do not want to send an answer, we just release proximity for for a while
			Log.d(THIS_FILE, "We unlock");
			proximityManager.release(0);
			proximityManager.restartTimer();
			break;
		case 1:
			Log.d(THIS_FILE, "We clear the call");
			// User fails the call here
			onTrigger(TERMINATE_CALL, getActiveCallInfo());
			proximityManager.release(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Proximity stays off with Bluetooth SCO, with the speaker on unless auto-detection is
	 * enabled, and whenever any call has video. Otherwise it needs at least one live call, with
	 * every live call in state 5, 4 or 1, or in 3 when outgoing. A single incoming call in state 3
	 * gives false, a single call in state 5 gives true, and a null or empty list gives false.
	 */
	@Override
	public boolean shouldActivateProximity() {
		// We should not activate if user has speaker set on
		// or bluetooth
		if (lastMediaState != null) {
			if (lastMediaState.isBluetoothScoOn || (lastMediaState.isSpeakerphoneOn && !useAutoDetectSpeaker)) {
				return false;
			}
		}

		if (callsInfo != null) {
			boolean isValidCallState = true;
			int count = 0;
			// User never wants to use proximity sensor while in call when has video
			for (SipCallSession callInfo : callsInfo) {
				if(callInfo.mediaHasVideo()) {
					return false;
				}

				// The video check runs before this one, so even an ended call with video keeps
				// proximity off.
				if(!callInfo.isAfterEnded()) {
					final int state = callInfo.getCallState();
					isValidCallState &= (state == 5 
							|| state == 4
							|| state == 1 
							|| (state == 3 && !callInfo.isIncoming()));
					count++;
				}
			}
			
			return count!=0 && isValidCallState;
		} 
		return false;
	}

	/**
	 * With auto-detection on and the service bound, the sensor taking over turns the speaker off
	 * and releasing it turns it back on. A known state that already matches is left alone, and an
	 * unknown state always triggers the change.
	 */
	@Override
	public void onProximityTrackingChanged(boolean acquired) {
		if (useAutoDetectSpeaker && service != null) {
			if (acquired) {
				if (lastMediaState == null || lastMediaState.isSpeakerphoneOn) {
					try {
						service.setSpeakerphoneOn(false);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Can't run speaker change");
					}
				}
			} else {
				if (lastMediaState == null || !lastMediaState.isSpeakerphoneOn) {
					try {
						service.setSpeakerphoneOn(true);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Can't run speaker change");
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// SIP sessions hang up the active call and leave the quit to the resulting state
		// broadcast; phone sessions end the call themselves, stop the chronometer and quit
		// directly.
		if(id==R.id.endButton)
		{
			if (_SessionType == 0)
			{				
				try {
					SipCallSession activeCall = getActiveCallInfo();
					if (service != null && activeCall != null) {
						service.hangup(activeCall.getCallId(), 0);
					}
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "Was not able to call service method", e);
				}
			}
			else if (_SessionType == 1)
			{
				endPhone(this,_telMgr);
				elapsedTime.stop();
				delayedQuit();
			}
		}
		else if(id==R.id.ctrl_bar)
		{
			// The message receiver also reads this flag, keeping the bar in step with the web view
			// only while the user has it open.
			if (_callBarShow) {
				_ctrlCallBar.setVisibility(View.GONE);
			} else {
				_ctrlCallBar.setVisibility(View.VISIBLE);
			}
			_callBarShow = !_callBarShow;
		}
	}

	/**
	 * Maps the priority call's state to the chronometer: stopped and visible with no call or in
	 * state 0 or 6, hidden in states 1 to 4, and counting in state 5 unless held.
	 */
	private void updateElapsedTimer(){
		final SipCallSession callInfo = getActiveCallInfo();
		if(callInfo == null){
			elapsedTime.stop();
			elapsedTime.setVisibility(View.VISIBLE);
		}else{
			// The base is the connect start, so the shown time counts from connection, not from
			// when this pass ran.
			elapsedTime.setBase(callInfo.getConnectStart());

			switch (callInfo.getCallState()) {
			case 0:
			case 6:
				elapsedTime.stop();
				elapsedTime.setVisibility(View.VISIBLE);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				elapsedTime.setVisibility(View.GONE);
				break;
			case 5:
				// Query has call started
				Log.v(THIS_FILE, "we start the timer now ");
				// A held call stops and hides the counter; once unheld, the next pass restarts it
				// from the same base, so held time is included.
				if(callInfo.isLocalHeld()){
					elapsedTime.stop();
					elapsedTime.setVisibility(View.GONE);
				}else{
					elapsedTime.start();
					elapsedTime.setVisibility(View.VISIBLE);
				}
				break;		
			default:
				break;
			}
		}
	}

	/**
	 * Takes the session status from the dial service, which the message receiver and sendContent
	 * read for the session id, then sets the bridge for the session's current page and loads it.
	 */
	private ServiceConnection _Dialconnection = new ServiceConnection() {
		/**
		 * Bind service
		 */
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			dialService = IDialService.Stub.asInterface(arg1);
			// When we are connected to service, we can say to activity that all
			// could be updated
			try {
				_userStatus = dialService.GetUsetStatus();
				bridgeFor(_userStatus._CurUrl);
				mWebView.loadUrl(_userStatus._CurUrl);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			dialService = null;
		}
	};

	/**
	 * Serializes an in-call-start message and broadcasts it on the "Message" action the data
	 * receiver also listens on; a serialization failure sends nothing.
	 */
	private void sendStartMsg() {
		MessageIncallStart IncallStart = new MessageIncallStart();
		Intent intent = new Intent();
		intent.setAction("Message");
		try {
			intent.putExtra("receiveData", IncallStart.serialize());
			sendBroadcast(intent);
			Log.d("InCallActivity", "sendStartMsg");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Called from delayedQuit, so it is broadcast each time the quit path runs.
	 */
	private void sendEndMsg() {
		MessageConnectedEnd ConnectedEnd = new MessageConnectedEnd();
		Intent intent = new Intent();
		intent.setAction("Message");
		try {
			intent.putExtra("receiveData", ConnectedEnd.serialize());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Log.d("InCallActivity", "sendEndMsg");
		sendBroadcast(intent);
	}
	
	/**
	 * Exposed to pages as JavaScriptInterface.sendContent and also called by the chat and upload
	 * code. Types without the 0x1000 bit are wrapped as SessionID, Type and Content in a
	 * TYPE_MESSAGE and queued. 4097 (0x1001) opens the barcode scanner and 4098 (0x1002) the
	 * camera screen, and their results return to the page through ReceiveApp. Other flagged values
	 * do nothing.
	 */
	@JavascriptInterface
	public void sendContent(final String content, final int Type) {
		if ((Type & 0x1000) == 0) {
			JSONObject json = new JSONObject();
			try {
				json.put("SessionID", _userStatus._SessionID);
				json.put("Type", Type);
				json.put("Content", content);
				MessageCall callMeg = new MessageCall(TypeOfMessage.TYPE_MESSAGE);
				callMeg.set_Json(json.toString());
				Constant.queue.add(callMeg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (Type == 4097) {
				// Scan a barcode
				Intent openCameraIntent = new Intent(InCallActivity.this,
						CaptureActivity.class);
				startActivityForResult(openCameraIntent, SCAN_BARCODE);
			} else if (Type == 4098) {
				// Take a picture
				Intent openCameraIntent = new Intent(InCallActivity.this,
						CameraCallActivity.class);
				startActivityForResult(openCameraIntent, CAMERACALL);				
			}
		}
	}
	
	/**
	 * Sets up the chat list with an empty adapter and hides both list and input box until the
	 * first chat content arrives.
	 */
	private void initListView() {
		_listView = (ListView) findViewById(R.id.messageListview);
		_listView.setVisibility(View.GONE);
		_box.setVisibility(View.GONE);
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		_adapter = new MessageAdapter(this, messages);
		_listView.setAdapter(_adapter);
		_adapter.notifyDataSetChanged();
		_listView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Collapses the input box on any touch and returns false so the list still
				// scrolls.
				_box.hide();
				return false;
			}
		});
	}

	@SuppressLint( { "ShowToast", "UseSparseArrays" })
	private void initMessageInputToolBox() {
		_box = (MessageInputToolBox) findViewById(R.id.messageInputToolBox);
		_box.setOnOperationListener(new OnOperationListener()
		{
			@Override
			public void send(String content) {
				// The entry is added by a worker thread that posts back to the UI thread, and the
				// text is queued for the session without waiting for that add.
				final ChatMessage message = new ChatMessage(0, 1,
						"Tom", "avatar", "Jerry", "avatar",
						content, true, true, new Date());
				new Thread(new Runnable() {
					@Override
					public void run() {
						try { 
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_adapter.getData().add(message);
									_listView.setSelection(_listView.getBottom());
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				sendContent(content, Constant.PT_TEXT);
			}

			@Override
			public void selectedFace(String content) {
				// Faces appear as type-2 entries but are sent as PT_TEXT with the face name as
				// content.
				final ChatMessage message = new ChatMessage(2, 1,
						"Tomcat", "avatar", "Jerry", "avatar",
						content, true, true, new Date());
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_adapter.getData().add(message);
									_listView.setSelection(_listView.getBottom());
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				sendContent(content, Constant.PT_TEXT);
			}

			@Override
			public void selectedFuncation(int index) {
				// Indexes follow the order functionData is filled below: picture 0, video 1, file
				// 2.
				switch (index) {
				case 0: {
					// Photo
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, REQUEST_EX_PHOTO);
					break;
				}
				case 1: {
					// Camera
					Toast.makeText(InCallActivity.this, "Do some thing here, index :" + index, 1000).show();
					break;
				}
				case 2: {
					// File
					Intent intent = new Intent();
				    intent.putExtra("explorer_title", getString(R.string.select_file));
				    // Opens ExDialog at UploadUtil's root path with any MIME type; the picked file
				    // returns through REQUEST_EX_FILE.
				    intent.setDataAndType(Uri.fromFile(new File(UploadUtil.getRootPath(InCallActivity.this))), "*/*");
				    intent.setClass(InCallActivity.this, ExDialog.class);
				    startActivityForResult(intent, REQUEST_EX_FILE);
					break;
				}
				default:
					break;
				}
			}
		});
		// Set face data
		ArrayList<String> duckFaceNames = new ArrayList<String>();
		// Each category maps its icon drawable to a list of face names: duck holds big1 to big10
		// twice (20 entries), rib holds cig1 to cig7, and magic holds dig1 to dig24.
		for (int i = 1; i <= 10; i++) {
			duckFaceNames.add("big" + i);
		}
		for (int i = 1; i <= 10; i++) {
			duckFaceNames.add("big" + i);
		}
		ArrayList<String> ribFaceNames = new ArrayList<String>();
		for (int i = 1; i <= 7; i++) {
			ribFaceNames.add("cig" + i);
		}

		ArrayList<String> magicFaceNames = new ArrayList<String>();
		for (int i = 1; i <= 24; i++) {
			magicFaceNames.add("dig" + i);
		}
		Map<Integer, ArrayList<String>> faceData = new HashMap<Integer, ArrayList<String>>();
		faceData.put(R.drawable.em_cate_magic, magicFaceNames);
		faceData.put(R.drawable.em_cate_rib, ribFaceNames);
		faceData.put(R.drawable.em_cate_duck, duckFaceNames);
		_box.setFaceData(faceData);
		// Set function data
		List<Option> functionData = new ArrayList<Option>();
		Option videoOption = new Option(InCallActivity.this, getString(R.string.video), R.drawable.take_photo);
		Option pictureOption = new Option(InCallActivity.this, getString(R.string.picture), R.drawable.gallery);
		Option fileOption = new Option(InCallActivity.this, getString(R.string.file), R.drawable.take_file);

		// This add order sets the indexes that selectedFuncation switches on.
		functionData.add(pictureOption);
		functionData.add(videoOption);
		functionData.add(fileOption);
		
		_box.setFunctionData(functionData);
	}

	/**
	 * Adds a message from the remote side to the chat list on the UI thread: type 0 is text shown
	 * with a "Re:" prefix, and type 1 is a photo address used as is.
	 */
	private void createReplayMsg(final String _text, final int _type) {		
		final ChatMessage reMessage = new ChatMessage(_type, 1,
				getString(R.string.customer_service), "avatar", "Jerry",
				"avatar", _type == 0 ? "Re:" + _text : _text, false,
				true, new Date());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_adapter.getData().add(reMessage);
							_listView.setSelection(_listView.getBottom());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** Receivers for this app's own broadcasts, which other apps cannot send to. */
	private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists from API 33; older versions register without the flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/** The page actions (JavaScriptInterface) are for the web server's own pages alone. */
	private void bridgeFor(String url) {
		// A plain prefix match on DOWNHOST. The choice applies to the next page load, which is why
		// callers run it just before loadUrl.
		if (url.startsWith(Constant.DOWNHOST)) {
			mWebView.addJavascriptInterface(this, "JavaScriptInterface");
		} else {
			mWebView.removeJavascriptInterface("JavaScriptInterface");
		}
	}

	/**
	 * Ends the phone call through the hidden ITelephony object fetched by reflection from
	 * TelephonyManager. Any failure is printed and ignored, and the caller still stops the timer
	 * and quits.
	 */
	private void endPhone(Context c,TelephonyManager tm) {
		try {
			Log.i(THIS_FILE, "endPhone");			
			Method getITelephonyMethod = TelephonyManager.class
					.getDeclaredMethod("getITelephony", (Class[]) null);
			getITelephonyMethod.setAccessible(true);
			ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(tm,
					(Object[]) null);
			iTelephony.endCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
