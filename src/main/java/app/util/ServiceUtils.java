/*
 * Starts or stops a service only when its running state calls for it. A service counts as running
 * when an entry in ActivityManager's running-services list matches both this app's package name
 * and the class's full name.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class ServiceUtils {

	private static boolean isServiceRunning(Context context, Class<?> cls) {
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();
		String className = cls.getName();
		// Integer.MAX_VALUE asks for every running-service entry, so none is cut off before the
		// search.
		List<ActivityManager.RunningServiceInfo> services = manager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (packageName.equals(info.service.getPackageName())
					&& className.equals(info.service.getClassName())) {
				isServiceRunning = true;
				break;
			}
		}
		return isServiceRunning;
	}

	/**
	 * Start a service if it's not already running.
	 * 
	 * @param cls
	 *            The service class.
	 */
	public static void startServiceIfStopped(Context context, Class<?> cls) {
		// The service is started only when no matching entry was found; otherwise the call just
		// logs.
		if (!isServiceRunning(context, cls)) {
			Log.d("ServiceUtils", "Starting Service: " + cls.getSimpleName());
			Intent service = new Intent(context, cls);
			int sdk = Build.VERSION.SDK_INT;
			context.startService(service);
		} else {
			Log.i("ServiceUtils", "Service: " + cls.getSimpleName() + " already running !!!!!");
		}
	}

	/**
	 * Stop a service if it's already running.
	 * 
	 * @param cls
	 *            The service class.
	 */
	public static void stopServiceIfRunning(Context context, Class<?> cls) {
		// The stop request is sent only when a matching entry exists.
		if (isServiceRunning(context, cls)) {
			Log.d("ServiceUtils", "Starting Service: " + cls.getSimpleName());
			Intent service = new Intent(context, cls);
			context.stopService(service);
		} else {
			Log.i("ServiceUtils", "Service: " + cls.getSimpleName() + " not running !!!!!");
		}
	}

}
