/*
 * Drives two successive starts of MainActivity under Robolectric from reset singletons, checking
 * that the EULA dialog ignores OK until its agree box is ticked, writes EULA_ACCEPTED once it is,
 * and is absent on the next start, which opens the login screen instead.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.demo.DbTestSupport;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

/** First run (J2): the EULA shows on the first start and, once accepted, not again. */
@RunWith(RobolectricTestRunner.class)
public class EulaDialogFragmentTest {

    @Test
    public void eulaShowsUntilAccepted() throws Exception {
        DbTestSupport.resetSingletons();
        AppHost.up();
        Context context = RuntimeEnvironment.getApplication();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog is added through a fragment transaction posted to the main looper, so it can
        // only be found by its tag after idling.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment eula = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("EulaDialogFragment");
        // without the tick, OK does nothing
        eula.getDialog().findViewById(R.id.btn_ok).performClick();
        // Idling lets any work posted by the click run before the preference is read, so a false
        // here means the click truly did nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, PreferencesUtils.getPreference(context, "EULA_ACCEPTED", false));
        ((CheckBox) eula.getDialog().findViewById(R.id.cb_agree)).setChecked(true);
        eula.getDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, PreferencesUtils.getPreference(context, "EULA_ACCEPTED", false));

        // The second activity reads the same stored preferences, so it sees the acceptance written
        // above and skips the dialog.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("EulaDialogFragment"));
        assertNotNull(next.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG));
    }
}
