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

	private static void register(Application app, Class<? extends Service> type, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
				service.onBind(new Intent(app, type)));
	}
}
