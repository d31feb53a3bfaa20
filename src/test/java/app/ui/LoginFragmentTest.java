/*
 * Runs the telehealth account screen against a TelehealthServer started in setUp, where the
 * account P123 exists and already holds one uploaded reading. Each test shows LoginFragment over a
 * fully set-up MainActivity and types into its fields. It then waits, through await, for the
 * network work to finish and its callbacks to reach the main looper. After that it checks what the
 * screen left behind: the alert it showed, the stored preferences, the records written to the
 * local database, broadcasts, and what other tabs display.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dao.MedicalRecordDao;
import com.cyrobex.tdlink.hm.AppHost;

import app.demo.DbTestSupport;
import app.demo.RecordRepository;
import app.interchange.AddMeterDataRequest;
import app.interchange.ApiRequest;
import app.interchange.InterchangeClient;
import app.interchange.model.MeterDataRecord;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import server.TelehealthServer;

/** The telehealth account screen (J3) and the download of the account's records (J10), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    private TelehealthServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Resets the app's shared singletons so that each test starts with a fresh database and
        // preferences, not ones left over from an earlier test.
        DbTestSupport.resetSingletons();
        AppHost.up();
        // The group name given here comes back from login as USER_ON_TELHEALTH_GROUPID, which the
        // first test asserts.
        server = new TelehealthServer("Smart");
        server.addAccount("P123", "secret", "Amy", "amy@example.org");
        context = RuntimeEnvironment.getApplication();
        // Points the app's interchange client at this server's gateway, so login, registration and
        // password requests from the fragment reach it.
        PreferencesUtils.savePreference(context, "TEMP_TELEHEALTH_URL", server.gatewayUrl());
        // a reading the server already holds for the account
        AddMeterDataRequest data = new AddMeterDataRequest("P123", "secret");
        data.addMeterData("P123", "1", "2026/12/18 08:15:30", "1", "123", "0", "0", "1", "", "", "");
        // Uploads the reading synchronously before any screen exists, so the download after login
        // has exactly one record to store: value 123 for P123.
        new InterchangeClient(context, null).sendA0003Sync(
                new ApiRequest("P123", "secret", "A0003", data.toXml(), false, false).buildRequest());
    }

    @After
    public void tearDown() {
        // Stops the server after every test, so the next setUp can start a new one.
        server.stop();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s in all, idling the main looper each pass
     * so that results posted from background threads get delivered. On timeout it returns quietly,
     * and the caller's next assertion reports the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Fills in the account P123 with the given password and taps login; the request runs
     * asynchronously, so callers must await its outcome.
     */
    private static void logIn(View view, String password) {
        ((EditText) view.findViewById(R.id.et_account)).setText("P123");
        ((EditText) view.findViewById(R.id.et_password)).setText(password);
        view.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void refusesAWrongPasswordThenLogsInAndStoresTheAccountsRecords() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = LoginFragment.newInstance();
        login.show(activity.getSupportFragmentManager(), LoginFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();

        // A wrong password is answered with the same no-mapping message the forgotten-password
        // test gets for a wrong e-mail, and the login status stays false.
        logIn(login.getView(), "wrong");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.upload_message_no_mapping_result), shadowOf(refused).getMessage());
        assertFalse((Boolean) PreferencesUtils.getPreference(context, "LOGIN_STATUS", false));
        refused.dismiss();

        // The same fragment is reused after dismissing the refusal; a successful login removes it,
        // which is what the await waits for.
        logIn(login.getView(), "secret");
        await(() -> !login.isAdded());
        assertFalse(login.isAdded());
        assertTrue((Boolean) PreferencesUtils.getPreference(context, "LOGIN_STATUS", false));
        assertTrue((Boolean) PreferencesUtils.getPreference(context, "LOGIN_CONFIRMED", false));
        assertEquals("P123", PreferencesUtils.getPreference(context, "USERID", ""));
        assertEquals("secret", PreferencesUtils.getPreference(context, "PASSWORD", ""));
        assertEquals("Smart", PreferencesUtils.getPreference(context, "USER_ON_TELHEALTH_GROUPID", ""));
        assertFalse(LoginFragment.settingsPending);

        // Reads every stored entry back from the database: exactly one, the reading uploaded in
        // setUp, whose value1 parses back to 123.
        List<MeterDataRecord> stored = new MedicalRecordDao(DbHelper.getInstance(context).getDatabase())
                .queryEntries(null, null, null, false);
        assertEquals(1, stored.size());
        assertEquals(123f, Float.parseFloat(stored.get(0).getValue1()), 0f);
        boolean told = false;
        // Scans every broadcast the application sent; a single TELE_HEALTH_SYNC_DATA_ONRESULT
        // among them is enough, because |= keeps any earlier true.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= "TELE_HEALTH_SYNC_DATA_ONRESULT".equals(intent.getAction());
        }
        assertTrue(told);
    }

    @Test
    public void registersANewCaseAndLogsItIn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = LoginFragment.newInstance();
        login.show(activity.getSupportFragmentManager(), LoginFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        View view = login.getView();

        // The first tap on btn_register switches the form to registration; the fields below are
        // filled afterwards, and the second tap submits them.
        view.findViewById(R.id.btn_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) view.findViewById(R.id.et_account)).setText("P456");
        ((EditText) view.findViewById(R.id.et_password)).setText("pw456");
        ((EditText) view.findViewById(R.id.et_email)).setText("bo@example.org");
        ((EditText) view.findViewById(R.id.et_first_name)).setText("Bo");
        ((EditText) view.findViewById(R.id.et_last_name)).setText("Chen");
        view.findViewById(R.id.btn_register).performClick();
        await(() -> !login.isAdded());

        assertTrue((Boolean) PreferencesUtils.getPreference(context, "LOGIN_STATUS", false));
        assertEquals("P456", PreferencesUtils.getPreference(context, "USERID", ""));
        assertEquals("bo@example.org", PreferencesUtils.getPreference(context, "EMAIL", ""));
        assertEquals("Bo", PreferencesUtils.getPreference(context, "INIT_FIRSTNAME", ""));
    }

    @Test
    public void sendsAForgottenPasswordOnlyToTheAccountsEmail() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = LoginFragment.newInstance();
        login.show(activity.getSupportFragmentManager(), LoginFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.getView().findViewById(R.id.et_account)).setText("P123");

        // The account exists, but this address is not its e-mail, so the app shows the no-mapping
        // message; only the account's own address gets the password-sent message.
        assertEquals(context.getString(R.string.upload_message_no_mapping_result), forgotPassword(login, "bo@example.org"));
        assertEquals(context.getString(R.string.acct_password_sent), forgotPassword(login, "amy@example.org"));
    }

    /** Taps "forgot password", sends the e-mail; returns the message the app shows. */
    private static String forgotPassword(LoginFragment login, String email) throws InterruptedException {
        // Remembers the current latest alert, which may be null, so the await below waits for a
        // new dialog instead of returning at once on the earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.getView().findViewById(R.id.tv_forget_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = login.getChildFragmentManager().findFragmentByTag(ForgetPasswordDialog.TAG).getView();
        ((EditText) dialog.findViewById(R.id.et_email)).setText(email);
        dialog.findViewById(R.id.btn_send).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void storesTheAccountsKetoneAndCholesterolUnderTheirKinds() throws Exception {
        AddMeterDataRequest data = new AddMeterDataRequest("P123", "secret");
        // Stamps both readings with the current time so they fall inside the Analysis tab's 7-day
        // figures; the older fixed-date reading from setUp does not affect these two fields.
        String now = DateUtils.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss");
        data.addMeterData("P123", "2", now, "11", "1.2", "0", "0", "", "", "", "");
        data.addMeterData("P123", "3", now, "12", "180", "0", "0", "", "", "", "");
        new InterchangeClient(context, null).sendA0003Sync(
                new ApiRequest("P123", "secret", "A0003", data.toXml(), false, false).buildRequest());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = LoginFragment.newInstance();
        login.show(activity.getSupportFragmentManager(), LoginFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        logIn(login.getView(), "secret");
        await(() -> !login.isAdded());

        // After login the 7-day ketone and cholesterol fields show the downloaded values
        // unchanged: 1.2 and 180.
        activity.getTabHost().setCurrentTabByTag("TAB_ANALYSIS");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.2", ((TextView) activity.findViewById(R.id.tv_kt_7day)).getText().toString());
        assertEquals("180", ((TextView) activity.findViewById(R.id.tv_chol_7day)).getText().toString());
    }
}
