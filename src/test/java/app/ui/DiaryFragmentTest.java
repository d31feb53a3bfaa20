/*
 * Exercises the diary tab of a MainActivity started past the first run. setUp stores one glucose
 * reading of 142 for today, so each day's chart has a record to tap, and then opens the diary
 * pager. Plans are added through the NewPlanFragment form and checked in two places: the diary
 * table, read with raw SQL, and the day page's private list, read by reflection. Touches go as raw
 * MotionEvents to the chart's cursor line and to the wheel pickers. The main looper is idled after
 * each step so fragment transactions and dialogs are in place before the next assertion.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.dao.MedicalRecordDao;
import app.demo.DbTestSupport;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.model.DiaryEntry;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.view.TrendChartView2;

/** The diary tab (J16): plans of each kind added, edited and deleted from a day's page and chart; the day picker. */
@RunWith(RobolectricTestRunner.class)
public class DiaryFragmentTest {
	/**
	 * The app's own database, queried directly to check which plans were saved.
	 */
	private SQLiteDatabase db;
	private MainActivity activity;
	/**
	 * The diary tab's fragment, looked up again whenever the activity is recreated.
	 */
	private DiaryPagerFragment diary;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		activity = AppHost.startPastFirstRun();
		db = DbHelper.getInstance(context).getDatabase();
		// Setting the hour to the current hour plus 12, modulo 24, keeps the reading on today's
		// date, half a day from now.
		Calendar reading = Calendar.getInstance();
		reading.set(Calendar.HOUR_OF_DAY, (reading.get(Calendar.HOUR_OF_DAY) + 12) % 24); // the day's reading, away from the plans
		RecordEntity record = new RecordEntity();
		record.setType(MeasureType.BG.getCode());
		record.setDatetime(reading.getTimeInMillis());
		record.setValue1(142);
		record.setMeterProfileId(1);
		new MedicalRecordDao(db).insertRecord(record);
		activity.getTabHost().setCurrentTabByTag("TAB_DIARY");
		idle();
		diary = (DiaryPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("TAB_DIARY");
	}

	@Test
	public void addsAPlanOfEachKindToTheDaysPageAndChart() {
		activity.getTabHost().setCurrentTabByTag("TAB_DATA"); // the diary as it shows again after another tab
		idle();
		activity.getTabHost().setCurrentTabByTag("TAB_DIARY");
		idle();
		// One plan of each of the four kinds; the insulin plan also takes its type from a wheel.
		addPlan(R.id.plan_category_diet, R.id.tv_carbs, "45");
		addPlan(R.id.plan_category_exercise, R.id.tv_duration, "30");
		addPlan(R.id.plan_category_medication, R.id.lv_notes, "metformin");
		NewPlanFragment form = openForm(R.id.plan_category_insulin_and_pill);
		((TextView) form.getView().findViewById(R.id.tv_dosage)).setText("6");
		form.getView().findViewById(R.id.sp_type).performClick();
		idle();
		// Picks the row one below the wheel's middle, which is saved as insulin_type 1.
		tapWheelRow(1);
		save(form);

		// rows() joins two columns per row: the category, then its main value, so "2 6 1" is
		// category 2 with dosage 6 and type 1.
		assertEquals("0 45|1 30|2 6 1|3 metformin|", rows("SELECT plan_category, CASE plan_category WHEN 0 THEN Carbs"
				+ " WHEN 1 THEN duration WHEN 2 THEN dosage || ' ' || insulin_type ELSE note END FROM diary ORDER BY plan_category"));
		DiaryFragment today = page();
		// Four plans are on today's page, but the chart holds only the single glucose reading.
		assertEquals(4, diaries(today).size());
		assertEquals(1, today.chartView.getRecords().size());

		// a plan for yesterday: the diary turns to that day's page
		int todayItem = diary.getViewPager().getCurrentItem();
		form = openForm(R.id.plan_category_diet);
		form.getView().findViewById(R.id.btn_date).performClick();
		idle();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		((TextView) form.getView().findViewById(R.id.tv_carbs)).setText("20");
		save(form);
		assertEquals(todayItem - 1, diary.getViewPager().getCurrentItem());
		assertEquals("20", diaries(page()).get(0).getCarbs());
	}

