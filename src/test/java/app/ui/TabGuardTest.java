/*
 * Drives MainActivity under Robolectric to check the tab-change guard. With unsaved changes on the
 * display settings screen, leaving the settings tab is held back behind a confirm dialog. With no
 * changes, switching tabs or pressing back goes straight through. Each tab change or click is
 * followed by idling the main looper, so that posted fragment transactions and dialog work finish
 * before the asserts. SettingFragmentTest.top(activity) reads whichever fragment is on top in the
 * settings tab at that moment.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.demo.DbTestSupport;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

/** Leaving the settings tab with unsaved changes asks Save / Don't save first (MainActivity's tab-change guard). */
@RunWith(RobolectricTestRunner.class)
public class TabGuardTest {

    @Test
    public void switchingTabsWithUnsavedChangesAsksFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = AppHost.startPastFirstRun();
        activity.getTabHost().setCurrentTabByTag("TAB_SETTING");
        // Without this idle the settings fragment is not attached yet, and the top(...).getView()
        // lookup on the next line would find no view.
        shadowOf(Looper.getMainLooper()).idle();
        SettingFragmentTest.top(activity).getView().findViewById(R.id.display_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DisplaySettingFragment display = (DisplaySettingFragment) SettingFragmentTest.top(activity);
        // Picking the ratio option makes the screen differ from the stored choice, which is what
        // arms the guard for the tab switch below.
        display.getView().findViewById(R.id.gki_option_ratio).performClick();

        activity.getTabHost().setCurrentTabByTag("TAB_DATA");
        shadowOf(Looper.getMainLooper()).idle();
        // The tab is still TAB_SETTING because the guard refused the switch while the question is
        // open.
        assertEquals("TAB_SETTING", activity.getTabHost().getCurrentTabTag());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Answering yes both saves the choice and carries out the held switch, so the next asserts
        // see TAB_DATA and index 1 stored under GKI_OPTION_KETONE_INDEX.
        ask.findViewById(R.id.btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TAB_DATA", activity.getTabHost().getCurrentTabTag());
        assertEquals(1, PreferencesUtils.getPreference(context, "GKI_OPTION_KETONE_INDEX", 0));

        // nothing changed: the switch goes through and the screen closes
        activity.getTabHost().setCurrentTabByTag("TAB_SETTING");
        shadowOf(Looper.getMainLooper()).idle();
        SettingFragmentTest.top(activity).getView().findViewById(R.id.about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getTabHost().setCurrentTabByTag("TAB_DIARY");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TAB_DIARY", activity.getTabHost().getCurrentTabTag());
        // After the unguarded switch the settings stack is back to its root SettingFragment,
        // meaning the sub-screen was closed rather than left open behind the diary tab.
        assertTrue(SettingFragmentTest.top(activity) instanceof SettingFragment);
    }

    @Test
    public void displayScreenReopensOnTheSavedChoice() throws Exception {
        MainActivity activity = AppHost.startPastFirstRun();
        // the ratio was saved before
        PreferencesUtils.savePreference(activity, "GKI_OPTION_KETONE_INDEX", 1);
        activity.getTabHost().setCurrentTabByTag("TAB_SETTING");
        shadowOf(Looper.getMainLooper()).idle();
        SettingFragmentTest.top(activity).getView().findViewById(R.id.display_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View display = SettingFragmentTest.top(activity).getView();
        // The screen reads GKI_OPTION_KETONE_INDEX = 1, saved before it opened, and checks the
        // ratio button to match.
        assertTrue(((RadioButton) display.findViewById(R.id.gki_option_ratio)).isChecked());
        // unchanged: back closes the screen without asking
        display.findViewById(R.id.rl_top_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog is answered here, so reaching the root SettingFragment shows that back needed
        // no confirmation.
        assertTrue(SettingFragmentTest.top(activity) instanceof SettingFragment);
    }
}
