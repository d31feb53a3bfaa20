package com.cyrobex.tdlink.hm;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run under Robolectric (robolectric.properties names it), in place of Robolectric's
 * ShadowTabHost, which keeps the tab indicators out of the TabWidget; the same for its TabSpec.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
