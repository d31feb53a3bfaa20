package app.pager;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Page indicator of a vertical analysis pager: a label at the top of the pager's root layout
 * that shows the number of the current page while the user flips pages.
 */
public class PageController {
	protected final LinearLayout rootLayout;
	protected final TextView indicator;
	protected int currentPage;

	public PageController(LinearLayout rootLayout, Activity activity) {
		this.rootLayout = rootLayout;
		this.indicator = new TextView(activity);
		this.indicator.setGravity(Gravity.CENTER);
		this.indicator.setVisibility(View.GONE);
		this.indicator.setText(String.valueOf(currentPage + 1));
		rootLayout.addView(indicator, 0, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public boolean isShown() {
		return indicator.getVisibility() == View.VISIBLE;
	}

	public void show() {
		indicator.setVisibility(View.VISIBLE);
	}

	public void hide() {
		indicator.setVisibility(View.GONE);
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		indicator.setText(String.valueOf(page + 1));
	}
}
