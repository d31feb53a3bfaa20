/*
 * Shows a table of blood readings (glucose plus hematocrit, Hb, ketone, TG, lactate, cholesterol
 * and UA) over four windows ending today, namely 7 days, 30 days, 6 months and one year, beside
 * each measure's target range and unit label. refreshValues reads units and targets from
 * preferences and writes the range and unit labels. It then asks BloodStatsService for one glucose
 * map and one lab map per window and passes each pair to fillPeriodColumn, which writes the values
 * and turns out-of-range ones red. bindViews and loadSettings must run before refreshValues,
 * because it writes to the bound TextViews and queries the loader. A receiver registered in
 * onCreate reruns refreshValues on each sync broadcast, and the share button sends a capture of
 * the whole layout.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

import app.demo.BloodStatsService;
import app.medical.BloodGlucoseUnit;
import app.medical.DefaultThresholds;
import app.medical.GlucoseDisplayUnit;
import app.medical.GlucoseType;
import app.medical.GlucoseUnit;
import app.medical.HbUnit;
import app.medical.HctUnit;
import app.medical.KetoneUnit;
import app.medical.LabUnit;
import app.measure.MeasureType;
import app.model.LabResult;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.ExportUtils;
import app.util.GlucoseUtils;
import app.util.NumberUtils;
import app.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResultSummaryFragment extends Fragment {
    /**
     * rootLayout is the view captured by the share button; tgLayout and lacLayout are the TG and
     * lactate rows, which refreshValues shows only when the TG_MODE preference is true.
     */
    private LinearLayout rootLayout;
    private LinearLayout tgLayout;
    private LinearLayout lacLayout;

    private ImageButton shareButton;

    /**
     * Set by loadSettings from the hosting activity and the DbHelper singleton; resultLoader is
     * built from that database and serves every window query in refreshValues.
     */
    private MainActivity activity;
    private DbHelper repository;
    private SQLiteDatabase database;
    private BloodStatsService resultLoader;

    /**
     * Read again at the top of each refreshValues and passed to each stats call, so a preference
     * change takes effect on the next refresh without recreating the loader.
     */
    private boolean demoMode;

    /**
     * Units are re-read from preferences on each refreshValues and then used by fillPeriodColumn
     * to format values, so they must be set before any column is filled.
     */
    private GlucoseDisplayUnit glucoseUnit;
    private BloodGlucoseUnit cholesterolUnit;

    private LabUnit uaUnit;
    private KetoneUnit ktUnit;
    private GlucoseUnit tgUnit;
    private HctUnit hctUnit;
    private HbUnit hbUnit;

    /**
     * Unit captions shown in parentheses beside each measure name, rewritten on every refresh to
     * follow the current unit preferences.
     */
    private TextView bgUnitText;
    private TextView hctUnitText;
    private TextView hbUnitText;
    private TextView ktUnitText;
    private TextView tgUnitText;
    private TextView lacUnitText;
    private TextView cholUnitText;
    private TextView uaUnitText;

    /**
     * Value cells for the 7-day column, the window at index 0 of the result lists; the 30-day,
     * 6-month and year groups below map to indices 1, 2 and 3.
     */
    private TextView bg7DayText;
    private TextView hct7DayText;
    private TextView hb7DayText;
    private TextView kt7DayText;
    private TextView tg7DayText;
    private TextView lac7DayText;
    private TextView chol7DayText;
    private TextView ua7DayText;

    private TextView bg30DayText;
    private TextView hct30DayText;
    private TextView hb30DayText;
    private TextView kt30DayText;
    private TextView tg30DayText;
    private TextView lac30DayText;
    private TextView chol30DayText;
    private TextView ua30DayText;

    private TextView bg6MonthText;
    private TextView hct6MonthText;
    private TextView hb6MonthText;
    private TextView kt6MonthText;
    private TextView tg6MonthText;
    private TextView lac6MonthText;
    private TextView chol6MonthText;
    private TextView ua6MonthText;

    private TextView bgYearText;
    private TextView hctYearText;
    private TextView hbYearText;
    private TextView ktYearText;
    private TextView tgYearText;
    private TextView lacYearText;
    private TextView cholYearText;
    private TextView uaYearText;

    /**
     * Target range labels; the two ketone labels also serve as the ketone limits when
     * fillPeriodColumn colors values, so their text must stay parseable as a number.
     */
    private TextView bgHighText;
    private TextView bgLowText;
    private TextView hctHighText;
    private TextView hctLowText;
    private TextView hbHighText;
    private TextView hbLowText;
    private TextView ktHighText;
    private TextView ktLowText;
    private TextView tgHighText;
    private TextView tgLowText;
    private TextView lacHighText;
    private TextView cholHighText;
    private TextView cholLowText;
    private TextView uaHighText;
    private TextView uaLowText;

    /**
     * One star marker per window column; refreshValues hides all four, and fillPeriodColumn shows
     * a column's star when that window's HB result is starred.
     */
    private TextView star7Text;
    private TextView star30Text;
    private TextView star6MonthText;
    private TextView starYearText;

    /**
     * Out-of-range limits used for coloring; glucose holds the widest band of the general, AC and
     * PC targets, while the others are stored as read from preferences.
     */
    private int glucoseLowTarget;
    private int glucoseHighTarget;
    private int hctLowTarget;
    private int hctHighTarget;
    private int cholHighTarget;
    private int cholLowTarget;

    private float hbLowTarget;
    private float hbHighTarget;
    private float ktLowTarget;
    private float ktHighTarget;
    private float tgLowTarget;
    private float tgHighTarget;
    private float lactateHighTarget;
    private float uaHighTarget;
    private float uaLowTarget;
    /**
     * Second ketone range read with a default of 0; when both values are 0 it counts as unset and
     * the primary range is shown instead.
     */
    private float ktLow2Target;
    private float ktHigh2Target;

    /**
     * Index 0 to 3 holds the 7-day, 30-day, 6-month and year windows, in the order refreshValues
     * adds them; both lists are cleared and refilled on every refresh.
     */
    private List<HashMap<GlucoseType, LabResult>> glucoseResultsByPeriod;

    private List<HashMap<MeasureType, LabResult>> labResultsByPeriod;

    /**
     * Captures rootLayout as a bitmap and passes it to ExportUtils for sharing by email; nothing
     * is shared if the capture returns null.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bitmap screenshot = ExportUtils.captureView(rootLayout);
            if (screenshot != null) {
                ExportUtils.shareChartByEmail(activity, "", screenshot);
                // The bitmap is recycled once the share call returns, so its pixel memory is freed
                // right away.
                screenshot.recycle();
            }
        }
    };

    /**
     * One receiver instance is registered in onCreate and the same instance is unregistered in
     * onDestroy; unregistering requires the identical object.
     */
    public SyncResultReceiver syncReceiver = new SyncResultReceiver();

    /**
     * Queries one window and appends its glucose map and lab map to the two lists at the same
     * index. Both ends are widened to whole days: startDate becomes that day's start and endDate
     * that day's end, so a window ending "today" includes readings taken later today.
     */
    private static void addPeriodResults(Activity context, boolean isDemoMode, BloodStatsService loader,
                                         List<HashMap<GlucoseType, LabResult>> glucoseList,
                                         List<HashMap<MeasureType, LabResult>> labList,
                                         Calendar startDate, Calendar endDate) {
        glucoseList.add(loadGlucoseResults(context, isDemoMode, loader, DateUtils.startOfDay(startDate.getTime()), DateUtils.endOfDay(endDate.getTime())));
        labList.add(loadLabResults(context, isDemoMode, loader, DateUtils.startOfDay(startDate.getTime()), DateUtils.endOfDay(endDate.getTime())));
    }

    /**
     * Returns the glucose stats for the range straight from the loader; fillPeriodColumn reads its
     * GlucoseType.ALL entry.
     */
    private static HashMap<GlucoseType, LabResult> loadGlucoseResults(Activity context, boolean isDemoMode, BloodStatsService loader, Date fromDate, Date toDate) {
        return loader.getGlucoseStats(fromDate, toDate, context, isDemoMode);
    }

    /**
     * Returns the lab stats for the range straight from the loader; fillPeriodColumn reads seven
     * MeasureType entries from it.
     */
    private static HashMap<MeasureType, LabResult> loadLabResults(Activity context, boolean isDemoMode, BloodStatsService loader, Date fromDate, Date toDate) {
        return loader.getBloodTestStats(fromDate, toDate, context, isDemoMode);
    }

    /**
     * Rebuilds the whole screen: units, range labels, unit captions, then queries and fills all
     * four window columns. The star markers are hidden before the columns are filled, so a star
     * only reappears if the current data marks it. This method runs when the view is created and
     * again on each sync broadcast.
     */
    private void refreshValues() {
        demoMode = Boolean.valueOf(PreferencesUtils.getPreference(activity, "DEMO_MODE", false).toString());
        boolean tgEnabled = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "TG_MODE", false).toString());
        // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the TG and lactate rows keep their space
        // in the layout when hidden.
        tgLayout.setVisibility(tgEnabled ? 0 : 4);
        lacLayout.setVisibility(tgEnabled ? 0 : 4);

        glucoseUnit = GlucoseUtils.getGlucoseUnit(activity);
        cholesterolUnit = GlucoseUtils.getCholesterolUnit(activity);
        uaUnit = GlucoseUtils.getUaUnit(activity);
        ktUnit = GlucoseUtils.getKetoneUnit(activity);
        tgUnit = GlucoseUtils.getTgUnit(activity);
        // Hematocrit has no unit preference; its caption always uses R.string.po.
        hctUnit = HctUnit.mmolL;
        hbUnit = GlucoseUtils.getHbUnit(activity);

        int bgUnitStringRes = glucoseUnit == GlucoseDisplayUnit.mgdL ? R.string.mg_dl : R.string.mmol_l;
        int cholUnitStringRes = cholesterolUnit == BloodGlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l;
        int ktUnitStringRes = ktUnit == KetoneUnit.mgdL ? R.string.mg_dl : R.string.mmol_l;
        int tgUnitStringRes = tgUnit == GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l;
        int hbUnitStringRes = hbUnit == HbUnit.gdL ? R.string.g_dl : R.string.mmol_l;

        // UA has three units: mg/dL, µmol/L, and any other value falls through to mmol/L.
        int uaUnitStringRes;
        if (uaUnit == LabUnit.mgdL) {
            uaUnitStringRes = R.string.mg_dl;
        } else if (uaUnit == LabUnit.µmolL) {
            uaUnitStringRes = R.string.µmol_l;
        } else {
            uaUnitStringRes = R.string.mmol_l;
        }

        // Stored targets are cast straight to Integer or Float, so each preference must have been
        // saved with the same type as its default.
        int bgGenLowStored = (Integer) PreferencesUtils.getPreference(activity, "GEN_TARGET_LOW", DefaultThresholds.genTargetLow);
        int bgGenHighStored = (Integer) PreferencesUtils.getPreference(activity, "GEN_TARGET_HIGH", DefaultThresholds.genTargetHigh);
        int bgACLowStored = (Integer) PreferencesUtils.getPreference(activity, "AC_TARGET_LOW", DefaultThresholds.lowTargetInt);
        int bgACHighStored = (Integer) PreferencesUtils.getPreference(activity, "AC_TARGET_HIGH", DefaultThresholds.highTargetInt);
        int bgPCLowStored = (Integer) PreferencesUtils.getPreference(activity, "PC_TARGET_LOW", DefaultThresholds.lowTargetAlias);
        int bgPCHighStored = (Integer) PreferencesUtils.getPreference(activity, "PC_TARGET_HIGH", DefaultThresholds.highTargetAlias);

        hctLowTarget = (Integer) PreferencesUtils.getPreference(activity, "HCT_LOW", DefaultThresholds.hctLowInt);
        hctHighTarget = (Integer) PreferencesUtils.getPreference(activity, "HCT_HIGH", DefaultThresholds.hctHighInt);

        hbLowTarget = (Float) PreferencesUtils.getPreference(activity, "HB_LOW", DefaultThresholds.thirteenFloat);
        hbHighTarget = (Float) PreferencesUtils.getPreference(activity, "HB_HIGH", DefaultThresholds.eighteenFloat);

        ktLowTarget = (Float) PreferencesUtils.getPreference(activity, "KT_LOW", DefaultThresholds.hctLowFloat);
        ktHighTarget = (Float) PreferencesUtils.getPreference(activity, "KT_HIGH", DefaultThresholds.unitConversionPoint6);

        tgLowTarget = (Float) PreferencesUtils.getPreference(activity, "TG_LOW", DefaultThresholds.heightFloat);
        tgHighTarget = (Float) PreferencesUtils.getPreference(activity, "TG_HIGH", DefaultThresholds.oneFiftyFloat);

        lactateHighTarget = (Float) PreferencesUtils.getPreference(activity, "LACTATE_HIGH", DefaultThresholds.oneFiveFloat);
        // Default 0 marks the second ketone range as unset; see the check below.
        ktLow2Target = (Float) PreferencesUtils.getPreference(activity, "KT_LOW2", 0.0f);
        ktHigh2Target = (Float) PreferencesUtils.getPreference(activity, "KT_HIGH2", 0.0f);

        cholHighTarget = (Integer) PreferencesUtils.getPreference(activity, "CHOL_HIGH", DefaultThresholds.value200);
        cholLowTarget = (Integer) PreferencesUtils.getPreference(activity, "CHOL_LOW", DefaultThresholds.value130);

        uaHighTarget = (Float) PreferencesUtils.getPreference(activity, "UA_HIGH", DefaultThresholds.eightThreeFloat);
        uaLowTarget = (Float) PreferencesUtils.getPreference(activity, "UA_LOW", DefaultThresholds.threeSevenFloat);

        // Uses the widest glucose band across the general, PC and AC targets, so a value counts as
        // out of range only if it falls outside all three. For example, lows of 70, 90 and 80 give
        // 70.
        glucoseLowTarget = Math.min(Math.min(bgGenLowStored, bgPCLowStored), bgACLowStored);
        glucoseHighTarget = Math.max(Math.max(bgGenHighStored, bgPCHighStored), bgACHighStored);

        String glucoseLowText = String.valueOf(GlucoseUtils.formatGlucoseValue(glucoseLowTarget, glucoseUnit, getResources()));
        String glucoseHighText = String.valueOf(GlucoseUtils.formatGlucoseValue(glucoseHighTarget, glucoseUnit, getResources()));
        bgLowText.setText(glucoseLowText);
        bgHighText.setText(glucoseHighText);

        String hctLowText = NumberUtils.formatWithPattern(hctLowTarget, "###");
        String hctHighText = NumberUtils.formatWithPattern(hctHighTarget, "###");
        this.hctLowText.setText(hctLowText);
        this.hctHighText.setText(hctHighText);

        // g/dL values show as whole numbers with pattern "###", and other Hb units show one
        // decimal with "#0.0".
        String hbLowText = NumberUtils.formatWithPattern(hbLowTarget, hbUnit == HbUnit.gdL ? "###" : "#0.0");
        String hbHighText = NumberUtils.formatWithPattern(hbHighTarget, hbUnit == HbUnit.gdL ? "###" : "#0.0");
        this.hbLowText.setText(hbLowText);
        this.hbHighText.setText(hbHighText);

        // The second ketone range wins when set; otherwise the primary range, converted for mmol/L
        float ktHighFinal = ktHigh2Target;
        float ktLowFinal = ktLow2Target;

        // Both second-range values must be exactly 0 for the fallback to apply; if only one is
        // set, the second range is used as it is.
        if (ktHighFinal == 0.0f && ktLowFinal == 0.0f) {
            ktHighFinal = ktHighTarget;
            ktLowFinal = ktLowTarget;

            // The primary ketone targets are converted with GlucoseUtils.uaMgdLToMmol only when
            // the display unit is mmolL; the second range is used without conversion.
            if (ktUnit == KetoneUnit.mmolL) {
                ktHighFinal = (float) GlucoseUtils.uaMgdLToMmol(ktHighFinal);
                ktLowFinal = (float) GlucoseUtils.uaMgdLToMmol(ktLowTarget);
            }
        }

        String ktHighText = NumberUtils.formatWithPattern(ktHighFinal, "#0.0");
        String ktLowText = NumberUtils.formatWithPattern(ktLowFinal, "#0.0");
        this.ktHighText.setText(ktHighText);
        this.ktLowText.setText(ktLowText);

        star7Text.setVisibility(View.GONE);
        star30Text.setVisibility(View.GONE);
        star6MonthText.setVisibility(View.GONE);
        starYearText.setVisibility(View.GONE);

        String cholLowText = String.valueOf(GlucoseUtils.formatCholesterol(cholLowTarget, cholesterolUnit, getResources()));
        String cholHighText = String.valueOf(GlucoseUtils.formatCholesterol(cholHighTarget, cholesterolUnit, getResources()));
        this.cholHighText.setText(cholHighText);
        this.cholLowText.setText(cholLowText);

        String tgLowText;
        String tgHighText;

        // mg/dL TG targets go through formatTgValue, and other units through formatTgPlain.
        if (tgUnit == GlucoseUnit.mgdL) {
            tgLowText = String.valueOf(GlucoseUtils.formatTgValue(tgLowTarget, tgUnit, getResources()));
            tgHighText = String.valueOf(GlucoseUtils.formatTgValue(tgHighTarget, tgUnit, getResources()));
        } else {
            tgLowText = GlucoseUtils.formatTgPlain(tgLowTarget, tgUnit, getResources());
            tgHighText = GlucoseUtils.formatTgPlain(tgHighTarget, tgUnit, getResources());
        }

        this.tgHighText.setText(tgHighText);
        this.tgLowText.setText(tgLowText);

        String lacHighText = GlucoseUtils.formatPlain(lactateHighTarget, getResources());
        // %S upper-cases the formatted text, and the ">" prefix marks lactate as having only an
        // upper limit.
        this.lacHighText.setText(String.format(">%S", lacHighText));

        String uaLowText = String.valueOf(GlucoseUtils.formatUaPlain(uaLowTarget, uaUnit, getResources()));
        String uaHighText = String.valueOf(GlucoseUtils.formatUaPlain(uaHighTarget, uaUnit, getResources()));
        this.uaHighText.setText(uaHighText);
        this.uaLowText.setText(uaLowText);

        // Unit captions are wrapped in parentheses. Lactate is always labelled mmol/L because it
        // has no unit preference.
        bgUnitText.setText(String.format("(%s)", getString(bgUnitStringRes)));
        hctUnitText.setText(String.format("(%s)", getString(R.string.po)));
        hbUnitText.setText(String.format("(%s)", getString(hbUnitStringRes)));
        ktUnitText.setText(String.format("(%s)", getString(ktUnitStringRes)));
        tgUnitText.setText(String.format("(%s)", getString(tgUnitStringRes)));
        lacUnitText.setText(String.format("(%s)", getString(R.string.mmol_l)));
        cholUnitText.setText(String.format("(%s)", getString(cholUnitStringRes)));
        uaUnitText.setText(String.format("(%s)", getString(uaUnitStringRes)));

        // The lists are reused across refreshes and cleared first, so indices 0 to 3 always refer
        // to this refresh's four windows.
        if (glucoseResultsByPeriod == null) {
            glucoseResultsByPeriod = new ArrayList<>();
        } else {
            glucoseResultsByPeriod.clear();
        }

        if (labResultsByPeriod == null) {
            labResultsByPeriod = new ArrayList<>();
        } else {
            labResultsByPeriod.clear();
        }

        // Every window ends at the start of today; addPeriodResults extends that end to the end of
        // the day.
        Date todayStart = DateUtils.startOfToday();
        Calendar todayEndCal = Calendar.getInstance();
        todayEndCal.setTime(todayStart);

        Calendar startOfWeekCal = Calendar.getInstance();
        Calendar startOf30DaysCal = Calendar.getInstance();
        Calendar startOf6MonthsCal = Calendar.getInstance();
        Calendar startOfYearCal = Calendar.getInstance();

        startOfWeekCal.setTime(todayStart);
        startOf30DaysCal.setTime(todayStart);
        startOf6MonthsCal.setTime(todayStart);
        startOfYearCal.setTime(todayStart);

        // Going back 6 days gives 7 calendar days including today (with today as day 10, the
        // window starts on day 4). Going back 29 days likewise gives 30 days, while the 6-month
        // and year windows step back by calendar month and year.
        startOfWeekCal.add(Calendar.DATE, -6);
        startOf30DaysCal.add(Calendar.DATE, -29);
        startOf6MonthsCal.add(Calendar.MONTH, -6);
        startOfYearCal.add(Calendar.YEAR, -1);

        // The call order fixes the list indices: week 0, 30 days 1, six months 2, year 3; the
        // fillPeriodColumn calls below depend on this order.
        addPeriodResults(activity, demoMode, resultLoader, glucoseResultsByPeriod, labResultsByPeriod, startOfWeekCal, todayEndCal);
        addPeriodResults(activity, demoMode, resultLoader, glucoseResultsByPeriod, labResultsByPeriod, startOf30DaysCal, todayEndCal);
        addPeriodResults(activity, demoMode, resultLoader, glucoseResultsByPeriod, labResultsByPeriod, startOf6MonthsCal, todayEndCal);
        addPeriodResults(activity, demoMode, resultLoader, glucoseResultsByPeriod, labResultsByPeriod, startOfYearCal, todayEndCal);

        // The last argument is the column index, which picks which star marker fillPeriodColumn
        // may show.
        fillPeriodColumn(bg7DayText, hct7DayText, hb7DayText, kt7DayText, chol7DayText, ua7DayText, tg7DayText, lac7DayText, glucoseResultsByPeriod.get(0), labResultsByPeriod.get(0), 0);
        fillPeriodColumn(bg30DayText, hct30DayText, hb30DayText, kt30DayText, chol30DayText, ua30DayText, tg30DayText, lac30DayText, glucoseResultsByPeriod.get(1), labResultsByPeriod.get(1), 1);
        fillPeriodColumn(bg6MonthText, hct6MonthText, hb6MonthText, kt6MonthText, chol6MonthText, ua6MonthText, tg6MonthText, lac6MonthText, glucoseResultsByPeriod.get(2), labResultsByPeriod.get(2), 2);
        fillPeriodColumn(bgYearText, hctYearText, hbYearText, ktYearText, cholYearText, uaYearText, tgYearText, lacYearText, glucoseResultsByPeriod.get(3), labResultsByPeriod.get(3), 3);
    }

    /**
     * Factory with no arguments; all state is loaded later in onCreate and onCreateView.
     */
    public static ResultSummaryFragment newInstance() {
        return new ResultSummaryFragment();
    }

    /**
     * Caches the activity and builds the stats loader from the shared database, using the demo
     * flag as it stands at this moment.
     */
    private void loadSettings() {
        activity = (MainActivity) getActivity();
        demoMode = Boolean.valueOf(PreferencesUtils.getPreference(activity, "DEMO_MODE", false).toString());
        repository = DbHelper.getInstance(activity);
        database = repository.getDatabase();
        resultLoader = BloodStatsService.getInstance(database, demoMode);
    }

    /**
     * Looks up every widget in the inflated layout; it must run before refreshValues, which writes
     * to all of these views.
     */
    private void bindViews(View rootView) {
        rootLayout = rootView.findViewById(R.id.ll_root);
        tgLayout = rootView.findViewById(R.id.ll_tg);
        lacLayout = rootView.findViewById(R.id.ll_lac);
        shareButton = rootView.findViewById(R.id.ib_share);

        bgUnitText = rootView.findViewById(R.id.tv_bg_unit);
        hctUnitText = rootView.findViewById(R.id.tv_hct_unit);
        hbUnitText = rootView.findViewById(R.id.tv_hb_unit);
        ktUnitText = rootView.findViewById(R.id.tv_kt_unit);
        tgUnitText = rootView.findViewById(R.id.tv_tg_unit);
        lacUnitText = rootView.findViewById(R.id.tv_lac_unit);
        cholUnitText = rootView.findViewById(R.id.tv_chol_unit);
        uaUnitText = rootView.findViewById(R.id.tv_ua_unit);

        bg7DayText = rootView.findViewById(R.id.tv_bg_7day);
        hct7DayText = rootView.findViewById(R.id.tv_hct_7day);
        hb7DayText = rootView.findViewById(R.id.tv_hb_7day);
        kt7DayText = rootView.findViewById(R.id.tv_kt_7day);
        tg7DayText = rootView.findViewById(R.id.tv_tg_7day);
        lac7DayText = rootView.findViewById(R.id.tv_lac_7day);
        chol7DayText = rootView.findViewById(R.id.tv_chol_7day);
        ua7DayText = rootView.findViewById(R.id.tv_ua_7day);

        bg30DayText = rootView.findViewById(R.id.tv_bg_30day);
        hct30DayText = rootView.findViewById(R.id.tv_hct_30day);
        hb30DayText = rootView.findViewById(R.id.tv_hb_30day);
        kt30DayText = rootView.findViewById(R.id.tv_kt_30day);
        tg30DayText = rootView.findViewById(R.id.tv_tg_30day);
        lac30DayText = rootView.findViewById(R.id.tv_lac_30day);
        chol30DayText = rootView.findViewById(R.id.tv_chol_30day);
        ua30DayText = rootView.findViewById(R.id.tv_ua_30day);

        bg6MonthText = rootView.findViewById(R.id.tv_bg_6month);
        hct6MonthText = rootView.findViewById(R.id.tv_hct_6month);
        hb6MonthText = rootView.findViewById(R.id.tv_hb_6month);
        kt6MonthText = rootView.findViewById(R.id.tv_kt_6month);
        tg6MonthText = rootView.findViewById(R.id.tv_tg_6month);
        lac6MonthText = rootView.findViewById(R.id.tv_lac_6month);
        chol6MonthText = rootView.findViewById(R.id.tv_chol_6month);
        ua6MonthText = rootView.findViewById(R.id.tv_ua_6month);

        bgYearText = rootView.findViewById(R.id.tv_bg_year);
        hctYearText = rootView.findViewById(R.id.tv_hct_year);
        hbYearText = rootView.findViewById(R.id.tv_hb_year);
        ktYearText = rootView.findViewById(R.id.tv_kt_year);
        tgYearText = rootView.findViewById(R.id.tv_tg_year);
        lacYearText = rootView.findViewById(R.id.tv_lac_year);
        cholYearText = rootView.findViewById(R.id.tv_chol_year);
        uaYearText = rootView.findViewById(R.id.tv_ua_year);

        bgHighText = rootView.findViewById(R.id.tv_bg_high);
        bgLowText = rootView.findViewById(R.id.tv_bg_low);
        hctHighText = rootView.findViewById(R.id.tv_hct_high);
        hctLowText = rootView.findViewById(R.id.tv_hct_low);
        hbHighText = rootView.findViewById(R.id.tv_hb_high);
        hbLowText = rootView.findViewById(R.id.tv_hb_low);
        ktHighText = rootView.findViewById(R.id.tv_kt_high);
        ktLowText = rootView.findViewById(R.id.tv_kt_low);
        tgHighText = rootView.findViewById(R.id.tv_tg_high);
        tgLowText = rootView.findViewById(R.id.tv_tg_low);
        lacHighText = rootView.findViewById(R.id.tv_lac_high);
        cholHighText = rootView.findViewById(R.id.tv_chol_high);
        cholLowText = rootView.findViewById(R.id.tv_chol_low);

        uaHighText = rootView.findViewById(R.id.tv_ua_high);
        uaHighText = rootView.findViewById(R.id.tv_ua_high);
        uaLowText = rootView.findViewById(R.id.tv_ua_low);

        star7Text = rootView.findViewById(R.id.tx_result_star_7);
        star30Text = rootView.findViewById(R.id.tx_result_star_30);
        star6MonthText = rootView.findViewById(R.id.tx_result_star_6month);
        starYearText = rootView.findViewById(R.id.tx_result_star_year);
    }

    /**
     * Attaches the share listener once the view exists, since shareButton comes from bindViews.
     */
    private void bindShareButton() {
        shareButton.setOnClickListener(shareClickListener);
    }

    /**
     * Fills one window column from that window's glucose and lab maps, then colors each value red
     * when it lies outside its target range. periodIndex selects the star marker for the column. A
     * zero value is treated as "no data": it shows the no_value string and is never colored red.
     */
    private void fillPeriodColumn(TextView tvGlucose, TextView tvHct, TextView tvHb, TextView tvKt, TextView tvChol,
                                  TextView tvUa, TextView tvTg, TextView tvLac, Map<GlucoseType, LabResult> glucoseResult,
                                  Map<MeasureType, LabResult> labResult, int periodIndex) {
        // Every value starts at 0 so that a null map leaves the whole column showing no_value.
        double glucoseValue = 0.0;
        double hctValue = 0.0;
        double hbValue = 0.0;
        double ktValue = 0.0;
        double tgValue = 0.0;
        double lacValue = 0.0;
        double cholValue = 0.0;
        double uaValue = 0.0;

        // When a map is present, each listed key is read directly and is expected to be in it.
        if (glucoseResult != null) {
            glucoseValue = glucoseResult.get(GlucoseType.ALL).getValue();
        }

        if (labResult != null) {
            hctValue = labResult.get(MeasureType.HEMATOCRIT).getValue();
            hbValue = labResult.get(MeasureType.HB).getValue();
            ktValue = labResult.get(MeasureType.KT).getValue();
            tgValue = labResult.get(MeasureType.TG).getValue();
            lacValue = labResult.get(MeasureType.LACTATE).getValue();
            cholValue = labResult.get(MeasureType.CHOL).getValue();
            uaValue = labResult.get(MeasureType.UA).getValue();

            // Only the HB result decides the star, and only the star matching periodIndex is
            // shown; refreshValues has already hidden all four.
            if (labResult.get(MeasureType.HB).isStarred()) {
                switch (periodIndex) {
                    case 0:
                        star7Text.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        star30Text.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        star6MonthText.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        starYearText.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        String glucoseText = GlucoseUtils.formatGlucoseValue(glucoseValue, glucoseUnit, getResources());
        String cholText = GlucoseUtils.formatCholesterol(cholValue, cholesterolUnit, getResources());
        // String.valueOf on a double can produce exponent form such as "1.0E-4"; lower-casing
        // turns that into "1.0e-4" before formatGroupedNumber.
        String uaText = NumberUtils.formatGroupedNumber(String.valueOf(uaValue).toLowerCase(Locale.getDefault()));
        String ktText = NumberUtils.formatGroupedNumber(String.valueOf(ktValue).toLowerCase(Locale.getDefault()));
        String tgText = GlucoseUtils.formatTgValue(tgValue, tgUnit, getResources());
        String lacText = GlucoseUtils.formatPlain(lacValue, getResources());

        // An exact 0.0 means no reading for the window, so the cell shows no_value instead of a
        // formatted zero.
        tvGlucose.setText(glucoseValue == 0.0 ? getString(R.string.no_value) : glucoseText);
        tvHct.setText(hctValue == 0.0 ? getString(R.string.no_value) : NumberUtils.formatWithPattern(hctValue, "###"));
        tvHb.setText(hbValue == 0.0 ? getString(R.string.no_value) : GlucoseUtils.formatHb(hbValue, hbUnit, getResources()));
        tvKt.setText(ktValue == 0.0 ? getString(R.string.no_value) : ktText);
        tvTg.setText(tgValue == 0.0 ? getString(R.string.no_value) : tgText);
        tvLac.setText(lacValue == 0.0 ? getString(R.string.no_value) : lacText);
        tvChol.setText(cholValue == 0.0 ? getString(R.string.no_value) : cholText);
        tvUa.setText(uaValue == 0.0 ? getString(R.string.no_value) : uaText);

        // Glucose is compared in its stored form against the combined band from refreshValues. The
        // value > 0 test keeps empty cells black.
        tvGlucose.setTextColor(glucoseValue > 0.0 && (glucoseValue < glucoseLowTarget || glucoseValue > glucoseHighTarget) ? Color.RED : Color.BLACK);
        tvHct.setTextColor(hctValue > 0.0 && (hctValue < hctLowTarget || hctValue > hctHighTarget) ? Color.RED : Color.BLACK);

        // Hb is compared in display form: the formatted text is parsed back, with a comma turned
        // into a dot for locales that use one. The 0.0001 margin keeps a value that prints exactly
        // at a limit, such as 13.0 against 13.0f, from turning red because of float rounding.
        double hbNumeric = Double.valueOf(GlucoseUtils.formatHb(hbValue, hbUnit, getResources()).replace(",", "."));
        tvHb.setTextColor(hbValue > 0.0 && (hbNumeric < (hbLowTarget - 0.0001) || hbNumeric > (hbHighTarget + 0.0001)) ? Color.RED : Color.BLACK);

        // Ketone limits are taken from the displayed range texts
        float ktNumeric = (float) ktValue;
        // The ketone limits are parsed from the range labels, so they match the unit and range
        // chosen in refreshValues; a comma decimal such as "0,6" is read as 0.6.
        tvKt.setTextColor(ktValue > 0.0 && (ktNumeric > Float.valueOf(ktHighText.getText().toString().replace(",", ".")) || ktNumeric < Float.valueOf(ktLowText.getText().toString().replace(",", "."))) ? Color.RED : Color.BLACK);

        tvChol.setTextColor(cholValue > 0.0 && (cholValue < cholLowTarget || cholValue > cholHighTarget) ? Color.RED : Color.BLACK);

        // In mmolL the TG value goes through umolToMmolFloor before comparison; otherwise it is
        // rounded to the nearest integer. For example, with a high target of 150, a value of 150.4
        // rounds to 150 and stays black.
        float tgNumeric = (float) (tgUnit == GlucoseUnit.mmolL ? GlucoseUtils.umolToMmolFloor(tgValue) : Math.round(tgValue));
        tvTg.setTextColor(tgNumeric > 0.0f && (tgNumeric < tgLowTarget || tgNumeric > tgHighTarget) ? Color.RED : Color.BLACK);
        // Lactate has only an upper limit, so only values above lactateHighTarget turn red.
        tvLac.setTextColor(lacValue > 0.0 && lacValue > lactateHighTarget ? Color.RED : Color.BLACK);

        // The UA limits are converted to the current unit by formatting them as the range labels
        // are, then parsed back with a comma turned into a dot.
        float uaLow = Float.valueOf(String.valueOf(GlucoseUtils.formatUaPlain(uaLowTarget, uaUnit, getResources())).replace(",", "."));
        float uaHigh = Float.valueOf(String.valueOf(GlucoseUtils.formatUaPlain(uaHighTarget, uaUnit, getResources())).replace(",", "."));

        Log.e("0901", "ua=" + uaValue);
        Log.e("0901", "ua_low_currentUnit=" + uaLow);

        // The UA value is compared against the limits converted above.
        tvUa.setTextColor(uaValue > 0.0 && uaValue < uaLow || uaValue > uaHigh ? Color.RED : Color.BLACK);
    }

    /**
     * Loads settings and registers for sync broadcasts; the third argument to registerReceiver is
     * the flags value 2.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSettings();
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("TELE_HEALTH_SYNC_DATA_ONRESULT");
        getActivity().registerReceiver(syncReceiver, syncFilter, 2);
    }

    /**
     * Inflates the layout and binds it, then reloads settings and fills every column. loadSettings
     * runs again here so the view uses the current activity and demo flag, and bindShareButton
     * comes last because it needs shareButton from bindViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.bg_hct, container, false);
        bindViews(rootView);
        loadSettings();
        refreshValues();
        bindShareButton();
        return rootView;
    }

    /**
     * Unregisters the receiver before the fragment is destroyed, pairing with the registration in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    /**
     * Reruns refreshValues whenever a sync-result broadcast arrives, so the table picks up newly
     * synced readings.
     */
    private class SyncResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored, which also keeps the equals call below off
            // a null.
            if (action == null) {
                return;
            }
            if (action.equals("TELE_HEALTH_SYNC_DATA_ONRESULT")) {
                refreshValues();
            }
        }
    }
}
