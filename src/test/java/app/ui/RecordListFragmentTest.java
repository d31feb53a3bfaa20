/*
 * Drives the records tab of a fully shown MainActivity over three readings inserted directly into
 * the database before the tab first appears. Helpers measure and lay out the ListView so its rows
 * exist, then read each row's date, time, type and result as one string. Other helpers tap a row
 * to open the detail dialog fragment, edit its note, confirm its delete alert, and read a column
 * of medical_record back by _id. The tests check the order of the list, the kind filter, notes,
 * meal slots, high and low labels, and deleting linked readings.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.dao.MedicalRecordDao;
import app.demo.DbTestSupport;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

/** The records tab (J11): the logbook, its filter, the detail dialogs with note and delete. */
@RunWith(RobolectricTestRunner.class)
public class RecordListFragmentTest {
    private SQLiteDatabase db;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Gives a fresh database, so the three readings added below get _id 1, 2 and 3 in
        // insertion order, which column() lookups rely on.
        DbTestSupport.resetSingletons();
        AppHost.up();
        Context context = RuntimeEnvironment.getApplication();
        // With the EULA accepted and the login confirmed beforehand, the activity shows its tabs
        // directly.
        PreferencesUtils.savePreference(context, "EULA_ACCEPTED", true);
        PreferencesUtils.savePreference(context, "LOGIN_CONFIRMED", true);
        db = DbHelper.getInstance(context).getDatabase();
        // the readings are stored before the tab first shows
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.DECEMBER, 17, 8, 15, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Readings at 8:15 (BG 123), 9:15 (BG 98) and 10:15 (KT 36); the list shows newest first,
        // so the first glucose row is the 9:15 one with _id 2.
        addRecord(MeasureType.BG, 123, cal.getTimeInMillis());
        addRecord(MeasureType.BG, 98, cal.getTimeInMillis() + 3600000L);
        addRecord(MeasureType.KT, 36, cal.getTimeInMillis() + 7200000L); // 1.2 mmol/L
        // The activity was only created above; finishing its lifecycle now makes the records tab
        // load the rows that are already stored.
        activity = main.start().postCreate(null).resume().visible().get();
        idle();
    }

    private void addRecord(MeasureType type, double value, long time) {
        RecordEntity record = new RecordEntity();
        record.setType(type.getCode());
        record.setDatetime(time);
        record.setValue1(value);
        new MedicalRecordDao(db).insertRecord(record);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View tab() {
        return activity.getSupportFragmentManager().findFragmentByTag("TAB_DATA").getView();
    }

    /**
     * A ListView only creates its child rows during layout, so every call forces a measure and
     * layout pass at 480x2000, tall enough for every row these tests make.
     */
    private ListView list() {
        ListView list = tab().findViewById(R.id.record_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows that hold a record: "date time type value". */
    private List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows with an empty tx_result are skipped, so only rows that carry a reading are
            // counted and compared.
            if (!text(row, R.id.tx_result).isEmpty()) {
                rows.add(text(row, R.id.tv_date) + " " + text(row, R.id.tv_time) + " " + text(row, R.id.tv_type) + " "
                        + text(row, R.id.tx_result));
            }
        }
        return rows;
    }

    private void showKind(int radioId) {
        tab().findViewById(radioId).performClick();
        idle();
    }

    /** Taps the row; returns the view of the detail dialog it opens. */
    private View open(int position) {
        ListView list = list();
        // Uses the position as both the row index and the id, and idles so the dialog fragment is
        // committed before it is looked up by tag.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_MEDICAL_RECORD_DIALOG");
        return dialog.getView();
    }

    private String column(String name, int id) {
        // moveToFirst is not checked, so an _id that has no row makes getString throw rather than
        // return null.
        try (Cursor c = db.rawQuery("SELECT " + name + " FROM medical_record WHERE _id = ?", new String[] { "" + id })) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Focus is taken before the text is set and dropped after it; the assertion right after, with
     * no idle, shows the note is in the database as soon as focus leaves.
     */
    private static void editNote(View dialog, String note) {
        TextView notes = dialog.findViewById(R.id.lv_notes);
        notes.requestFocus();
        notes.setText(note);
        notes.clearFocus();
    }

    /**
     * The delete button opens a confirmation alert, and its positive button performs the delete;
     * the idle lets the list refresh.
     */
    private static void confirmDelete(View dialog) {
        dialog.findViewById(R.id.ib_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsEachKindWithValuesAndDatesAndTheFilterNarrowsThem() {
        // Row strings for 9:15 and 8:15 on 12/17, newest first; the KT reading shows as KET 1.2,
        // and the hematocrit filter has no readings at all.
        assertEquals(Arrays.asList("12/17 9:15 AM BG 98", "12/17 8:15 AM BG 123"), rows());
        showKind(R.id.kt);
        assertEquals(Arrays.asList("12/17 10:15 AM KET 1.2"), rows());
        showKind(R.id.hct);
        assertEquals(0, rows().size());
    }

    @Test
    public void glucoseRecordShowsInItsDialogTakesANoteAndIsDeleted() {
        // Row 0 is the 98 reading with _id 2, so its note is read back from that id.
        View dialog = open(0);
        assertEquals("98", text(dialog, R.id.tv_result));
        assertEquals(activity.getString(R.string.mg_dl), text(dialog, R.id.tv_unit));
        editNote(dialog, "after lunch");
        assertEquals("after lunch", column("content", 2));

        confirmDelete(dialog);
        assertEquals(Arrays.asList("12/17 8:15 AM BG 123"), rows());
    }

    @Test
    public void ketoneRecordShowsInItsDialogTakesANoteAndIsDeleted() {
        showKind(R.id.kt);
        // Under the ketone filter, row 0 is the single KT reading with _id 3.
        View dialog = open(0);
        assertEquals("1.2", text(dialog, R.id.tv_result));
        assertEquals(activity.getString(R.string.mmol_l), text(dialog, R.id.tv_unit));
        editNote(dialog, "fasting");
        assertEquals("fasting", column("content", 3));

        confirmDelete(dialog);
        assertEquals(0, rows().size());
        showKind(R.id.bg);
        // Deleting the ketone reading leaves both glucose readings in place.
        assertEquals(2, rows().size());
    }

    @Test
    public void mealSlotPickedInTheDialogIsStoredAndShownInTheRow() {
        View dialog = open(0);
        dialog.findViewById(R.id.tv_slot).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View wheel = sheet.findViewById(R.id.wv);
        // a tap on the row below the middle one (the first is "no tag"): before meal
        float y = wheel.getHeight() / 2f + wheel.getHeight() / 5f;
        // The down and up events at the same spot, 50 ms apart, count as a tap and not a drag.
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
        // The slot picked on record 2 is stored as "2", and the dialog shows its slot icon.
        assertEquals("2", column("measure_slot", 2));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_slot).getVisibility());
    }

    @Test
    public void listIsShownAgainWhenTheTabIsLeftAndReopened() {
        // Switching to the settings tab and back must list the two glucose readings again.
        activity.getTabHost().setCurrentTabByTag("TAB_SETTING");
        idle();
        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        idle();
        assertEquals(2, rows().size());
    }

    @Test
    public void valuesOutOfTheMetersRangeShowAsHighOrLow() {
        long t = System.currentTimeMillis();
        // 650 is newest, so it is row 0 and shows the high label; 15, one minute older, is row 1
        // and shows the low label.
        addRecord(MeasureType.BG, 650, t);
        addRecord(MeasureType.BG, 15, t - 60000L);
        addRecord(MeasureType.KT, 300, t); // 10 mmol/L
        showKind(R.id.kt);
        assertEquals(activity.getString(R.string.record_high), text(list().getChildAt(0), R.id.tx_result));
        showKind(R.id.bg);
        ListView list = list();
        assertEquals(activity.getString(R.string.record_high), text(list.getChildAt(0), R.id.tx_result));
        assertEquals(activity.getString(R.string.record_low), text(list.getChildAt(1), R.id.tx_result));
    }

    @Test
    public void deletingAGlucoseRecordDeletesTheHematocritAndHbMeasuredWithIt() {
        long t = System.currentTimeMillis();
        addRecord(MeasureType.HB, 150, t);
        addRecord(MeasureType.HEMATOCRIT, 44, t);
        addRecord(MeasureType.BG, 110, t);
        showKind(R.id.hct);
        showKind(R.id.bg);
        // Under the glucose filter, row 0 is the 110 reading, which is newest; the hematocrit
        // filter was opened first, then the glucose one.
        confirmDelete(open(0));
        // Deleting the glucose reading (_id 6) also marks the HB (_id 4) and hematocrit (_id 5)
        // readings taken at the same time as deleted; only 123 and 98 remain listed.
        assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(column("rec_deleted", 4), column("rec_deleted", 5), column("rec_deleted", 6)));
        assertEquals(2, rows().size());
    }
}
