package com.quavador.evcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.api.UserInfoStatus;
import com.quavador.standin.StandIns;
import com.quavador.standin.WebServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Android's part for the app under Robolectric: the stand-in servers on this machine, the
 * manifest's permissions granted, shared storage mounted, services created when the app starts or binds them (through
 * HostServices) and destroyed when nothing holds them, and the app's activities followed as it
 * starts them, with results handed back to their callers. Intents for other apps (dialler,
 * camera, gallery) are kept in external for the caller to answer; the dialler's call is placed.
 */
public class Host {
	private static final long STEP_MS = 20;
	private static StandIns standIns;

	private static class Record {
		Service service;
		IBinder binder;
		boolean started;
		final Set<ServiceConnection> connections = new HashSet<ServiceConnection>();
	}

	private static class Launched {
		ActivityController<? extends Activity> controller;
		Activity caller;
		int requestCode = -1;
	}

	private static final Map<ComponentName, Record> services = new HashMap<ComponentName, Record>();
	private static final Queue<Runnable> pending = new ConcurrentLinkedQueue<Runnable>();
	/** Bindings asked for whose connection has not been made yet. */
	private static final Set<ServiceConnection> binding = new HashSet<ServiceConnection>();
	private static final List<Launched> activities = new ArrayList<Launched>();
	/** Intents that the app sent to other apps, with their request codes (-1 when none). */
	public static final List<ShadowActivity.IntentForResult> external = new ArrayList<ShadowActivity.IntentForResult>();

