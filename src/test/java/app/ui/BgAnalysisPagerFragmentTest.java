/*
 * Drives the analysis, HbA1c and records tabs of a MainActivity started past the first run, after
 * storing readings straight into the database through MedicalRecordDao. It then asserts on the
 * text and pixels the pages show. Helpers switch tabs and locate pages through the nested fragment
 * managers: tab fragment, then pager fragment, then page. After each step the helpers idle the
 * main looper for one second so posted and delayed work has run. Times are built from today's
 * midnight in minutes and days, so readings land in known day ranges and meal slots.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import androidx.fragment.app.Fragment;

import app.dao.MedicalRecordDao;
import app.demo.DbTestSupport;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.TrendChartView;
import model.TrendRecord;

/** The analysis tab (J12), the bolus calculator from its statistics page (J13), the HbA1c screens (J14) and the glucose-ketone index (J15). */
@RunWith(RobolectricTestRunner.class)
public class BgAnalysisPagerFragmentTest {
    /**
     * Millisecond lengths used to place readings relative to the start of today.
     */
    private static final long MIN = 60000L;
    private static final long DAY = 24 * 60 * MIN;
    private MainActivity activity;
    private MedicalRecordDao dao;
    /**
     * Start of the current day in milliseconds; a reading at today + n * MIN falls within today.
     */
    private long today;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        activity = AppHost.startPastFirstRun();
        // readings imported once the app runs
        dao = new MedicalRecordDao(DbHelper.getInstance(context).getDatabase());
        today = DateUtils.startOfToday().getTime();
    }

    /**
     * Inserts one reading; slot is the measure slot used by the meal filters and chart colours,
     * with 0 untagged, 2 before a meal and 3 after, matching the trend test's colour table.
     */
    private void store(MeasureType type, long time, double value, int slot) {
        RecordEntity e = new RecordEntity();
        e.setType(type.getCode());
        e.setDatetime(time);
        e.setValue1(value);
        e.setMeasureSlot(slot);
        dao.insertRecord(e);
    }

    private static void idle() {
        // idleFor also advances the clock one second, so tasks posted with a delay within that
        // time run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Fragment analysisHost() {
        // The tab fragment is looked up by the same tag as the tab, once idling has carried out
        // the switch.
        activity.getTabHost().setCurrentTabByTag("TAB_ANALYSIS");
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("TAB_ANALYSIS");
    }

    private View page(Fragment host, Class<?> type) {
        // Pages sit in the pager fragment's child manager, which itself sits in the tab's child
        // manager; the first page of the given class is returned, and a missing one fails the
        // test.
        Fragment pager = host.getChildFragmentManager().findFragmentByTag(BgAnalysisPagerFragment.pagerTag);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesShowFiguresFromTheReadingsAndTheDayRangeChangesThem() {
        // Within seven days the readings are 90, 150 and 60, mean 100; the reading ten days back
        // adds 200, giving the thirty-day mean 500 / 4 = 125.
        store(MeasureType.BG, today + MIN, 90, 0);
        store(MeasureType.BG, today + 2 * MIN, 150, 0);
        store(MeasureType.BG, today - DAY, 60, 2);
        store(MeasureType.BG, today - 10 * DAY, 200, 3);
        store(MeasureType.KT, today + 3 * MIN, 36, 0);   // 1.2 mmol/L, above 0.6
        store(MeasureType.KT, today - DAY, 9, 0);        // 0.3 mmol/L
        // Ketones of 1.2 and 0.3 mmol/L average 0.75, which is shown rounded as 0.8.
        Fragment host = analysisHost();

        View summary = page(host, ResultSummaryFragment.class);
        assertEquals("100", text(summary, R.id.tv_bg_7day));
        assertEquals("125", text(summary, R.id.tv_bg_30day));
        assertEquals("0.8", text(summary, R.id.tv_kt_7day));

        ((BgAnalysisPagerFragment) host.getChildFragmentManager().findFragmentByTag(BgAnalysisPagerFragment.pagerTag)).pager.setCurrentItem(1);
        idle();
        View statistics = page(host, StatisticsFragment.class);
        // The statistics page starts on seven days: three readings, with one counted low and one
        // high among 90, 150 and 60.
        assertEquals("3", text(statistics, R.id.tv_count));
        assertEquals("1", text(statistics, R.id.tv_low));
        assertEquals("1", text(statistics, R.id.tv_high));
        assertEquals("100", text(statistics, R.id.tv_avg));
        // Thirty days brings in the 200 reading: four readings with mean 125.
        statistics.findViewById(R.id.rb_30day).performClick();
        idle();
        assertEquals("4", text(statistics, R.id.tv_count));
        assertEquals("125", text(statistics, R.id.tv_avg));
        // The before-meal filter keeps only the slot 2 reading, 60.
        statistics.findViewById(R.id.rb_ac).performClick();
        idle();
        assertEquals("1", text(statistics, R.id.tv_count));
        assertEquals("60", text(statistics, R.id.tv_avg));

        ((BgAnalysisPagerFragment) host.getChildFragmentManager().findFragmentByTag(BgAnalysisPagerFragment.pagerTag)).pager.setCurrentItem(3);
        idle();
        // The ketone page counts both ketone readings, and only 1.2 mmol/L is above 0.6.
        View ketone = page(host, KetoneStatisticsFragment.class);
        assertEquals("2", text(ketone, R.id.tv_count));
        assertEquals("1", text(ketone, R.id.tv_high));
        assertEquals("0.8", text(ketone, R.id.tv_avg));
    }

    /**
     * Opens the statistics page and taps its bolus calculator button; the calculator is added to
     * the analysis tab's child manager under the tag BolCalFragment.
     */
    private View openBolusCalculator() {
        Fragment host = analysisHost();
        ((BgAnalysisPagerFragment) host.getChildFragmentManager().findFragmentByTag(BgAnalysisPagerFragment.pagerTag)).pager.setCurrentItem(1);
        idle();
        page(host, StatisticsFragment.class).findViewById(R.id.btn_bolus_calculator).performClick();
        idle();
        return host.getChildFragmentManager().findFragmentByTag("BolCalFragment").getView();
    }

    @Test
    public void bolusCalculatorGivesTheDoseFromTheLatestGlucoseAndTheBolusSettings() {
        Context context = activity;
        // Every bolus setting is saved first so the calculator opens on its form, unlike the next
        // test, which saves none and gets the unfinished-settings error.
        PreferencesUtils.savePreference(context, "CORR_FACTOR", 30f);
        PreferencesUtils.savePreference(context, "CAR_FACTOR", 10f);
        PreferencesUtils.savePreference(context, "MAX_CALCULATION_DOSE", 20f);
        PreferencesUtils.savePreference(context, "DURATION_INSULLIN_ACTION", 4f);
        PreferencesUtils.savePreference(context, "LASTED_CALBOLUS_TARGET_BG", 100f);
        PreferencesUtils.savePreference(context, "FIRSTTIME_BOL_CAL", true);
        // Ten minutes old, this is the latest glucose the calculator picks up.
        store(MeasureType.BG, System.currentTimeMillis() - 10 * MIN, 190, 0);
        View calc = openBolusCalculator();

        // The view with id et_max_cal_dose shows the stored reading 190, and
        // et_duration_insulin_action shows the saved target 100.
        assertEquals("190", text(calc, R.id.et_max_cal_dose));
        assertEquals("100", text(calc, R.id.et_duration_insulin_action));
        ((TextView) calc.findViewById(R.id.et_car_intake)).setText("60");
        ((TextView) calc.findViewById(R.id.et_previous_time)).setText("1");
        ((TextView) calc.findViewById(R.id.bolus_dose)).setText("2");
        ((TextView) calc.findViewById(R.id.et_iob)).setText("1");
        // Worked: 60 / 10 = 6 for the carbs, plus (190 − 100) / 30 = 3 for the correction, less 1
        // unit on board, gives 8.0.
        calc.findViewById(R.id.btn_cal).performClick();
        // 60 g / 10 + (190 - 100) / 30 - 1 U on board
        assertEquals("8.0", text(calc, R.id.tv_result));

        ((TextView) calc.findViewById(R.id.et_car_intake)).setText("250");
        // 250 / 10 + 3 − 1 = 27 exceeds the saved maximum of 20.
        calc.findViewById(R.id.btn_cal).performClick();
        // capped at the maximum dose, with a warning
        assertEquals("20.0", text(calc, R.id.tv_result));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bolusCalculatorSendsToTheSettingsWhileTheyAreUnfinished() {
        // No bolus settings are saved here, so opening the calculator must flag them unfinished
        // and show an error dialog.
        store(MeasureType.BG, System.currentTimeMillis() - 10 * MIN, 190, 0);
        openBolusCalculator();

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(Boolean.parseBoolean(PreferencesUtils.getPreference(activity, "LASTED_CALBOLUS_SETTING_NOT_FINISH", false).toString()));
        // Confirming the error switches the main tab host to the settings tab.
        error.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals("TAB_SETTING", activity.getTabHost().getCurrentTabTag());
    }

    /** The glucose trend draws each reading in the colour of its meal series: untagged, before or after a meal. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bgTrendDrawsEachReadingInItsMealSeriesColour() {
        // Slots 0, 2 and 3 give one reading for each coloured series.
        store(MeasureType.BG, today + MIN, 90, 0);
        store(MeasureType.BG, today - DAY, 80, 2);
        store(MeasureType.BG, today - 2 * DAY, 160, 3);
        Fragment host = analysisHost();
        ((BgAnalysisPagerFragment) host.getChildFragmentManager().findFragmentByTag(BgAnalysisPagerFragment.pagerTag)).pager.setCurrentItem(2, false);
        idle();

        TrendChartView chart = page(host, TrendChartFragment.class).findViewById(R.id.trend_chart_view);
        // Drawing into a bitmap yields real pixels only under the NATIVE graphics mode set on this
        // test.
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        // The table is indexed by measure slot; slot 1 has no colour, and no reading here uses it.
        int[] colours = {R.color.chart_gen, 0, R.color.chart_ac, R.color.chart_pc};
        assertEquals(3, chart.getRecords().size());
        for (TrendRecord record : chart.getRecords()) {
            // The pixel at each record's own x and y must be exactly its series colour.
            assertEquals(activity.getColor(colours[record.getEntity().getMeasureSlot()]), drawn.getPixel((int) record.getX(), (int) record.getY()));
        }
    }

    /** Back up to a trend page, and back to the analysis tab on it: the charts are redrawn with the scale last chosen. */
    @Test(timeout = 60000)
    public void trendPagesComeBackAfterSwipesAndAnotherTab() {
        Fragment host = analysisHost();
        // Alternates between pages 2 and 4 without smooth scrolling, several times, leaving the
        // trend pages and returning to them.
        for (int item : new int[] {2, 4, 2, 4, 2}) {
            ((BgAnalysisPagerFragment) host.getChildFragmentManager().findFragmentByTag(BgAnalysisPagerFragment.pagerTag)).pager.setCurrentItem(item, false);
            idle();
        }
        // After leaving the tab and coming back, the trend page must still show its seven-day
        // button checked.
        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        idle();
        host = analysisHost();
        assertTrue(((RadioButton) page(host, TrendChartFragment.class).findViewById(R.id.rb_7day_trend_bg)).isChecked());
    }

    private View hba1cPage(Class<?> type) {
        // The HbA1c pager is found in the activity's own manager by the same tag used to select
        // its tab.
        Fragment pager = activity.getSupportFragmentManager().findFragmentByTag(Hba1cPagerFragment.TAG);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void hba1cIsEstimatedFromTheReadingsAndAnEnteredValueSetsTheEstimate() {
        // One reading of 154 on each of the last 25 days, a minute past midnight, so the month's
        // mean is 154.
        for (int i = 0; i < 25; i++) {
            store(MeasureType.BG, today - i * DAY + MIN, 154, 0);
        }
        activity.getTabHost().setCurrentTabByTag(Hba1cPagerFragment.TAG);
        idle();
        View table = hba1cPage(BgHba1cFragment.class);
        // ((154 + 77.3) / 35.6 + (154 + 46.7) / 28.7) / 2
        assertEquals("154", text(table, R.id.tv_this_moth_bg));
        // 231.3 / 35.6 ≈ 6.497 and 200.7 / 28.7 ≈ 6.993 average about 6.745, shown as 6.7.
        assertEquals("6.7", text(table, R.id.tv_this_month_hba1c));

        // Entering a measured HbA1c in the dialog and saving it replaces the estimate.
        table.findViewById(R.id.btn_input_measured).performClick();
        idle();
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.et_hba1c)).setText("7.0");
        input.findViewById(R.id.btn_save).performClick();
        idle();
        // the estimate takes the measured value; the trend page draws the corrected estimates
        assertEquals("7.0", text(table, R.id.tv_this_month_hba1c));
        // The trend is the HbA1c pager's second child fragment; refresh reloads it before its
        // first value is read.
        BgHba1cTrendFragment trend = (BgHba1cTrendFragment) activity.getSupportFragmentManager().findFragmentByTag(Hba1cPagerFragment.TAG)
                .getChildFragmentManager().getFragments().get(1);
        trend.refresh();
        assertEquals(7.0f, trend.getHba1cValues().get(0), 0.01f);
    }

    /** Opens the ketone index from the records tab's result header: the records' readings, over the analysis pages. */
    private KetoneIndexFragment openKetoneIndex(Fragment host) {
        // The index is opened from the records tab's header but lands in the analysis tab's child
        // manager, passed in as host.
        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        idle();
        activity.getSupportFragmentManager().findFragmentByTag("TAB_DATA").getView().findViewById(R.id.title_measure_result2).performClick();
        idle();
        return (KetoneIndexFragment) host.getChildFragmentManager().findFragmentByTag("KetoneIndexFragment");
    }

    @Test
    public void ketoneIndexPairsEachKetoneWithTheGlucoseWithinHalfAnHour() {
        store(MeasureType.BG, today + 10 * MIN, 180, 0);     // 10.0 mmol/L
        store(MeasureType.KT, today + 30 * MIN, 60, 0);      // 2.0 mmol/L
        store(MeasureType.KT, today - DAY, 30, 0);           // no glucose near it
        Fragment host = analysisHost();

        // The ketone 20 minutes after the glucose pairs with it, and 10.0 / 2.0 gives 5.0; the
        // day-old ketone has no glucose within half an hour and shows an empty index.
        View view = openKetoneIndex(host).getView();
        assertEquals("5.0", text(((android.widget.ListView) view.findViewById(R.id.record_list)).getChildAt(0), R.id.tx_result_gki));
        assertEquals("", text(((android.widget.ListView) view.findViewById(R.id.record_list)).getChildAt(1), R.id.tx_result_gki));

        // the ratio chosen in the display setting: glucose in mg/dL over ketone in mmol/L
        view.findViewById(R.id.top_button_bar_background).performClick();
        idle();
        // Option 1 divides glucose in mg/dL by ketone in mmol/L: 180 / 2.0 = 90.
        PreferencesUtils.savePreference(activity, "GKI_OPTION_KETONE_INDEX", 1);
        view = openKetoneIndex(host).getView();
        assertEquals("90", text(((android.widget.ListView) view.findViewById(R.id.record_list)).getChildAt(0), R.id.tx_result_gki));
        // Opening the index a second time leaves a single back-stack entry in the analysis tab.
        assertEquals(1, host.getChildFragmentManager().getBackStackEntryCount());
    }
}
