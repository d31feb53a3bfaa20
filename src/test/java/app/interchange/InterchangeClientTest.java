/*
 * Drives InterchangeClient's account calls against a local server whose URL is saved as a
 * preference before each test. Every callback writes a pipe-joined summary into result. await
 * idles the main looper until a summary appears, then clears it so the next call waits for its own
 * answer. The tests cover registering a case, logging in by email or patient id, parsing queried
 * meter data, and the timeout callback when no server answers.
 */
package app.interchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.interchange.model.MeterDataRecord;
import app.util.PreferencesUtils;
import callback.InterchangeResultHandler;
import server.TelehealthServer;

/** The telehealth account calls of the data-interchange web service (J3), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InterchangeClientTest {
    private TelehealthServer server;
    private Context context;
    /**
     * Set by whichever handler callback fires; null means no answer has arrived yet.
     */
    private String result;

    private final InterchangeResultHandler handler = new InterchangeResultHandler() {
        public void onConnectionTimeout() { result = "timeout"; }
        public void onXmlParseError() { result = "xml"; }
        public void onResponseCodeError(int errorCode) { result = "code " + errorCode; }
        public void onUnknownError() { result = "unknown"; }
        public void onA0001Result(String a, String b, String c, String d) { result = String.join("|", "A0001", a, b, c, d); }
        public void onA0002Result(String a, String b, String c, String d) { result = String.join("|", "A0002", a, b, c, d); }
        public void onA0005Result(String a, String b, String c, String d) { result = String.join("|", "A0005", a, b, c, d); }
        public void onQ0001Result(ArrayList<MeterDataRecord> records) { result = "Q0001|" + records.size(); }
        // The Q0004 summary leaves out the callback's fourth and fifth arguments.
        public void onQ0004Result(String a, String b, String c, String d, String e, String f, String g, String h, String i) { result = String.join("|", "Q0004", a, b, c, f, g, h, i); }
        public void onQ0005Result(String a, String b, String c, String d, String e, String f, String g) { result = String.join("|", "Q0005", a, b, c, d, e, f, g); }
        public void onQ0009Result(String a, String b, String c, String d, String e, String f) { result = String.join("|", "Q0009", a, b, c, d, e, f); }
        public void onF0001Result(String a, String b) { result = String.join("|", "F0001", a, b); }
    };

    @Before
    public void setUp() throws Exception {
        server = new TelehealthServer("Smart");
        context = RuntimeEnvironment.getApplication();
        PreferencesUtils.savePreference(context, "TEMP_TELEHEALTH_URL", server.gatewayUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String body(String code, String xml) {
        // Wraps request XML in the body each call here sends, under a fixed caller id and password
        // and the given call code.
        return new ApiRequest("ap", "ap-pw", code, xml, false, false).buildRequest();
    }

    /** Runs the main looper until the task has handed its result on. */
    private String await() throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about 5 seconds, and returns null if no callback fired
        // in that time.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String r = result;
        result = null;
        return r;
    }

    @Test
    public void registersACaseThenLogsInAndQueriesIt() throws Exception {
        server.addAccount("N001", "nurse", "Nina");
        InterchangeClient client = new InterchangeClient(context, handler);
        client.sendA0001(body("A0001", new AddCaseRequest("N001", "nurse", "P123", "amy@example.org", "secret",
                "1980/01/02", "0", "amy@example.org", "160", "07:00", "08:00", "12:00", "18:00", "23:00",
                "Amy", "Lee", "", false, false, true).toXml(null)), false, false);
        // Registration through an existing account answers with status 00, OK, and that account's
        // id and display name.
        assertEquals("A0001|00|OK|N001|Nina", await());

        // Logging in with the email registered above returns the new patient id and the server's
        // group; Q0005 with that id then returns the full name.
        client.sendQ0009(body("Q0009", new QueryRequest("amy@example.org", "secret").toXml()));
        assertEquals("Q0009|00|OK||Smart|P123|P", await());
        client.sendQ0005(body("Q0005", new QueryRequest("P123", "secret").toXml()));
        assertEquals("Q0005|00|OK||Smart|P|Amy Lee|A", await());

        client.sendQ0009(body("Q0009", new QueryRequest("P123", "wrong").toXml()));
        // A wrong password gives status 2002 with the server's message, and the remaining fields
        // are empty.
        assertEquals("Q0009|2002|account or password not found||||", await());
    }

    @Test
    public void aQueriedGlucoseReadingWithoutHaematocritGetsNoHaematocritOfZero() {
        // parseMeterData reads the status code first, then the semicolon-separated key=value
        // fields of a reading.
        ArrayList<MeterDataRecord> records = new InterchangeClient(context, handler).parseMeterData(
                "00;MDataID=7;MDateTime=2026/12/01 08:00:00;MType=1;MSlot=2;MValue1=120;MValue2=0;MValue3=14;");
        assertEquals(2, records.size()); // the haemoglobin to work out, then the reading
        // The derived row comes first as type 15, followed by the glucose reading as type 1.
        assertEquals("15", records.get(0).getType());
        assertEquals("1", records.get(1).getType());
    }

    @Test
    public void reportsATimeoutWhenNoServerAnswers() throws Exception {
        server.stop();
        // With the server stopped, the F0001 call ends in onConnectionTimeout.
        new InterchangeClient(context, handler).sendF0001(body("F0001", new FunctionRequest("P123", "secret").toXml()));
        assertEquals("timeout", await());
    }
}
