package app.listener;

import android.view.View;

/**
 * Told by HScrollView when it lays out and when it scrolls, so the chart inside can follow.
 */
public interface ScrollViewListener {

	void layoutChart(boolean changed, int left, int top, int right, int bottom);

	void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);
}
