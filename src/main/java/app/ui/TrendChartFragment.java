/*
 * Shows a horizontally scrolling glucose trend chart beside a fixed Y-axis, with a 7, 14 or 30 day
 * range selector whose last choice is kept in preferences. A one-shot layout listener waits until
 * the scroll view has a height, then sizes the chart, sets the unit and axis labels, and reapplies
 * the saved range. Each range change refreshes the chart and smooth-scrolls to the position the
 * chart reports. A broadcast receiver, alive from onCreate to onDestroy, reloads the data when a
 * sync result arrives, and onStart does the same once layout has happened. The autoScrollX field,
 * shared by these paths, keeps onScrollChanged from pulling the view back during a programmatic
 * scroll.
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
import android.util.Log;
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

import app.medical.ChartScale;
import app.medical.GlucoseDisplayUnit;
import app.util.ExportUtils;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;
import app.listener.ScrollViewListener;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.HScrollView;
import com.cyrobex.tdlink.hm.view.TrendChartView;
import com.cyrobex.tdlink.hm.view.TrendChartYAxisView;

public class TrendChartFragment extends Fragment implements ScrollViewListener {

    private LinearLayout rootLayout;
    private ImageButton shareButton;
    private HScrollView horizontalScroll;
    private com.cyrobex.tdlink.hm.view.TrendChartView trendChart;
    private com.cyrobex.tdlink.hm.view.TrendChartYAxisView yAxisView;
    private RadioGroup dayRangeGroup;
    private TextView unitLabel;
    private ImageView barLight7, barLight14, barLight30;
    // -1 while no programmatic scroll is running
    private int autoScrollX;

    public static TrendChartFragment newInstance() {
        return new TrendChartFragment();
    }

    private void bindViews(View rootView) {

        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        shareButton = (ImageButton) rootView.findViewById(R.id.ib_share);
        horizontalScroll = (HScrollView) rootView.findViewById(R.id.trend_chart_horizontal_scorll_view);
        trendChart = (TrendChartView) rootView.findViewById(R.id.trend_chart_view);
        yAxisView = (TrendChartYAxisView) rootView.findViewById(R.id.trend_chart_y_axix_view);
        dayRangeGroup = (RadioGroup) rootView.findViewById(R.id.rg_days);
        unitLabel = (TextView) rootView.findViewById(R.id.tv_unit);
        barLight7 = (ImageView) rootView.findViewById(R.id.imageViewBarLight7);
        barLight14 = (ImageView) rootView.findViewById(R.id.imageViewBarLight14);
        barLight30 = (ImageView) rootView.findViewById(R.id.imageViewBarLight30);
    }


    /**
     * Fires on every global layout until the scroll view has a nonzero height, then removes itself
     * so the setup runs once. The SDK check picks the older removal method before Jelly Bean.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (trendChart != null && horizontalScroll.getHeight() > 0) {
                ViewTreeObserver obs = rootLayout.getViewTreeObserver();
                if (obs.isAlive()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeGlobalOnLayoutListener(layoutListener);
                    } else {
                        obs.removeOnGlobalLayoutListener(layoutListener);
                    }
                }

                // The chart's minimum height is matched to the scroll view before the labels and
                // scale are applied.
                trendChart.setMinHeight(horizontalScroll.getHeight());
                setupChart();

                // restore the last selected scale
                int lastScaleResId = (Integer) PreferencesUtils.getPreference(getActivity(), "lastedDayScaleResourId_BG", R.id.rb_7day_trend_bg);
                // RadioGroup.check does not notify when the id is already checked, so the listener
                // is then called directly and the chart still gets its scale, refresh and scroll.
                if (dayRangeGroup.getCheckedRadioButtonId() != lastScaleResId)
                    dayRangeGroup.check(lastScaleResId);
                else {

                    checkedListener.onCheckedChanged(dayRangeGroup, lastScaleResId);

                }
            }
        }
    };

    /**
     * The label defaults to mg/dL and switches to mmol/L only when that unit is saved. The Y
     * labels are copied from the chart so the fixed axis matches its scale.
     */
    private void setupChart() {
        GlucoseDisplayUnit savedUnit = GlucoseUtils.getGlucoseUnit(getActivity());

        unitLabel.setText(R.string.mg_dl);
        if (savedUnit == GlucoseDisplayUnit.mmolL)
            unitLabel.setText(R.string.mmol_l);

        autoScrollX = -1;
        yAxisView.setYLabels(trendChart.getYLabels());

        scrollToCurrent();

    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If capture returns null nothing is shared. Otherwise the bitmap is recycled as soon
            // as shareChartByEmail returns.
            Bitmap chartBitmap = ExportUtils.captureView(rootLayout);
            if (chartBitmap != null){
                ExportUtils.shareChartByEmail(getActivity(), "", chartBitmap);
                chartBitmap.recycle();
            }
        }
    };

    /**
     * Only restoreSavedScale assigns this field. The layout listener declares its own local
     * variable of the same name.
     */
    int lastScaleResId = 0;
    /**
     * Each known id sets the scale, shows its bar light and saves the id, so that choice is
     * restored next time. Any other id, including -1 from clearCheck, only hides the lights before
     * the refresh and scroll.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            hideBarLights();
            switch (checkedId) {
                case R.id.rb_7day_trend_bg:
                    trendChart.setScaleDay(ChartScale.Seven);
                    barLight7.setVisibility(View.VISIBLE);
                    PreferencesUtils.savePreference(getActivity(),
                            "lastedDayScaleResourId_BG", R.id.rb_7day_trend_bg);
                    Log.e("0911", "onCheckedChanged rb_7day");

                    break;

                case R.id.rb_14day:
                    trendChart.setScaleDay(ChartScale.Foruteen);
                    barLight14.setVisibility(View.VISIBLE);
                    Log.e("0911", "onCheckedChanged rb_14day");

                    PreferencesUtils.savePreference(getActivity(),
                            "lastedDayScaleResourId_BG", R.id.rb_14day);

                    break;

                case R.id.rb_30day:
                    trendChart.setScaleDay(ChartScale.Thirdty);
                    barLight30.setVisibility(View.VISIBLE);
                    PreferencesUtils.savePreference(getActivity(),
                            "lastedDayScaleResourId_BG", R.id.rb_30day);
                    Log.e("0911", "onCheckedChanged rb_30day");

                    break;

                default:
                    break;
            }

            trendChart.refresh();
            scrollToCurrent();
        }
    };

    /**
     * Clearing first makes the following check of the saved id always notify the listener, even
     * when that id was already selected. The listener's refresh and scroll run before reloadData.
     */
    private void restoreSavedScale() {
        trendChart.resetData();
        dayRangeGroup.clearCheck();
        lastScaleResId = (Integer) PreferencesUtils.getPreference(
                getActivity(), "lastedDayScaleResourId_BG",
                R.id.rb_7day_trend_bg);
        Log.e("0911", "lastedDayScaleResourId=" + lastScaleResId);
        dayRangeGroup.check(lastScaleResId);
        trendChart.reloadData();
    }

    private void hideBarLights() {
        barLight7.setVisibility(View.INVISIBLE);
        barLight14.setVisibility(View.INVISIBLE);
        barLight30.setVisibility(View.INVISIBLE);
    }

    private void registerListeners() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        shareButton.setOnClickListener(shareClickListener);
        dayRangeGroup.setOnCheckedChangeListener(checkedListener);
        horizontalScroll.setScrollViewListener(this);
    }

    private void scrollToCurrent() {
        // Posted to the scroll view so it runs after pending layout. Example: a scroll target of
        // 1234.6 rounds to 1235, and with a 400 px page autoScrollX becomes 835 for about 500 ms,
        // so the clamp in onScrollChanged stays off during the smooth scroll.
        horizontalScroll.post(new Runnable() {
            @Override
            public void run() {
                int nextPos = Math.round(trendChart.getScrollToX());
                autoScrollX = nextPos - trendChart.getWidthInOnePage();
                horizontalScroll.smoothScrollTo(nextPos, 0);

                Handler hmStopScroll = new Handler();
                hmStopScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoScrollX = -1;
                    }
                }, 500);
            }
        });
    }

    public SyncResultReceiver syncReceiver = new SyncResultReceiver();

    private class SyncResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null){
                return;
            }

            if (action.equals("TELE_HEALTH_SYNC_DATA_ONRESULT")) {
                restoreSavedScale();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TELE_HEALTH_SYNC_DATA_ONRESULT");
        // Registered on the activity, which is also used to unregister it in onDestroy.
        getActivity().registerReceiver(syncReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.bg_trend, container, false);
        bindViews(rootView);
        registerListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {

        getActivity().unregisterReceiver(syncReceiver);
        super.onDestroy();

    }

    @Override
    public void onStart() {
        super.onStart();
        // A zero height means the first layout has not happened yet. In that case the layout
        // listener does the initial restore instead.
        if (horizontalScroll.getHeight() > 0) {
            restoreSavedScale();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // clearCheck notifies the listener with -1, which hides the bar lights and leaves no range
        // checked until the next restore.
        dayRangeGroup.clearCheck();
    }

    @Override
    public void layoutChart(boolean changed, int left, int top, int right,
                                int bottom) {

        horizontalScroll.getHeight();
        // Stretches the chart vertically to the scroll view's top and bottom while keeping its own
        // left and right edges.
        trendChart.layout(trendChart.getLeft(), horizontalScroll.getTop(),
                trendChart.getRight(),
                horizontalScroll.getBottom());

    }

    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
        // Clamps user scrolls at the chart's minimum position. Example: with minPos 300, scrolling
        // to x = 120 smooth-scrolls back to 300, and a minPos of -1 disables the clamp.
        if (autoScrollX == -1 && trendChart != null) {
            int minPos = trendChart.getMinimizedDatePos();

            if (minPos != -1 && x < minPos) {
                horizontalScroll.smoothScrollTo(minPos, 0);
            }
        }
    }

}
