package com.cyrobex.tdlink.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
