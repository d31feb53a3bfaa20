package com.cyrobex.tdlink.hm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.demo.DbTestSupport;
import app.util.PreferencesUtils;
import bluetooth.BluetoothUtil;
import glucometer.StandInMeter;

/**
 * Does for the start and the tests what Android does for the app and Robolectric leaves out: a phone as users have it
 * (external storage mounted, Bluetooth on with BLE, location on), the app's services created, started, bound and
 * destroyed as Android does (Services), a device connecting to the phone handed to the app that listens for it
 * (connect), and, in settle(), the app's clock moving with the time that passes, the
 * activities the app starts started, the permissions it asks for granted, and finished activities closed.
 */
public final class AppHost {

	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private static final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();

	public static void up() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothUtil.getAdapter()).setEnabled(true);
		LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(true);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activities.clear();
		// a new process: an earlier test's denied location permission is not this one's
		MainActivity.locationPermissionDenied = false;
		Listening.waiting.clear();
		Services.running.clear();
		Services.hosted = app;
	}

	/** A fresh database and the host up, then the app started as a user who has accepted the EULA and the login. */
	public static MainActivity startPastFirstRun() throws Exception {
		DbTestSupport.resetSingletons();
		up();
		Application app = RuntimeEnvironment.getApplication();
		PreferencesUtils.savePreference(app, "EULA_ACCEPTED", true);
		PreferencesUtils.savePreference(app, "LOGIN_CONFIRMED", true);
		return start(MainActivity.class);
	}

	/** Starts an activity as the launcher does. */
	public static <T extends Activity> T start(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		activities.add(controller);
		return controller.get();
	}

	/** Has Android recreate the activity in front, as a turn of the phone does. */
	public static Activity recreate() {
		ActivityController<? extends Activity> front = activities.get(activities.size() - 1);
		front.recreate();
		return front.get();
	}

	/** The activity in front. */
	public static Activity top() {
		return activities.get(activities.size() - 1).get();
	}

	/**
	 * Runs the app as a phone does, its clock moving with the time that passes, until it has been quiet for a second and
	 * a half (at most a minute): no work due or posted for later than that, no link open to a stand-in meter, nothing
	 * for Android to do.
	 */
	public static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long then = System.currentTimeMillis();
		long quietSince = then;
		long deadline = then + 60000;
		while (then - quietSince < 1500 && then < deadline) {
			boolean busy = !main.isIdle() || StandInMeter.answering()
					|| main.getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1500;
			main.idle();
			boolean stepped = step();
			if (busy || stepped) {
				quietSince = then;
			} else {
				Thread.sleep(20);
			}
			long now = System.currentTimeMillis();
			main.idleFor(Duration.ofMillis(now - then));
			then = now;
		}
	}

	/** One thing Android does for the app, if there is one to do. */
	private static boolean step() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent != null) {
			launch(app, intent);
			return true;
		}
		for (ActivityController<? extends Activity> controller : activities) {
			Activity activity = controller.get();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null && answered.add(request)) {
				shadowOf(app).grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				return true;
			}
			if (activity.isFinishing()) {
				boolean wasTop = controller == activities.get(activities.size() - 1);
				activities.remove(controller);
				controller.pause();
				if (wasTop && !activities.isEmpty()) {
					activities.get(activities.size() - 1).restart().resume();
				}
				controller.stop().destroy();
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the app's own activity the intent names, or hands the intent to the one already there when it is started
	 * as a single task; intents for other apps are printed.
	 */
	private static void launch(Application app, Intent intent) {
		ComponentName component = intent.getComponent();
		ActivityInfo info = null;
		try {
			info = component == null ? null : app.getPackageManager().getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// not one of the app's activities
		}
		if (info == null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			System.out.println("  intent for another app: " + intent + " " + intent.getExtras());
		}
		if (info == null) {
			return;
		}
		ActivityController<? extends Activity> top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		for (int i = 0; i < activities.size(); i++) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && controller.get().getClass().getName().equals(info.name)) {
				while (activities.size() > i + 1) {
					activities.remove(i + 1).pause().stop().destroy();
				}
				if (controller != top) {
					controller.restart();
				}
				controller.newIntent(intent).resume();
				return;
			}
		}
		if (top != null) {
			top.pause().stop();
		}
		try {
			activities.add(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A device connects to the phone: the server socket an app waits on (the latest) hands the app the link, whose far
	 * end is the device's. Null when no app listens.
	 */
	public static BluetoothSocket connect(BluetoothDevice device) {
		int last = Listening.waiting.size() - 1;
		return last < 0 ? null : Listening.waiting.get(last).deviceConnected(device);
	}

	/** Android's part in a server socket: it counts as listening while the app waits on it and it is not closed. */
	@Implements(BluetoothServerSocket.class)
	public static class Listening extends ShadowBluetoothServerSocket {

		private static final List<Listening> waiting = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected BluetoothSocket accept(int timeout) throws IOException {
			waiting.add(this);
			try {
				return super.accept(timeout);
			} finally {
				waiting.remove(this);
			}
		}

		@Implementation
		@Override
		protected void close() throws IOException {
			waiting.remove(this);
			super.close();
		}
	}

	/** Android's part in creating, starting, binding and destroying the app's own services, while the host is up. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class Services extends ShadowContextImpl {

		private static final Map<String, Running> running = new HashMap<>();
		// the application of the test (or start) that brought the host up
		private static Application hosted;

		/** A service that runs: created at its first start or bind, destroyed when it is neither started nor bound. */
		private static class Running {
			final Intent intent;
			Service service;
			IBinder binder;
			boolean started;
			int startId;
			final List<ServiceConnection> connections = new ArrayList<>();

			Running(Intent intent) {
				this.intent = intent;
			}

			Service service() {
				if (service == null) {
					try {
						ServiceController<? extends Service> controller = Robolectric.buildService(
								Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
						// known before onCreate, which runs the main looper (and with it the calls that wait for it)
						service = controller.get();
						controller.create();
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
				return service;
			}
		}

		private static boolean hosted() {
			return hosted == RuntimeEnvironment.getApplication();
		}

		private static Running running(Intent intent) {
			ComponentName component = intent.getComponent();
			if (!hosted() || component == null
					|| !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				return null;
			}
			Running service = running.get(component.getClassName());
			if (service == null) {
				service = new Running(intent);
				running.put(component.getClassName(), service);
			}
			return service;
		}

		private static void post(Runnable runnable) {
			new Handler(Looper.getMainLooper()).post(runnable);
		}

		@Implementation
		@Override
		protected ComponentName startService(Intent intent) {
			Running service = running(intent);
			if (service == null) {
				return super.startService(intent);
			}
			service.started = true;
			int startId = ++service.startId;
			post(() -> {
				service.service().onStartCommand(intent, 0, startId);
				listRunning();
			});
			return intent.getComponent();
		}

		@Implementation
		@Override
		protected boolean stopService(Intent intent) {
			Running service = intent.getComponent() == null ? null : running.get(intent.getComponent().getClassName());
			if (!hosted() || service == null) {
				return hosted() ? false : super.stopService(intent);
			}
			service.started = false;
			post(() -> destroyIfUnused(service));
			return true;
		}

		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			Running service = running(intent);
			if (service == null) {
				return super.bindService(intent, connection, flags);
			}
			service.connections.add(connection);
			post(() -> {
				if (service.connections.contains(connection)) {
					if (service.binder == null) {
						service.binder = service.service().onBind(intent);
					}
					connection.onServiceConnected(intent.getComponent(), service.binder);
				}
			});
			return true;
		}

		@Implementation
		@Override
		protected void unbindService(ServiceConnection connection) {
			for (Running service : running.values()) {
				if (service.connections.remove(connection)) {
					post(() -> destroyIfUnused(service));
					return;
				}
			}
			super.unbindService(connection);
		}

		private static void destroyIfUnused(Running service) {
			if (service.started || !service.connections.isEmpty()
					|| running.get(service.intent.getComponent().getClassName()) != service) {
				return;
			}
			running.remove(service.intent.getComponent().getClassName());
			if (service.service != null) {
				if (service.binder != null) {
					service.service.onUnbind(service.intent);
				}
				service.service.onDestroy();
			}
			listRunning();
		}

		/** What ActivityManager.getRunningServices reports: the started services. */
		private static void listRunning() {
			List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
			for (Running service : running.values()) {
				if (service.started) {
					ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
					info.service = service.intent.getComponent();
					infos.add(info);
				}
			}
			Application app = RuntimeEnvironment.getApplication();
			shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(infos);
		}
	}
}
