/*
 * Shows an FAQ list with a search field and can show a WebView page over it, changing the host
 * MainActivity's tab bar and soft-input mode while the page is open. loadFaqContent configures the
 * WebView, switches the window to resize mode and makes the third tab child non-focusable. When
 * the page finishes, it hides the list, search and back views and shows the page layout. The close
 * button and onStop undo those window and tab changes. A layout listener compares the WebView's
 * bottom edge with the first one seen, to hide the tab bar while the keyboard shrinks the layout.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.UiUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.KeyboardAwareRelativeLayout;

public class FaqContentFragment extends BaseFragment2 {

	protected ExpandableListView contentList;
	protected EditText searchEdit;
	protected ImageButton backButton;
	protected TextView titleView;
	protected RelativeLayout searchBackground;
	protected RelativeLayout contentBackground;
	protected KeyboardAwareRelativeLayout faqContentLayout;
	protected ImageButton closeButton;
	protected WebView faqWebView;
	/**
	 * 0 means not yet recorded; the first layout callback stores the WebView's bottom, and later
	 * callbacks compare against it.
	 */
	protected int initialBottom;
	/**
	 * Assigned in onCreateView by casting the host activity, so this fragment only works inside
	 * MainActivity; onStop and all listeners rely on it being set.
	 */
	private MainActivity mainActivity;

	private void bindViews(View rootView) {
		contentList = (ExpandableListView) rootView.findViewById(R.id.elv_content);
		searchEdit = (EditText) rootView.findViewById(R.id.edit_search);
		backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
		titleView = (TextView) rootView.findViewById(R.id.tv_title);
		searchBackground = (RelativeLayout) rootView.findViewById(R.id.search_background);
		contentBackground = (RelativeLayout) rootView.findViewById(R.id.content_background);
		faqContentLayout = (KeyboardAwareRelativeLayout) rootView.findViewById(R.id.faq_content_background);
		closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
		faqWebView = (WebView) rootView.findViewById(R.id.wv_faq_content);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Restores the same window and tab state as closeClickListener, so leaving with a page
		// open does not keep the tab bar hidden or the window in resize mode.
		mainActivity.setTabWidgetVisibility(View.VISIBLE);
		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mainActivity.getTabHost().getTabWidget().getChildAt(2).setFocusable(true);
	}

	protected void bindListeners() {
		faqContentLayout.setOnLayoutChangedListener(layoutChangeListener);
		backButton.setOnClickListener(backClickListener);
		// The title acts as a second back control.
		titleView.setOnClickListener(backClickListener);
		closeButton.setOnClickListener(closeClickListener);
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void loadFaqContent(String url) {
		faqWebView.getSettings().setJavaScriptEnabled(true);
		faqWebView.getSettings().setAllowFileAccess(true);
		faqWebView.getSettings().setAllowContentAccess(true);
		// Resize mode lets the keyboard shrink the layout, which is what layoutChangeListener
		// detects.
		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mainActivity.getTabHost().getTabWidget().getChildAt(2).setFocusable(false);
		faqWebView.requestFocus(View.FOCUS_DOWN);
		// Focus is requested on touch down and up so fields inside the page can receive keyboard
		// input; returning false lets the WebView still handle the touch itself.
		faqWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		faqWebView.setWebViewClient(new WebViewClient() {
			// Runs for every finished page, including links followed inside the view, each time
			// reshowing the page layout and scrolling to the top.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				faqContentLayout.setVisibility(View.VISIBLE);
				contentBackground.setVisibility(View.INVISIBLE);
				searchBackground.setVisibility(View.INVISIBLE);
				backButton.setVisibility(View.INVISIBLE);
				view.scrollTo(0, 0);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links stay in this WebView instead of opening another app.
				view.loadUrl(url);
				return true;
			}
		});
		faqWebView.loadUrl(url);
	}

	private KeyboardAwareRelativeLayout.OnLayoutChangedListener layoutChangeListener = new KeyboardAwareRelativeLayout.OnLayoutChangedListener() {
		@Override
		public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
			// the first layout records the full height; a smaller bottom afterwards hides the tabs
			if (initialBottom == 0) {
				initialBottom = faqWebView.getBottom();
			} else {
				int currentBottom = faqWebView.getBottom();
				// E.g. initial bottom 1000, keyboard opens and bottom becomes 600: tabs hidden;
				// keyboard closes and bottom returns to 1000: tabs shown again.
				int tabVisible = (initialBottom <= currentBottom) ? View.VISIBLE : View.INVISIBLE;
				mainActivity.setTabWidgetVisibility(tabVisible);
			}
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goBack();
		}
	};

	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reverses what onPageFinished and loadFaqContent changed, returning to the list and
			// search view.
			faqContentLayout.setVisibility(View.INVISIBLE);
			searchBackground.setVisibility(View.VISIBLE);
			contentBackground.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			mainActivity.setTabWidgetVisibility(View.VISIBLE);
			mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			mainActivity.getTabHost().getTabWidget().getChildAt(2).setFocusable(true);
			UiUtils.toggleKeyboard(getActivity(), faqWebView, 8);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.faq_content, container, false);
		bindViews(rootView);
		bindListeners();
		// Set after the listeners are bound, which is fine because none of them runs before the
		// view is laid out.
		mainActivity = (MainActivity) getActivity();
		return rootView;
	}

}
