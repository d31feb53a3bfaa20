package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.demo.DbTestSupport;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

/** The share buttons of the analysis pages and of the diary (J23): a PNG of the chart handed to another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartShareTest {
	private Context context;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		forgetFileProviderRoots();
		activity = AppHost.startPastFirstRun();
		idle();
		shadowOf(activity).clearNextStartedActivities();
	}

	/**
	 * FileProvider keeps the folders it serves in a static cache, from the first test of the JVM; each Robolectric
	 * test has its own files folder, so the cache is cleared first.
	 */
	static void forgetFileProviderRoots() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The started chooser's intent, with the picture it hands on checked to be a PNG of the given size. */
	private Intent sharedPng(View shown) throws Exception {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		Uri uri = Intent.ACTION_SEND.equals(send.getAction()) ? (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)
				: send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertEquals("com.cyrobex.tdlink.hm.fileprovider", uri.getAuthority());
		assertEquals("pictures", uri.getPathSegments().get(0));
		File png = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
		// the PNG signature, then the IHDR chunk with the width and height
		DataInputStream in = new DataInputStream(new FileInputStream(png));
		assertEquals(0x89504e470d0a1a0aL, in.readLong());
		in.skipBytes(8);
		assertEquals(shown.getWidth(), in.readInt());
		assertEquals(shown.getHeight(), in.readInt());
		in.close();
		return send;
	}

	@Test
	public void theAnalysisShareButtonMailsAPictureOfThePage() throws Exception {
		activity.getTabHost().setCurrentTabByTag("TAB_ANALYSIS");
		idle();
		Fragment host = activity.getSupportFragmentManager().findFragmentByTag("TAB_ANALYSIS");
		Fragment pager = host.getChildFragmentManager().findFragmentByTag("BGAnalysisPager");
		Fragment page = pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_analysis + ":0");
		page.getView().findViewById(R.id.ib_share).performClick();

		Intent send = sharedPng(page.getView().getRootView());
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(context.getString(R.string.email_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void theDiaryShareButtonSendsAPictureOfTheDayChart() throws Exception {
		activity.getTabHost().setCurrentTabByTag("TAB_DIARY");
		idle();
		activity.findViewById(R.id.btn_share).performClick();
		idle();
		// the first row of the sheet, in the middle of the wheel: e-mail
		View wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wv);
		long now = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, wheel.getHeight() / 2f, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, wheel.getHeight() / 2f, 0));
		idle();

		Intent send = sharedPng(activity.getWindow().getDecorView());
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}
}
