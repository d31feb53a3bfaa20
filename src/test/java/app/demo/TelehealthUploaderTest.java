/*
 * Runs TelehealthUploader against a local gateway server, with one meter profile plus a glucose
 * record and a later ketone record that point at it. The upload helper passes the URL, the gateway
 * id and type, and the uploader's own system list as options. The tests then read the field maps
 * the server received. They cover a logged-out upload and its repeat, a logged-in upload followed
 * by an unknown account, and an unreachable server.
 */
package app.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.MedicalRecordDao;
import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.util.PreferencesUtils;
import exception.UploadException;
import server.TelehealthServer;

/** Upload of records through the gateway (J8), against the stand-in telehealth server. */
@RunWith(RobolectricTestRunner.class)
public class TelehealthUploaderTest {
    private TelehealthServer server;
    private Context context;
    private SQLiteDatabase db;
    private final List<Integer> states = new ArrayList<>();
    private Handler handler;
    private long measured;

    @Before
    public void setUp() throws Exception {
        server = new TelehealthServer("Smart");
        context = RuntimeEnvironment.getApplication();
        db = DbTestSupport.openDatabase();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                states.add(msg.what);
                return true;
            }
        };
        ContentValues meter = new ContentValues();
        meter.put("device_type", "4279");
        meter.put("device_id", "SN4279A");
        meter.put("device_mac", "00:11:22:33:44:55");
        // The first meter_profile row; addRecord sets meter profile id 1 on every record, which is
        // how DeviceID gets this serial.
        db.insert("meter_profile", null, meter);
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.DECEMBER, 18, 8, 15, 30);
        cal.set(Calendar.MILLISECOND, 0);
        measured = cal.getTimeInMillis();
        addRecord(MeasureType.BG, 123, measured, 2);
        addRecord(MeasureType.KT, 1.2, measured + 60000, 0);
        // Only USERID is saved here; LOGIN_STATUS is not, so uploads count as logged out until a
        // test saves it.
        PreferencesUtils.savePreference(context, "USERID", "P123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void addRecord(MeasureType type, double value, long time, int slot) {
        RecordEntity record = new RecordEntity();
        record.setType(type.getCode());
        record.setDatetime(time);
        record.setValue1(value);
        record.setMeasureSlot(slot);
        record.setMeterProfileId(1);
        new MedicalRecordDao(db).insertRecord(record);
    }

    /**
     * Builds a new uploader for each call, so each upload starts from a fresh uploader object and
     * only the database carries over.
     */
    private void upload(String url) {
        TelehealthUploader uploader = new TelehealthUploader(db);
        HashMap<String, Object> options = new HashMap<>();
        options.put("TELEHEALTH_URL", url);
        options.put("GATEWAY_ID", "gw-0001");
        options.put("GATEWAY_TYPE", "TDLink");
        options.put("TELE_HEALTH_SYSTEM_URL", uploader.getSystems());
        uploader.upload(options, handler, false, context);
    }

    @Test
    public void uploadsNewRecordsOnceWithoutAccountIdsWhenLoggedOut() {
        upload(server.gatewayUrl());

        List<Map<String, String>> held = server.gatewayRecords();
        assertEquals(2, held.size());
        // The server lists the ketone record before the glucose record.
        Map<String, String> ketone = held.get(0);
        Map<String, String> glucose = held.get(1);
        assertEquals("AddNewData", glucose.get("FunctionName"));
        assertEquals("1", glucose.get("DataType"));
        assertEquals("123", glucose.get("Value1"));
        // Date and time fields are sent separately and zero-padded, as Hour 08 shows; the ketone,
        // one minute later, carries Minute 16.
        assertEquals("1", glucose.get("Value4"));
        assertEquals("2026", glucose.get("Year"));
        assertEquals("12", glucose.get("Month"));
        assertEquals("18", glucose.get("Day"));
        assertEquals("08", glucose.get("Hour"));
        assertEquals("15", glucose.get("Minute"));
        assertEquals("30", glucose.get("Second"));
        assertEquals("gw-0001", glucose.get("GatewayID"));
        assertEquals("SN4279A", glucose.get("DeviceID"));
        // When logged out, PatientID and GroupID are sent empty.
        assertEquals("", glucose.get("PatientID"));
        assertEquals("", glucose.get("GroupID"));
        assertEquals("11", ketone.get("DataType"));
        assertEquals(1.2f, Float.parseFloat(ketone.get("Value1")), 0f);
        assertEquals("16", ketone.get("Minute"));
        assertTrue(states.contains(3));
        // The DataSysID the server assigned is written back to the glucose row with id 1.
        assertEquals(glucose.get("DataSysID"), new MedicalRecordDao(db).getRecord("1", false).getDataSysId());

        states.clear();
        // Repeating the upload sends nothing new: the server still holds two records, and the last
        // state is 5.
        upload(server.gatewayUrl());
        assertEquals(2, server.gatewayRecords().size());
        assertEquals(Integer.valueOf(5), states.get(states.size() - 1));
    }

    @Test
    public void sendsTheAccountWhenLoggedInAndReportsAnUnknownOne() {
        server.addAccount("P123", "secret", "Amy");
        // When logged in, PatientID comes from USERID and GroupID is the group name the server was
        // created with.
        PreferencesUtils.savePreference(context, "LOGIN_STATUS", true);
        upload(server.gatewayUrl());
        assertEquals("P123", server.gatewayRecords().get(0).get("PatientID"));
        assertEquals("Smart", server.gatewayRecords().get(0).get("GroupID"));

        addRecord(MeasureType.BG, 98, measured + 120000, 0);
        // Adds a third record and switches to an account the server does not know; the upload
        // throws code 2002 with the device serial in its message.
        PreferencesUtils.savePreference(context, "USERID", "P999");
        try {
            upload(server.gatewayUrl());
            fail();
        } catch (UploadException e) {
            assertEquals(2002, e.getErrorCode());
            assertTrue(e.getMessage().contains("SN4279A"));
        }
        // The rejected record is not stored on the server and remains the one pending row.
        assertEquals(2, server.gatewayRecords().size());
        assertEquals(1, new MedicalRecordDao(db).getResults(false).size());
    }

    @Test
    public void failsWhenTheServerCannotBeReached() {
        String url = server.gatewayUrl();
        // Stopping the server first makes the connection fail; the test expects an exception other
        // than UploadException, and both records stay pending.
        server.stop();
        try {
            upload(url);
            fail();
        } catch (UploadException e) {
            fail();
        } catch (Exception e) {
            // UploadRecordService reports this as STATE_UPLOAD_FAIL
        }
        assertEquals(2, new MedicalRecordDao(db).getResults(false).size());
    }
}
