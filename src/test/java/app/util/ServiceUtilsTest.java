/*
 * Checks that ServiceUtils starts a service only when ActivityManager does not list it as running,
 * and stops it only when it does. The shadow ActivityManager's service list is the running state
 * the utility reads, and the shadow application's queues of started and stopped service intents
 * record what it did. Each test calls the utility once before and once after markRunning, so that
 * both branches are checked.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceUtilsTest {

	/**
	 * A minimal service whose class name is all the tests need.
	 */
	public static class SomeService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Replaces the shadow ActivityManager's whole list with this one entry, so SomeService is
	 * reported as running.
	 */
	private void markRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app.getPackageName(), SomeService.class.getName());
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(info));
	}

	@Test
	public void startsOnlyAStoppedService() {
		// Nothing is listed as running yet, so a start intent naming SomeService is expected.
		ServiceUtils.startServiceIfStopped(app, SomeService.class);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SomeService.class.getName(), started.getComponent().getClassName());

		markRunning();
		ServiceUtils.startServiceIfStopped(app, SomeService.class);
		// The first getNextStartedService took the only queued intent, so null here means the
		// second call started nothing.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void stopsOnlyARunningService() {
		ServiceUtils.stopServiceIfRunning(app, SomeService.class);
		// Nothing is running yet, so no stop intent may be queued.
		assertNull(shadowOf(app).getNextStoppedService());

		markRunning();
		ServiceUtils.stopServiceIfRunning(app, SomeService.class);
		assertEquals(SomeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
