/*
 * Home screen activity that restores the user's ID, MAC, phone and session type from shared
 * preferences, registers the device with a server when no valid user ID is stored, and then
 * fetches that user's list of service buttons. Server replies arrive on two Handlers: one saves
 * the new user ID, the other fills the service component. Button clicks are forwarded to the bound
 * IDialService. The SIP service is started only while the session type is 0. Foreground state is
 * announced by broadcasting a serialized phone-mode message, and the shared UserInfoStatus from
 * Constant is changed in place by every callback.
 */
package com.quavador.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.anzuo.util.NetManagement;
import com.quavador.anzuo.util.StringUtil;
import com.quavador.api.IDialService;
import com.quavador.api.InitFun;
import com.quavador.api.SipConfigManager;
import com.quavador.api.UserInfoStatus;
import com.quavador.evcs.R;
import com.quavador.messageSystem.MessagePhoneMode;
import com.quavador.messageSystem.MessageStopDialService;
import com.quavador.service.DialService;
import com.quavador.ui.registlogin.RegistActivity;
import com.quavador.utils.Log;
import com.quavador.utils.NightlyUpdater;
import com.quavador.utils.PreferencesProviderWrapper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipHome extends SherlockFragmentActivity implements View.OnClickListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult treats both the same way.
	 */
	private static final int REGIEST_PHONE = 0;
	private static final int USER_INFO = 1;
	private static final String THIS_FILE = "SIP_HOME";
	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	public static final int CLOSE_MENU = 4;
	/**
	 * Created in onCreate and started from onResume only while still in state NEW; onPause
	 * interrupts it and sets it to null, and asyncSanityCheck only posts its popup while this
	 * field is non-null.
	 */
	private Thread asyncSanityChecker;
	/**
	 * Written on the UI thread in onResume and onPause, and read from the sanity-check thread to
	 * decide whether a popup may be shown.
	 */
	private boolean onForeground = false;
	private PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Held by the UI-thread runnable that hands Constant.ComponentParams to the service component.
	 */
	private Object callMutex = new Object();
	private UserInfoStatus _userStatus;
	private ServiceComponent _serviceComponent;
	private ProgressWebView _webview;
	/**
	 * Set and cleared by _Dialconnection and null until binding completes, so onClick and
	 * onActivityResult check it before each call.
	 */
	private IDialService dialService;
	/**
	 * Whether the user status and component params have been pushed to the dial service;
	 * onActivityResult resets it when the session type changes, so the next click sends them
	 * again.
	 */
	private boolean initParam;
	
	NetManagement _netManagement ;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evcs_main); // 主页的界面
		SipConfigManager.setPreferenceIntegerValue(getBaseContext(), "log_level", 1);
		initParam = false;
		_netManagement = NetManagement.getNetManagement(this);
		// The status object is shared through Constant, so every field written here is seen by any
		// other code that reads Constant._userStatus.
		_userStatus = Constant._userStatus;
		_userStatus._UserID = FDSharedPreferencesUtil.get(this, "anzuo",
				"UserID");
		_userStatus._MAC = FDSharedPreferencesUtil.get(this, "anzuo", "MAC");
		// An empty ID or "0" means unregistered. autoRegist only sends a request, so the rest of
		// onCreate still sees the old ID; registHandler fills it in later.
		if (_userStatus._UserID.equals("") || _userStatus._UserID.equals("0")) {
			autoRegist();
		}
		_userStatus._Phone = FDSharedPreferencesUtil.get(this, "anzuo", "Phone");
		// If the flag is "yes", the stored type is used, and an empty or non-numeric value such as
		// "abc" falls back to 1. Any other flag forces type 0.
		String checkRegist = FDSharedPreferencesUtil.get(this, "anzuo", "regist");
		if(checkRegist.equals("yes")){
			String sessionType = FDSharedPreferencesUtil.get(this, "anzuo", "sessionType");
			if(sessionType.isEmpty()){
				_userStatus._SessionType = 1;
			}else{
				try{
					_userStatus._SessionType = Integer.parseInt(sessionType);
				}	catch (NumberFormatException e1) {
					_userStatus._SessionType = 1;
				}
			}
			
		} else {
			_userStatus._SessionType = 0;
		}	
		// Asks for phone registration only when the regist flag was never stored, no phone is
		// saved, and a valid user ID already exists.
		if(checkRegist.equals("") && _userStatus._Phone.equals("") && !_userStatus._UserID.equals("") && !_userStatus._UserID.equals("0")){
			Showregist(_userStatus._UserID);
		}

		if ( _userStatus._SessionType == 0){
			startSip();
		}

		initComponents();
		// Fetches component params only for a valid ID; otherwise registHandler calls
		// componentInit after registration succeeds.
		if(!_userStatus._UserID.isEmpty()&&!_userStatus._UserID.equals("0")){
			componentInit(_userStatus._UserID);
		}
		asyncSanityChecker = new Thread() {
			public void run() {
				asyncSanityCheck();
			};
		};
		
		// DialService is started here but bound in onResume, and its binder reaches dialService
		// through _Dialconnection.
		final Thread thread = new Thread(){
			@Override
			public void run(){
				//安卓用线程启动service
				Intent intent = new Intent(SipHome.this,DialService.class);
				startService(intent);
				super.run();
			}
		};
		thread.start();	
	}

	private void startSip() {
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", false);
		Log.d(THIS_FILE, "WE CAN NOW start SIP service");
		startSipService();
	}

	/**
	 * Runs on asyncSanityChecker. A popup is posted only if this is a nightly build, Wi-Fi is
	 * connected, the user has not opted out, the last check is over half a day old and the
	 * activity is in the foreground. Example: lastCheck 0 and current 50,000,000 ms gives
	 * 50,000,000 − 43,200,000 = 6,800,000 > 0, so it checks.
	 */
	private void asyncSanityCheck() {
		// We want to check on a separated thread that should never ask for UI
		// thread
		// Check if we are running nightly build
		if (NightlyUpdater.isNightlyBuild(this)) {
			Log.d(THIS_FILE, "Sanity check : we have a nightly build here");
			// As we have a nightly build, we would like to alert user

			// ONLY check if user have wifi
			ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityService.getActiveNetworkInfo();

			if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI) {
				NightlyUpdater nu = new NightlyUpdater(this);

				if (!nu.ignoreCheckByUser()) {
					long lastCheck = nu.lastCheck();
					long current = System.currentTimeMillis();
					if ((current - AlarmManager.INTERVAL_HALF_DAY) > lastCheck) {
						if (onForeground) {
							// Check and alert user
							// We can use ui-thread to show the popup cause it
							// must be currently in foreground
							NightlyUpdater.UpdaterPopupLauncher ru = nu.getUpdaterPopup(false);
							if (ru != null && asyncSanityChecker != null) {
								runOnUiThread(ru);
							}
						}
					}
				}
			}
		}
	}

	private void startSipService() {
		Thread t = new Thread("StartSip") {
			public void run() {
				// Setting the package keeps the intent inside this app, and the outgoing_activity
				// extra names this activity as the requester, as disconnect does for the
				// unregister broadcast.
				Intent serviceIntent = new Intent("com.quavador.service.SipService");
				serviceIntent.setPackage(SipHome.this.getPackageName());
				serviceIntent.putExtra("outgoing_activity", new ComponentName(SipHome.this, SipHome.class));
				startService(serviceIntent);

			};
		};

		t.start();
	}
	
	@Override
	protected void onPause() {
		Log.d(THIS_FILE, "On Pause SIPHOME");
		onForeground = false;
		if (asyncSanityChecker != null && asyncSanityChecker.isAlive()) {
			asyncSanityChecker.interrupt();
			asyncSanityChecker = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(THIS_FILE, "On Resume SIPHOME");
		super.onResume();
		// Start mode 1 is broadcast on every resume; onStop broadcasts 0 unless the dial service
		// reports its socket service running.
		_userStatus._startMode = 1;
		sendPhoneMode(_userStatus._startMode);
		onForeground = true;
		// The sanity check only alerts in the foreground, so it starts here, once.
		if (asyncSanityChecker != null && asyncSanityChecker.getState() == Thread.State.NEW) {
			asyncSanityChecker.start();
		}
		Intent dialServiceIntent = new Intent(SipHome.this,DialService.class);
		// The binding completes asynchronously, so dialService stays null until onServiceConnected
		// runs; unbinding happens only in onDestroy.
		bindService(dialServiceIntent, _Dialconnection, BIND_AUTO_CREATE);
	}

	
	@Override
	protected void onDestroy() {
		// Only type-0 sessions started SIP, so only they unregister here; passing false leaves
		// finishing to the normal lifecycle.
		if ( _userStatus._SessionType == 0){
			disconnect(false);
		}
		try {
			unbindService(_Dialconnection);
		} catch (Exception e) {
			Log.w(THIS_FILE, "Unable to un bind", e);
		}
		
		super.onDestroy();
		Log.d(THIS_FILE, "---DESTROY SIP HOME END---");
	}

	// 创建上方菜单结构
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, CLOSE_MENU, 0, R.string.menu_disconnect).setIcon(R.drawable.ic_lock_power_off)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	// 上方菜单动作
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		switch (item.getItemId()) {
		case CLOSE_MENU:
			Log.d(THIS_FILE, "CLOSE");
			disconnect(true);
			done = true;
			break;
		}
		// Unmatched items are left to the superclass.
		return done ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Records has_been_quit and broadcasts the unregister request. With quit true, it also
	 * broadcasts the stop message to the dial service and finishes the activity.
	 */
	private void disconnect(boolean quit) {
		Log.d(THIS_FILE, "True disconnection...");
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
		Intent intent = new Intent("com.quavador.service.ACTION_OUTGOING_UNREGISTER");
		intent.putExtra("outgoing_activity", new ComponentName(this, SipHome.class));
		sendBroadcast(intent);
		if (quit) {
			sendStopDialService();
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if( dialService != null){
			try {
				// A running socket service leaves start mode untouched. A RemoteException or a
				// null dialService falls through to broadcasting 0.
				if ( dialService.SocketServiceIsRunning() ) {
					return;
				}
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		_userStatus._startMode = 0;
		sendPhoneMode(_userStatus._startMode);
	}

	// 初始化界面
	@SuppressLint("SetJavaScriptEnabled")
	private void initComponents() {
		
		_webview = (ProgressWebView) findViewById(R.id.home_info);
		WebSettings setting = _webview.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setDefaultTextEncodingName("UTF-8");
		_webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);	
		_webview.loadUrl("file:///android_asset/loading.html");	
		 
		_webview.loadUrl(Constant.ShowEVCSInfo);
		
		_webview.setWebViewClient(new WebViewClient(){     
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is opened in ShowWebInfo instead of this view
			Intent intent = new Intent();
			intent.putExtra("webShowUrl",url);
			intent.setClass(SipHome.this, ShowWebInfo.class);
			startActivity(intent);
			
			// Returning true stops this WebView from loading the URL itself.
			return true;
			    
			}     
		});
		_serviceComponent = (ServiceComponent) findViewById(R.id.service_component);
		View user_info = findViewById(R.id.main_user_info);
		// Four columns; clicks on the component's buttons reach this activity's onClick.
		_serviceComponent.setColumns(4);
		_serviceComponent.setOnClickListener(this);
		user_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SipHome.this, UserInfo.class);
				SipHome.this.startActivityForResult(intent, USER_INFO);
			}
		});
		 
		user_info.getBackground().setAlpha(255);

		user_info.setOnTouchListener(_TouchListener);
		
		
	}
	
	/**
	 * Dims the background to alpha 100 on press and restores 255 on release. Returning false lets
	 * the click listener still fire.
	 */
	private View.OnTouchListener _TouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setAlpha(100);
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				v.getBackground().setAlpha(255);
			}
			return false;
		}
	};


	private ServiceConnection _Dialconnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			dialService = IDialService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			dialService = null;
		}
	};

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread. resV keeps the last
	 * usable reply: a null or "null" obj leaves the previous value in place.
	 */
	@SuppressLint("HandlerLeak") Handler registHandler = new Handler(){
		private String resV;
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj != null && !msg.obj.equals("null")){
				resV = (String) msg.obj;
			}
			switch(msg.what){
			case NetManagement.RESULT_OK:

				// The reply must be a JSON object with UserID. Both the ID and the MAC captured by
				// autoRegist are saved, but an ID of "0" triggers no further requests.
				JSONObject json = StringUtil.getJsonObject(resV);
				if(json != null){
					try {
						String userID = json.getString("UserID");
						FDSharedPreferencesUtil.save(SipHome.this,"anzuo","UserID",userID);
						FDSharedPreferencesUtil.save(SipHome.this,"anzuo","MAC",_userStatus._MAC);
						_userStatus._UserID = userID;
						if(!userID.equals("0")){
							componentInit(userID);
							Showregist(userID);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			
		}
		
	};
	@SuppressLint("HandlerLeak")
	Handler paramHandler = new Handler(){
		private String resV;
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj != null && !msg.obj.equals("null")){
				resV = (String) msg.obj;
			}
			switch(msg.what){
			case NetManagement.RESULT_OK:
				JSONObject json = StringUtil.getJsonObject(resV);
				if(json != null){
					// The shared list is cleared before parsing. A JSONException partway leaves it
					// partly filled and the component is not updated.
					Constant.ComponentParams.clear();
					try {
						JSONArray JsonArr = json.getJSONArray("InitFun");
						for(int i =0 ; i < JsonArr.length() ; i++){
							// Each element must have all four keys, or getString throws and ends
							// the loop.
							String AccessCode = JsonArr.getJSONObject(i).getString("AccessCode");
							String Perfix = JsonArr.getJSONObject(i).getString("Perfix");
							String AppDisplay = JsonArr.getJSONObject(i).getString("AppDisplay");
							String IconUrl = JsonArr.getJSONObject(i).getString("IconUrl");
							InitFun intfun = new InitFun(AccessCode, Perfix, AppDisplay, IconUrl);
							Constant.ComponentParams.add(intfun);
						}
						// The Thread object is only used as a Runnable. Since this handler already
						// runs on the UI thread, runOnUiThread executes it at once.
						runOnUiThread(new Thread(){
							public void run(){
								synchronized (callMutex) {
									_serviceComponent.setParams(Constant.ComponentParams);
								}						
							}
						});
						
					} catch (JSONException e) {
						e.printStackTrace();
					}		
				}
				break;
			}	
			
		}
		
	};
	
	private void Showregist(String userID){
		Intent intent = new Intent();
		intent.setClass(SipHome.this, RegistActivity.class);
		intent.putExtra("userID", userID);
		startActivityForResult(intent, REGIEST_PHONE);
	}

	@Override
	@SuppressLint("ShowToast")
	public void onClick(View v) {
		// The view is disabled while dispatching and re-enabled on every exit path.
		v.setEnabled(false);
		if(_userStatus._UserID.equals("") || _userStatus._UserID.equals("0")){
			Toast.makeText(this, getString(R.string.registered_failed),3000).show();
			v.setEnabled(true);
			return;
		} 

		if (dialService == null) {
			v.setEnabled(true);
			return;
		}
		
		try {
			// The first click after binding, or after a session-type change, pushes the status and
			// params before the socket call.
			if (!initParam) {
				dialService.SetUsetStatus(_userStatus);
				dialService.setComponentParam(Constant.ComponentParams);
				initParam = true;
			}
			dialService.AsyncExecServiceSocket();
			// Only paramButton views carry an access code and prefix; other views only trigger the
			// socket call.
			if (v instanceof paramButton) {
				_userStatus._CurAccessCode = ((paramButton) v).getAccessCode();
				_userStatus._CurPrefix = ((paramButton) v).getPerfix();
				dialService.setCurAccessCode(_userStatus._CurAccessCode, _userStatus._CurPrefix);
			}
			v.setEnabled(true);
		} catch (RemoteException e) {
			e.printStackTrace();
			v.setEnabled(true);
		}						
	}
	// Registers the device by IMEI and MAC
	private void autoRegist(){
		// The reply goes to registHandler. The MAC is kept in _userStatus now but saved to
		// preferences only on a successful reply.
		String IMEI = StringUtil.getDeviceID(this);
		_userStatus._MAC = StringUtil.getLocalMacAddressFromIp(this);
		String[] keys = new String[] { "IMEI", "MAC" };
		String[] values = new String[] { IMEI, _userStatus._MAC };
		_netManagement.getString(registHandler,keys,values,Constant.RegisterURL,
				getString(R.string.registration_submitted));
	}
	
	/**
	 * The reply goes to paramHandler, which rebuilds Constant.ComponentParams.
	 */
	private void componentInit(String userID){
		String[] key = new String[] { "UserID"};
		String[] values = new String[] {userID};
		_netManagement.getString(paramHandler,key,values,Constant.ComponentParam,
		getString(R.string.information_submitted));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case USER_INFO:
			case REGIEST_PHONE:
				// The result carries phone, user ID and session type, defaulting to 1, and a
				// stored regist flag of "no" forces 0. Example: going from 1 to 0 skips
				// disconnect, sets 0, starts SIP and tells the service. Going from 0 to 1
				// unregisters first.
				if(resultCode == RESULT_OK){
					_userStatus._Phone = data.getStringExtra("UserPhone");
					_userStatus._UserID = data.getStringExtra("UserID");
					int sessionType = data.getIntExtra("SessionType", 1);
					String reg = FDSharedPreferencesUtil.get(this, "anzuo", "regist");
					if(reg.equals("no")){
						sessionType = 0;
					}
					if(sessionType != _userStatus._SessionType){
						if ( _userStatus._SessionType == 0){
							disconnect(false);
						}
						_userStatus._SessionType = sessionType;
						 if ( _userStatus._SessionType == 0){
							startSip();
						}
						initParam = false;
						if ( dialService != null ) {
						
							try {
								dialService.SetSessionType( sessionType );
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						
						}
					}
					
				}
				break;
			}
	}
	
	
	public interface ViewPagerVisibilityListener {
		void onVisibilityChanged(boolean visible);                                                        
	}
	
	/**
	 * Both send methods broadcast action "Message" with the serialized bytes under "receiveData";
	 * an IOException while serializing means nothing is sent.
	 */
	private void sendPhoneMode(int status){
		MessagePhoneMode PhoneMode = new MessagePhoneMode();
		
		PhoneMode.set_status(status);
		
		Intent intent = new Intent();
		intent.setAction("Message");
		try {
			intent.putExtra("receiveData", PhoneMode.serialize());
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Called only from disconnect(true), and uses the same broadcast channel as sendPhoneMode.
	 */
	private void sendStopDialService() {
		MessageStopDialService stopService = new MessageStopDialService();
		
		Intent intent = new Intent();
		intent.setAction("Message");
		try {
			intent.putExtra("receiveData", stopService.serialize());
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
