/*
 * Runs a background Android service that turns an outgoing call to a configured service number
 * into a server session held by SocketService, then follows that session through the messages
 * broadcast back. onCreate loads a UserInfoStatus from shared preferences, requests the list of
 * service numbers, binds the socket service (and the SIP service in session type 0) and registers
 * the receivers. An intercepted outgoing call or the AIDL binder starts a PageTask, which starts
 * the socket session. DataReceiver then reacts to each message type by queuing replies on
 * Constant.queue, updating _userStatus, dialing, saving a VoIP account or stopping the session.
 * The status object, the service-number list and the bindings are shared by the receivers, the
 * binder, the timers and the background task.
 */
package com.quavador.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.anzuo.util.GpsService;
import com.quavador.anzuo.util.NetManagement;
import com.quavador.anzuo.util.StringUtil;
import com.quavador.anzuo.util.pingTimer;
import com.quavador.anzuo.util.voipAccount;
import com.quavador.api.IDialService;
import com.quavador.api.ISipService;
import com.quavador.api.InitFun;
import com.quavador.api.OnlocationDateListener;
import com.quavador.api.SipProfile;
import com.quavador.api.UserInfoStatus;
import com.quavador.evcs.R;
import com.quavador.messageSpec.MessageCall;
import com.quavador.messageSpec.TypeOfMessage;
import com.quavador.messageSystem.MessageConnectError;
import com.quavador.ui.incall.InCallActivity;
import com.quavador.utils.PreferencesProviderWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location updates through updateLocation, which only stores the latest fix for the next
 * call-start message.
 */
public class DialService extends Service implements OnlocationDateListener {
    private final static String THIS_FILE = "DialService";

    /**
     * Set by _socketConnection when SocketService connects and cleared on disconnect; null until
     * the asynchronous binding completes.
     */
    private SocketService _serviceBinder;
    /**
     * AIDL proxy of the SIP service, set and cleared by _connection; placing a VoIP call needs it
     * non-null.
     */
    private ISipService service;
    private PreferencesProviderWrapper prefProviderWrapper;

    private DataReceiver _dataReceiver;
    /**
     * Service numbers with their prefixes, filled by paramHandler from the server reply or
     * replaced wholesale through the binder; Constant.isSerivcePhone matches dialed numbers
     * against it.
     */
    private List<InitFun>_ComponentParams;
    /**
     * Latest location, taken from GpsService.getLocation when a session starts and then from
     * updateLocation; it may stay null, which latLongString turns into zeros.
     */
    private Location _location;
    private GpsService _gpsService;
    /**
     * Session state shared across receivers, timers, the background task and binder clients;
     * SetUsetStatus can swap in another object, after which all code here uses that one.
     */
    private UserInfoStatus _userStatus;
    private pingTimer _pingTimer;
    /**
     * Guards placing a call from the account-change receiver.
     */
    private Object callMutex = new Object();
    /**
     * VoIP account saved from the call-start response in session type 0; placeCallWithOption reads
     * its id and _callStateReceiver checks that it is active.
     */
    private SipProfile mCurAccount = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(THIS_FILE, "start DialService");
        prefProviderWrapper=new PreferencesProviderWrapper(this);
        if (_userStatus == null) {
            _userStatus = new UserInfoStatus();
            // Start mode 0 is the mode in which an intercepted outgoing call starts the session.
            _userStatus._startMode = 0;
            _userStatus._UserID = FDSharedPreferencesUtil.get(this, "anzuo", "UserID");
            _userStatus._MAC = FDSharedPreferencesUtil.get(this, "anzuo", "MAC");
            _userStatus._Phone = FDSharedPreferencesUtil.get(this, "anzuo", "Phone");
            // Session type comes from the registration flag: not registered gives 0, registered
            // reads the stored type, with an empty or non-numeric value falling back to 1, e.g.
            // "abc" gives 1 and "0" gives 0.
            if (FDSharedPreferencesUtil.get(this, "anzuo", "regist").equals("yes")) {
                String sessionType = FDSharedPreferencesUtil.get(this, "anzuo", "sessionType");
                if (sessionType.isEmpty()) {
                    _userStatus._SessionType = 1;
                } else {
                    try {
                        _userStatus._SessionType = Integer.parseInt(sessionType);
                    } catch (NumberFormatException e) {
                        _userStatus._SessionType = 1;
                    }
                }
            } else {
                _userStatus._SessionType = 0;
            }
        }