	@Test
	public void tappingTheChartOpensTheReadingOrThePlanToEditAndDelete() throws Exception {
		addPlan(R.id.plan_category_diet, R.id.tv_carbs, "45");
		DiaryFragment today = page();
		// The first chart record is the reading from setUp; tapping at its x opens the reading's
		// detail dialog.
		tap(today, today.chartView.getRecords().get(0).getX());
		assertTrue(diary.getChildFragmentManager().findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG") instanceof BgRecordDetailDialog);
		DiaryEntry plan = diaries(today).get(0);
		// Tapping at the plan's x opens it in the edit fragment showing the saved carbs.
		tap(today, plan.getX());
		EditPlanFragment shown = (EditPlanFragment) diary.getChildFragmentManager().findFragmentByTag("FRAGMENT_EDIT_PLAN");
		assertEquals("45", ((TextView) shown.getView().findViewById(R.id.tv_carbs)).getText().toString());

		shown.getView().findViewById(R.id.btn_edit).performClick();
		idle();
		// The edit form is a child of the edit fragment, not of the diary.
		NewPlanFragment form = (NewPlanFragment) shown.getChildFragmentManager().findFragmentByTag("FRAGMENT_NEW_PLAN2");
		((TextView) form.getView().findViewById(R.id.tv_carbs)).setText("60");
		form.getView().findViewById(R.id.btn_save).performClick();
		idle();
		// Still one row, now 60, so editing updates the plan instead of adding another one.
		assertEquals("0 60|", rows("SELECT plan_category, Carbs FROM diary"));

		tap(page(), diaries(page()).get(0).getX());
		shown = (EditPlanFragment) diary.getChildFragmentManager().findFragmentByTag("FRAGMENT_EDIT_PLAN");
		shown.getView().findViewById(R.id.btn_delete).performClick();
		idle();
		// Delete asks first; only the positive button removes the plan from both page and table.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, diaries(page()).size());
		assertEquals("", rows("SELECT plan_category, Carbs FROM diary"));
	}

	@Test
	public void theDayComesBackAndTakesPlansWhenThePhoneTurns() {
		// Recreating the activity replaces its fragments, so the diary reference is fetched again
		// from the new activity.
		activity = (MainActivity) AppHost.recreate();
		idle();
		diary = (DiaryPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("TAB_DIARY");
		// The reading from setUp is still charted on the rebuilt day page.
		assertEquals(1, page().chartView.getRecords().size());
		addPlan(R.id.plan_category_diet, R.id.tv_carbs, "45");
		assertEquals("45", diaries(page()).get(0).getCarbs());
	}

	@Test
	public void theDatePickerMovesBetweenDaysAndRefusesAFutureDay() {
		ViewPager pager = diary.getViewPager();
		// Today is the pager's current item when the tab opens, so the day before must be one item
		// lower.
		int today = pager.getCurrentItem();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		DatePickerDialog picker = openPicker();
		picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(today - 1, pager.getCurrentItem());
		// The page's tv_duration view shows the chosen day in the app's own date format.
		assertEquals(app.util.DateUtils.formatDateTime(activity, activity.getResources().getConfiguration().locale, day.getTime(), false, false),
				((TextView) page().getView().findViewById(R.id.tv_duration)).getText().toString());

		// Two days on from yesterday is tomorrow.
		day.add(Calendar.DAY_OF_MONTH, 2);
		picker = openPicker();
		picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The picker refuses the future day and stays on today's day of the month, so confirming
		// returns the pager to today's item.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(today, pager.getCurrentItem());
	}

	/**
	 * Reads the y axis labels as they are drawn, interpolates where 142 should fall, and checks
	 * the chart places the reading there within half a pixel.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theGlucoseAxisMarksTheReadingAtItsValue() {
		TrendChartView2 chart = page().chartView;
		int[] at = new int[2];
		diary.yAxisView.getLocationInWindow(at);
		final int axisTop = at[1];
		final List<float[]> labels = new ArrayList<float[]>(); // each label's value and the window y of its middle
		// A Canvas subclass over a 1×1 bitmap records each label's text and position instead of
		// drawing it.
		diary.yAxisView.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				Rect ink = new Rect();
				paint.getTextBounds(text, 0, text.length(), ink);
				// Text bounds are measured from the baseline, so adding their centre moves y to
				// the middle of the label's ink, offset by the axis view's window top.
				labels.add(new float[]{Float.parseFloat(text), axisTop + y + ink.exactCenterY()});
			}
		});
		float[] top = labels.get(0);
		float[] bottom = labels.get(labels.size() - 1);
		// Linear interpolation between the first and last label: for example, with 0 at y 500 and
		// 300 at y 200, 142 lies at 500 − 142 × 300 / 300 = 358.
		float axisY = bottom[1] - (142 - bottom[0]) * (bottom[1] - top[1]) / (top[0] - bottom[0]);
		chart.getLocationInWindow(at);
		assertEquals(axisY, at[1] + chart.getRecords().get(0).getY(), 0.5f);
	}

	@Test
	public void theFormCapsTheDoseAndTheNotesAndAsksBeforeDroppingWhatWasTypedForAnotherKind() {
		// Typing 50 into the insulin form and leaving the field must bring up the over-dose
		// warning and cut the value to 45.
		NewPlanFragment form = openForm(R.id.plan_category_insulin_and_pill);
		TextView dosage = (TextView) form.getView().findViewById(R.id.tv_dosage);
		dosage.requestFocus();
		dosage.setText("50");
		dosage.clearFocus();
		idle();
		assertEquals(activity.getString(R.string.plan_dosage_over_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("45", dosage.getText().toString());

		// Changing kind with a dose already typed asks whether to drop it; the negative button
		// keeps the insulin kind and leaves its settings shown.
		form.getView().findViewById(R.id.plan_category_diet).performClick();
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.plan_save_question), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(R.id.plan_category_insulin_and_pill, ((android.widget.RadioGroup) form.getView().findViewById(R.id.rg_plan_category)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, form.getView().findViewById(R.id.rl_insulin_setting).getVisibility());

		form.getView().findViewById(R.id.plan_category_diet).performClick();
		idle();
		// Accepting switches to the diet settings and resets the dosage field to 10.0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, form.getView().findViewById(R.id.rl_diet_setting).getVisibility());
		assertEquals(View.INVISIBLE, form.getView().findViewById(R.id.rl_insulin_setting).getVisibility());
		assertEquals("10.0", dosage.getText().toString());

		TextView notes = (TextView) form.getView().findViewById(R.id.lv_notes);
		// Five lines are accepted, so the appended sixth must be dropped and the text left
		// unchanged.
		notes.setText("1\n2\n3\n4\n5");
		notes.append("\n6"); // a line more than the field has
		assertEquals("1\n2\n3\n4\n5", notes.getText().toString());
	}

	/**
	 * Clicking the page's date text opens the day picker.
	 */
	private DatePickerDialog openPicker() {
		page().getView().findViewById(R.id.tv_duration).performClick();
		idle();
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	/** A long press on the chart at x shows the cursor; lifting it there and tapping opens what lies under it. */
	private void tap(DiaryFragment page, float x) throws InterruptedException {
		// Touches go to the chart's line view at a fixed y of 10, since callers choose only x.
		View line = page.getView().findViewById(R.id.view_line_view);
		long t = SystemClock.uptimeMillis();
		line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		// Waits up to 200 × 20 ms = 4 s for the cursor to leave the Normal state, idling the
		// looper between sleeps so the press result is delivered.
		for (int i = 0; i < 200 && page.chartView.getViewLineState() == TrendChartView2.ViewLineState.Normal; i++) {
			Thread.sleep(20); // the chart's press delay runs on its own thread
			idle();
		}
		line.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, 10, 0));
		line.performClick();
		idle();
	}

	/**
	 * Opens the form for one category, types a single value into the given field and saves.
	 */
	private void addPlan(int category, int field, String value) {
		NewPlanFragment form = openForm(category);
		((TextView) form.getView().findViewById(field)).setText(value);
		save(form);
	}

	/** Taps + on the diary and picks the kind of plan. */
	private NewPlanFragment openForm(int category) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the diary keeps one plan per instant
		diary.getView().findViewById(R.id.btn_add).performClick();
		idle();
		// The form is added to the diary's child manager under FRAGMENT_NEW_PLAN2.
		NewPlanFragment form = (NewPlanFragment) diary.getChildFragmentManager().findFragmentByTag("FRAGMENT_NEW_PLAN2");
		form.getView().findViewById(category).performClick();
		idle();
		return form;
	}

