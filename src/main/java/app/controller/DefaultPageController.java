package app.controller;

import android.app.Activity;
import android.widget.LinearLayout;

import app.pager.PageController;

/**
 * The page indicator as the analysis pagers drive it: activated when a drag starts, told the
 * selected page, refreshed, and released (taken out of the layout) when the pager goes away.
 */
public class DefaultPageController extends PageController {

	public DefaultPageController(LinearLayout rootLayout, Activity activity) {
		super(rootLayout, activity);
	}

	public boolean isActive() {
		return isShown();
	}

	public void activate() {
		show();
	}

	public void selectPage(int page) {
		setCurrentPage(page);
	}

	public void refresh() {
		indicator.setText(String.valueOf(currentPage + 1));
		indicator.invalidate();
	}

	public void release() {
		hide();
		rootLayout.removeView(indicator);
	}
}
