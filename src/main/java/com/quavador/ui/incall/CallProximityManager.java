/*
 * Decides when the screen goes dark during a call. With a proximity sensor, a near reading
 * acquires a proximity wake lock, which turns the screen off, and tells the director; a far
 * reading releases the lock. Without a sensor, startTracking and restartTimer schedule the
 * ScreenLocker after LOCK_DELAY, and stopTracking hides it. updateProximitySensorMode asks the
 * director which mode applies, and the tracking flag makes repeated start or stop calls do
 * nothing.
 */
package com.quavador.ui.incall;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.quavador.ui.incall.locker.ScreenLocker;

/**
 * Turns the screen off when the phone is held to the ear, through the proximity sensor; where there
 * is none, the ScreenLocker covers the screen a while after the last touch.
 */
public class CallProximityManager implements SensorEventListener {
	private static final int LOCK_DELAY = 10000;

	public interface ProximityDirector {
		boolean shouldActivateProximity();

		void onProximityTrackingChanged(boolean acquired);
	}

	private final ProximityDirector director;
	private final ScreenLocker screenLocker;
	private final SensorManager sensorManager;
	private final Sensor proximitySensor;
	private final PowerManager.WakeLock proximityWakeLock;
	/**
	 * True between startTracking and stopTracking, so the listener is never registered twice or
	 * unregistered when it was not registered.
	 */
	private boolean tracking;

	public CallProximityManager(Context context, ProximityDirector director, ScreenLocker screenLocker) {
		this.director = director;
		this.screenLocker = screenLocker;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		proximityWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.quavador.proximity");
	}

	public void startTracking() {
		if (tracking) {
			return;
		}
		tracking = true;
		if (proximitySensor != null) {
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			screenLocker.delayedLock(LOCK_DELAY);
		}
	}

	public void stopTracking() {
		if (!tracking) {
			return;
		}
		tracking = false;
		if (proximitySensor != null) {
			sensorManager.unregisterListener(this);
		}
		screenLocker.hide();
	}

	/** Lets the screen on again: the wake lock goes and the locker hides. */
	public void release(int flags) {
		// The director is told only when a held lock is actually released, so a far reading that
		// follows another far reading triggers no callback.
		if (proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
			director.onProximityTrackingChanged(false);
		}
		screenLocker.hide();
	}

	public void restartTimer() {
		// Only the sensorless mode uses the timer, so this does nothing when a sensor exists or
		// tracking is off.
		if (tracking && proximitySensor == null) {
			screenLocker.delayedLock(LOCK_DELAY);
		}
	}

	public void updateProximitySensorMode() {
		if (director.shouldActivateProximity()) {
			startTracking();
		} else {
			stopTracking();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// "Near" means a reading below the smaller of the sensor's maximum range and 5. For
		// example, a sensor with range 1 reports 0 as near and 1 as far, while a sensor with range
		// 8 treats 3 as near.
		boolean near = event.values[0] < Math.min(event.sensor.getMaximumRange(), 5f);
		// The held check stops repeated near readings from acquiring the lock again and notifying
		// the director again.
		if (near && !proximityWakeLock.isHeld()) {
			proximityWakeLock.acquire();
			director.onProximityTrackingChanged(true);
		} else if (!near) {
			release(0);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
