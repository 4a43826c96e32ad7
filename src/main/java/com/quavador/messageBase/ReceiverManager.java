/*
 * Passes each received raw frame to the rest of the app as a broadcast with action "Message" and
 * the bytes in extra "receiveData". dispatch always returns null and needs _service, which only
 * the service-taking constructor sets.
 */
package com.quavador.messageBase;

import android.content.Intent;
import android.util.Log;

import com.quavador.service.SocketService;

public class ReceiverManager {
    public SocketService _service;
    public ReceiverManager(SocketService service) {
        _service = service;
    }

    public ReceiverManager(){

    }
    public Message dispatch(byte[] data){
        Intent intent = new Intent();
        intent.setAction("Message");
        intent.putExtra("receiveData",data);
        Log.v("ReceiveManager","receiveData");
        _service.sendBroadcast(intent);
        return null;
    }
}
