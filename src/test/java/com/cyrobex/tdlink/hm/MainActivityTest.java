package com.cyrobex.tdlink.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;

import java.util.HashSet;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.LoginFragment;
import app.ui.SettingFragment;
import bluetooth.BluetoothUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void hostUp() {
		AppHost.up();
	}

	@Test
	public void startsAndShowsTabHost() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tabHost = activity.findViewById(android.R.id.tabhost);
		assertTrue(tabHost instanceof TabHost);
		assertEquals(View.VISIBLE, tabHost.getVisibility());
		assertTrue(tabHost.isShown());
	}

	/** The first start: the EULA, then the account prompt (Later), then the meter help over the settings tab. */
	@Test
	public void firstStartShowsEulaThenAccountThenMeterHelp() {
		SettingFragment.helpState = 0;
		// a new user: Bluetooth on, no meter bonded yet
		shadowOf(BluetoothUtil.getAdapter()).setEnabled(true);
		shadowOf(BluetoothUtil.getAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment eula = (DialogFragment) fm.findFragmentByTag("EulaDialogFragment");
		assertNull(fm.findFragmentByTag("FRAGMENT_HELP_DIALOG"));
		((CheckBox) eula.getDialog().findViewById(R.id.cb_agree)).setChecked(true);
		eula.getDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment login = (DialogFragment) fm.findFragmentByTag(LoginFragment.TAG);
		assertNull(fm.findFragmentByTag("FRAGMENT_HELP_DIALOG"));
		login.getDialog().findViewById(R.id.btn_skip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(fm.findFragmentByTag("FRAGMENT_HELP_DIALOG"));
		assertEquals("TAB_SETTING", activity.getTabHost().getCurrentTabTag());
	}
}