        // Account broadcasts go to _callStateReceiver, which places the pending VoIP call once the
        // saved account is active.
        registerInternalReceiver(_callStateReceiver, new IntentFilter("com.quavador.service.ACCOUNT_CHANGED"));
        registerInternalReceiver(_callStateReceiver, new IntentFilter("com.quavador.service.ACCOUNT_DELETED"));
        // The SIP service is only needed for session type 0; PageTask binds it later if the type
        // changes to 0 before a session starts.
        if (_userStatus._SessionType == 0)
            bindService(new Intent(this, SipService.class), _connection, Context.BIND_AUTO_CREATE);

        // componentInit sends the request asynchronously; the list stays empty until paramHandler
        // receives the reply, so outgoing calls made before then match no service number.
        if (_ComponentParams == null) {
            _ComponentParams = new ArrayList<InitFun>();
            componentInit(_userStatus._UserID);
        }

        IntentFilter mFilter = new IntentFilter();
        // Outgoing-call broadcasts carry the dialed number that _DialReceiver checks against the
        // service numbers.
        mFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        // 注册BroadcastReceiver
        registerReceiver(_DialReceiver, mFilter);

        // Results arrive as "Message" broadcasts whose receiveData extra DataReceiver
        // deserializes.
        _dataReceiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Message");
        registerInternalReceiver(_dataReceiver, filter);

        // Binding is asynchronous; _serviceBinder stays null until _socketConnection runs, so a
        // call intercepted right after creation finds no running session and PageTask only shows
        // serviceBinderNull.
        bindtoService();
        // Started on a successful call-start response and stopped on call end or connection error.
        _pingTimer = new pingTimer(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases both bindings and all three receivers from onCreate; the socket binding always
        // exists, the SIP one may not.
        unbindService(_socketConnection);
        try {
            unbindService(_connection);
        } catch (IllegalArgumentException e) {
            // _connection is bound in VoIP mode only
        }
        unregisterReceiver(_DialReceiver);
        unregisterReceiver(_dataReceiver);
        unregisterReceiver(_callStateReceiver);
        stopGps();
    }

