/*
 * Shows ketone reading statistics for a 7, 14 or 30 day window: total, normal, high and low
 * counts, the average, and a pie gauge drawn into a bitmap. onCreate reads the demo flag,
 * registers a sync broadcast receiver and sets the defaults. onCreateView binds the views and
 * attaches the listeners. The first global layout pass records the pie width, draws once and
 * re-checks the saved day option. Every later change of the day radio group stores the choice,
 * reloads through loadStatistics and redraws through updateDisplay, which share timeRange,
 * statsMap, pieWidth and pieBitmap.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.demo.BloodStatsService;
import app.model.LabResult;
import app.medical.ChartScale;
import app.medical.GlucoseType;
import app.medical.KetoneUnit;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.ExportUtils;
import app.util.GaugeBitmapRenderer;
import app.util.NumberUtils;
import app.util.PreferencesUtils;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.PieSlice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class KetoneStatisticsFragment extends Fragment {

    private MainActivity activity;
    private DbHelper dbHelper;
    private BloodStatsService dataSource;
    private SQLiteDatabase database;
    /**
     * Filled by the data source on each reload; updateDisplay reads only the GlucoseType.ALL
     * entry, and a null map is shown as dashes.
     */
    private HashMap<GlucoseType, LabResult> statsMap;

    /**
     * Indicator images under the three day options; hideBarLights hides all of them before the
     * listener shows the selected one.
     */
    private ImageView bar30Light;
    private ImageView bar14Light;
    private ImageView bar7Light;
    private RadioGroup daysGroup;

    private RelativeLayout rootLayout;
    private ImageButton shareButton;
    private TextView countText;
    private KetoneUnit glucoseUnit;
    /**
     * Read from the "DEMO_MODE" preference and passed both to BloodStatsService.getInstance and to
     * each getKetoneStats call.
     */
    private boolean demoMode;

    private TextView lowText;
    private TextView normalText;
    private TextView highText;
    private TextView avgText;

    private TextView unitText;

    /**
     * Window length chosen by the day radio group; set to Seven in onCreate, so a reload before
     * any selection uses seven days.
     */
    private ChartScale timeRange;
    private GlucoseType statsScope;

    private ImageView pieView;
    /**
     * Owned by this fragment: recycled before each replacement and in onDestroyView, so only one
     * pie bitmap is held at a time.
     */
    private Bitmap pieBitmap;
    /**
     * Stays 0 until the first layout pass measures pieView; the day listener uses it as a gate so
     * nothing is rendered at zero width.
     */
    private int pieWidth;

    private LinearLayout lowRangeLayout;
    /**
     * Runs on each layout pass until pieView has a measured width, then draws once and unregisters
     * itself.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (pieView != null && pieView.getWidth() > 0) {
                pieWidth = pieView.getWidth();
                loadStatistics();
                updateDisplay();
                // Removing the listener keeps later layout passes, including those caused by
                // setImageBitmap, from reloading the statistics again.
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                // Checking the saved option can fire daysCheckListener, which now sees a non-zero
                // pieWidth and reloads for the saved range and lights its bar.
                int rgCheckedId = (int) PreferencesUtils.getPreference(getActivity(), "lastedRgDaysClickId_KT", R.id.rb_7day_statics_kt);
                daysGroup.check(rgCheckedId);
            }
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Captures the whole root layout, pie included, as one bitmap; a null capture skips
            // sharing.
            Bitmap pic = ExportUtils.captureView(rootLayout);
            if (pic != null) {
                String subject = "";
                ExportUtils.shareChartByEmail(activity, subject, pic);
                // The capture is recycled right after shareChartByEmail returns.
                pic.recycle();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {

        }
    };
    /**
     * Holds the option id last read from preferences by restoreCheckedDays.
     */
    private int lastCheckedId = 0;
    private RadioGroup.OnCheckedChangeListener daysCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Hiding all three lights first means at most one stays visible after the switch
            // below.
            hideBarLights();
            switch (group.getId()) {
                case R.id.rg_days:
                    switch (checkedId) {
                        case R.id.rb_7day_statics_kt:
                            timeRange = ChartScale.Seven;
                            bar7Light.setVisibility(View.VISIBLE);
                            // The "lastedRgDaysClickId_KT" key stores the radio button id; the
                            // layout listener and restoreCheckedDays read it back, defaulting to
                            // the seven day button.
                            PreferencesUtils.savePreference(getActivity(), "lastedRgDaysClickId_KT", R.id.rb_7day_statics_kt);
                            break;
                        case R.id.rb_14day:
                            timeRange = ChartScale.Foruteen;
                            bar14Light.setVisibility(View.VISIBLE);
                            PreferencesUtils.savePreference(getActivity(), "lastedRgDaysClickId_KT", R.id.rb_14day);
                            break;
                        case R.id.rb_30day:
                            timeRange = ChartScale.Thirdty;
                            bar30Light.setVisibility(View.VISIBLE);
                            PreferencesUtils.savePreference(getActivity(), "lastedRgDaysClickId_KT", R.id.rb_30day);
                            break;
                    }
                    // The pie width is only known after the first layout pass
                    if (pieWidth == 0) return;
                    loadStatistics();
                    updateDisplay();
                    break;
                default:
                    break;
            }
        }
    };



    /**
     * The window ends at the start of today and begins 6, 13 or 29 days earlier. For example, with
     * today the 15th and timeRange Seven, start is the 9th, spanning seven calendar dates.
     */
    private void loadStatistics() {
        Date end = DateUtils.startOfToday();
        Date start;
        Calendar cal = Calendar.getInstance();
        cal.setTime(end);
        int modify = 0;
        switch (timeRange) {
            case Seven:
                modify = Calendar.DAY_OF_MONTH;
                cal.add(modify, -6);
                break;
            case Foruteen:
                modify = Calendar.DAY_OF_MONTH;
                cal.add(modify, -13);
                break;
            case Thirdty:
                modify = Calendar.DAY_OF_MONTH;
                cal.add(modify, -29);
                break;
        }
        start = cal.getTime();

        if (statsMap == null) {
            statsMap = new HashMap<GlucoseType, LabResult>();
        } else {
            statsMap.clear();
        }
        // The service result replaces the map outright and may be null, which updateDisplay
        // handles as an empty state.
        statsMap = dataSource.getKetoneStats(start, end, activity, demoMode);
    }

    /**
     * Must run before bindListeners and any display update, since both use these fields.
     */
    private void bindViews(View rootView) {
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl_root);
        shareButton = (ImageButton) rootView.findViewById(R.id.ib_share);
        daysGroup = (RadioGroup) rootView.findViewById(R.id.rg_days);
        countText = (TextView) rootView.findViewById(R.id.tv_count);
        lowText = (TextView) rootView.findViewById(R.id.tv_low);
        normalText = (TextView) rootView.findViewById(R.id.tv_normal);
        highText = (TextView) rootView.findViewById(R.id.tv_high);
        avgText = (TextView) rootView.findViewById(R.id.tv_avg);
        unitText = (TextView) rootView.findViewById(R.id.tv_unit);
        pieView = (ImageView) rootView.findViewById(R.id.iv_pie);
        bar7Light = (ImageView) rootView.findViewById(R.id.imageViewBarLight7);
        bar14Light = (ImageView) rootView.findViewById(R.id.imageViewBarLight14);
        bar30Light = (ImageView) rootView.findViewById(R.id.imageViewBarLight30);
        lowRangeLayout = (LinearLayout) rootView.findViewById(R.id.ll_range_low);
    }

    private void updateDisplay() {
        glucoseUnit = KetoneUnit.mgdL;
        unitText.setText(getString(R.string.mg_dl));
        // The preference defaults to "1", and any stored value other than "0" selects mmol/L; only
        // an explicit "0" keeps mg/dL.
        Object unit = PreferencesUtils.getPreference(activity, "KETONE_UNIT", "1");
        if (! "0".equals(String.valueOf(unit))) {
            glucoseUnit = KetoneUnit.mmolL;
            unitText.setText(getString(R.string.mmol_l));
        }
        if (statsMap != null) {
            LabResult result = null;
            switch (statsScope) {
                case ALL:
                    result = statsMap.get(GlucoseType.ALL);
                    break;
            }
            // With no readings every figure shows the no-value string, the low range row is hidden
            // and a neutral empty pie replaces the old bitmap.
            if (result.getTotalCount() == 0) {
                countText.setText(R.string.no_value);
                normalText.setText(R.string.no_value);
                highText.setText(R.string.no_value);
                lowText.setText(R.string.no_value);
                avgText.setText(R.string.no_value);
                lowRangeLayout.setVisibility(View.GONE);
                if (pieBitmap != null) {
                    pieBitmap.recycle();
                    pieBitmap = null;
                }
                drawEmptyPie();
                return;
            }
            // The "###" pattern prints each count as a plain integer with no grouping separator.
            countText.setText(NumberUtils.formatWithPattern(result.getTotalCount(), "###"));
            normalText.setText(NumberUtils.formatWithPattern(result.getNormalCount(), "###"));
            highText.setText(NumberUtils.formatWithPattern(result.getHighCount(), "###"));
            lowText.setText(NumberUtils.formatWithPattern(result.getLowCount(), "###"));
            double avg = result.getAverage();
            avgText.setText(NumberUtils.formatGroupedNumber(String.valueOf(avg)));

            // Three slices in the order normal, low, high. Normal is derived as total minus high
            // minus low: total 20, high 3, low 2 gives normal 15. Only the high slice gets a
            // label.
            List<PieSlice> patterns = new ArrayList<>(0);
            for (int i = 0; i < 3; i++) {
                PieSlice pattern = new PieSlice();
                String label = "";
                switch (i) {
                    case 0:
                        pattern.value = result.getTotalCount() - result.getHighCount() - result.getLowCount();
                        pattern.color = getResources().getColor(R.color.statistics_pieChart_normal_color);
                        pattern.label = label;
                        break;
                    case 1:
                        pattern.value = result.getLowCount();
                        pattern.color = getResources().getColor(R.color.statistics_pieChart_low_color);
                        pattern.label = label;
                        break;
                    case 2:
                        pattern.value = result.getHighCount();
                        pattern.color = getResources().getColor(R.color.statistics_pieChart_high_color);
                        label = getString(R.string.high);
                        pattern.label = label;
                        break;
                }
                patterns.add(pattern);
            }
            if (pieBitmap != null) {
                pieBitmap.recycle();
                pieBitmap = null;
            }
            // The total count is passed as the full scale, so each slice's share is its count
            // divided by the total.
            pieBitmap = GaugeBitmapRenderer.renderBitmap(activity, pieWidth, patterns, result.getTotalCount(), false, false, 0, 21f);
            pieView.setImageBitmap(pieBitmap);

            // The low range row appears only when at least one low reading exists.
            lowRangeLayout.setVisibility(result.getLowCount() != 0 ? View.VISIBLE : View.GONE);
        } else {
            countText.setText(R.string.no_value);
            normalText.setText(R.string.no_value);
            highText.setText(R.string.no_value);
            lowText.setText(R.string.no_value);
            avgText.setText(R.string.no_value);
            lowRangeLayout.setVisibility(View.GONE);
            drawEmptyPie();
        }
    }

    // draw an empty pie
    private void drawEmptyPie() {
        // Falls back to the view's current width when the first layout pass has not yet stored
        // pieWidth.
        int width = pieWidth == 0 ? pieView.getWidth() : pieWidth;
        if (pieBitmap != null) {
            pieBitmap.recycle();
            pieBitmap = null;
        }
        List<PieSlice> slices = new ArrayList<>(0);
        PieSlice slice = new PieSlice();
        // One slice of 100 against a full scale of 100 fills the whole ring in a single neutral
        // color. The two zero slices keep the same three-slice shape as the data pie.
        slice.value = 100;
        slice.color = getResources().getColor(R.color.trend_vertical_line);
        slice.label = "";
        slices.add(slice);
        slice = new PieSlice();
        slice.value = 0;
        slice.color = getResources().getColor(R.color.trend_vertical_line);
        slice.label = "";
        slices.add(slice);
        slice = new PieSlice();
        slice.value = 0;
        slice.color = getResources().getColor(R.color.trend_vertical_line);
        slice.label = "";
        slices.add(slice);
        pieBitmap = GaugeBitmapRenderer.renderBitmap(activity,
                width,
                slices,
                100.0d,
                false,
                false,
                0,
                21f);
        pieView.setImageBitmap(pieBitmap);
    }

    // Required empty public constructor
    public KetoneStatisticsFragment() {}

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of KetoneStatisticsFragment.
     */
    public static KetoneStatisticsFragment newInstance() {
        KetoneStatisticsFragment fragment = new KetoneStatisticsFragment();
        return fragment;
    }

    /**
     * INVISIBLE rather than GONE keeps the lights' layout space, so the radio row does not shift
     * when the selection changes.
     */
    private void hideBarLights() {
        bar7Light.setVisibility(View.INVISIBLE);
        bar14Light.setVisibility(View.INVISIBLE);
        bar30Light.setVisibility(View.INVISIBLE);
    }

    private void loadDemoMode() {
        activity = (MainActivity) getActivity();
        // The stored value comes back as an Object; its text is parsed, so only a value whose text
        // is "true" enables demo mode.
        demoMode = Boolean.valueOf(PreferencesUtils.getPreference(activity, "DEMO_MODE", false).toString());
    }

    private void bindListeners() {
        shareButton.setOnClickListener(shareClickListener);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        daysGroup.setOnCheckedChangeListener(daysCheckListener);
    }

    /**
     * clearCheck first ensures the following check changes the selection even when the saved id
     * was already checked, so the listener fires and reloads. The clear itself also notifies the
     * listener with no id, which matches no option and reloads with the current range.
     */
    private void restoreCheckedDays() {
        lastCheckedId = (int) PreferencesUtils.getPreference(getActivity(), "lastedRgDaysClickId_KT", R.id.rb_7day_statics_kt);
        daysGroup.clearCheck();
        daysGroup.check(lastCheckedId);
    }

    @Override
    public void onStart() {
        // The flag is re-read and the data source rebuilt on every start, using the activity
        // captured in onCreate.
        demoMode = Boolean.valueOf(PreferencesUtils.getPreference(activity, "DEMO_MODE", false).toString());
        dbHelper = DbHelper.getInstance(activity);
        database = dbHelper.getDatabase();
        dataSource = BloodStatsService.getInstance(database, demoMode);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A zero width means the first layout has not run yet. Clearing the group lets the layout
        // listener's later check register as a change and fire the reload.
        if (pieWidth == 0) {
            daysGroup.clearCheck();
        } else {
            restoreCheckedDays();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDemoMode();
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("TELE_HEALTH_SYNC_DATA_ONRESULT");
        // The receiver is registered for the sync result action and unregistered in onDestroy,
        // keeping registration and removal paired over the fragment's life.
        getActivity().registerReceiver(syncReceiver, syncFilter, Context.RECEIVER_EXPORTED);
        // Default time range
        timeRange = ChartScale.Seven;
        // Default measure types
        statsScope = GlucoseType.ALL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.ketone_statistics, container, false);
        bindViews(rootView);
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pie bitmap belongs to the destroyed view, so it is recycled here; a recreated view
        // renders a new one.
        if (pieBitmap != null) {
            pieBitmap.recycle();
            pieBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; activity is the one captured by loadDemoMode
        // there.
        activity.unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    /**
     * Created with the fragment so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    public SyncReceiver syncReceiver = new SyncReceiver();

    private class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // A sync result re-applies the saved day option, which reloads the statistics through
            // the radio group listener.
            if (action.equals("TELE_HEALTH_SYNC_DATA_ONRESULT")) {
                restoreCheckedDays();
            }
        }
    }
}
