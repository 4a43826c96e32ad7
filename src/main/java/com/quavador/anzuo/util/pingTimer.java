/*
 * Schedules periodic pings for DialService: the timer fires at once and then every
 * Constant._TimerSpace ms, and each tick starts a PingThread that waits another interval before
 * queuing the ping.
 */
package com.quavador.anzuo.util;

import android.content.Context;
import android.util.Log;

import com.quavador.service.DialService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ping的定时器
 */
public class pingTimer {

	private Context _context;

	private Timer _timer;

	private TimerTask _timerTask;

	private String THIS_FILE = "pingTime";

	public pingTimer(Context c) {
		this._context = c;
	}

	public void startTimer() {

		Log.v(THIS_FILE, "StartTime");
		_timer = new Timer();
		_timerTask = new TimerTask() {

			@Override
			public void run() {
				// The context must be a DialService, or the cast throws; no ping starts while the
				// service reports it is not running.
				if(((DialService)_context).ServiceIsRunning()){
					PingThread pingThread = new PingThread();
					pingThread.start();
				}
			}

		};
		_timer.schedule(_timerTask, 0, Constant._TimerSpace);
		
	}

	/**
	 * Does nothing when the timer was never started or is already stopped.
	 */
	public void stopTimer() {
		if (_timer != null) {
			_timer.cancel();
			_timerTask.cancel();
			_timer = null;
			_timerTask = null;
			Log.v(THIS_FILE, "StopTime");
		}
	}

}
