/*
 * Opens the HbA1c tab past the first run and drives the manual input dialog launched from its
 * input button, reading the hba1c table directly to check what was stored. The tests cover saving,
 * then reopening in the same minute, where the saved value is shown and then replaced in place; a
 * dialog left open across activity recreation; and a back key from the keyboard leaving the typed
 * decimal intact.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.demo.DbTestSupport;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;

/**
 * A value entered by hand: the HbA1c screen's input button opens InputMeasuredFragment (nothing in the records tab
 * opens it); the value saved is stored and comes back when the dialog is opened again for that time.
 */
@RunWith(RobolectricTestRunner.class)
public class InputMeasuredFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        activity = AppHost.startPastFirstRun();
        activity.getTabHost().setCurrentTabByTag("HBA1CPager");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest dialog Robolectric has seen, which is the input dialog the click just
     * opened.
     */
    private Dialog openInput() {
        activity.findViewById(R.id.btn_input_measured).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void save(Dialog input, String value) {
        ((TextView) input.findViewById(R.id.et_hba1c)).setText(value);
        input.findViewById(R.id.btn_save).performClick();
        idle();
    }

    /**
     * Requires exactly one row, so a second save for the same time must replace the first rather
     * than add a row.
     */
    private void assertStored(double value) {
        try (Cursor c = DbHelper.getInstance(activity).getDatabase().rawQuery("SELECT value FROM hba1c", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(value, c.getDouble(0), 0.001);
        }
    }

    @Test
    public void enteredValueIsStoredShownAgainForItsTimeAndReplacedThere() throws InterruptedException {
        // the dialog takes the current minute: keep both entries within one
        while (Calendar.getInstance().get(Calendar.SECOND) > 45) {
            Thread.sleep(500);
        }
        save(openInput(), "6.5");
        assertStored(6.5);

        Dialog again = openInput();
        // Reopened in the same minute, the dialog shows the stored value.
        assertEquals("6.5", ((TextView) again.findViewById(R.id.et_hba1c)).getText().toString());
        save(again, "7.1");
        assertStored(7.1);
    }

    @Test
    public void anInputOpenWhenThePhoneTurnsClosesAndOpensAgainAfterwards() {
        openInput();
        // Recreation drops the old dialog; the activity field is replaced so the next click
        // reaches the new activity's button.
        activity = (MainActivity) AppHost.recreate();
        idle();
        save(openInput(), "6.5");
        assertStored(6.5);
    }

    @Test
    public void closingTheKeyboardKeepsTheDecimalPoint() {
        Dialog input = openInput();
        AEditText field = input.findViewById(R.id.et_hba1c);
        field.setText("6.5");
        // Sends the back key the way the keyboard does before it closes.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("6.5", field.getText().toString());
        // Saving afterwards proves the kept text, not only the field's display, is what gets
        // stored.
        input.findViewById(R.id.btn_save).performClick();
        idle();
        assertStored(6.5);
    }
}
