/*
 * Runs RecordUploader against a local server holding one account, with preferences pointing at
 * that server and carrying the account's login. Setup stores one glucose record and one insulin
 * diary entry. The first test uploads both, checks the fields the server received and that nothing
 * is left pending locally, and then queries the reading back through InterchangeClient. The second
 * test breaks the password and checks that the upload fails with the server's message and leaves
 * the record pending.
 */
package app.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.DiaryDao;
import app.dao.MedicalRecordDao;
import app.entity.RecordEntity;
import app.interchange.ApiRequest;
import app.interchange.InterchangeClient;
import app.interchange.QueryDataRequest;
import app.interchange.model.MeterDataRecord;
import app.measure.MeasureType;
import app.model.CalbolusRecord;
import app.util.PreferencesUtils;
import callback.InterchangeResultHandler;
import exception.UploadException;
import server.TelehealthServer;

/** Upload of records to a logged-in account through the data-interchange web service (J8), and back (J10). */
@RunWith(RobolectricTestRunner.class)
public class RecordUploaderTest {
    private TelehealthServer server;
    private Context context;
    private SQLiteDatabase db;
    /**
     * State codes the uploader sends through the handler, kept in the order they were sent.
     */
    private final List<Integer> states = new ArrayList<>();
    private Handler handler;
    private long measured;

    @Before
    public void setUp() throws Exception {
        server = new TelehealthServer("Smart");
        server.addAccount("P123", "secret", "Amy");
        context = RuntimeEnvironment.getApplication();
        db = DbTestSupport.openDatabase();
        // Overriding sendMessageAtTime records each message's what immediately instead of queuing
        // it, so states fills up while startUpload runs, without running the looper.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                states.add(msg.what);
                return true;
            }
        };
        // These preferences point uploads at the local server and supply the account it knows.
        PreferencesUtils.savePreference(context, "TEMP_TELEHEALTH_URL", server.gatewayUrl());
        PreferencesUtils.savePreference(context, "USERID", "P123");
        PreferencesUtils.savePreference(context, "PASSWORD", "secret");
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.DECEMBER, 18, 8, 15, 30);
        measured = cal.getTimeInMillis();
        RecordEntity record = new RecordEntity();
        record.setType(MeasureType.BG.getCode());
        record.setDatetime(measured);
        record.setValue1(123);
        new MedicalRecordDao(db).insertRecord(record);
        CalbolusRecord insulin = new CalbolusRecord();
        // The diary entry shares the record's time; its insulin type, dosage and note reappear on
        // the server as DCode, DValue and DNote.
        insulin.setDiaryDate(measured);
        insulin.setPhaseII(1);
        insulin.setPlanCategory(2);
        insulin.setCarbs("0");
        insulin.setDuration("30");
        insulin.setDosage("4");
        insulin.setInsulinType(3);
        insulin.setNote("after lunch");
        new DiaryDao(db).insertEntry(insulin);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadsToTheAccountAndQueriesItBack() throws Exception {
        // The server's lists are checked as soon as startUpload returns, so the upload has
        // completed by then.
        new RecordUploader(db).startUpload(handler, false, context);

        List<Map<String, String>> held = server.meterData();
        assertEquals(1, held.size());
        assertEquals("P123", held.get(0).get("PID"));
        assertEquals("1", held.get(0).get("MType"));
        assertEquals("123.0", held.get(0).get("MValue1"));
        // The value is sent formatted as a double, and the time as year/month/day with 24-hour
        // time to the second.
        assertEquals("2026/12/18 08:15:30", held.get(0).get("MDateTime"));
        Map<String, String> diary = server.diaryData().get(0);
        assertEquals("I", diary.get("DType"));
        assertEquals("3", diary.get("DCode"));
        assertEquals("4", diary.get("DValue"));
        assertEquals("after lunch", diary.get("DNote"));
        // The last state sent after a successful upload is 3, and both the record and the diary
        // entry drop out of the pending queries.
        assertEquals(Integer.valueOf(3), states.get(states.size() - 1));
        assertEquals(0, new MedicalRecordDao(db).getResults(false).size());
        assertEquals(0, new DiaryDao(db).findActiveEntries(false).size());

        final List<MeterDataRecord> records = new ArrayList<>();
        // Only the Q0001 callback matters here; it collects the records the query returns.
        InterchangeResultHandler query = new InterchangeResultHandler() {
            public void onConnectionTimeout() { }
            public void onXmlParseError() { }
            public void onResponseCodeError(int errorCode) { }
            public void onUnknownError() { }
            public void onA0001Result(String a, String b, String c, String d) { }
            public void onA0002Result(String a, String b, String c, String d) { }
            public void onA0005Result(String a, String b, String c, String d) { }
            public void onQ0001Result(ArrayList<MeterDataRecord> list) { records.addAll(list); }
            public void onQ0004Result(String a, String b, String c, String d, String e, String f, String g, String h, String i) { }
            public void onQ0005Result(String a, String b, String c, String d, String e, String f, String g) { }
            public void onQ0009Result(String a, String b, String c, String d, String e, String f) { }
            public void onF0001Result(String a, String b) { }
        };
        // Asks for the account's readings in a window that starts one day before the measurement
        // and ends at it.
        String request = new QueryDataRequest("P123", "secret", new Date(measured - 86400000L), new Date(measured)).toXml();
        new InterchangeClient(context, query).sendQ0001(new ApiRequest("", "", "Q0001", request, false, false).buildRequest());
        // The loop idles the main looper every 10 ms for at most 500 rounds, about 5 seconds, so
        // the query's callback can run and deliver a record.
        for (int i = 0; i < 500 && records.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, records.size());
        // The query returns the same data id the server assigned on upload.
        assertEquals(held.get(0).get("MDataID"), records.get(0).getDataSysId());
        assertEquals("123.0", records.get(0).getValue1());
        assertEquals("2026/12/18 08:15:30", records.get(0).getDatetime());
    }

    @Test
    public void reportsTheServerMessageWhenTheAccountIsRefused() {
        PreferencesUtils.savePreference(context, "PASSWORD", "wrong");
        RecordUploader uploader = new RecordUploader(db);
        try {
            uploader.startUpload(handler, false, context);
            fail();
        } catch (UploadException e) {
            assertEquals(99, e.getErrorCode());
            assertTrue(e.getMessage().contains("account or password not found(2002)"));
        }
        assertEquals(0, server.meterData().size());
        // Nothing reached the server, and the record is still pending locally.
        assertEquals(1, new MedicalRecordDao(db).getResults(false).size());
    }
}
