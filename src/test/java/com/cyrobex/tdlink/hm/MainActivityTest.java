/*
 * Drives MainActivity under Robolectric through three flows: a plain start that must show the
 * framework TabHost, the first-start dialog chain, and a returning user whose app listens for a
 * Bluetooth meter. Each test first brings the app host up, then builds the activity and idles the
 * main looper so that fragments are in place before they are looked up by tag. The meter test
 * pairs and switches on a StandInMeter before the activity starts. The meter is then bonded and
 * answering when the app looks for it, and the test checks the outcome in the app's database.
 */
package com.cyrobex.tdlink.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dao.MedicalRecordDao;
import app.entity.RecordEntity;
import app.ui.LoginFragment;
import app.ui.SettingFragment;
import app.util.DbHelper;
import bluetooth.BluetoothUtil;
import glucometer.StandInMeter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void hostUp() {
		AppHost.up();
	}

	@Test
	public void startsAndShowsTabHost() {
		// setup() runs create, start and resume, so the view tree exists and is attached before
		// the tab host is looked up; isShown also needs every parent to be visible.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tabHost = activity.findViewById(android.R.id.tabhost);
		assertTrue(tabHost instanceof TabHost);
		assertEquals(View.VISIBLE, tabHost.getVisibility());
		assertTrue(tabHost.isShown());
	}

	/** The first start: the EULA, then the account prompt (Later), then the meter help over the settings tab. */
	@Test
	public void firstStartShowsEulaThenAccountThenMeterHelp() {
		// helpState is static and so outlives a test within the same JVM; it is set back here so
		// an earlier test cannot change whether the help appears in this flow.
		SettingFragment.helpState = 0;
		// a new user: Bluetooth on, no meter bonded yet
		shadowOf(BluetoothUtil.getAdapter()).setEnabled(true);
		// An empty bonded set means no meter is paired yet, the new-user case this flow checks.
		shadowOf(BluetoothUtil.getAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		// Dialog fragments are added by transactions that run on the main looper; without idling,
		// the lookups by tag below would find nothing.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment eula = (DialogFragment) fm.findFragmentByTag("EulaDialogFragment");
		// The help must not appear while the EULA is up; the same check is made at the login
		// prompt, and the help is expected only after Later is clicked.
		assertNull(fm.findFragmentByTag("FRAGMENT_HELP_DIALOG"));
		((CheckBox) eula.getDialog().findViewById(R.id.cb_agree)).setChecked(true);
		eula.getDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment login = (DialogFragment) fm.findFragmentByTag(LoginFragment.TAG);
		assertNull(fm.findFragmentByTag("FRAGMENT_HELP_DIALOG"));
		login.getDialog().findViewById(R.id.btn_skip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(fm.findFragmentByTag("FRAGMENT_HELP_DIALOG"));
		// The help opens over the settings tab, so the activity must have switched to it.
		assertEquals("TAB_SETTING", activity.getTabHost().getCurrentTabTag());
	}

	/**
	 * A returning user's app listens for a meter: a speaker connecting starts nothing; the meter connecting starts the
	 * import, which stores its reading once and returns to the records tab.
	 */
	@Test
	public void meterConnectingToTheListeningAppImportsItsReadings() throws Exception {
		StandInMeter meter = new StandInMeter("00:11:22:AA:BB:CC", "0123456789ABCDEF");
		// One glucose reading of 126, with meal code 0, taken an hour before now.
		meter.addReading(new StandInMeter.Reading(126, StandInMeter.GLUCOSE, 0, new Date(System.currentTimeMillis() - 3600000L)));
		// pair copies the adapter's bonded set and adds the meter, so clearing the set first
		// leaves the meter as the only bonded device.
		shadowOf(BluetoothUtil.getAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		meter.pair(BluetoothUtil.getAdapter());
		meter.start();
		MainActivity main = AppHost.startPastFirstRun();
		AppHost.settle();

		BluetoothDevice speaker = BluetoothUtil.getAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(speaker).setName("Speaker");
		// A non-null socket means the listening app accepted the speaker's link; the top activity
		// staying MainActivity shows that no import started for it.
		assertNotNull(AppHost.connect(speaker));
		AppHost.settle();
		assertSame(main, AppHost.top());

		// connectToPhone takes the link the app accepts and answers requests on it until the app
		// closes it; true means the app was listening.
		assertTrue(meter.connectToPhone());
		AppHost.settle();
		// The meter is switched off once the import has settled, before the app's state is
		// checked.
		meter.stop();
		assertSame(main, AppHost.top());
		assertEquals("TAB_DATA", main.getTabHost().getCurrentTabTag());
		List<RecordEntity> records = new MedicalRecordDao(DbHelper.getInstance(main).getDatabase())
				.queryRecordsFull(null, null, null, false, false, false);
		// A single record shows the reading was stored once; its value is compared as a double
		// with zero tolerance.
		assertEquals(1, records.size());
		assertEquals(126, records.get(0).getValue1(), 0);
	}
}
