/*
 * Runs the account dialog through the data-interchange client: every request goes out through
 * sendQuery, and every answer comes back on resultHandler. A login sends Q0009. A success stores
 * the account, sets settingsPending and asks Q0001 for the account's whole record history; when
 * that history arrives, the new records are stored and the dialog closes. Registering sends A0001
 * and, on success, logs the new case in through the same Q0009 path. checkInputs must run before
 * either, because it fills the account and password fields that sendQuery and the handlers read.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dao.MedicalRecordDao;
import app.demo.DemoDataManager;
import app.interchange.AddCaseRequest;
import app.interchange.ApiRequest;
import app.interchange.FunctionRequest;
import app.interchange.InterchangeClient;
import app.interchange.QueryDataRequest;
import app.interchange.QueryRequest;
import app.interchange.model.MeterDataRecord;
import app.listener.ForgetPasswordListener;
import app.measure.MeasureType;
import app.medical.ServerResponseCode;
import app.util.DateUtils;
import app.util.DbHelper;
import app.util.GlucoseUtils;
import app.util.NetworkUtils;
import app.util.PreferencesUtils;
import app.util.UiUtils;
import callback.InterchangeResultHandler;

import com.cyrobex.tdlink.hm.R;
import com.cyrobex.tdlink.hm.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.tdlink.hm.widget.edittext.AEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The telehealth account: log in, register a new case, or ask for a forgotten password, on the site
 * chosen here (TEMP_TELEHEALTH_URL). A login sets the account prefs the app reads and brings the
 * records the server holds for the account down into the local database.
 */
