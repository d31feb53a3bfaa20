package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.dao.MedicalRecordDao;
import app.demo.DbTestSupport;
import app.demo.BloodStatsService;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzAnalysisScratch {
	static MainActivity activity;

	static void store(MedicalRecordDao dao, int type, long time, double value, int method, int slot) {
		RecordEntity e = new RecordEntity();
		e.setType(type); e.setDatetime(time); e.setValue1(value); e.setValue4(method); e.setMeasureSlot(slot);
		dao.insertRecord(e);
	}

	@Test
	public void run() throws Exception {
		DbTestSupport.resetSingletons();
		AppHost.up();
		Context app = RuntimeEnvironment.getApplication();
		PreferencesUtils.savePreference(app, "EULA_ACCEPTED", true);
		PreferencesUtils.savePreference(app, "LOGIN_CONFIRMED", true);
		MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getInstance(app).getDatabase());
		System.out.println("RECS0 " + dao.queryRecordsFull(null, null, null, false, false, false).size());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int n = 0;
		long now = System.currentTimeMillis();
		long h = 3600000L, d = 24 * h;
		store(dao, MeasureType.BG.getCode(), now - 10 * 60000, 90, 0, 0);
		store(dao, MeasureType.BG.getCode(), now - 2 * h, 150, 0, 0);
		store(dao, MeasureType.BG.getCode(), now - d, 60, 0, 2);
		store(dao, MeasureType.BG.getCode(), now - 10 * d, 200, 0, 3);
		store(dao, MeasureType.KT.getCode(), now - h - 60000, 36, 7, 0);
		store(dao, MeasureType.KT.getCode(), now - d, 9, 7, 0);
		System.out.println("RECS " + dao.queryRecordsFull(null, null, null, false, false, false).size());
		System.out.println("STATS " + BloodStatsService.getInstance(DbHelper.getInstance(app).getDatabase(), false).getGlucoseStats(new java.util.Date(now - 6 * d), new java.util.Date(now), app, false));
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			System.out.println("== step " + (++n) + ": " + step);
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("click:")) find(arg).performClick();
			else if (step.startsWith("tab:")) activity.getTabHost().setCurrentTabByTag(arg);
			else if (step.startsWith("page:")) { ((BgAnalysisHostFragment) activity.getSupportFragmentManager().findFragmentByTag("TAB_ANALYSIS")).pagerFragment.getClass(); 
				((AnalysisPagerFragment) ((BgAnalysisHostFragment) activity.getSupportFragmentManager().findFragmentByTag("TAB_ANALYSIS")).pagerFragment).pager.setCurrentItem(Integer.parseInt(arg)); }
			else if (step.startsWith("type:")) ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
			else if (step.startsWith("pref:")) PreferencesUtils.savePreference(app, arg.substring(0, arg.indexOf('=')), Float.valueOf(arg.substring(arg.indexOf('=') + 1)));
			else if (step.startsWith("dlg:")) ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(app.getResources().getIdentifier(arg, "id", "com.cyrobex.tdlink.hm")).performClick();
			else if (step.equals("back")) activity.onBackPressed();
			else if (step.startsWith("wait:")) { for (int i = 0; i < Integer.parseInt(arg); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); } }
			show(n);
		}
	}

	static List<View> windows() {
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		List<View> views = new ArrayList<>();
		for (String name : global.getViewRootNames()) {
			View view = global.getRootView(name);
			if (view != null && view.isShown()) views.add(view);
		}
		return views;
	}

	static View find(String idName) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View root = windows.get(i);
			int id = root.getResources().getIdentifier(idName, "id", "com.cyrobex.tdlink.hm");
			View view = id == 0 ? null : root.findViewById(id);
			if (view != null && view.isShown()) return view;
		}
		throw new IllegalArgumentException("no view shown with id " + idName);
	}

	static void show(int n) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		List<View> windows = windows();
		View first = windows.get(0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, first.getWidth()), Math.max(1, first.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (View window : windows) {
			int save = canvas.save();
			canvas.translate((first.getWidth() - window.getWidth()) / 2f, (first.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restoreToCount(save);
			printTexts(window);
		}
		File file = new File("/tmp/build-analysis/shot-" + n + ".png");
		try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("screen: " + file);
	}

	static void printTexts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
				System.out.println("  [" + id + "] " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