	private static void save(NewPlanFragment form) {
		form.getView().findViewById(R.id.btn_save).performClick();
		idle();
	}

	private static void tapWheelRow(int rows) {
		View wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wv);
		// Rows are taken as 40 dp tall and counted from the wheel's middle, so rows = 1 taps the
		// row just below the selected one.
		float y = wheel.getHeight() / 2f + rows * 40 * wheel.getResources().getDisplayMetrics().density;
		long now = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
		idle();
	}

	/**
	 * Joins the first two columns of each row as "a b|"; an empty result means no rows matched.
	 */
	private String rows(String sql) {
		StringBuilder out = new StringBuilder();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			out.append(c.getString(0)).append(' ').append(c.getString(1)).append('|');
		}
		c.close();
		return out.toString();
	}

	private DiaryFragment page() {
		ViewPager pager = diary.getViewPager();
		// Asks the adapter for the fragment at the current item, so the day page being shown is
		// used.
		return (DiaryFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
	}

	@SuppressWarnings("unchecked")
	private static java.util.List<DiaryEntry> diaries(DiaryFragment page) {
		try {
			// The page's plan list is private, so it is read by reflection, and a lookup failure
			// fails the test.
			java.lang.reflect.Field f = DiaryFragment.class.getDeclaredField("diaries");
			f.setAccessible(true);
			return (java.util.List<DiaryEntry>) f.get(page);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
