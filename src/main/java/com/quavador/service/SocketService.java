/*
 * Keeps one TCP connection from an Android bound service to the host and port set in Constant, and
 * moves messages over it in both directions. startup opens the socket and wraps its streams, then
 * starts a sender thread, which starts a receiver thread, and then broadcasts a connected message.
 * The sender drains the shared Constant.queue, and the receiver hands each framed byte array to
 * ReceiverManager. Both loops run while the volatile _isRunning flag holds; shutdown clears that
 * flag and closes the socket. Status reaches the UI as broadcasts with action "Message" and the
 * serialized message in the "receiveData" extra.
 */
package com.quavador.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quavador.anzuo.util.Constant;
import com.quavador.evcs.R;
import com.quavador.messageBase.Message;
import com.quavador.messageBase.ReceiverManager;
import com.quavador.messageBase.SerializeHelper;
import com.quavador.messageSystem.MessageConnectError;
import com.quavador.messageSystem.MessageConnected;
import com.quavador.ui.incall.InCallActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketService extends Service {

    private static final String THIS_FILE = "socketService";

    private InetAddress _DestIP;
    /**
     * Volatile so that when shutdown writes false on any thread, both worker loops see it and
     * stop.
     */
    private volatile boolean _isRunning;
    private DataInputStream inStream;

    public boolean get_isRunning() {
        return _isRunning;
    }

    private Socket _socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private DataOutputStream outStream;
    /**
     * Created inside socketRun's run method, so it is null until the sender thread has started.
     */
    Thread receiveTrd;
    Thread socketRun;

    private ReceiverManager Receiver;

    private int _post = Constant.VCS_POST;
    private String _host = Constant.VCS_HOST;

    // return the local ip
    public String getLocalAddress() {
        // Returns an empty string before any socket exists, so callers never receive null.
        String localAddress = "";
        if (_socket != null) {
            localAddress = _socket.getLocalAddress().getHostAddress();
        }

        return localAddress;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Lets a client in the same process get the service object and call startup, shutdown or the
     * send helpers directly.
     */
    public class MyBinder extends Binder {
        public SocketService getService() {
            return SocketService.this;
        }
    }

    // returned to clients through onBind
    public final IBinder binder = new MyBinder();

    public void startup() {

        _isRunning = true;
        // Drops messages queued before this connection, so the sender starts from an empty queue.
        Constant.queue.clear();

        try {
            _DestIP = InetAddress.getByName(_host);
            _socket = new Socket(_DestIP, _post);
            int timeout = 4000;
            // Reads on this socket throw after 4000 ms with no data instead of blocking
            // indefinitely.
            _socket.setSoTimeout(timeout);

            outputStream = _socket.getOutputStream();
            inputStream = _socket.getInputStream();
            inStream = new DataInputStream(inputStream);
            outStream = new DataOutputStream(outputStream);

            // The threads start before the connected broadcast, so anything the UI queues in
            // response is picked up by the sender loop.
            startSending();
            sendConnectedMsg();
            Log.v(THIS_FILE, "startup");
        } catch (Exception e) {
            int trytime = 0;
            Log.e(THIS_FILE, "[start] can't connected tryed" + trytime
                    + " times");
            // Any failure in resolving, connecting or opening streams sends its exception text to
            // the UI before the service stops.
            this.sendErrorMsg(e.getMessage());
            shutdown();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(THIS_FILE, "intoService");
        // Built once per service instance; the receiver thread dispatches every incoming buffer
        // through it.
        Receiver = new ReceiverManager(this);
    }

    // send error to UI
    public void sendErrorMsg(String errorMsg) {
        MessageConnectError disconnect = new MessageConnectError();
        Intent intent = new Intent();
        intent.setAction("Message");

        // Pending outgoing messages belong to the failed connection, so they are discarded rather
        // than sent later.
        Constant.queue.clear();
        disconnect.err_msg = errorMsg;
        // Exceptions without a message fall back to the localized connection_error text.
        if (disconnect.err_msg == null)
            disconnect.err_msg = getString(R.string.connection_error);

        try {
            // If serialization throws, the broadcast is still sent, only without the extra.
            intent.putExtra("receiveData", disconnect.serialize());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        sendBroadcast(intent);
    }

    // when socket is connected create a connected msg to UI
    public void sendConnectedMsg() {
        MessageConnected connected = new MessageConnected();
        Intent intent = new Intent();
        intent.setAction("Message");

        try {
            intent.putExtra("receiveData", connected.serialize());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        Log.e(THIS_FILE, "onDestroy");
        shutdown();
    }

    public void startSending() {
        socketRun = new Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                receiveTrd = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        while (_isRunning) {
                            receiveRawMessage();
                        }
                    }

                });
                receiveTrd.start();

                // An empty queue makes the loop sleep 200 ms, so a queued message can wait up to
                // about 200 ms before it is written.
                while (_isRunning) {
                    Message msg = Constant.queue.poll();
                    if (msg == null) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Log.d(THIS_FILE,
                                    "Type " + Integer.toString(msg.getType()));
                            sendRawMessage(msg);
                        }

                        catch (IOException e) {
                            Constant.queue.clear();// clear message if
                            // disconnect
                            String errorMsg = e.getMessage();
                            if (errorMsg == null)
                                errorMsg = getString(R.string.connection_interruption);

                            sendErrorMsg(errorMsg);
                            // Clears the flag, so this loop exits after this pass, and closes the
                            // socket, so the receiver's pending read fails and returns quietly.
                            shutdown();
                        }
                        Log.v(THIS_FILE, "client send over");
                    }
                }

                Log.e(THIS_FILE, "while stop");
            }
        });
        socketRun.start();
    }

    public void shutdown() {
        _isRunning = false;
        Log.e(THIS_FILE, "shutdown");

        try {
            // Closing the socket first unblocks a read in progress on the receiver thread.
            _socket.close();
            inputStream.close();
            outStream.close();
            Constant.queue.clear();
        } catch (Exception e1) {
            Log.e(THIS_FILE, "[shutdown] null point");
        }
    }

    // receive socket raw message byte[] to message
    private void receiveRawMessage() {
        try {
            byte[] buffer = SerializeHelper.deserializeBytes(inStream,
                    _isRunning);
            if (buffer != null) {
                // A null buffer means no complete message was read, so nothing is dispatched.
                Receiver.dispatch(buffer);
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "receiveRawMessage");
            // A stop closes the socket under the read: that is no connection error.
            if (!_isRunning) {
                return;
            }
            // Clears the flag before the broadcast, so the sender loop also stops.
            shutdown();

            this.sendErrorMsg(e.getMessage());
        }
    }

    // send raw message
    private void sendRawMessage(Message msg) throws IOException {
        byte[] sendData = msg.serialize();
        // Framing is left to SerializeHelper, which does the matching read on the receive side.
        SerializeHelper.serializeBytes(sendData, outStream);
    }

    /** Start InCallActivity */
    public void StartIncallActivity(String phone) {
        Intent intent = new Intent();
        intent.putExtra("SessionType", 1);
        intent.putExtra("phone", phone);
        // An activity started from a Service context needs FLAG_ACTIVITY_NEW_TASK because there is
        // no calling activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getApplicationContext(), InCallActivity.class);
        startActivity(intent);
    }


}