    /** The location updates end with the session that asked for them. */
    private void stopGps() {
        // Copied to a local so a concurrent null from EndDelayTimer's timer thread cannot land
        // between the check and the stop call.
        GpsService gps = _gpsService;
        if (gps != null) {
            gps.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the session controls through the IDialService stub below.
        return binder;
    }

    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (API 33) these app-internal receivers are registered as not exported so
        // broadcasts from other apps are not delivered; older versions lack the flag and use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Opens the in-call screen after Constant._TimerInCallDelay milliseconds on a new Timer
     * thread; used when the call-start response arrives in start mode 0. Each call creates its own
     * Timer.
     */
    public void  delayedStartIncallActivity(final String phone){
        Timer t=new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                StartIncallActivity(phone);
            }
        }, Constant._TimerInCallDelay);
    }

    /**
     * The SessionType extra is always 1 here, whatever _userStatus holds; FLAG_ACTIVITY_NEW_TASK
     * is required because a Service, not an Activity, starts the screen.
     */
    private void StartIncallActivity(String phone) {
        Intent intent = new Intent(this, InCallActivity.class);
        intent.putExtra("SessionType", 1);
        intent.putExtra("phone", phone);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Log.d(THIS_FILE, "startIncall On in");
    }

    /**
     * Intercepts outgoing calls only when a phone number is stored; all other broadcasts just log
     * the current call state.
     */
    private BroadcastReceiver _DialReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL) && !_userStatus._Phone.isEmpty()) {
                String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // A null prefix means the dialed number is not one of the service numbers, and the
                // call is left alone.
                String Perfix = Constant.isSerivcePhone(number, _ComponentParams);
                if (number == null || Perfix == null)  return;
                Log.d(THIS_FILE, number);
                // A session starts here only in start mode 0, or in mode 2 with session type 0,
                // and only if none is running; the dialed number and its prefix are kept for the
                // call-start message and the later VoIP call.
                if (_userStatus._startMode == 0
                        || (_userStatus._startMode == 2 && _userStatus._SessionType == 0)) {
                    if (ServiceIsRunning() == false) {
                        _userStatus._CurAccessCode = number;
                        _userStatus._CurPrefix = Perfix;
                        // Resets the reconnect budget counted by TYPE_CONNECTERROR.
                        _userStatus._ReconCount = 0;
                        PageTask task = new PageTask();
                        task.execute();
                    }
                }
            } else
                switch (tManager.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.d(THIS_FILE, "CALL_STATE_RINGING");
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.d(THIS_FILE, "CALL_STATE_OFFHOOK");
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.d(THIS_FILE, "CALL_STATE_IDLE");
                }
        }
    };

    /**
     * Holds the binding to SocketService; _serviceBinder follows its connect and disconnect
     * callbacks.
     */
    private ServiceConnection _socketConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(THIS_FILE, "serviceConnect");
            // The cast to SocketService.MyBinder works for the in-process binding made by
            // bindtoService.
            _serviceBinder = ((SocketService.MyBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(THIS_FILE, "disconnected");
            _serviceBinder = null;
        }
    };

    private void bindtoService() {
        Intent bindIntent = new Intent(this, SocketService.class);
        bindService(bindIntent, _socketConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean ServiceIsRunning() {
        // before the socket service's connection comes, no session runs
        return _serviceBinder != null && _serviceBinder.get_isRunning();
    }

    /**
     * Shuts the socket session down only when one runs, so the several end paths that call this do
     * nothing extra when it is already stopped.
     */
    private void ServiceStop() {
        if (ServiceIsRunning() == true) {
            _serviceBinder.shutdown();
        }
    }

    /**
     * Answers the calling notification with the current SessionID, status 2 and the sno of the
     * message that completed the handshake, added to the same Constant.queue as the other outgoing
     * MessageCall objects.
     */
    private void sendCallIngNotifyRes(int sno) {
        String[] values = {_userStatus._SessionID};
        String CallMsg = StringUtil.getJsonString(Constant.SessionKey, values);
        MessageCall callMeg = new MessageCall(TypeOfMessage.TYPE_CALLINGNOTIFYREG);
        callMeg.set_status(2);
        callMeg.set_sno(sno);
        callMeg.set_Json(CallMsg);
        Constant.queue.add(callMeg);
    }

    /**
     * Starts a session off the main thread. In session type 0 it first binds the SIP service if
     * not yet connected and calls voipAccount.delAllAccount before a new account is saved from the
     * call-start response.
     */
    private class PageTask extends AsyncTask {
        protected Object doInBackground(Object... param) {
            if (_userStatus._SessionType == 0) {
                if (service == null) {
                    bindService(new Intent(DialService.this, SipService.class), _connection, Context.BIND_AUTO_CREATE);
                }
                voipAccount.delAllAccount(DialService.this);
            }
            // Without a socket binding nothing starts and only a toast reports it; the status
            // fields set by the caller stay as they are.
            if (_serviceBinder != null) {
                Log.d(THIS_FILE, "Pask scoket");
                _serviceBinder.startup();
            } else
                // a toast needs the main thread's looper
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "serviceBinderNull", Toast.LENGTH_LONG).show();
                    }
                });
            return null;
        }
    }

    /**
     * Receives the reply to componentInit's request on the main thread, whose looper this Handler
     * was created on.
     */
    @SuppressLint("HandlerLeak")
    Handler paramHandler = new Handler() {
        private String resV;

        // resV keeps the last payload that is neither null nor the text "null", so a message
        // without payload is parsed against the previous one.
        public void handleMessage(Message msg) {
            if (msg.obj != null && !msg.obj.equals("null"))
                resV = (String) msg.obj;
            switch (msg.what) {

                case NetManagement.RESULT_OK: // message接收到的消息
                    JSONObject json;
                    if ((json = StringUtil.getJsonObject(resV)) != null) {
                        // The old list is cleared before parsing; if an entry lacks a key, the
                        // entries parsed before it remain and the rest are dropped.
                        _ComponentParams.clear();
                        JSONArray JsonArr;
                        try {
                            // Each InitFun entry needs AccessCode, Perfix, AppDisplay and IconUrl
                            // strings; a missing key throws JSONException.
                            JsonArr = json.getJSONArray("InitFun");
                            for (int i = 0; i < JsonArr.length(); i++) {
                                String AccessCode = JsonArr.getJSONObject(i).getString("AccessCode");
                                String Perfix = JsonArr.getJSONObject(i).getString("Perfix");
                                String AppDisplay = JsonArr.getJSONObject(i).getString("AppDisplay");
                                String IconUrl = JsonArr.getJSONObject(i).getString("IconUrl");
                                InitFun intfun = new InitFun(AccessCode, Perfix, AppDisplay, IconUrl);
                                _ComponentParams.add(intfun);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
            }
        }
    };

    /**
     * Asks the server for this user's service numbers keyed by UserID; the reply goes to
     * paramHandler.
     */
    private void componentInit(String number) {
        String key[] = {"UserID"};
        String values[] = {number};
        NetManagement.getNetManagement(this).getString(paramHandler, key, values, Constant.ComponentParam, null);
    }

    /**
     * Handles each session message by type and is where session state changes; it runs on the main
     * thread, so it shows toasts and starts activities directly.
     */
    private class DataReceiver extends BroadcastReceiver {
        @SuppressLint("ShowToast")
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(THIS_FILE, "receiveData");
            Bundle bundle = intent.getExtras();
            byte[] data = bundle.getByteArray("receiveData");
            Constant.writeLog("DialService", data);
            com.quavador.messageBase.Message msg = null;
            int sno = 0;
            try {
                // A deserialize failure shows the error and leaves msg null, and the message is
                // then dropped.
                msg = com.quavador.messageBase.Message.deserialize(data);
                sno = msg.get_sno();
            } catch (IOException e) {
                Toast.makeText(getApplication(), e.getMessage(), 3000).show();
            }
            String ReString = "";
            // The trimmed return text is parsed as JSON by the call-start response branch.
            if (msg != null)
                ReString = msg.get_returnMsg().trim();
            if (msg == null)
                return;
            switch (msg.getType()) {
                case TypeOfMessage.TYPE_CONNECTED: // socket connected
                    // A connection while a call is still marked active is a reconnect: the server
                    // gets the old SessionID instead of a new call start.
                    if (_userStatus._CallStatus) {
                        String[] values = {_userStatus._SessionID};
                        String ReconnectMsg = StringUtil.getJsonString(Constant.SessionKey, values);
                        MessageCall reconnect = new MessageCall(TypeOfMessage.TYPE_RECONNENT);
                        reconnect.set_Json(ReconnectMsg);
                        Constant.queue.add(reconnect);
                    } else {
                        // A new session stops any previous GpsService, starts a fresh one and
                        // registers this service for its location updates.
                        stopGps();
                        _gpsService = new GpsService(DialService.this);
                        _gpsService.setLocationDate(DialService.this);
                        _location = _gpsService.getLocation();
                        // Start mode 0 always reports session type 1; other modes report the
                        // stored type, e.g. mode 2 with type 0 sends "0".
                        int SessionType = 1;
                        if (_userStatus._startMode != 0) {
                            SessionType = _userStatus._SessionType;
                        }
                        Log.v(THIS_FILE, "startMode:" + _userStatus._startMode);
                        // Values pair in order with Constant.CallStartKey: user, phone, dialed
                        // access code, fixed fields, MAC, session type, app version, local socket
                        // address and the location string.
                        String[] values = {_userStatus._UserID, _userStatus._Phone, _userStatus._CurAccessCode, "2", _userStatus._MAC,
                                "1", "0", Integer.toString(SessionType), StringUtil.getVersion(context), _serviceBinder.getLocalAddress(),
                                latLongString(_location)};
                        String CallStartMsg = StringUtil.getJsonString(Constant.CallStartKey, values);
                        Log.v(THIS_FILE, CallStartMsg);
                        MessageCall callStart = new MessageCall(TypeOfMessage.TYPE_CALLSTART);
                        callStart.set_Json(CallStartMsg);
                        callStart.set_status(1);
                        Constant.queue.add(callStart);
                    }
                    // Any successful connection resets the reconnect budget.
                    _userStatus._ReconCount = 0;
                    break;
                // The socket dropped: the server gets a call end for the current SessionID, local
                // session fields are cleared, and EndDelayTimer finishes the shutdown.
                case TypeOfMessage.TYPE_CONNECTEDEND: // socket connection ended
                    Log.e(THIS_FILE, "system CONNECTEDEND");
                    _userStatus._IncallStart = false;
                    String[] values = {_userStatus._SessionID};
                    String CallEndMsg = StringUtil.getJsonString(Constant.SessionKey, values);
                    Log.d(THIS_FILE, CallEndMsg);
                    MessageCall callEnd = new MessageCall(TypeOfMessage.TYPE_CALLEND);
                    callEnd.set_Json(CallEndMsg);
                    Constant.queue.add(callEnd);
                    _userStatus._SessionID = "";
                    _userStatus._VoipNo = "";
                    _userStatus._CurUrl = "file:///android_asset/loading.html";
                    if (_userStatus._SessionType == 0)
                        voipAccount.delAllAccount(context);
                    EndDelayTimer();
                    break;
                // CALLINGNOTIFY and INCALLSTART form a handshake: whichever arrives second sends
                // the reply and clears both flags, so one reply goes out in either order.
                case TypeOfMessage.TYPE_CALLINGNOTIFY:
                    _userStatus._CallIngNotify = true;
                    // Start mode 1, or mode 2 with session type 1, opens the in-call screen here
                    // rather than from the call-start response.
                    if ((_userStatus._startMode == 1)
                            || (_userStatus._startMode == 2 && _userStatus._SessionType == 1)) {
                        StartIncallActivity(_userStatus._CurAccessCode);
                    }
                    if (_userStatus._IncallStart == true) {
                        sendCallIngNotifyRes(sno);
                        _userStatus._IncallStart = false;
                        _userStatus._CallIngNotify = false;
                    }
                    Log.v(THIS_FILE, "CallIngNotify " + _userStatus._startMode);
                    break;
                case TypeOfMessage.TYPE_INCALLSTART:
                    _userStatus._IncallStart = true;
                    if (_userStatus._CallIngNotify) {
                        sendCallIngNotifyRes(sno);
                        _userStatus._IncallStart = false;
                        _userStatus._CallIngNotify = false;
                    }
                    break;
                case TypeOfMessage.TYPE_CALLSTARTRES: // call start response
                    // Status 1 is success; 2, 3, 4 and 9 each show their own failure text and stop
                    // the session; any other status is ignored.
                    switch (msg.get_status()) {
                        case 1: {
                            JSONObject json;
                            if ((json = StringUtil.getJsonObject(ReString)) != null) {
                                try {
                                    String SessionID = json.getString("SessionID");
                                    _userStatus._SessionID = SessionID;
                                    _userStatus._CallStatus = true;
                                    // Start mode 0 began from the intercepted outgoing call, so
                                    // only the in-call screen is shown; other modes place the call
                                    // here: type 1 dials the access code through ACTION_CALL, type
                                    // 0 saves the returned VoIP credentials and the account-change
                                    // broadcast then places the SIP call.
                                    if (_userStatus._startMode == 0) {
                                        delayedStartIncallActivity(_userStatus._CurAccessCode);
                                        Log.v(THIS_FILE, "phone");
                                    } else {
                                        if (_userStatus._SessionType == 1) {
                                            Intent phoneIntent = new Intent("android.intent.action.CALL",
                                                    Uri.parse("tel:" + _userStatus._CurAccessCode));
                                            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(phoneIntent);
                                            Log.v(THIS_FILE, "phone");
                                        } else if (_userStatus._SessionType == 0) {
                                            String VoipNo = json.getString("VoipNo");
                                            String pwd = json.getString("Pwd");
                                            String VoipIP = json.getString("VoipIP");
                                            String VoipPort = json.getString("VoipPort");
                                            _userStatus._VoipNo = VoipNo;
                                            mCurAccount = voipAccount.saveAccount(context, VoipNo, pwd, VoipIP, VoipPort);
                                        }
                                    }
                                    // Pinging starts for every successful start response, in any
                                    // mode.
                                    _pingTimer.startTimer();
                                } catch (JSONException e) {
                                    Log.v(THIS_FILE, "save exception");
                                    _userStatus._CallStatus = false;
                                    Toast.makeText(getApplication(), e.getMessage(), 3000).show();
                                }
                            }
                            break;
                        }
                        case 2: {
                            Toast.makeText(getApplication(), getString(R.string.telephone_call_state), 3000).show();
                            Log.e(THIS_FILE, "call stop");
                            ServiceStop();
                            break;
                        }
                        case 3: {
                            Toast.makeText(getApplication(), getString(R.string.Login_failed_registration), 3000).show();
                            Log.e(THIS_FILE, "call regist fall");
                            ServiceStop();
                            break;
                        }
                        case 4: {
                            Toast.makeText(getApplication(), getString(R.string.Login_failed_version), 3000).show();
                            Log.e(THIS_FILE, "call version fall");
                            ServiceStop();
                            break;
                        }

                        case 9: {
                            Toast.makeText(getApplication(), getString(R.string.Login_failed_send), 3000).show();
                            Log.e(THIS_FILE, "call other fall");
                            ServiceStop();
                            break;
                        }
                    }
                    break;
                // The server confirmed the end: the socket stops, accounts are deleted in type 0,
                // session fields reset, and pinging stops.
                case TypeOfMessage.TYPE_CALLENDRES:
                    Log.e(THIS_FILE, "CALLENDRES");
                    ServiceStop();
                    if (_userStatus._SessionType == 0)
                        voipAccount.delAllAccount(context);
                    _userStatus._SessionID = "0";
                    _userStatus._VoipNo = "";
                    _userStatus._CurUrl = "file:///android_asset/loading.html";
                    _pingTimer.stopTimer();
                    _userStatus._CallStatus = false;
                    Toast.makeText(getApplication(), getString(R.string.end_call), 3000).show();
                    break;
                case TypeOfMessage.TYPE_CONNECTERROR: // connection error
                    MessageConnectError disconnect = (MessageConnectError) msg;
                    Toast.makeText(getApplication(), disconnect.err_msg, 3000).show();
                    _pingTimer.stopTimer();
                    // A retry starts while fewer than three errors are counted and no session
                    // runs; the count grows on every error, so at counts 0, 1 and 2 a new PageTask
                    // runs and from 3 on none does, until TYPE_CONNECTED resets it.
                    if (_userStatus._ReconCount < 3 && ServiceIsRunning() == false) {
                        PageTask task = new PageTask();
                        task.execute();
                    }
                    _userStatus._ReconCount++;
                    break;
                case TypeOfMessage.TYPE_RECONNENTRES:
                    // Only status 2 shows the reconnection-failed text and ends the session; other
                    // statuses leave the call state as it is.
                    if (msg.get_status() == 2) {
                        Toast.makeText(getApplication(), getString(R.string.reconnection_failed), 3000).show();
                        if (_userStatus._SessionType == 0)
                            voipAccount.delAllAccount(context);
                        _userStatus._SessionID = "0";
                        _userStatus._VoipNo = "";
                        _userStatus._CurUrl = "file:///android_asset/loading.html";
                        Log.e(THIS_FILE, "RECONNENTRES");
                        ServiceStop();
                        _userStatus._CallStatus = false;
                    }
                    break;
                case TypeOfMessage.TYPE_PING:
                    int pingcounter = _userStatus._pingCounter;
                    // The reply's sno should be one below _pingCounter, e.g. counter 5 expects sno
                    // 4; a mismatch is only logged.
                    if (sno + 1 != pingcounter) {
                        Log.e(THIS_FILE, "ping fall " + sno + " " + pingcounter);
                    }
                    break;
                case TypeOfMessage.TYPE_PHONEMODE:
                    // The message's status becomes the start mode that the outgoing-call receiver
                    // and the handlers above test.
                    _userStatus._startMode = msg.get_status();
                    Log.v(THIS_FILE, "SetstartMode:" + msg.get_status());
                    break;
                case TypeOfMessage.TYPE_STOPDIALSERVICE:
                    // stopSelf ends the service, and onDestroy then releases bindings, receivers
                    // and GPS.
                    stopSelf();
                    break;
            }
        }
    }

    /**
     * Finishes a socket drop 800 ms later on a Timer thread, after the call-end message was
     * queued: stops GPS, marks the call inactive and shuts the socket session down.
     */
    private void EndDelayTimer() {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @SuppressLint("ShowToast")
            @Override
            public void run() {
                stopGps();
                _gpsService = null;
                _userStatus._CallStatus = false;
                Log.e(THIS_FILE, "EndDelayTimer");
                ServiceStop();
            }
        }, 800);
    }

    private final IDialService.Stub binder = new IDialService.Stub() {

        // Restarts from scratch: any running session is shut down and the call flag and reconnect
        // budget reset before PageTask starts a new one.
        public void AsyncExecServiceSocket() throws RemoteException {
            ServiceStop();
            _userStatus._CallStatus = false;
            _userStatus._ReconCount = 0;
            PageTask task = new PageTask();
            task.execute();
        }

        public boolean SocketServiceIsRunning() throws RemoteException {

            return ServiceIsRunning();

        }

        public void setComponentParam(List<InitFun> param) {
            // Replaces the list reference, so paramHandler's next reply clears and refills this
            // list.
            _ComponentParams = param;
        }

        public void SetUsetStatus(UserInfoStatus status) {
            // Replaces the whole status object used by all receivers, timers and the background
            // task.
            _userStatus = status;
        }

        public UserInfoStatus GetUsetStatus() {
            return _userStatus;
        }

        public void setCurAccessCode(String AccessCode, String Perfix) {
            _userStatus._CurAccessCode = AccessCode;
            _userStatus._CurPrefix = Perfix;
        }

        public void setVoipStatus(boolean HasBeenQuit) {
            // Stores the flag under the preference key has_been_quit; no session state changes.
            prefProviderWrapper.setPreferenceBooleanValue("has_been_quit",HasBeenQuit);
            Log.d("DialService","HAS_BEEN_QUIT");
        }

        public int GetSessionType() {
            return _userStatus._SessionType;
        }

        public void SetSessionType(int sessionType) {
            _userStatus._SessionType = sessionType;
        }

        public boolean isServicePhone(String AccessCode, String Perfix) {
            // True when AccessCode matches a service number and either the session type is 1 or
            // the matched prefix equals Perfix; e.g. in type 0 a match with prefix "9" given "8"
            // returns false.
            boolean tag = false;
            String paramPerfix = Constant.isSerivcePhone(AccessCode, _ComponentParams);
            if (paramPerfix != null) {
                if (_userStatus._SessionType == 1) tag = true;
                else if (paramPerfix.equals(Perfix))   tag = true;
            }
            return tag;
        }
    };
    /** connection to the sip service **/
    private ServiceConnection _connection = new ServiceConnection() {
        // Wraps the binder as an ISipService proxy; PageTask and _callStateReceiver test it for
        // null.
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            service = ISipService.Stub.asInterface(arg1);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };

    /**
     * Places the pending VoIP call once an account change is reported and the account saved from
     * the call-start response is active.
     */
    private BroadcastReceiver _callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.quavador.service.ACCOUNT_CHANGED")) {// sip account changed
                Log.d(THIS_FILE, "callStateReceiver");
                // If the SIP binding has not completed, this waits 500 ms on the receiver's thread
                // and checks once more; without a connection nothing is dialed.
                if (service == null) {
                    try{
                        Thread.sleep(500);
                        Log.d(THIS_FILE, "callStateReceiver sleep");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (service != null) {
                    synchronized (callMutex) {
                        try {
                            if (mCurAccount != null && mCurAccount.active) {
                                // The dialed number is the stored prefix followed by the access
                                // code, e.g. prefix "9" and code "123" give "9123".
                                placeCall(_userStatus._CurPrefix + _userStatus._CurAccessCode);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                }
            } else if (action.equals("com.quavador.service.MEDIA_CHANGED")) {
                if (service == null) return;
                synchronized (callMutex) {
                }
            }
        }

    };

    private void placeCall(String voipNo) throws RemoteException {
        placeCallWithOption(voipNo , null);
    }

    /**
     * Separators are stripped before dialing, and a negative account id means no call is made; the
     * option Bundle passes through unchanged, null when coming from placeCall.
     */
    private void placeCallWithOption(String voipNo , Bundle b) throws RemoteException {
        if (service == null)  return;
        Long accountToUse = mCurAccount.id;
        String toCall = PhoneNumberUtils.stripSeparators(voipNo);
        if (accountToUse >= 0)
            service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
    }

    @Override
    public void updateLocation(Location location) {
        // Called by GpsService after setLocationDate registered this service; the next call-start
        // message uses the value.
        _location = location;
    }

    /**
     * Formats longitude, latitude and altitude in that order, comma-separated; e.g. lat 31.2, lng
     * 121.5, alt 10.0 gives "121.5,31.2,10.0", and a null location gives "0.0,0.0,0.0".
     */
    private String latLongString(Location location) {
        double lat = 0.0000000, lng = 0.0000000, Alt = 0.0;
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
            Alt = location.getAltitude();
        }
        return Double.toString(lng) + "," + lat + "," + Alt;
    }

}
