/*
 * Opens the settings tab of a fully set-up MainActivity under a British English locale, with
 * Bluetooth enabled, and drives the screens it pushes onto the settings stack. top() finds
 * whichever fragment currently fills that stack. leaveAndSave taps a screen's back control and
 * answers yes to the save dialog. setting() reads a value back from the database's setting table.
 * Tests check that changed values reach preferences or that table, and that leaving returns to
 * SettingFragment. Others check that the hidden About switches for upload, demo and reset take
 * effect, pair a meter through a fed scan result, and wait for demo records built in the
 * background.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;

import bluetooth.BluetoothUtil;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;
import glucometer.StandInMeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import app.content.update.DemoManager;
import app.dao.MedicalRecordDao;
import app.demo.RecordRepository;
import app.demo.BloodStatsService;
import app.demo.DbTestSupport;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.medical.GlucoseType;
import app.util.DbHelper;
import com.cyrobex.tdlink.hm.widget.actionsheet.GlucoseWheelButton;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import com.cyrobex.tdlink.hm.widget.wheel.WheelView;
import listener.OnWheelItemClickListener;
import android.content.DialogInterface;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;

/** The settings tab (J17): each button opens its screen in the settings stack. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class SettingFragmentTest {
    private Context context;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Fresh singletons give each test an empty database and default preferences.
        DbTestSupport.resetSingletons();
        AppHost.up();
        context = RuntimeEnvironment.getApplication();
        PreferencesUtils.savePreference(context, "EULA_ACCEPTED", true);
        PreferencesUtils.savePreference(context, "LOGIN_CONFIRMED", true);
        // Both the app's own adapter and the default adapter are switched on, so
        // Bluetooth-dependent paths such as meter search run.
        shadowOf(BluetoothUtil.getAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getTabHost().setCurrentTabByTag("TAB_SETTING");
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The settings tab hosts a child fragment stack; whatever fragment currently fills
     * R.id.fragment_stack is the visible screen, SettingFragment when nothing has been pushed.
     */
    static Fragment top(MainActivity activity) {
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag("TAB_SETTING");
        return container.getChildFragmentManager().findFragmentById(R.id.fragment_stack);
    }

    @Test
    public void eachButtonOpensItsScreen() {
        int[] buttons = { R.id.upload_service, R.id.health_target, R.id.daily_routine, R.id.export_service,
                R.id.about, R.id.blous_setting };
        Class<?>[] screens = { UploadFragment.class, HealthTargetFragment.class, DailyRoutineFragment.class,
                ExportFragment.class, AboutFragment.class, BolusSettingFragment.class };
        // The two arrays are parallel: the button at index i must open the screen class at index
        // i.
        for (int i = 0; i < buttons.length; i++) {
            View button = top(activity).getView().findViewById(buttons[i]);
            assertTrue(button.isShown());
            button.performClick();
            idle();
            assertEquals(screens[i], top(activity).getClass());
            // Pops through the pushed screen's parent manager, which owns the stack, so the loop
            // starts again from SettingFragment.
            top(activity).getParentFragment().getChildFragmentManager().popBackStack();
            idle();
            assertEquals(SettingFragment.class, top(activity).getClass());
        }
    }

    @Test
    public void uploadScreenIsLeftByItsBackControl() {
        top(activity).getView().findViewById(R.id.upload_service).performClick();
        idle();
        top(activity).getView().findViewById(R.id.btn_back).performClick();
        idle();
        assertTrue(top(activity) instanceof SettingFragment);
    }

    @Test
    public void bolusSettingsLeaveAtOnceUnchangedAndAskToSaveAChange() {
        top(activity).getView().findViewById(R.id.blous_setting).performClick();
        idle();
        // With nothing changed, back returns at once; the 20 ms advance only covers the delay in
        // which a save dialog would appear.
        top(activity).getView().findViewById(R.id.ib_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        assertTrue(top(activity) instanceof SettingFragment);

        top(activity).getView().findViewById(R.id.blous_setting).performClick();
        idle();
        ((TextView) top(activity).getView().findViewById(R.id.et_car_factor)).setText("12");
        // A changed factor makes back ask whether to save, and leaveAndSave answers yes.
        leaveAndSave(top(activity).getView().findViewById(R.id.ib_back));
        // The factor is stored as a float, so "12" typed in is read back as 12.0.
        assertEquals("12.0", PreferencesUtils.getPreference(context, "CAR_FACTOR", 0f).toString());
        assertTrue(top(activity) instanceof SettingFragment);
    }

    static String setting(SQLiteDatabase db, String key) {
        // Returns the integer column when it is set and otherwise the string one, as text; a
        // missing key gives null.
        Cursor c = db.rawQuery("SELECT coalesce(conf_int_value, conf_str_value) FROM setting WHERE conf_name = ?",
                new String[] { key });
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    static void leaveAndSave(Fragment screen) {
        leaveAndSave(screen.getView().findViewById(R.id.btn_back));
    }

    /**
     * Advances the clock by 20 ms instead of only idling, because the dialog is posted with that
     * delay; it fails if no dialog is showing, then taps yes and lets the save finish.
     */
    static void leaveAndSave(View back) {
        back.performClick();
        // the bolus settings ask 20 ms after the click
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btn_yes).performClick();
        idle();
    }

    @Test
    public void newGlucoseTargetIsSavedAndMovesTheStatistics() throws Exception {
        SQLiteDatabase db = DbHelper.getInstance(context).getDatabase();
        long now = System.currentTimeMillis();
        RecordEntity bg = new RecordEntity();
        bg.setType(MeasureType.BG.getCode());
        bg.setDatetime(now - 3600000L);
        bg.setValue1(150);
        new MedicalRecordDao(db).insertRecord(bg);
        // A 150 reading an hour ago counts as high under the starting target, and the same query
        // after the save must count it as normal.
        BloodStatsService stats = new BloodStatsService(db, false);
        assertEquals(1, stats.getGlucoseStats(new Date(now - 86400000L), new Date(now), context, false)
                .get(GlucoseType.GEN).getHighCount(), 0);

        top(activity).getView().findViewById(R.id.health_target).performClick();
        idle();
        HealthTargetFragment target = (HealthTargetFragment) top(activity);
        GlucoseWheelButton genLow = (GlucoseWheelButton) target.getView().findViewById(R.id.wb_gen_low);
        // Gets the button's private result listener by reflection and calls it, which feeds the 70
        // and 160 picks in directly instead of scrolling the wheels.
        Field listener = GlucoseWheelButton.class.getDeclaredField("resultListener");
        listener.setAccessible(true);
        // as picked on the wheels: 70-160 mg/dL
        ((GlucoseWheelButton.OnResultListener) listener.get(genLow)).onIndexesPicked(genLow, 70, 160, 3.9, 8.9, false);
        leaveAndSave(target);

        assertEquals(160, PreferencesUtils.getPreference(context, "GEN_TARGET_HIGH", 0));
        // The new high target is written both to preferences and to the setting table, where it
        // reads back as "160".
        assertEquals("160", setting(db, "GEN_TARGET_HIGH"));
        assertEquals(1, stats.getGlucoseStats(new Date(now - 86400000L), new Date(now), context, false)
                .get(GlucoseType.GEN).getNormalCount(), 0);
        assertTrue(top(activity) instanceof SettingFragment);
    }

    @Test
    public void aTapOnTheLowWheelKeepsTheHighAboveIt() {
        PreferencesUtils.savePreference(context, "GEN_TARGET_LOW", 70);
        PreferencesUtils.savePreference(context, "GEN_TARGET_HIGH", 80);
        top(activity).getView().findViewById(R.id.health_target).performClick();
        idle();
        HealthTargetFragment target = (HealthTargetFragment) top(activity);
        // Opens the low/high picker dialog with the low wheel standing on the saved 70.
        target.getView().findViewById(R.id.wb_gen_low).performClick();
        idle();
        // the low wheel stands on 70: a tap two rows below picks 90
        WheelView low = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_1);
        // The wheel is taken as showing five rows; half its height plus two fifths lands on the
        // second row below the middle one.
        int y = low.getHeight() / 2 + 2 * low.getHeight() / 5;
        low.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        low.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
        leaveAndSave(target);
        // Low moved from 70 to 90; high, formerly 80, is raised to 100 so it stays above the new
        // low.
        assertEquals(90, PreferencesUtils.getPreference(context, "GEN_TARGET_LOW", 0));
        assertEquals(100, PreferencesUtils.getPreference(context, "GEN_TARGET_HIGH", 0));
    }

    @Test
    public void mealToMeasureTimeIsSavedFromTheDailyRoutine() {
        top(activity).getView().findViewById(R.id.daily_routine).performClick();
        idle();
        DailyRoutineFragment routine = (DailyRoutineFragment) top(activity);
        routine.getView().findViewById(R.id.btn_hour).performClick();
        idle();
        WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv);
        // Calls every registered click listener directly with index 2, as if that wheel row had
        // been tapped; EAT_TIME is then stored as 2.0.
        for (OnWheelItemClickListener tap : wheel.getClickingListeners()) {
            tap.onItemClicked(wheel, 2);
        }
        idle();
        routine.getView().findViewById(R.id.btn_back).performClick();
        idle();
        // The daily routine asks to save with an AlertDialog, not the dialog that leaveAndSave
        // expects, so its positive button is tapped here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2.0f, (Float) PreferencesUtils.getPreference(context, "EAT_TIME", 0f), 0.001f);
        // The get-up time, left untouched, is still written to the setting table as 07:00.
        assertEquals("07:00", setting(DbHelper.getInstance(context).getDatabase(), "GET_UP_TIME"));
        assertTrue(top(activity) instanceof SettingFragment);
    }

    @Test
    public void aLunchJustAfterNoonShowsAsAfterNoon() {
        // With the British locale, 12:45 must display as 12:45 and not be read as a time after
        // midnight.
        PreferencesUtils.savePreference(context, "LUNCH_TIME", "12:45");
        top(activity).getView().findViewById(R.id.daily_routine).performClick();
        idle();
        assertEquals("12:45", ((TextView) top(activity).getView().findViewById(R.id.rb_lunch)).getText().toString());
    }

    @Test
    public void anUnsetBolusTargetShowsTheAfterMealHighTarget() {
        // With no bolus target of its own, the field falls back to the after-meal high target,
        // 130.
        PreferencesUtils.savePreference(context, "PC_TARGET_HIGH", 130);
        top(activity).getView().findViewById(R.id.blous_setting).performClick();
        idle();
        assertEquals("130", ((TextView) top(activity).getView().findViewById(R.id.et_target_bg_factor)).getText().toString());
    }

    @Test
    public void hiddenSwitchesAreSavedAndResetClearsTheAccount() {
        PreferencesUtils.savePreference(context, "USERID", "P123");
        PreferencesUtils.savePreference(context, "SERIAL_NO", "SN4279A");
        PreferencesUtils.savePreference(context, "BLE_PAIRED_METER_NAME_0", "TEST-4279");
        PreferencesUtils.savePreference(context, "BLE_PAIRED_METER_ADDR_0", "00:11:22:33:44:55");
        top(activity).getView().findViewById(R.id.about).performClick();
        idle();
        AboutFragment about = (AboutFragment) top(activity);
        View text = about.getView().findViewById(R.id.about);
        // Three taps on the About text reveal the hidden options.
        text.performClick();
        text.performClick();
        text.performClick();
        assertTrue(about.getView().findViewById(R.id.ll_upload_function).isShown());
        about.getView().findViewById(R.id.sw_upload_function).performClick();
        leaveAndSave(about);
        // Upload turned off is saved as false, and the settings screen then hides its upload
        // entry.
        assertEquals(false, PreferencesUtils.getPreference(context, "UPLOAD_FUNCTION", true));
        assertEquals(View.GONE, top(activity).getView().findViewById(R.id.upload_service_layout).getVisibility());

        top(activity).getView().findViewById(R.id.about).performClick();
        idle();
        // the monitor has set up its meter connection (Bluetooth is on)
        activity.monitorService.setupBluetoothConnection();
        // Reset clears the account and paired-meter values; it is tapped after the monitor's
        // Bluetooth setup, as the comment above notes.
        top(activity).getView().findViewById(R.id.reset).performClick();
        idle();
        // The defaults passed here ("x" and true) differ from the expected results, so each
        // assertion proves that an empty string or false was stored, not that the key is missing.
        assertEquals("", PreferencesUtils.getPreference(context, "USERID", "x"));
        assertEquals("", PreferencesUtils.getPreference(context, "SERIAL_NO", "x"));
        assertEquals("", PreferencesUtils.getPreference(context, "BLE_PAIRED_METER_ADDR_0", "x"));
        assertEquals(false, PreferencesUtils.getPreference(context, "LOGIN_CONFIRMED", true));
        // the login is asked for again
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG));
    }

    @Test
    public void standInMeterIsFoundPairedRenamedAndDeleted() {
        // Location and Bluetooth permissions are granted and GPS is enabled so the meter search
        // can start scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = BluetoothUtil.getAdapter();
        // The meter is paired with the adapter before the search, and its ScanResult is delivered
        // by hand below.
        BluetoothDevice device = new StandInMeter("00:11:22:33:44:55", "0123456789ABCDEF").pair(adapter);
        SettingFragment settings = (SettingFragment) top(activity);
        settings.getView().findViewById(R.id.iv_meter).performClick();
        idle();
        MeterSearchFragment meter = (MeterSearchFragment) settings.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_SETTING_METER");
        // no meter paired yet: the search starts by itself
        idle();
        // the meter advertises
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Delivers the advertisement to every callback the LE scanner has registered, then
            // idles so the found list updates.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
        }
        idle();
        ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content);
        assertEquals(1, found.getAdapter().getCount());
        // The search result list holds exactly this meter; its btn_del control adds it to the
        // paired list, as the following lookup shows.
        found.getAdapter().getView(0, null, found).findViewById(R.id.btn_del).performClick();
        idle();
        ListView paired = (ListView) meter.getDialog().findViewById(R.id.lv_content);
        AEditText name = (AEditText) paired.getAdapter().getView(0, null, paired).findViewById(R.id.tv_title);
        assertEquals(StandInMeter.NAME, name.getText().toString());
        name.setText("Kitchen meter");
        // The back key sent to the name field ends the edit, so the new name is kept before
        // leaving.
        name.onKeyPreIme(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        // Saving stores the name and address in paired slot 0.
        leaveAndSave(meter.getDialog().findViewById(R.id.btn_back));
        assertEquals("Kitchen meter", PreferencesUtils.getPreference(context, "BLE_PAIRED_METER_NAME_0", ""));
        assertEquals("00:11:22:33:44:55", PreferencesUtils.getPreference(context, "BLE_PAIRED_METER_ADDR_0", ""));

        settings.getView().findViewById(R.id.iv_meter).performClick();
        idle();
        meter = (MeterSearchFragment) settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
        paired = (ListView) meter.getDialog().findViewById(R.id.lv_content);
        // On reopening, the paired list holds the meter at row 0; deleting it and saving empties
        // slot 0's address.
        paired.getAdapter().getView(0, null, paired).findViewById(R.id.btn_del).performClick();
        leaveAndSave(meter.getDialog().findViewById(R.id.btn_back));
        assertEquals("", PreferencesUtils.getPreference(context, "BLE_PAIRED_METER_ADDR_0", ""));
    }

    /** Opens About with its hidden options shown. */
    private AboutFragment hiddenAbout() {
        top(activity).getView().findViewById(R.id.about).performClick();
        idle();
        AboutFragment about = (AboutFragment) top(activity);
        View text = about.getView().findViewById(R.id.about);
        text.performClick();
        text.performClick();
        text.performClick();
        return about;
    }

    private int demoRecords() {
        // Counts only rows flagged isdemo, so real readings never affect these assertions.
        Cursor c = DbHelper.getInstance(context).getDatabase().rawQuery("SELECT COUNT(*) FROM medical_record WHERE isdemo = 1", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Waits for the demo records being made in the background (DemoManager's update). */
    private void demoUpdated() throws InterruptedException {
        // Polls every 20 ms for up to 20 s until no update is running and a demo update date has
        // been stored; -1 means none yet, and the timeout fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (DemoManager.isUpdating || (Long) PreferencesUtils.getPreference(context, "DEMO_UPDATED_DATE", -1L) == -1L) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void demoModeShowsOneSetOfDemoRecordsAndOffRemovesThem() throws Exception {
        AboutFragment about = hiddenAbout();
        about.getView().findViewById(R.id.sw_demo).performClick();
        leaveAndSave(about);
        // the demo records come at once, in the logbook's demo view only
        demoUpdated();
        int set = demoRecords();
        // The demo readings are returned only when demo records are asked for, never among
        // ordinary ones.
        RecordRepository records = new RecordRepository(DbHelper.getInstance(context).getDatabase(), false);
        assertTrue(records.getRecordsByType(MeasureType.BG, true).size() > 0);
        assertTrue(records.getRecordsByType(MeasureType.BG, false).isEmpty());

        // Demo makes them anew when the app next comes to the front: still one set
        hiddenAbout().getView().findViewById(R.id.demo).performClick();
        // Pausing and resuming brings the app back to the front, which rebuilds the demo records;
        // the count must stay the same, with no second set added.
        controller.pause().resume();
        demoUpdated();
        assertEquals(set, demoRecords());

        about = (AboutFragment) top(activity);
        about.getView().findViewById(R.id.sw_demo).performClick();
        leaveAndSave(about);
        // Turning demo off removes every demo record as soon as the save finishes.
        assertEquals(0, demoRecords());
        // the monitor has set up its meter connection (Bluetooth is on)
        activity.monitorService.setupBluetoothConnection();
        // A reset afterwards must not bring any demo records back.
        hiddenAbout().getView().findViewById(R.id.reset).performClick();
        idle();
        assertEquals(0, demoRecords());
    }
}
