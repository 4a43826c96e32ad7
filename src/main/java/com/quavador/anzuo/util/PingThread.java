/*
 * Runs once per start: sleeps Constant._TimerSpace ms, then adds a MessagePing to Constant.queue;
 * an interrupt during the sleep ends the thread without queuing.
 */
package com.quavador.anzuo.util;

import android.util.Log;

import com.quavador.messageSpec.MessagePing;

public class PingThread extends Thread {
	
	public void run() {
		super.run();
		try {
			Thread.sleep(Constant._TimerSpace);
		} catch (InterruptedException e) {
			Log.v("Ping",e.getMessage());
			return; // stopped: no ping
		}
		MessagePing msg = new MessagePing();
		Constant.queue.add(msg);
		Log.v("Ping", "ping");
	}

}
