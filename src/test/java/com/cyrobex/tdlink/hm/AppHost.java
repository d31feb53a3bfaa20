package com.cyrobex.tdlink.hm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.demo.DbTestSupport;
import app.util.PreferencesUtils;

/**
 * Does for the start and the tests what Android does for the app and Robolectric leaves out: mounts the external
 * storage, and creates the app's services so that binding one hands over its binder.
 */
public final class AppHost {

	public static void up() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		register(app, MonitorMeterConnectionService.class, Robolectric.buildService(MonitorMeterConnectionService.class).create().get());
		register(app, ImportMeterRecordService.class, Robolectric.buildService(ImportMeterRecordService.class).create().get());
		register(app, UploadRecordService.class, Robolectric.buildService(UploadRecordService.class).create().get());
	}

	/** A fresh database and the host up, then the app started as a user who has accepted the EULA and the login. */
	public static MainActivity startPastFirstRun() throws Exception {
		DbTestSupport.resetSingletons();
		up();
		Application app = RuntimeEnvironment.getApplication();
		PreferencesUtils.savePreference(app, "EULA_ACCEPTED", true);
		PreferencesUtils.savePreference(app, "LOGIN_CONFIRMED", true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void register(Application app, Class<? extends Service> type, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
				service.onBind(new Intent(app, type)));
	}
}