public class LoginFragment extends BaseFragment implements ForgetPasswordListener,
		RegisterEulaDialogFragment.RegisterEulaListener {
	public static final String TAG = "LoginFragment";

	/**
	 * True from a login until the records that the server holds for the account are stored; meter
	 * monitoring holds off meanwhile, and a reset clears it.
	 */
	public static boolean settingsPending;

	/** The server's type codes of the other kinds (as TelehealthUploader sends them) and the app's own, pairwise. */
	private static final String[] SERVER_TYPES = {"11", "12", "13", "15", "16", "17", "18"};
	/**
	 * Must match SERVER_TYPES in length and order: storeRecords finds a code's index there and
	 * reads the same index here, so "13" at index 2 becomes UA.
	 */
	private static final MeasureType[] LOCAL_TYPES = {MeasureType.KT, MeasureType.CHOL, MeasureType.UA,
			MeasureType.HB, MeasureType.HEMATOCRIT, MeasureType.LACTATE, MeasureType.TG};

	private TeleHealthWheelButton siteButton;
	private AEditText accountEditText;
	private AEditText passwordEditText;
	private AEditText emailEditText;
	private AEditText firstNameEditText;
	private AEditText lastNameEditText;
	private LinearLayout registerLayout;
	private Button loginButton;
	private Button registerButton;
	private Button skipButton;
	private TextView forgetPasswordText;
	private InterchangeClient client;
	/**
	 * account and password are set by checkInputs or onSubmit and read by sendQuery and by the
	 * result handlers for follow-up requests.
	 */
	private String account;
	private String password;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_login:
					// checkInputs runs first because it copies the typed account and password into
					// the fields that login sends.
					if (checkInputs(R.string.acct_login_title, accountEditText, passwordEditText)) {
						login();
					}
					break;
				case R.id.btn_register:
					// The first press only opens the registration fields and the EULA dialog; a
					// later press, with the fields shown, checks all five fields and registers.
					if (registerLayout.getVisibility() != View.VISIBLE) {
						registerLayout.setVisibility(View.VISIBLE);
						RegisterEulaDialogFragment.newInstance(LoginFragment.this)
								.show(getChildFragmentManager(), "RegisterEulaDialogFragment");
					} else if (checkInputs(R.string.registeration, accountEditText, passwordEditText,
							emailEditText, firstNameEditText, lastNameEditText)) {
						register();
					}
					break;
				case R.id.tv_forget_password:
					// Saved as TEMP_USERNAME, the same preference that onCreateView fills the
					// account field from.
					PreferencesUtils.savePreference(getActivity(), "TEMP_USERNAME",
							accountEditText.getText().toString());
					ForgetPasswordDialog.newInstance(LoginFragment.this)
							.show(getChildFragmentManager(), ForgetPasswordDialog.TAG);
					break;
				case R.id.btn_skip:
					// the app is used without an account: records go to the site without account ids
					PreferencesUtils.savePreference(getActivity(), "LOGIN_STATUS", false);
					PreferencesUtils.savePreference(getActivity(), "LOGIN_CONFIRMED", true);
					dismiss();
					break;
				default:
					break;
			}
		}
	};

	private InterchangeResultHandler resultHandler = new InterchangeResultHandler() {
		@Override
		public void onConnectionTimeout() {
			// Every failure goes through showError, which, during the record download, finishes
			// the login instead of showing a dialog.
			showError(getString(R.string.upload_message_connection_fail));
		}

		@Override
		public void onXmlParseError() {
			showError(getString(R.string.callwebservice_unknow));
		}

		@Override
		public void onResponseCodeError(int errorCode) {
			showError(getString(R.string.callwebservice_unknow));
		}

		@Override
		public void onUnknownError() {
			showError(getString(R.string.callwebservice_unknow));
		}

		@Override
		public void onA0001Result(String code, String message, String caregiver, String caregiverName) {
			// Any code other than "00" is a refusal; resultMessage picks the text.
			if (!code.equals("00")) {
				showError(resultMessage(code, message));
				return;
			}
			// The registration details are kept locally, in settings and preferences, only after
			// the server has accepted the case.
			Map<String, String> settings = new HashMap<>();
			settings.put("INIT_EMAIL", emailEditText.getText().toString());
			settings.put("INIT_FIRSTNAME", firstNameEditText.getText().toString());
			settings.put("INIT_LASTNAME", lastNameEditText.getText().toString());
			saveSettings(settings);
			PreferencesUtils.savePreference(getActivity(), "EMAIL", emailEditText.getText().toString());
			// the new case logs in at once
			sendQuery("Q0009", new QueryRequest(account, password).toXml());
		}

		// This fragment never sends A0002, A0005, Q0004 or Q0005, so these handlers do nothing.
		@Override
		public void onA0002Result(String code, String message, String caregiver, String caregiverName) {
		}

		@Override
		public void onA0005Result(String code, String message, String caregiver, String caregiverName) {
		}

		@Override
		public void onQ0001Result(ArrayList<MeterDataRecord> meterDataRecords) {
			// A null list still completes the login; only storing is skipped.
			if (meterDataRecords != null) {
				storeRecords(meterDataRecords);
			}
			finishLogin();
		}

		@Override
		public void onQ0004Result(String code, String message, String data, String caseMeterData, String meter,
				String meterType, String meterExId, String meterId, String gatewayId) {
		}

		@Override
		public void onQ0005Result(String code, String message, String data, String groupName, String acctType,
				String acctAuthName, String acctState) {
		}

		@Override
		public void onQ0009Result(String code, String message, String data, String acctGid, String acctPid,
				String acctType) {
			if (!code.equals("00")) {
				showError(resultMessage(code, message));
				return;
			}
			// The server's person id becomes USERID when present; an empty one falls back to the
			// typed account.
			saveLogin(TextUtils.isEmpty(acctPid) ? account : acctPid, acctGid);
			// bring down the records the server holds for the account
			settingsPending = true;
			// settingsPending is already set, so an error here ends the login through showError;
			// the range from new Date(0) to now asks for every record of the account.
			client.sendQ0001(new ApiRequest(account, password, "Q0001",
					new QueryDataRequest(account, password, new Date(0), new Date()).toXml(), false, false)
					.buildRequest());
		}

		@Override
		public void onF0001Result(String code, String message) {
			// The buttons are re-enabled first, since F0001 is not followed by a login that would
			// close the dialog.
			setBusy(false);
			if (!code.equals("00")) {
				showError(resultMessage(code, message));
				return;
			}
			UiUtils.showConfirmDialog(getActivity(), R.string.registeration, R.string.acct_password_sent, false, null);
		}
	};

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	private void bindViews(View v) {
		siteButton = (TeleHealthWheelButton) v.findViewById(R.id.tw_site);
		accountEditText = (AEditText) v.findViewById(R.id.et_account);
		passwordEditText = (AEditText) v.findViewById(R.id.et_password);
		emailEditText = (AEditText) v.findViewById(R.id.et_email);
		firstNameEditText = (AEditText) v.findViewById(R.id.et_first_name);
		lastNameEditText = (AEditText) v.findViewById(R.id.et_last_name);
		registerLayout = (LinearLayout) v.findViewById(R.id.ll_register);
		loginButton = (Button) v.findViewById(R.id.btn_login);
		registerButton = (Button) v.findViewById(R.id.btn_register);
		skipButton = (Button) v.findViewById(R.id.btn_skip);
		forgetPasswordText = (TextView) v.findViewById(R.id.tv_forget_password);
	}

	private void bindListeners() {
		UploadFragment.bindSiteButton(siteButton);
		loginButton.setOnClickListener(clickListener);
		registerButton.setOnClickListener(clickListener);
		skipButton.setOnClickListener(clickListener);
		forgetPasswordText.setOnClickListener(clickListener);
	}

	private boolean checkInputs(int title, AEditText... fields) {
		for (AEditText field : fields) {
			// Whitespace-only input counts as empty; the first empty field stops the check with a
			// single dialog.
			if (field.getText().toString().trim().length() == 0) {
				UiUtils.showConfirmDialog(getActivity(), title, R.string.callwebservice_fill_field_error, false, null);
				return false;
			}
		}
		// The network is checked only after every field is filled.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			UiUtils.showConfirmDialog(getActivity(), title, R.string.connet_to_internet, false, null);
			return false;
		}
		// The account is trimmed, but the password is kept exactly as typed, spaces included.
		account = accountEditText.getText().toString().trim();
		password = passwordEditText.getText().toString();
		return true;
	}

	private void setBusy(boolean busy) {
		// Only login and register are blocked; skip and the forgot-password link stay usable while
		// a request runs.
		loginButton.setEnabled(!busy);
		registerButton.setEnabled(!busy);
	}

	/** Posts a request of the data-interchange service with the account being logged in. */
	private void sendQuery(String code, String xml) {
		// Every request is wrapped with the current account and password; a code other than the
		// three below is built but not sent.
		String body = new ApiRequest(account, password, code, xml, false, false).buildRequest();
		if (code.equals("Q0009")) {
			client.sendQ0009(body);
		} else if (code.equals("A0001")) {
			client.sendA0001(body, false, false);
		} else if (code.equals("F0001")) {
			client.sendF0001(body);
		}
	}

	private void login() {
		setBusy(true);
		sendQuery("Q0009", new QueryRequest(account, password).toXml());
	}

	/** A0001: the account is the case's id, with its e-mail, name and the daily routine times. */
	private void register() {
		setBusy(true);
		String email = emailEditText.getText().toString().trim();
		Map<String, String> times = GlucoseUtils.loadMealTimes(getActivity());
		// The account also serves as the case id, and the e-mail fills both e-mail places; gender
		// and height come from preferences, and the routine times come from GlucoseUtils.
		AddCaseRequest request = new AddCaseRequest(account, password, account, email, password, "",
				PreferencesUtils.getPreference(getActivity(), "GENDER_TYPE", "").toString(), email,
				PreferencesUtils.getPreference(getActivity(), "HEIGHT", 0).toString(),
				times.get("GET_UP_TIME"), times.get("BREAKFAST_TIME"), times.get("LUNCH_TIME"),
				times.get("DINNER_TIME"), times.get("SLEEP_TIME"),
				firstNameEditText.getText().toString().trim(), lastNameEditText.getText().toString().trim(),
				"", false, false, true);
		sendQuery("A0001", request.toXml(null));
	}

	private void saveSettings(Map<String, String> settings) {
		// DEMO_MODE picks whether the demo or the real data set receives the settings; each pair
		// is then copied into preferences under the same key.
		boolean demo = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
		DemoDataManager.getInstance(DbHelper.getInstance(getActivity()).getDatabase(), demo).saveSettings(settings);
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			PreferencesUtils.savePreference(getActivity(), setting.getKey(), setting.getValue());
		}
	}

	private void saveLogin(String userId, String groupId) {
		// USERNAME and PASSWORD go through saveSettings, so they land in the database and in
		// preferences; the rest are preferences only.
		Map<String, String> settings = new HashMap<>();
		settings.put("USERNAME", account);
		settings.put("PASSWORD", password);
		saveSettings(settings);
		PreferencesUtils.savePreference(getActivity(), "USERID", userId);
		PreferencesUtils.savePreference(getActivity(), "USER_ON_TELHEALTH_GROUPID", groupId);
		PreferencesUtils.savePreference(getActivity(), "AP_ACCOUNT_REGISTERED", account);
		PreferencesUtils.savePreference(getActivity(), "AP_PASSWORD_REGISTERED", password);
		PreferencesUtils.savePreference(getActivity(), "TEMP_USERNAME", account);
		// LOGIN_STATUS true together with LOGIN_CONFIRMED marks a real login, while skip sets
		// LOGIN_STATUS false.
		PreferencesUtils.savePreference(getActivity(), "LOGIN_STATUS", true);
		PreferencesUtils.savePreference(getActivity(), "LOGIN_CONFIRMED", true);
	}

	/** Stores the server's records that the local database does not hold yet. */
	private void storeRecords(ArrayList<MeterDataRecord> records) {
		boolean demo = Boolean.valueOf(PreferencesUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
		MedicalRecordDao recordDao = new MedicalRecordDao(DbHelper.getInstance(getActivity()).getDatabase());
		for (MeterDataRecord record : records) {
			// A code not in SERVER_TYPES gets index -1 and keeps the server's type; "15", for
			// example, is index 3 and becomes HB's code.
			int kind = Arrays.asList(SERVER_TYPES).indexOf(record.getType());
			if (kind >= 0) {
				record.setType(String.valueOf(LOCAL_TYPES[kind].getCode()));
			}
			// The server's time text has to follow this year/month/day, 24-hour pattern.
			Date time = DateUtils.parseDate(record.getDatetime(), "yyyy/MM/dd HH:mm:ss");
			// Keeps the text after the first '~'; with no '~', indexOf gives -1, so the whole raw
			// data is kept.
			String summary = record.getRawData().substring(record.getRawData().indexOf('~') + 1);
			// A result of 0 is taken as no matching record, and only then is the record inserted;
			// the type, demo flag, three values parsed as doubles, time and summary all take part
			// in the match.
			if (recordDao.findMatchingIndex(record.getType(), demo, Double.valueOf(record.getValue1()),
					Double.valueOf(record.getValue2()), Double.valueOf(record.getValue3()), time.getTime(), summary) == 0) {
				recordDao.insertMeasurement(record, demo ? 1 : 0, getActivity());
			}
		}
		// Sent once after the loop, even when nothing new was stored, and addressed only to this
		// app's package.
		Intent intent = new Intent("TELE_HEALTH_SYNC_DATA_ONRESULT");
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
	}

	private void finishLogin() {
		// Cleared before dismissing, so later errors show a dialog again.
		settingsPending = false;
		dismiss();
	}

	/** The app's text for a refused request: no such account (or a wrong password), withdrawn, or other. */
	private String resultMessage(String code, String message) {
		if (code.equals(ServerResponseCode.NoMappingAccount.getCode())) {
			return getString(R.string.upload_message_no_mapping_result);
		}
		if (code.equals("43")) {
			return message;
		}
		// Every other refusal code gets the generic unknown-error text.
		return getString(R.string.callwebservice_unknow);
	}

	private void showError(String message) {
		// a failed download of the records does not undo the login
		if (settingsPending) {
			// The account is already saved by saveLogin, so the error only ends the login, with no
			// dialog.
			finishLogin();
			return;
		}
		setBusy(false);
		UiUtils.showAlertDialog(getActivity(), R.string.acct_login_title, message, false, null);
	}

	@Override
	public void onCancel() {
		// Only the forgot-password dialog closes; this fragment stays open.
		UiUtils.dismissDialogFragment(getChildFragmentManager(), ForgetPasswordDialog.TAG);
	}

	@Override
	public void onSubmit(String username, String email) {
		UiUtils.dismissDialogFragment(getChildFragmentManager(), ForgetPasswordDialog.TAG);
		PreferencesUtils.savePreference(getActivity(), "TEMP_USERNAME", username);
		PreferencesUtils.savePreference(getActivity(), "EMAIL", email);
		// sendQuery wraps every request with account and password, so F0001 goes out with the
		// username and the e-mail in those two places.
		account = username;
		password = email;
		setBusy(true);
		// F0001: the server sends the password of the account to its e-mail address
		sendQuery("F0001", new FunctionRequest(username, email).toXml());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
		// Back and outside touches do not close it; this class closes it only through dismiss, on
		// skip or at the end of a login.
		setCancelable(false);
		// The client has to exist before any button can send; every answer comes to resultHandler.
		client = new InterchangeClient(getActivity(), resultHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.login, container, false);
		bindViews(v);
		bindListeners();
		// Fills in the account last typed before asking for a password, or saved by a login.
		String userName = PreferencesUtils.getPreference(getActivity(), "TEMP_USERNAME", "").toString();
		accountEditText.setText(userName);
		return v;
	}
}
