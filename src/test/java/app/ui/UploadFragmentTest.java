/*
 * Runs UploadFragment's Upload button end to end under Robolectric. setUp points the telehealth
 * URL preferences at a local TelehealthServer, seeds one meter profile and two records, and adds
 * the fragment to a MainActivity. The upload() helper taps the button and catches the
 * UploadActivity intent. It then binds a real UploadRecordService to that intent, runs the
 * activity until a new alert appears, confirms the alert and brings MainActivity back. The tests
 * compare the alert text, what the server received, and which records getResults(false) still
 * reports as pending. Each test gets its own server, which tearDown stops.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dao.DiaryDao;
import app.dao.MedicalRecordDao;
import com.cyrobex.tdlink.hm.AppHost;

import app.demo.DbTestSupport;
import app.demo.RecordRepository;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.model.CalbolusRecord;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.UploadActivity;
import com.cyrobex.tdlink.hm.UploadRecordService;
import server.TelehealthServer;

/** Settings → upload (J9) starting an upload of the records (J8), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UploadFragmentTest {
    private TelehealthServer server;
    private Context context;
    private SQLiteDatabase db;
    private ActivityController<MainActivity> main;
    private UploadFragment fragment;

    @Before
    public void setUp() throws Exception {
        DbTestSupport.resetSingletons();
        AppHost.up();
        server = new TelehealthServer("Smart");
        context = RuntimeEnvironment.getApplication();
        db = DbHelper.getInstance(context).getDatabase();
        // the site chosen in this screen
        PreferencesUtils.savePreference(context, "TEMP_TELEHEALTH_SITE_NAME", server.gatewayUrl());
        PreferencesUtils.savePreference(context, "TEMP_TELEHEALTH_URL", server.gatewayUrl());
        PreferencesUtils.savePreference(context, "TELEHEALTH_URL", server.gatewayUrl());

        // MainActivity is built before the records exist, so the upload has to pick up rows added
        // after the app started.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // two readings imported after the start
        ContentValues meter = new ContentValues();
        // The records below use meter profile id 1, which this first row is expected to take in
        // the empty table.
        meter.put("device_type", "4279");
        meter.put("device_id", "SN4279A");
        db.insert("meter_profile", null, meter);
        addRecord(MeasureType.BG, 123, 1797582930000L);
        addRecord(MeasureType.KT, 1.2, 1797582990000L);
        // commitNow attaches the fragment synchronously, so getView() is usable as soon as setUp
        // returns.
        fragment = UploadFragment.newInstance();
        main.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "UploadServiceFragment").commitNow();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Inserts straight through MedicalRecordDao instead of the UI: the measure type's code, value1
     * and time, all tied to meter profile 1.
     */
    private void addRecord(MeasureType type, double value, long time) {
        RecordEntity record = new RecordEntity();
        record.setType(type.getCode());
        record.setDatetime(time);
        record.setValue1(value);
        record.setMeterProfileId(1);
        new MedicalRecordDao(db).insertRecord(record);
    }

    /** Taps Upload, runs the upload screen with its service until the result shows; returns the message. */
    private String upload() throws InterruptedException {
        // The new result dialog is detected by reference, so the dialog already showing before the
        // tap is remembered here.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        fragment.getView().findViewById(R.id.btn_upload).performClick();
        // Under Robolectric the click only records the start request, so the test builds
        // UploadActivity itself from this same intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), intent.getComponent().getClassName());

        UploadRecordService service = Robolectric.buildService(UploadRecordService.class).create().get();
        // Registers the service's binder so that a bindService for UploadRecordService made by
        // UploadActivity connects to this service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, UploadRecordService.class), new ComponentName(context, UploadRecordService.class), service.onBind(intent));
        // Pausing and stopping main mirrors it going to the background while the upload screen is
        // in front.
        main.pause().stop();
        ActivityController<UploadActivity> screen = Robolectric.buildActivity(UploadActivity.class, intent).setup();
        // Polls for up to 500 × 10 ms, about 5 seconds, idling the main looper each time so
        // callbacks posted by the upload work run.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(result).getMessage().toString();
        // Confirming the result dialog should finish the upload screen, which the next assert
        // checks.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Bringing main back to resumed lets the fragment refresh, for example its last-upload
        // label.
        main.restart().resume();
        return message;
    }

    @Test
    public void uploadsTheNewRecordsOnceAndShowsTheLastUploadTime() throws Exception {
        TextView lastUpload = (TextView) fragment.getView().findViewById(R.id.tv_last_upload_time);
        // Before any upload the last-upload label is empty.
        assertEquals("", lastUpload.getText().toString());

        assertEquals(context.getString(R.string.upload_message_upload_successful), upload());
        // Both seeded records reached the gateway, and none is left pending.
        assertEquals(2, server.gatewayRecords().size());
        assertEquals(0, new MedicalRecordDao(db).getResults(false).size());
        assertTrue((Long) PreferencesUtils.getPreference(context, "LAST_UPLOAD_TIME", 0L) > 0);
        assertFalse(lastUpload.getText().toString().isEmpty());

        // A second upload finds no new rows, and the server count stays at 2, so nothing is sent
        // twice.
        assertEquals(context.getString(R.string.upload_message_no_record_to_upload), upload());
        assertEquals(2, server.gatewayRecords().size());
    }

    @Test
    public void reportsTheFailureWhenTheServerCannotBeReached() throws Exception {
        // Stopping the server first makes the connection fail.
        server.stop();
        assertEquals(context.getString(R.string.upload_message_upload_fail), upload());
        // After the failure both records are still pending.
        assertEquals(2, new MedicalRecordDao(db).getResults(false).size());
    }

    @Test
    public void diaryPlansBeforeAnyReadingGetTheUploadsMessage() throws Exception {
        // With the readings gone, only the diary plan inserted below is left to upload.
        db.delete("medical_record", null, null);
        CalbolusRecord plan = new CalbolusRecord();
        plan.setDiaryDate(1797582930000L);
        plan.setPhaseII(1);
        plan.setCarbs("45");
        plan.setDuration("0");
        plan.setDosage("0");
        new DiaryDao(db).insertEntry(plan);
        assertEquals(context.getString(R.string.upload_message_no_mapping_result2), upload());
    }

    @Test
    public void aLoggedInUserUploadsToTheAccountAndOneWhoChoseLaterThroughTheGateway() throws Exception {
        // Registers an account on the server, and the preferences below log the app in as that
        // account.
        server.addAccount("P123", "secret", "Amy");
        PreferencesUtils.savePreference(context, "DEMO_SITE_URL", server.gatewayUrl());
        PreferencesUtils.savePreference(context, "LOGIN_STATUS", true);
        PreferencesUtils.savePreference(context, "USERID", "P123");
        PreferencesUtils.savePreference(context, "PASSWORD", "secret");
        assertEquals(context.getString(R.string.upload_message_upload_successful), upload());
        // A logged-in upload lands in the account's meter data, and the gateway receives nothing.
        assertEquals(2, server.meterData().size());
        assertEquals(0, server.gatewayRecords().size());

        // After logging out only the newly added reading goes through the gateway, because the two
        // earlier ones were already uploaded.
        PreferencesUtils.savePreference(context, "LOGIN_STATUS", false);
        addRecord(MeasureType.BG, 98, 1797583050000L);
        assertEquals(context.getString(R.string.upload_message_upload_successful), upload());
        assertEquals(1, server.gatewayRecords().size());
    }
}
