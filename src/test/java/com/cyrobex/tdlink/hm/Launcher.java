package com.cyrobex.tdlink.hm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.util.PreferencesUtils;
import bluetooth.BluetoothUtil;
import glucometer.StandInMeter;
import server.ContentServer;
import server.TelehealthServer;

/**
 * The start: launches MainActivity in its host (Robolectric), draws the screen to target/screen-N.png and prints the
 * texts shown, then runs the steps of the system property "steps" (separated by ';'): "click:ID" clicks the view with
 * that id name (a user can click it only while it is enabled), "type:ID=TEXT" types TEXT into it, "tab:TAG" selects a
 * tab, "back" presses Back, "measure:VALUE" takes a glucose reading of VALUE mg/dL on the meter, "connect" has the meter
 * connect to the phone (it reaches the app when the app listens for a meter); after each the app runs
 * until it is idle (AppHost.settle), and the screen is drawn and printed again. Run: mvn test -Dtest=Launcher -Dsteps="..."
 * (-Dqualifiers=en-rGB, say, makes the phone a British one).
 * The stand-ins (stubs/) are up first, and the app's settings point at them: the help-content server
 * (CONTENT_SERVER_URL), the telehealth server (TELEHEALTH_URL, with the account "demo"/"demo1234") and the meter
 * (bonded, switched on, holding three readings of the last hours).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// the phone's country and language, as Robolectric's qualifiers (-Dqualifiers=en-rGB): a US phone by default
		if (System.getProperty("qualifiers") != null) {
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		}
		AppHost.up();
		// the app's downloads run to their end before each drawing
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = RuntimeEnvironment.getApplication();
		ContentServer content = new ContentServer(0);
		PreferencesUtils.savePreference(app, "CONTENT_SERVER_URL", content.baseUrl());
		TelehealthServer telehealth = new TelehealthServer("Smart");
		telehealth.addAccount("demo", "demo1234", "Demo", "demo@example.org");
		PreferencesUtils.savePreference(app, "TEMP_TELEHEALTH_SITE_NAME", telehealth.gatewayUrl());
		PreferencesUtils.savePreference(app, "TEMP_TELEHEALTH_URL", telehealth.gatewayUrl());
		PreferencesUtils.savePreference(app, "TELEHEALTH_URL", telehealth.gatewayUrl());
		PreferencesUtils.savePreference(app, "DEMO_SITE_URL", telehealth.gatewayUrl());
		StandInMeter meter = new StandInMeter("00:11:22:AA:BB:CC", "0123456789ABCDEF");
		long now = System.currentTimeMillis();
		meter.addReading(new StandInMeter.Reading(65, StandInMeter.GLUCOSE, 1, new Date(now - 3 * 3600000L)));
		meter.addReading(new StandInMeter.Reading(126, StandInMeter.GLUCOSE, 2, new Date(now - 2 * 3600000L)));
		meter.addReading(new StandInMeter.Reading(180, StandInMeter.CHOLESTEROL, 0, new Date(now - 3600000L)));
		meter.pair(BluetoothUtil.getAdapter());
		meter.start();
		MainActivity activity = AppHost.start(MainActivity.class);
		show(0);
		int n = 0;
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("== step " + (++n) + ": " + step);
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("click:")) {
				View view = find(arg);
				if (!view.isEnabled()) {
					throw new IllegalStateException(arg + " is disabled");
				}
				view.performClick();
			} else if (step.startsWith("type:")) {
				((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
			} else if (step.startsWith("tab:")) {
				activity.getTabHost().setCurrentTabByTag(arg);
			} else if (step.equals("back")) {
				AppHost.top().onBackPressed();
			} else if (step.equals("connect")) {
				if (!meter.connectToPhone()) {
					System.out.println("  the app does not listen for a meter");
				}
			} else if (step.startsWith("measure:")) {
				meter.addReading(new StandInMeter.Reading(Integer.parseInt(arg), StandInMeter.GLUCOSE, 0, new Date()));
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			show(n);
		}
	}

	/** The shown windows, the topmost last. */
	private static List<View> windows() {
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		List<View> views = new ArrayList<>();
		for (String name : global.getViewRootNames()) {
			View view = global.getRootView(name);
			if (view != null && view.isShown()) {
				views.add(view);
			}
		}
		return views;
	}

	private static View find(String idName) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View root = windows.get(i);
			int id = root.getResources().getIdentifier(idName, "id", "com.cyrobex.tdlink.hm");
			View view = id == 0 ? null : root.findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		throw new IllegalArgumentException("no view shown with id " + idName);
	}

	private static void show(int n) throws Exception {
		AppHost.settle();
		List<View> windows = windows();
		View first = windows.get(0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, first.getWidth()), Math.max(1, first.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (View window : windows) {
			int save = canvas.save();
			canvas.translate((first.getWidth() - window.getWidth()) / 2f, (first.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restoreToCount(save);
			printTexts(window);
		}
		File file = new File("target/screen-" + n + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
				System.out.println("  [" + id + "] " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
