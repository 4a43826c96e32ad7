/*
 * Shadows ContextImpl so that starting, stopping, binding and unbinding services go to Host
 * instead of Robolectric; Host queues the work and runs it on its next pump.
 */
package com.quavador.evcs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Hands the app's service calls to Host, which plays the platform's part. */
@Implements(className = "android.app.ContextImpl")
public class HostServices extends ShadowContextImpl {
	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		return Host.startService(service);
	}

	@Implementation
	@Override
	protected boolean stopService(Intent service) {
		return Host.stopService(service);
	}

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
		// The flags are dropped: Host creates the service on its first bind whatever they ask.
		return Host.bindService(service, connection);
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		// Host throws IllegalArgumentException for a connection that was never bound.
		Host.unbindService(connection);
	}
}
