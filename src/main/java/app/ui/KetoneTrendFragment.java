/*
 * Shows a horizontally scrolling ketone trend chart with a fixed Y axis, a 7/14/30-day selector
 * and a share button. First setup waits for a global layout where the scroll view has a nonzero
 * height, then sizes the chart, refreshes the unit label and applies the day range saved in
 * preferences. onStart repeats the restore once the view is laid out, and a broadcast receiver
 * registered in onCreate repeats it whenever a sync result arrives. Picking a range saves it,
 * lights its bar and scrolls to the latest data. scrollOffset tells that programmatic scroll apart
 * from user scrolls, which are held at the earliest date.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.listener.ScrollViewListener;
import app.medical.ChartScale;
import app.medical.KetoneUnit;
import app.util.ExportUtils;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.HScrollView;
import com.cyrobex.tdlink.hm.view.TrendChartViewKetone;
import com.cyrobex.tdlink.hm.view.TrendChartYAxisViewKetone;

public class KetoneTrendFragment extends Fragment implements ScrollViewListener {

	private LinearLayout rootLayout;
	private ImageButton shareButton;
	private HScrollView scrollView;
	private TrendChartViewKetone chartView;
	private TrendChartYAxisViewKetone yAxisView;
	private RadioGroup daysGroup;
	private TextView unitText;

	private ImageView barLight7;
	private ImageView barLight14;
	private ImageView barLight30;

	private KetoneUnit unitSystem;
	/**
	 * -1 means no programmatic scroll is in progress; scrollToLatest sets it to the target minus
	 * one page width and resets it to -1 500 ms later.
	 */
	private int scrollOffset;

	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (chartView == null) {
				return;
			}
			// Layout passes before the scroll view has a height are ignored; once it has one the
			// listener removes itself, so this setup runs only once per view.
			if (scrollView.getHeight() > 0) {
				ViewTreeObserver obs = rootLayout.getViewTreeObserver();
				if (obs.isAlive()) {
					// Before API 16 only the older, misspelled removal method exists.
					if (Build.VERSION.SDK_INT < 16) {
						obs.removeGlobalOnLayoutListener(layoutListener);
					} else {
						obs.removeOnGlobalLayoutListener(layoutListener);
					}
				}
				chartView.setMinHeight(scrollView.getHeight());
				refreshUnit();
				// Defaults to the 7-day range when nothing was saved.
				int lastedScaleId = (Integer) PreferencesUtils.getPreference(getActivity(),
						"lastedDayScaleResourId_KT",
						R.id.rb_7day_trend_kt);
				// RadioGroup.check on the already checked id fires no callback, so the listener is
				// called directly to still apply the scale and scroll.
				if (daysGroup.getCheckedRadioButtonId() != lastedScaleId) {
					daysGroup.check(lastedScaleId);
				} else {
					checkedChangeListener.onCheckedChanged(daysGroup, lastedScaleId);
				}
			}
		}
	};

	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Captures the whole root layout, so the shared image includes the axis, unit and
			// range selector.
			Bitmap bitmap = ExportUtils.captureView(rootLayout);
			if (bitmap != null) {
				ExportUtils.shareChartByEmail(getActivity(), "", bitmap);
				bitmap.recycle();
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An id that matches no case, such as the -1 sent by clearCheck, leaves all bar lights
			// off, keeps the chart's current scale and saves nothing, but still refreshes and
			// scrolls.
			hideBarLights();
			switch (checkedId) {
			case R.id.rb_7day_trend_kt:
				chartView.setScaleDay(ChartScale.Seven);
				barLight7.setVisibility(View.VISIBLE);
				PreferencesUtils.savePreference(getActivity(), "lastedDayScaleResourId_KT", checkedId);
				break;
			case R.id.rb_14day:
				chartView.setScaleDay(ChartScale.Foruteen);
				barLight14.setVisibility(View.VISIBLE);
				PreferencesUtils.savePreference(getActivity(), "lastedDayScaleResourId_KT", checkedId);
				break;
			case R.id.rb_30day:
				chartView.setScaleDay(ChartScale.Thirdty);
				barLight30.setVisibility(View.VISIBLE);
				PreferencesUtils.savePreference(getActivity(), "lastedDayScaleResourId_KT", checkedId);
				break;
			}
			chartView.refreshLayout();
			scrollToLatest();
		}
	};

	private void bindViews(View rootView) {
		rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root_kt);
		shareButton = (ImageButton) rootView.findViewById(R.id.ib_share);
		scrollView = (HScrollView) rootView.findViewById(R.id.trend_chart_horizontal_scorll_view_kt);
		chartView = (TrendChartViewKetone) rootView.findViewById(R.id.trend_chart_view_ketone);
		yAxisView = (TrendChartYAxisViewKetone) rootView.findViewById(R.id.trend_chart_y_axix_view_ketone);
		daysGroup = (RadioGroup) rootView.findViewById(R.id.rg_days);
		unitText = (TextView) rootView.findViewById(R.id.tv_unit);
		barLight7 = (ImageView) rootView.findViewById(R.id.imageViewBarLight7);
		barLight14 = (ImageView) rootView.findViewById(R.id.imageViewBarLight14);
		barLight30 = (ImageView) rootView.findViewById(R.id.imageViewBarLight30);
	}

	private void refreshUnit() {
		unitSystem = GlucoseUtils.getKetoneUnit(getActivity());
		unitText.setText(R.string.mg_dl);
		if (unitSystem == KetoneUnit.mmolL) {
			unitText.setText(R.string.mmol_l);
		}
		// Marks no programmatic scroll before scrollToLatest sets the offset in its posted
		// runnable.
		scrollOffset = -1;
		yAxisView.setYLabels(chartView.getYLabels());
		scrollToLatest();
	}

	public static KetoneTrendFragment newInstance() {
		KetoneTrendFragment fragment = new KetoneTrendFragment();
		return fragment;
	}

	/**
	 * clearCheck followed by check makes the checked id change even when the saved range was
	 * already selected, so the listener always fires with freshly reloaded data.
	 */
	private void restoreDayScale() {
		chartView.reloadData();
		daysGroup.clearCheck();
		int lastedScaleId = (Integer) PreferencesUtils.getPreference(getActivity(),
				"lastedDayScaleResourId_KT",
				R.id.rb_7day_trend_kt);
		savedDayScale = lastedScaleId;
		daysGroup.check(lastedScaleId);
		chartView.refreshLayout();
	}

	private void hideBarLights() {
		barLight7.setVisibility(View.INVISIBLE);
		barLight14.setVisibility(View.INVISIBLE);
		barLight30.setVisibility(View.INVISIBLE);
	}

	private void bindListeners() {
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		shareButton.setOnClickListener(shareClickListener);
		daysGroup.setOnCheckedChangeListener(checkedChangeListener);
		scrollView.setScrollViewListener(this);
	}

	/**
	 * Posted so the chart's scroll target and page width are read after pending layout. E.g.
	 * target 3000 and page width 1000 give scrollOffset 2000; the 500 ms reset gives the smooth
	 * scroll time before user-scroll clamping resumes.
	 */
	private void scrollToLatest() {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				float scrollToX = chartView.getScrollToX();
				int x = Math.round(scrollToX);
				int width = chartView.getWidthInOnePage();
				scrollOffset = x - width;
				scrollView.smoothScrollTo(x, 0);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollOffset = -1;
					}
				}, 500);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// On the first start the view has no height yet and the global layout listener does the
		// setup instead; later starts restore directly.
		if (scrollView.getHeight() > 0) {
			restoreDayScale();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing here triggers the listener with -1, and the next restore re-checks the saved
		// range.
		daysGroup.clearCheck();
	}

	@Override
	public void layoutChart(boolean changed, int left, int top, int right, int bottom) {
		scrollView.getHeight();
		// Stretches the chart vertically to the scroll view's top and bottom while keeping its
		// horizontal position.
		chartView.layout(chartView.getLeft(), scrollView.getTop(), chartView.getRight(), scrollView.getBottom());
	}

	@Override
	public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
		// -1 means no programmatic scroll is running; keep the user from scrolling before the earliest date
		if (this.scrollOffset == -1) {
			if (chartView != null) {
				int minimizedDatePos = chartView.getMinimizedDatePos();
				// A chart value of -1 means no limit; otherwise, e.g. earliest position 400 and a
				// user scroll to 250, the view snaps back to 400.
				if (minimizedDatePos != -1 && x < minimizedDatePos) {
					this.scrollView.smoothScrollTo(minimizedDatePos, 0);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter syncFilter = new IntentFilter();
		syncFilter.addAction("TELE_HEALTH_SYNC_DATA_ONRESULT");
		// Registered as exported, so matching broadcasts from outside the app are delivered too;
		// the registration lives until onDestroy unregisters it.
		getActivity().registerReceiver(syncReceiver, syncFilter, Context.RECEIVER_EXPORTED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.kt_trend, container, false);
		bindViews(rootView);
		bindListeners();
		return rootView;
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	private class SyncResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action == null)
				return;

			// A sync result reloads the chart data and reapplies the saved range.
			if (action.equals("TELE_HEALTH_SYNC_DATA_ONRESULT")) {
				restoreDayScale();
			}
		}
	}

	public SyncResultReceiver syncReceiver = new SyncResultReceiver();
	/**
	 * Holds the radio id applied by the last restoreDayScale call; 0 until then.
	 */
	int savedDayScale = 0;
}