	public static synchronized StandIns standIns() {
		if (standIns == null) {
			try {
				standIns = new StandIns(System.getProperty("evcs.host"), Constant.VCS_POST);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return standIns;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants the manifest's permissions and starts the launcher activity. */
	public static <T extends Activity> T start(Class<T> activity) throws Exception {
		standIns();
		if (Boolean.getBoolean("host.log")) {
			ShadowLog.stream = System.err;
		}
		newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activities.clear();
		external.clear();
		PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app()).grantPermissions(info.requestedPermissions);
		launch(new Intent(app(), activity), null, -1);
		pump();
		return top(activity);
	}

	/** What a new app process starts from: the previous test's services end, the app's statics reset. */
	private static void newProcess() throws Exception {
		for (Record r : services.values()) {
			try {
				r.service.onDestroy();
			} catch (RuntimeException e) {
				// it belonged to the previous test's application
			}
		}
		services.clear();
		pending.clear();
		binding.clear();
		UserInfoStatus fresh = new UserInfoStatus();
		for (Field f : UserInfoStatus.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.set(Constant._userStatus, f.get(fresh));
			}
		}
		Constant.queue.clear();
		Constant.ComponentParams.clear();
	}

	/** A user whom the web stand-in knows, registered with this phone, in call mode sessionType. */
	public static String registered(String phone, int sessionType) throws Exception {
		WebServer.User user = new WebServer.User();
		user.phone = phone;
		String id = String.valueOf(2000 + standIns().web.users.size());
		standIns().web.users.put(id, user);
		for (String[] pref : new String[][] { { "UserID", id }, { "Phone", phone }, { "regist", "yes" },
				{ "sessionType", String.valueOf(sessionType) }, { "MAC", "02:00:00:00:00:01" } }) {
			FDSharedPreferencesUtil.save(app(), Constant.spName, pref[0], pref[1]);
		}
		return id;
	}

	public static Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T top(Class<T> type) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (type.isInstance(activities.get(i).controller.get())) {
				return (T) activities.get(i).controller.get();
			}
		}
		return null;
	}

	/** A created service of the given class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		for (Record r : services.values()) {
			if (type.isInstance(r.service)) {
				return (T) r.service;
			}
		}
		return null;
	}

	private static void launch(Intent intent, Activity caller, int requestCode) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityInfo info = app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		for (Launched l : activities) {
			if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && type.isInstance(l.controller.get())) {
				l.controller.newIntent(intent);
				return;
			}
		}
		Launched l = new Launched();
		l.caller = caller;
		l.requestCode = requestCode;
		Activity below = top();
		if (below != null) {
			activities.get(activities.size() - 1).controller.pause();
		}
		l.controller = Robolectric.buildActivity(type, intent);
		activities.add(l);
		// a device draws a new screen's first frame before a network reply can arrive
		synchronized (standIns().web) {
			l.controller.setup();
		}
		if (below != null) {
			activities.get(activities.size() - 2).controller.stop();
		}
	}

	/** The user leaves the app: its top activity pauses and stops. */
	public static void background() throws Exception {
		activities.get(activities.size() - 1).controller.pause().stop();
		pump();
	}

	/** Runs the main looper, services and activities until nothing is left to do for now. */
	public static void pump() throws Exception {
		for (boolean busy = true; busy;) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Runnable task; (task = pending.poll()) != null;) {
				task.run();
				busy = true;
			}
			for (Record r : new ArrayList<Record>(services.values())) {
				if (r.started && shadowOf(r.service).isStoppedBySelf()) {
					r.started = false;
					release(r);
					busy = true;
				}
			}
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
				ShadowActivity.IntentForResult forResult = top() == null ? null : shadowOf(top()).peekNextStartedActivityForResult();
				int requestCode = -1;
				if (forResult != null && forResult.intent == intent) {
					requestCode = shadowOf(top()).getNextStartedActivityForResult().requestCode;
				}
				ResolveInfo resolved = app().getPackageManager().resolveActivity(intent, 0);
				if (intent.getComponent() == null && resolved != null
						&& resolved.activityInfo.packageName.equals(app().getPackageName())) {
					intent.setComponent(new ComponentName(app(), resolved.activityInfo.name));
				}
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
					launch(intent, top(), requestCode);
				} else {
					if ("android.intent.action.CALL".equals(intent.getAction())) {
						// the dialler places the call
						shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
								.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
					}
					external.add(new ShadowActivity.IntentForResult(intent, requestCode));
				}
				busy = true;
			}
			for (int i = activities.size() - 1; i >= 0; i--) {
				Launched l = activities.get(i);
				if (l.controller.get().isFinishing()) {
					finish(l);
					busy = true;
				}
			}
		}
	}

	private static void finish(Launched l) {
		boolean wasTop = l == activities.get(activities.size() - 1);
		activities.remove(l);
		l.controller.pause();
		if (l.caller != null && l.requestCode >= 0 && !l.caller.isFinishing()) {
			ShadowActivity result = shadowOf(l.controller.get());
			shadowOf(l.caller).callOnActivityResult(l.requestCode, result.getResultCode(), result.getResultIntent());
		}
		if (wasTop && !activities.isEmpty()) {
			activities.get(activities.size() - 1).controller.restart().resume();
		}
		l.controller.stop().destroy();
	}

	/** Answers an intent that the app sent to another app (dialler, camera, gallery, cropper). */
	public static void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) throws Exception {
		external.remove(request);
		shadowOf(top()).callOnActivityResult(request.requestCode, resultCode, data);
		pump();
	}

	/**
	 * Pumps until the condition holds, for at most timeoutMs; the main looper's clock moves on with
	 * the real time that passes, so that delayed work runs as on a device.
	 */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws Exception {
		pump();
		for (long waited = 0; !condition.getAsBoolean(); waited += STEP_MS) {
			if (waited > timeoutMs) {
				throw new AssertionError("timed out waiting for " + what + "; on top: " + top());
			}
			Thread.sleep(STEP_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			pump();
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		waitFor(what, condition, 10000);
	}

	// ---- services: HostServices sends the app's calls here; all runs on the main looper

	private static ComponentName resolve(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
		return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	private static Record record(ComponentName name, Intent intent) {
		Record r = services.get(name);
		if (r == null) {
			r = new Record();
			try {
				r.service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class),
						intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, r);
		}
		return r;
	}

	/** Service work waits for pump, as the platform runs it on the main thread after the call. */
	private static void onMain(Runnable task) {
		pending.add(task);
	}

	static ComponentName startService(final Intent intent) {
		final ComponentName name = resolve(intent);
		if (name != null) {
			onMain(() -> {
				Record r = record(name, intent);
				r.started = true;
				r.service.onStartCommand(intent, 0, 1);
			});
		}
		return name;
	}

	static boolean bindService(final Intent intent, final ServiceConnection connection) {
		final ComponentName name = resolve(intent);
		if (name == null) {
			return false;
		}
		binding.add(connection);
		onMain(() -> {
			if (!binding.remove(connection)) {
				return; // unbound before the connection was made
			}
			Record r = record(name, intent);
			if (r.binder == null) {
				r.binder = r.service.onBind(intent);
			}
			r.connections.add(connection);
			connection.onServiceConnected(name, r.binder);
		});
		return true;
	}

	static void unbindService(final ServiceConnection connection) {
		if (binding.remove(connection)) {
			return;
		}
		for (Record r : new ArrayList<Record>(services.values())) {
			if (r.connections.remove(connection)) {
				release(r);
				return;
			}
		}
		throw new IllegalArgumentException("Service not registered: " + connection);
	}

	static boolean stopService(Intent intent) {
		Record r = services.get(resolve(intent));
		if (r == null) {
			return false;
		}
		r.started = false;
		release(r);
		return true;
	}

	private static void release(final Record r) {
		if (!r.started && r.connections.isEmpty() && services.values().remove(r)) {
			onMain(() -> r.service.onDestroy());
		}
	}
}
