/*
 * Sends locally stored measurement rows and diary entries to a telehealth server as plain-text
 * POST bodies made of "Key=Value" lines, then writes each server answer back to the local
 * database. upload() resets the per-run list of unmapped devices, reads rows and diaries through
 * the DAOs, and picks uploadOverHttps or uploadOverHttp by the URL's protocol. Both paths turn
 * each measurement row into a body through buildUploadParams and judge every reply with
 * isUploadSuccessful. buildUploadParams leaves isModifyMode, originalGroupId and originalPatientId
 * set for the row it just built, and the upload loops read those fields afterwards. Progress goes
 * to the caller's Handler as message codes 1, 2, 3 and 5.
 */
package app.demo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.cyrobex.tdlink.hm.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import app.dao.DiaryDao;
import app.dao.LocationDao;
import app.dao.MedicalRecordDao;
import app.medical.HbCalculationMode;
import app.medical.LocalDatabaseSchema;
import app.medical.PrimaryFlag;
import app.medical.ServerResponseCode;
import app.medical.UploadResult;
import app.util.PreferencesUtils;

import app.model.CalbolusRecord;
import app.record.GatewayEntry;

import app.measure.MeasureType;

import exception.UploadException;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each instance keeps mutable per-row fields that buildUploadParams overwrites and the upload
 * loops read back, so two upload calls running at once on one instance would interleave writes to
 * the same fields.
 */
public class TelehealthUploader {

    /**
     * Holds the device ids that got the NoMappingAccount reply during the current run. It stays
     * null until the first upload(), which then creates it or clears it. Rows from a listed device
     * are not sent again in that run, and a non-empty list makes both upload paths throw
     * UploadException with code 2002 once the row loop ends.
     */
    public List<String> noMappingDevices;
    private MedicalRecordDao recordDao;
    private LocationDao systemDao;
    private DiaryDao diaryDao;
    /**
     * Set to true by buildUploadParams only when row[11] is 2, that is a ModifyData row. It stays
     * in effect until the next row is built.
     */
    private boolean isModifyMode = false;
    /**
     * Group and patient ids as read from row[14] and row[15], taken before any preference
     * fallback. The upload loops restore them when a ModifyData reply has fewer than four lines.
     */
    private String originalGroupId = "";
    private String originalPatientId = "";
    /**
     * One shared empty list that callers test by reference (==) to spot a skipped row. For that
     * reason buildUploadParams must return this exact instance and not a new empty list.
     */
    private static List<Object> EMPTY_RESULT = Collections.emptyList();

    /**
     * All three DAOs share the single database handle passed in here. This class never opens or
     * closes that handle.
     */
    public TelehealthUploader(SQLiteDatabase db) {
        this.recordDao = new MedicalRecordDao(db);
        this.systemDao = new LocationDao(db);
        this.diaryDao = new DiaryDao(db);
    }

    /**
     * Builds a map with five fixed keys, each holding the stored preference as a string or a
     * default when the preference is missing. For example, a missing BREAKFAST_TIME gives "08:00".
     * Nothing in this class calls it.
     */
    public static Map<String, String> loadTimeSettings(Context context) {
        Map<String, String> values = new HashMap<>();
        values.put("GET_UP_TIME", String.valueOf(PreferencesUtils.getPreference(context, "GET_UP_TIME", "07:00")));
        values.put("BREAKFAST_TIME", String.valueOf(PreferencesUtils.getPreference(context, "BREAKFAST_TIME", "08:00")));
        values.put("LUNCH_TIME", String.valueOf(PreferencesUtils.getPreference(context, "LUNCH_TIME", "12:00")));
        values.put("DINNER_TIME", String.valueOf(PreferencesUtils.getPreference(context, "DINNER_TIME", "18:00")));
        values.put("SLEEP_TIME", String.valueOf(PreferencesUtils.getPreference(context, "SLEEP_TIME", "23:00")));
        return values;
    }

    /**
     * Returns eight positional values: [0] the body text, [1] group id, [2] patient id, [3]
     * DataSysID, [4] device id from row[10], [5] device type from row[9], [6] row[0] as an
     * Integer, and [7] the timestamp as a Long. It returns EMPTY_RESULT when the row must not be
     * sent. Every line ends with sep. The gateway argument becomes GatewayType and anp becomes
     * GatewayID.
     */
    private List<Object> buildUploadParams(String base, Context context, Object[] rows, String sep, String gateway, String anp) {
        List<Object> output = new ArrayList();
        // The per-row fields are reset first, so a ModifyData row built earlier cannot leave
        // modify state behind for an AddNewData row that follows.
        this.isModifyMode = false;
        String funcName = "AddNewData";
        String sysId = "";
        String nid = "";
        String pid = "";
        this.originalGroupId = "";
        this.originalPatientId = "";
        // The group id defaults to "Smart" and the user id to an empty string when no preference
        // is stored.
        nid = PreferencesUtils.getPreference(context, "USER_ON_TELHEALTH_GROUPID", "Smart").toString();
        pid = PreferencesUtils.getPreference(context, "USERID", "").toString();
        // This is a substring test on the target URL against three hard-coded hosts. For any other
        // server both ids start out empty, so an AddNewData body gets no ids from here; the upload
        // loops may append ids later.
        boolean isTelehealth = base.contains("https://telehealth.vendor.example/")
                || base.contains("http://203.0.113.23/demosite")
                || base.contains("https://telehealth.vendor-tw.example");
        if (!isTelehealth) {
            nid = "";
            pid = "";
        }
        // A value of 2 in row[11] marks a record to modify on the server. Integer.valueOf(...) ==
        // 2 unboxes, so the values are compared. A non-numeric value throws NumberFormatException,
        // and a null row[13], meaning no server id yet, skips the row.
        if (Integer.valueOf(rows[11].toString()) == 2) {
            if (rows[13] == null) {
                return EMPTY_RESULT;
            }
            sysId = rows[13].toString();
            nid = rows[14].toString();
            pid = rows[15].toString();
            funcName = "ModifyData";
            this.isModifyMode = true;
            this.originalGroupId = nid;
            this.originalPatientId = pid;
            // When the row has neither id, the ids sent fall back to the preferences, while
            // originalGroupId and originalPatientId keep the empty values just stored.
            if (TextUtils.isEmpty(nid) && TextUtils.isEmpty(pid)) {
                nid = PreferencesUtils.getPreference(context, "USER_ON_TELHEALTH_GROUPID", "Smart").toString();
                pid = PreferencesUtils.getPreference(context, "USERID", "").toString();
            }
        }
        int boldGroupId = Integer.parseInt(String.valueOf(rows[0]));
        int vt = Integer.parseInt(String.valueOf(rows[1]));
        Calendar cal = Calendar.getInstance();
        // row[2] holds epoch milliseconds. The date fields further down are read in the device's
        // default time zone.
        cal.setTimeInMillis(Long.parseLong(String.valueOf(rows[2])));
        float v = Float.parseFloat(String.valueOf(rows[3]));
        // row[4] and row[5] are parsed and the results are dropped. A non-numeric value still
        // throws NumberFormatException, which reaches the caller through upload().
        Float.parseFloat(String.valueOf(rows[4]));
        Float.parseFloat(String.valueOf(rows[5]));
        int mealFlag = Integer.parseInt(String.valueOf(rows[6]));
        int segmentFlag = Integer.parseInt(String.valueOf(rows[7]));
        int mealTime = Integer.parseInt(String.valueOf(rows[8]));
        String mid = String.valueOf(rows[9]);
        String vol = String.valueOf(rows[10]);
        int exid = Integer.parseInt(String.valueOf(rows[16]));
        // Server-side data type codes for the measurement types
        int dataType = vt;
        // Each listed type is swapped for its server code; for example, a KT row gets DataType 11.
        // BG and every unlisted type keep vt itself as the code.
        if (vt == MeasureType.KT.getValue()) {
            dataType = 11;
        } else if (vt == MeasureType.CHOL.getValue()) {
            dataType = 12;
        } else if (vt == MeasureType.UA.getValue()) {
            dataType = 13;
        } else if (vt == MeasureType.HB.getValue()) {
            dataType = 15;
        } else if (vt == MeasureType.HEMATOCRIT.getValue()) {
            dataType = 16;
        } else if (vt == MeasureType.LACTATE.getValue()) {
            dataType = 17;
        } else if (vt == MeasureType.TG.getValue()) {
            dataType = 18;
        }

        // The header lines always come in this order, and both upload paths pass "\r\n" as sep.
        // Other lines are appended after them in the same way.
        StringBuilder builder = new StringBuilder();
        builder.append("GatewayType=" + gateway + sep);
        builder.append("GatewayID=" + anp + sep);
        builder.append("DeviceType=" + mid + sep);
        builder.append("DeviceID=" + vol + sep);
        builder.append("ExtensionID=" + exid + sep);
        // rows[18] to rows[20] are parsed only to validate them; a non-numeric value throws here
        // as well.
        Float.parseFloat(String.valueOf(rows[18]));
        Float.parseFloat(String.valueOf(rows[19]));
        Float.parseFloat(String.valueOf(rows[20]));
        // rows[22] must already be a Float object: any other type throws ClassCastException, and
        // null throws NullPointerException on unboxing. A value of -1 means there is no Value6.
        float flag05 = (Float) rows[22];
        String note = (String)rows[17];
        if (note != null) {
            // Flag 2 is Base64.NO_WRAP, so the encoded note stays on one line and cannot split the
            // line-based body. getBytes() uses the platform's default charset.
            note = Base64.encodeToString(note.getBytes(), 2);
            builder.append("Note=" + note + sep);
        }
        // GroupID and PatientID are written here only for ModifyData. AddNewData bodies get them
        // appended later by the upload loops.
        if (funcName.equals("ModifyData")) {
            if (!TextUtils.isEmpty(nid)) {
                builder.append("GroupID=" + nid + sep);
                builder.append("PatientID=" + pid + sep);
            }
        }
        builder.append("FunctionName=" + funcName + sep);
        if (!TextUtils.isEmpty(sysId)) {
            builder.append("DataSysID=" + sysId + sep);
        }
        // Calendar.MONTH counts from zero, hence the +1. Every part is padded to two digits; for
        // instance, month index 2 and day 5 give Month=03 and Day=05. These fields are sent only
        // for AddNewData, so a ModifyData body carries no date.
        String mm = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        String dd = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        String hh = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
        String mi = String.format("%02d", cal.get(Calendar.MINUTE));
        String ss = String.format("%02d", cal.get(Calendar.SECOND));
        boolean isEditMode = funcName.equals("ModifyData");
        if (!isEditMode) {
            builder.append("Year=" + cal.get(Calendar.YEAR) + sep);
            builder.append("Month=" + mm + sep);
            builder.append("Day=" + dd + sep);
            builder.append("Hour=" + hh + sep);
            builder.append("Minute=" + mi + sep);
            builder.append("Second=" + ss + sep);
        }

        // Only these measurement types carry values
        if (vt == MeasureType.BG.getValue() || vt == MeasureType.KT.getValue() || vt == MeasureType.CHOL.getValue()
                || vt == MeasureType.UA.getValue() || vt == MeasureType.HB.getValue()
                || vt == MeasureType.HEMATOCRIT.getValue() || vt == MeasureType.TG.getValue()
                || vt == MeasureType.LACTATE.getValue()) {
            // isMetricEnabled turns true only for a primary hematocrit row. It suppresses the
            // Value4, Value5 and type-16 handling below. Types outside the listed set get no Value
            // lines and no DataType line at all.
            boolean isMetricEnabled = false;
            // Each type takes exactly one branch of this chain. Worked values: UA with v=6.0 sends
            // Value1=60.0; CHOL, TG and LACTATE send v unchanged; a primary hematocrit with v=42.7
            // sends Value1=42; and flag05=35 sends Value6=3.5.
            if (vt != MeasureType.BG.getValue()) {
                if (vt != MeasureType.KT.getValue()) {
                    if (vt != MeasureType.HB.getValue()) {
                        if (vt != MeasureType.CHOL.getValue()) {
                            if (vt != MeasureType.UA.getValue()) {
                                if (vt != MeasureType.HEMATOCRIT.getValue()) {
                                    if (vt == MeasureType.TG.getValue() || vt == MeasureType.LACTATE.getValue()) {
                                        builder.append("Value1=" + v + sep);
                                    }
                                } else {
                                    // A hematocrit row writes Value1 only when segmentFlag equals
                                    // PrimaryFlag.isPrimary. A non-primary row keeps dataType 16
                                    // and is handled by the check further down.
                                    if (segmentFlag == PrimaryFlag.isPrimary.getValue()) {
                                        isMetricEnabled = true;
                                        builder.append("Value1=" + (int)v + sep);
                                        if (flag05 != -1.0F) {
                                            builder.append("Value6=" + flag05 / 10.0F + sep);
                                        }
                                    }
                                }
                            } else {
                                builder.append("Value1=" + v * 10.0F + sep);
                            }
                        } else {
                            builder.append("Value1=" + v + sep);
                            dataType = 12;
                        }
                    } else {
                        // An HB row writes Value1 only when segmentFlag is 0 or equals the
                        // NoNEEDCalculateHB value cast to int. For example, v=135 gives
                        // Value1=13.5. Any other segmentFlag leaves the body without a Value1.
                        if (segmentFlag == (int)HbCalculationMode.NoNEEDCalculateHB.getValue() || segmentFlag == 0) {
                            builder.append("Value1=" + v / 10.0F + sep);
                        }
                    }
                } else {
                    // The float is widened to double before it becomes text, so values that a
                    // float cannot hold exactly print with extra digits. For example, 0.1f gives
                    // 0.10000000149011612, while 1.5f gives 1.5.
                    builder.append("Value1=" + (double)v + sep);
                }
            } else {
                // Maps the meal time to the server's meal code
                int am = 0;
                // The row's meal time maps to the code sent as Value4: -1 gives 3, 2 gives 1, 3
                // gives 2, and 1 or any other value gives 0. Case 3 comes last, so it needs no
                // break.
                switch(mealTime) {
                    case -1:
                        am = 3;
                        break;
                    case 1:
                    default:
                        am = 0;
                        break;
                    case 2:
                        am = 1;
                        break;
                    case 3:
                        am = 2;
                }

                // A BG value is cut to an int, so 123.8 is sent as 123. The meal code computed
                // above replaces row[6] as mealFlag for BG only.
                builder.append("Value1=" + (int)v + sep);
                mealFlag = am;
            }

            // Every branch except primary hematocrit sends Value4. Non-BG types send the raw
            // row[6] here, and Value6 follows whenever flag05 is not -1.
            if (!isMetricEnabled) {
                builder.append("Value4=" + mealFlag + sep);
                if (flag05 != -1.0F) {
                    builder.append("Value6=" + flag05 / 10.0F + sep);
                }
            }

            // A positive segmentFlag is sent as Value5 for AddNewData. For ModifyData, Value5 is
            // left out and DataType is forced to 1; for example, a UA row in modify mode with
            // segmentFlag 2 sends DataType=1.
            if (segmentFlag > 0 && !isMetricEnabled) {
                if (!this.isModifyMode) {
                    builder.append("Value5=" + segmentFlag + sep);
                } else {
                    dataType = 1;
                }
            }

            // Only a non-primary hematocrit row still has dataType 16 at this point. As an
            // AddNewData row it is skipped entirely; as a ModifyData row it is sent with DataType
            // 1.
            if (!isMetricEnabled && dataType == 16) {
                if (!this.isModifyMode) {
                    return EMPTY_RESULT;
                }

                dataType = 1;
            }

            builder.append("DataType=" + dataType + sep);
        }
        // The upload loops read this list by index, so the order of these eight adds is a fixed
        // contract with them.
        output.add(builder.toString());
        output.add(nid);
        output.add(pid);
        output.add(sysId);
        output.add(vol);
        output.add(mid);
        output.add(Integer.valueOf(boldGroupId));
        output.add(Long.valueOf(cal.getTimeInMillis()));
        // A modify request can only address a server record when group, patient and DataSysID are
        // all present, so a ModifyData row missing any of them is dropped even though its body was
        // already built.
        if (this.isModifyMode && (TextUtils.isEmpty(nid) || TextUtils.isEmpty(pid) || TextUtils.isEmpty(sysId))) {
            return EMPTY_RESULT;
        }

        return output;
    }

    /**
     * Only HTTP status 200 can count as success. An empty message returns tableFlag, which the
     * HTTPS measurement path sets from its gateway-list check and every other caller passes as
     * false. DiarySuccessful, Successful, AlreadyExistRecord and MeasureDateFormatInvaild all
     * count as uploaded; NoMappingAccount and any other code fail. message must not be null, and
     * callers pass "" when no numeric code was parsed.
     */
    public static boolean isUploadSuccessful(int status, String message, boolean tableFlag) {
        if (status == 200) {
            if (message.length() == 0) {
                return tableFlag;
            }

            if (message.equals(ServerResponseCode.DiarySuccessful.getCode())) {
                return true;
            }

            if (message.equals(ServerResponseCode.NoMappingAccount.getCode())) {
                return false;
            }

            if (message.equals(ServerResponseCode.Successful.getCode()) || message.equals(ServerResponseCode.AlreadyExistRecord.getCode()) || message.equals(ServerResponseCode.MeasureDateFormatInvaild.getCode())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends every row, then every diary, one at a time, each over its own connection. The uploaded
     * counter rises for successes and for ordinary failures, so progress reports items processed,
     * not items accepted. The method throws UploadException 2002 when a device had no mapping, and
     * a bare Exception when every item failed.
     */
    private void uploadOverHttp(Handler handler, Context context, List<Object[]> rows, List<CalbolusRecord> diaries, String target, String sep, String anpId, String gwId, boolean isPrivateHttps, byte[] certBytes, HttpParams params, String currentDeviceId, String currentDeviceType) throws Exception {
        String qrGroupId = PreferencesUtils.getPreference(context, "USER_ON_TELHEALTH_GROUPID", "Smart").toString();
        String qrPatientId = PreferencesUtils.getPreference(context, "USERID", "").toString();
        // The stored value is cast to Boolean. When the user is not logged in, the ids are blanked
        // so that each row's own ids are used instead.
        boolean isLoggedIn = (Boolean)PreferencesUtils.getPreference(context, "LOGIN_STATUS", Boolean.valueOf(false));
        if (!isLoggedIn) {
            qrGroupId = "";
            qrPatientId = "";
        }

        // Response code and status of the request in progress
        int responseCode = -1;
        // Holds the trimmed first response line, but only when that line parses as an integer;
        // otherwise it stays "".
        String body = "";
        int failed = 0;
        int uploaded = 0;
        String deviceId = currentDeviceId;
        String deviceType = currentDeviceType;
        // When there is nothing to send, all of this is skipped and the method ends with message
        // 5.
        if (rows.size() > 0 || diaries.size() > 0) {
            for (Object[] row : rows) {
                List<Object> preparedParams = this.buildUploadParams(target,context, row, sep, anpId, gwId);
                // Skipped HB rows are marked synced locally on this path, so later runs do not
                // pick them up again. Other skipped rows are left as they are.
                if (preparedParams == null || preparedParams == EMPTY_RESULT) {
                    if (Integer.parseInt(String.valueOf(row[1])) == MeasureType.HB.getValue()) {
                        int uid = Integer.parseInt(String.valueOf(row[0]));
                        recordDao.markSynced(uid);
                    }
                    continue;
                }
                String requestBody = (String) preparedParams.get(0);
                // When logged out, each row supplies its own ids. When logged in, the ids come
                // from the preferences, and a four-line reply replaces them for every later row
                // and diary.
                if (!isLoggedIn) {
                    qrGroupId = (String) preparedParams.get(1);
                    qrPatientId = (String) preparedParams.get(2);
                }

                // The ids are appended with a fixed "\r\n" whatever sep is, and on this path even
                // when empty. Two empty ids give "GroupID=\r\nPatientID=\r\n".
                if (requestBody.toLowerCase(Locale.US).contains("addnewdata")) {
                    requestBody = requestBody + "GroupID=" + qrGroupId + "\r\n" + "PatientID=" + qrPatientId + "\r\n";
                }

                String globalId = (String) preparedParams.get(3);
                String scanId = (String) preparedParams.get(4);
                String scanType = (String) preparedParams.get(5);
                int recordId = (Integer)preparedParams.get(6);
                long recordTime = (Long)preparedParams.get(7);
                // Rows from a device already known to be unmapped get no request and count neither
                // as failed nor as uploaded.
                if (!noMappingDevices.contains(scanId)) {
                    responseCode = -1;
                    body = "";
                    HttpURLConnection urlConn = null;
                    try {
                        URL u = new URL(target);
                        urlConn = (HttpURLConnection)u.openConnection();
                        urlConn.setDoInput(true);
                        urlConn.setDoOutput(true);
                        urlConn.setUseCaches(false);
                        urlConn.setRequestProperty("Connection", "Keep-Alive");
                        urlConn.setRequestProperty("Cache-Control", "no-cache");
                        urlConn.setRequestMethod("POST");
                        urlConn.setRequestProperty("Content-Type", "text/plain;charset=US-ASCII");

                        // The connect timeout is 30 s, or 120 s when the locale's country equals
                        // that of Locale.TAIWAN. The read timeout is always 5 s.
                        int TIME_OUT = 30000;
                        if (context.getResources().getConfiguration().locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                            TIME_OUT = 120000;
                        }

                        urlConn.setConnectTimeout(TIME_OUT);
                        urlConn.setReadTimeout(5000);
                        DataOutputStream output = new DataOutputStream(urlConn.getOutputStream());
                        // writeBytes keeps only the low byte of each char, which matches the
                        // US-ASCII content type. The Base64 step keeps the note within that range.
                        output.writeBytes(requestBody);
                        output.flush();
                        output.close();
                        // For error statuses, HttpURLConnection.getInputStream throws an
                        // IOException. The catch below then leaves responseCode at -1 and body at
                        // "", so the item takes the failure branch.
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                        StringBuilder builder = new StringBuilder();

                        String line;
                        // Lines are joined again with sep so that split(sep) recovers them. The
                        // expected reply is the code, group id, patient id and server record id,
                        // which makes four parts.
                        while((line = br.readLine()) != null) {
                            builder.append(line);
                            builder.append(sep);
                        }
                        String response = builder.toString();
                        responseCode = urlConn.getResponseCode();
                        br.close();
                        urlConn.disconnect();
                        String[] responseStyle = response.split(sep);

                        try {
                            // The parse only checks that the first line is numeric. With four
                            // parts, the ids and globalId are taken from the reply; with fewer
                            // parts on a modify, the original ids are restored. A non-numeric
                            // reply leaves body empty, and with a 404 the UnknownHostException is
                            // caught by the enclosing catch.
                            Integer.parseInt(responseStyle[0]);
                            body = responseStyle[0].trim();
                            if (responseStyle.length == 4) {
                                qrGroupId = responseStyle[1].trim();
                                qrPatientId = responseStyle[2].trim();
                                globalId = responseStyle[3].trim();
                            } else if (isModifyMode) {
                                qrGroupId = originalGroupId;
                                qrPatientId = originalPatientId;
                            }
                        } catch (NumberFormatException e) {
                            if (responseCode == 404) {
                                throw new UnknownHostException();
                            }
                        }
                    } catch (Exception e) {
                        // Any network or stream error is printed and not rethrown, so the item
                        // goes on to the status check below with responseCode -1.
                        e.printStackTrace();
                    } finally {
                        if (urlConn != null) {
                            urlConn.disconnect();
                        }
                    }

                    // On success, a device that differs from the stored DEVICE_ID is saved to the
                    // preferences and also used for the diary bodies later on. The local record
                    // then gets its server id and ids, and message 2 reports the number of rows
                    // against the number processed.
                    if (isUploadSuccessful(responseCode, body, false)) {
                        Log.e("0909", "isUploadSuccessful=true");
                        if (!deviceId.equals(scanId)) {
                            PreferencesUtils.savePreference(context, "DEVICE_ID", scanId);
                            PreferencesUtils.savePreference(context, "DEVICE_TYPE", scanType);
                            deviceId = scanId;
                            deviceType = scanType;
                        }

                        recordDao.updateSyncByTime(recordTime, globalId, qrGroupId, qrPatientId, recordId);
                        ++uploaded;
                        if (uploaded > 0) {
                            Bundle data = new Bundle();
                            Message message = handler.obtainMessage(2);
                            data.clear();
                            data.putInt("UPLOAD_RECORD_SIZE", rows.size());
                            data.putInt("UPLOAD_RECORDS", uploaded);
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                    } else if (body.startsWith("40")) {
                        int status = Integer.parseInt(body);
                        recordDao.updateSync(globalId, qrGroupId, qrPatientId, recordId, status);
                        recordDao.updateStatusByTimeType(recordTime, status);
                    } else {
                        Log.e("0909", "isUploadSuccessful=false");
                        ++failed;
                        if (body.equals(ServerResponseCode.NoMappingAccount.getCode()) && !noMappingDevices.contains(scanId)) {
                            this.noMappingDevices.add(scanId);
                        }

                        ++uploaded;
                        if (uploaded > 0) {
                            Bundle bundle = new Bundle();
                            Message message = handler.obtainMessage(2);
                            bundle.clear();
                            bundle.putInt("UPLOAD_RECORD_SIZE", rows.size());
                            bundle.putInt("UPLOAD_RECORDS", uploaded);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    }
                }
            }

            // When any device had no mapping, the run stops here with UploadException 2002, and no
            // diary is sent. The message is the string resource followed by each device id, all
            // separated by sep.
            if (this.noMappingDevices != null && this.noMappingDevices.size() > 0) {
                StringBuffer strbuffer = new StringBuffer();
                strbuffer.append(context.getResources().getString(R.string.upload_message_no_mapping_result2));
                strbuffer.append(sep);
                Iterator<String> iterator = this.noMappingDevices.iterator();

                while(iterator.hasNext()) {
                    String noMappingDeviceID = iterator.next();
                    strbuffer.append(noMappingDeviceID);
                    strbuffer.append(sep);
                }

                throw new UploadException(strbuffer.toString(), 2002, "");
            }

            // When only rows are sent: with 3 rows and 3 failures the method throws; with one row
            // skipped and two failed, failed is 2 and not 3, so message 3 is sent.
            if (diaries.size() == 0) {
                if (failed == rows.size()) {
                    throw new Exception();
                }

                handler.sendEmptyMessage(3);
            }
        }

        // Diary bodies need a device id, taken from the preferences or from a row sent
        // successfully in this run. When it is empty, UploadException 2002 carries only the
        // resource text.
        if (diaries.size() > 0) {
            if (TextUtils.isEmpty(deviceId)) {
                StringBuffer strbuffer = new StringBuffer();
                strbuffer.append(context.getResources().getString(R.string.upload_message_no_mapping_result2));
                throw new UploadException(strbuffer.toString(), 2002, "");
            } else {
                Iterator<CalbolusRecord> diaryIterator = diaries.iterator();

                while(diaryIterator.hasNext()) {
                    CalbolusRecord calbolusRecord = diaryIterator.next();
                    String func = "AddNewData";
                    String recordID = "";
                    // Sync status 2 marks an entry to modify. Its remote id is stored as
                    // "serverId|group|patient" by markUploaded below, and the first part becomes
                    // DataSysID.
                    if (calbolusRecord.getSyncStatus() == 2) {
                        func = "ModifyData";
                        recordID = calbolusRecord.getRemoteId().split("\\|")[0];
                    }

                    int id = calbolusRecord.getId();
                    int type = calbolusRecord.getType();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(calbolusRecord.getTime());
                    String insulin = "0";
                    String typeName = "C";
                    int value2;
                    // Type 1 sends "E" with the exercise value and type. Type 2 sends "I" with the
                    // insulin value and type. Type 3 sends "D" with -1 and -1. Any other type
                    // sends "C" with the carb value, or "0" when that value is empty. The variable
                    // insulin holds Value1 for every type.
                    switch(type) {
                        case 1:
                            typeName = "E";
                            if (!TextUtils.isEmpty(calbolusRecord.getExerciseValue())) {
                                insulin = calbolusRecord.getExerciseValue();
                            }

                            value2 = calbolusRecord.getExerciseType();
                            break;
                        case 2:
                            typeName = "I";
                            insulin = String.valueOf(calbolusRecord.getInsulinValue());
                            value2 = calbolusRecord.getInsulinType();
                            break;
                        case 3:
                            typeName = "D";
                            insulin = "-1";
                            value2 = -1;
                            break;
                        default:
                            if (!TextUtils.isEmpty(calbolusRecord.getCarbValue())) {
                                insulin = calbolusRecord.getCarbValue();
                            }

                            value2 = -1;
                    }

                    StringBuilder builder = new StringBuilder();
                    builder.append("GatewayType=" + anpId + sep);
                    builder.append("GatewayID=" + gwId + sep);
                    builder.append("DeviceType=" + deviceType + sep);
                    builder.append("DeviceID=" + deviceId + sep);
                    builder.append("ExtensionID=0" + sep);
                    // A modify entry with no current group id falls back to the group and patient
                    // stored in its three-part remote id. When a current group id exists, the
                    // block below writes the current ids instead.
                    if (func.equals("ModifyData")) {
                        String[] groups = calbolusRecord.getRemoteId().split("\\|");
                        if (TextUtils.isEmpty(qrGroupId) && groups.length == 3) {
                            builder.append("GroupID=" + groups[1] + sep);
                            builder.append("PatientID=" + groups[2] + sep);
                        }
                    }

                    if (!TextUtils.isEmpty(qrGroupId)) {
                        builder.append("GroupID=" + qrGroupId + sep);
                        builder.append("PatientID=" + qrPatientId + sep);
                    }

                    builder.append("FunctionName=" + func + sep);
                    if (!TextUtils.isEmpty(recordID)) {
                        builder.append("DataSysID=" + recordID + sep);
                    }

                    builder.append("DataType=" + typeName + sep);
                    // AddNewData sends separate fields without padding, such as Month=3.
                    // ModifyData sends a single DateTime field in the form yyyy/MM/dd HH:mm:ss
                    // with padded parts.
                    if (!func.equals("ModifyData")) {
                        builder.append("Year=" + cal.get(Calendar.YEAR) + sep);
                        builder.append("Month=" + (cal.get(Calendar.MONTH) + 1) + sep);
                        builder.append("Day=" + cal.get(Calendar.DAY_OF_MONTH) + sep);
                        builder.append("Hour=" + cal.get(Calendar.HOUR_OF_DAY) + sep);
                        builder.append("Minute=" + cal.get(Calendar.MINUTE) + sep);
                        builder.append("Second=" + cal.get(Calendar.SECOND) + sep);
                    } else {
                        builder.append("DateTime=" + cal.get(Calendar.YEAR) + "/" + String.format("%02d", cal.get(Calendar.MONTH) + 1) + "/" + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + " " + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE)) + ":" + String.format("%02d", cal.get(Calendar.SECOND)) + sep);
                    }

                    builder.append("Value1=" + insulin + sep);
                    builder.append("Value2=" + value2 + sep);
                    if (!TextUtils.isEmpty(calbolusRecord.getNote())) {
                        String note = Base64.encodeToString(calbolusRecord.getNote().getBytes(), 2);
                        builder.append("Note=" + note + sep);
                    }

                    // The request and the reply handling match the row loop. Errors are likewise
                    // printed and end up in the failure branch.
                    responseCode = -1;
                    body = "";
                    HttpURLConnection urlConn = null;
                    try {
                        URL u = new URL(target);
                        urlConn = (HttpURLConnection)u.openConnection();
                        urlConn.setDoInput(true);
                        urlConn.setDoOutput(true);
                        urlConn.setUseCaches(false);
                        urlConn.setRequestProperty("Connection", "Keep-Alive");
                        urlConn.setRequestProperty("Cache-Control", "no-cache");
                        urlConn.setRequestMethod("POST");
                        urlConn.setRequestProperty("Content-Type", "text/plain;charset=US-ASCII");

                        int TIME_OUT = 30000;
                        if (context.getResources().getConfiguration().locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                            TIME_OUT = 120000;
                        }

                        urlConn.setConnectTimeout(TIME_OUT);
                        urlConn.setReadTimeout(5000);
                        DataOutputStream output = new DataOutputStream(urlConn.getOutputStream());
                        output.writeBytes(builder.toString());
                        output.flush();
                        output.close();
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                        StringBuilder strb = new StringBuilder();

                        String line;
                        while((line = br.readLine()) != null) {
                            strb.append(line);
                            strb.append(sep);
                        }
                        String response = strb.toString();
                        responseCode = urlConn.getResponseCode();
                        br.close();
                        urlConn.disconnect();
                        String[] responseStyle = response.split(sep);

                        try {
                            Integer.parseInt(responseStyle[0]);
                            body = responseStyle[0].trim();
                            if (responseStyle.length == 4) {
                                // A four-line reply supplies the server record id and the ids. The
                                // ids then carry over to every later diary.
                                recordID = responseStyle[3].trim();
                                qrGroupId = responseStyle[1].trim();
                                qrPatientId = responseStyle[2].trim();
                            }
                        } catch (NumberFormatException e) {
                            if (responseCode == 404) {
                                throw new UnknownHostException();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (urlConn != null) {
                            urlConn.disconnect();
                        }
                    }

                    if (isUploadSuccessful(responseCode, body, false)) {
                        // The stored remote id joins three parts with '|'; for example, "77", "G1"
                        // and "P9" become "77|G1|P9", which the split on '|' above reads back.
                        // uploaded keeps counting on from the row loop, and the total reported is
                        // rows plus diaries.
                        recordID = String.format("%s|%s|%s", recordID, qrGroupId, qrPatientId);
                        diaryDao.markUploaded(id, recordID);
                        ++uploaded;
                        if (uploaded > 0) {
                            Bundle bundle = new Bundle();
                            Message message = handler.obtainMessage(2);
                            bundle.clear();
                            bundle.putInt("UPLOAD_RECORD_SIZE", rows.size() + diaries.size());
                            bundle.putInt("UPLOAD_RECORDS", uploaded);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    } else if (body.startsWith("40")) {
                        // For a 40x code the entry keeps recordID, which is empty for an added
                        // entry unless a four-line reply supplied one, together with the numeric
                        // status.
                        diaryDao.updateStatus(id, recordID, Integer.parseInt(body));
                    } else {
                        ++failed;
                        ++uploaded;
                        if (uploaded > 0) {
                            Bundle bundle = new Bundle();
                            Message message = handler.obtainMessage(2);
                            bundle.clear();
                            bundle.putInt("UPLOAD_RECORD_SIZE", rows.size() + diaries.size());
                            bundle.putInt("UPLOAD_RECORDS", uploaded);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    }
                }

                // failed counts rows and diaries together, so this throws only when every item in
                // the run failed.
                if (failed == rows.size() + diaries.size()) {
                    throw new Exception();
                }

                handler.sendEmptyMessage(3);
            }
        }

        // Message 5 means there was nothing to upload.
        if (rows.size() == 0 && diaries.size() == 0) {
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * The HTTPS counterpart of uploadOverHttp. A connection or stream error here is not caught, so
     * it ends the whole run. Replies with a non-200 status are read from the error stream, so
     * their code is still parsed. A successful row keeps its device id for the rows and diaries
     * that follow, and a row that is not accepted restores the previous one.
     */
    private void uploadOverHttps(Handler handler, Context context, List<Object[]> rows, List<CalbolusRecord> diaries, final String target, String sep, String anpId, String gwId, String currentDeviceId, String currentDeviceType) throws Exception {
        URL url = new URL(target);
        // Accepts the known gateway hosts and the host of the upload target
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // The platform's default hostname check must pass first. After that, the host must
                // also equal the host of a LocalDatabaseSchema.gatewayUrls entry or of the target,
                // compared without regard to case. Entries that cannot be parsed as URLs are
                // passed over.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                    return false;
                }
                String[] gatewayUrls = LocalDatabaseSchema.gatewayUrls;
                int count = gatewayUrls.length;

                for(int index = 0; index < count; ++index) {
                    String item = gatewayUrls[index];

                    try {
                        URL url = new URL(item);
                        if (url.getHost().toLowerCase(Locale.US).equals(hostname.toLowerCase(Locale.US))) {
                            return true;
                        }
                    } catch (Exception ignored) {
                    }
                }

                try {
                    URL url = new URL(target);
                    if (url.getHost().toLowerCase(Locale.US).equals(hostname.toLowerCase(Locale.US))) {
                        return true;
                    }
                } catch (Exception ignored) {
                }

                return false;
            }
        };
        // Unlike the HTTP path, the group id defaults to an empty string here.
        String qrGroupId = PreferencesUtils.getPreference(context, "USER_ON_TELHEALTH_GROUPID", "").toString();
        String qrPatientId = PreferencesUtils.getPreference(context, "USERID", "").toString();
        boolean isLoggedIn = (Boolean)PreferencesUtils.getPreference(context, "LOGIN_STATUS", Boolean.valueOf(false));
        if (!isLoggedIn) {
            qrGroupId = "";
            qrPatientId = "";
        }

        int uploaded = 0;
        int failed = 0;
        String deviceId = currentDeviceId;
        String deviceType = currentDeviceType;
        if (rows.size() > 0 || diaries.size() > 0) {
            Log.e("0901","uploadRecords="+rows.size());
            Log.e("0901","uploadDiarys="+diaries.size());
            for (Object[] row : rows) {
                // The device id falls back to the previous one unless the upload succeeds
                String previousDeviceId = deviceId;
                List<Object> preparedParams = this.buildUploadParams(target,context, row, sep, anpId, gwId);
                // On this path nothing is written to the database for a skipped row.
                if (preparedParams == null || preparedParams == EMPTY_RESULT) {
                    Log.e("0901","params=null;");
                    continue;
                }
                String params = (String) preparedParams.get(0);
                if (!isLoggedIn) {
                    qrGroupId = (String) preparedParams.get(1);
                    qrPatientId = (String) preparedParams.get(2);
                }

                // The ids are appended only when both are non-empty, which differs from the HTTP
                // path.
                if (params.toLowerCase(Locale.US).contains("addnewdata") && !TextUtils.isEmpty(qrGroupId) && !TextUtils.isEmpty(qrPatientId)) {
                    params = params + "GroupID=" + qrGroupId + "\r\n" + "PatientID=" + qrPatientId + "\r\n";
                }

                String globalId = (String) preparedParams.get(3);
                deviceId = (String) preparedParams.get(4);
                String scanType = (String) preparedParams.get(5);

                // A ModifyData row passes this gate whatever its device fields hold.
                if ((deviceId != "null" && scanType != "null") || isModifyMode) {
                    int recordId = (Integer)preparedParams.get(6);
                    long recordTime = (Long)preparedParams.get(7);
                    if (!noMappingDevices.contains(deviceId)) {
                        // Each request gets a new TLS context with the default key and trust
                        // managers. The verifier defined above replaces the default hostname
                        // check.
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, null, new SecureRandom());
                        HttpsURLConnection urlConn = (HttpsURLConnection)url.openConnection();
                        urlConn.setSSLSocketFactory(sslContext.getSocketFactory());
                        urlConn.setHostnameVerifier(hostnameVerifier);

                        urlConn.setDoInput(true);
                        urlConn.setDoOutput(true);
                        urlConn.setUseCaches(false);
                        urlConn.setRequestProperty("Connection", "Keep-Alive");
                        urlConn.setRequestProperty("Cache-Control", "no-cache");
                        urlConn.setRequestMethod("POST");
                        urlConn.setRequestProperty("Content-Type", "text/plain;charset=US-ASCII");

                        int TIME_OUT = 30000;
                        if (context.getResources().getConfiguration().locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                            TIME_OUT = 120000;
                        }

                        urlConn.setConnectTimeout(TIME_OUT);
                        urlConn.setReadTimeout(5000);
                        Log.e("0901",params);
                        String response;
                        int responseCode;
                        // The try has no catch, only finally. Any IOException therefore leaves the
                        // method after disconnecting, and the rows not yet sent stay unsent.
                        try {
                            DataOutputStream output = new DataOutputStream(urlConn.getOutputStream());
                            output.writeBytes(params);
                            output.flush();
                            output.close();
                            InputStream in;
                            if (urlConn.getResponseCode() == 200) {
                                in = new BufferedInputStream(urlConn.getInputStream());
                            } else {
                                in = new BufferedInputStream(urlConn.getErrorStream());
                            }
                            BufferedReader br = new BufferedReader(new InputStreamReader(in));
                            StringBuilder builder = new StringBuilder();

                            String line;
                            while((line = br.readLine()) != null) {
                                builder.append(line);
                                builder.append(sep);
                            }
                            br.close();
                            response = builder.toString();
                            in.close();
                            // The status is read again after the body, and it is this value that
                            // the success check uses.
                            responseCode = urlConn.getResponseCode();
                        } finally {
                            urlConn.disconnect();
                        }
                        String[] responseStyle = response.split(sep);
                        String body = "";

                        try {
                            Integer.parseInt(responseStyle[0]);
                            body = responseStyle[0].trim();
                            if (responseStyle.length == 4) {
                                qrGroupId = responseStyle[1].trim();
                                qrPatientId = responseStyle[2].trim();
                                globalId = responseStyle[3].trim();
                            } else if (isModifyMode) {
                                qrGroupId = originalGroupId;
                                qrPatientId = originalPatientId;
                            }
                        } catch (NumberFormatException e) {
                            // Here no enclosing catch exists, so a 404 with a non-numeric reply
                            // ends the run with UnknownHostException.
                            if (responseCode == 404) {
                                throw new UnknownHostException();
                            }
                        }

                        // The flag turns true only when the whole target URL equals a gateway
                        // entry, ignoring case. For those targets an empty reply with status 200
                        // counts as success.
                        boolean isHTTPS = false;
                        String[] remoteServers = LocalDatabaseSchema.gatewayUrls;
                        int count = remoteServers.length;

                        for(int index = 0; index < count; ++index) {
                            String item = remoteServers[index];
                            if (target.toLowerCase(Locale.US).equals(item.toLowerCase(Locale.US))) {
                                isHTTPS = true;
                                break;
                            }
                        }

                        Log.e("0911", "responseCode=" + responseCode + ":" + body);
                        // On success, a device id that differs from the one before this row is
                        // saved together with its type. The record's sync data and its status by
                        // time are both updated.
                        if (isUploadSuccessful(responseCode, body, isHTTPS)) {
                            if (!previousDeviceId.equals(deviceId)) {
                                PreferencesUtils.savePreference(context, "DEVICE_ID", deviceId);
                                PreferencesUtils.savePreference(context, "DEVICE_TYPE", scanType);
                                deviceType = scanType;
                            }

                            recordDao.updateSyncByTime(recordTime, globalId, qrGroupId, qrPatientId, recordId);
                            recordDao.updateStatusByTime(recordTime);
                            ++uploaded;
                            if (uploaded > 0) {
                                Bundle data = new Bundle();
                                Message message = handler.obtainMessage(2);
                                data.clear();
                                data.putInt("UPLOAD_RECORD_SIZE", rows.size());
                                data.putInt("UPLOAD_RECORDS", uploaded);
                                message.setData(data);
                                handler.sendMessage(message);
                            }
                        } else if (body.startsWith("40")) {
                            int status = Integer.parseInt(body);
                            recordDao.updateSync(globalId, qrGroupId, qrPatientId, recordId, status);
                            recordDao.updateStatusByTimeType(recordTime, status);
                            // The device id from before this row is restored, so a 40x reply
                            // leaves the diary's device unchanged.
                            deviceId = previousDeviceId;
                        } else {
                            ++failed;
                            if (body.equals(ServerResponseCode.NoMappingAccount.getCode()) && !noMappingDevices.contains(deviceId)) {
                                this.noMappingDevices.add(deviceId);
                            }

                            ++uploaded;
                            if (uploaded > 0) {
                                Bundle bundle = new Bundle();
                                Message message = handler.obtainMessage(2);
                                bundle.clear();
                                bundle.putInt("UPLOAD_RECORD_SIZE", rows.size());
                                bundle.putInt("UPLOAD_RECORDS", uploaded);
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                            deviceId = previousDeviceId;
                        }
                        // continue skips the restore at the bottom of the loop, so after a success
                        // deviceId keeps this row's device.
                        continue;
                    }
                }
                // Reached when the row's device fields hold the text "null" or the device is
                // already listed as unmapped. The device id is restored.
                deviceId = previousDeviceId;
            }

            if (this.noMappingDevices != null && this.noMappingDevices.size() > 0) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(context.getResources().getString(R.string.upload_message_no_mapping_result2));
                buffer.append(sep);
                Iterator<String> iterator = this.noMappingDevices.iterator();

                while(iterator.hasNext()) {
                    String noMapping = iterator.next();
                    // Entries with the text "null" are left out of the message, but they still
                    // trigger the exception.
                    if (!noMapping.equals("null")) {
                        buffer.append(noMapping);
                        buffer.append(sep);
                    }
                }

                throw new UploadException(buffer.toString(), 2002, "");
            }

            if (diaries.size() == 0) {
                if (failed == rows.size()) {
                    throw new Exception();
                }

                // Message 3 is sent only when at least one row was processed.
                if (uploaded != 0) {
                    handler.sendEmptyMessage(3);
                }
            }
        }

        if (diaries.size() > 0) {
            Log.e("0911", "uploadDiarys.size>0");
            // Diaries are sent when either a device id or a patient id is known. When both are
            // empty, no diary is sent and the final check below sends message 5 if nothing was
            // counted.
            if (!TextUtils.isEmpty(deviceId) || !TextUtils.isEmpty(qrPatientId)) {
                Iterator<CalbolusRecord> diaryIterator = diaries.iterator();

                while(diaryIterator.hasNext()) {
                    CalbolusRecord calbolusRecord = diaryIterator.next();
                    String func = "AddNewData";
                    String recordID = "";
                    if (calbolusRecord.getSyncStatus() == 2) {
                        func = "ModifyData";
                        recordID = calbolusRecord.getRemoteId().split("\\|")[0];
                    }

                    int diaryId = calbolusRecord.getId();
                    int type = calbolusRecord.getType();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(calbolusRecord.getTime());
                    String insulin = "0";
                    String typeName = "C";
                    int value2 = -1;
                    switch(type) {
                        case 1:
                            typeName = "E";
                            if (!TextUtils.isEmpty(calbolusRecord.getExerciseValue())) {
                                insulin = calbolusRecord.getExerciseValue();
                            }

                            value2 = calbolusRecord.getExerciseType();
                            break;
                        case 2:
                            typeName = "I";
                            insulin = String.valueOf(calbolusRecord.getInsulinValue());
                            value2 = calbolusRecord.getInsulinType();
                            break;
                        case 3:
                            typeName = "D";
                            insulin = "-1";
                            value2 = -1;
                            break;
                        default:
                            if (!TextUtils.isEmpty(calbolusRecord.getCarbValue())) {
                                insulin = calbolusRecord.getCarbValue();
                            }

                            value2 = -1;
                    }

                    StringBuilder builder = new StringBuilder();
                    builder.append("GatewayType=" + anpId + sep);
                    builder.append("GatewayID=" + gwId + sep);
                    builder.append("DeviceType=" + deviceType + sep);
                    builder.append("DeviceID=" + deviceId + sep);
                    builder.append("ExtensionID=0" + sep);
                    if (func.equals("ModifyData")) {
                        String[] groups = calbolusRecord.getRemoteId().split("\\|");
                        if (TextUtils.isEmpty(qrGroupId) && groups.length == 3) {
                            builder.append("GroupID=" + groups[1] + sep);
                            builder.append("PatientID=" + groups[2] + sep);
                        }
                    }

                    if (!TextUtils.isEmpty(qrGroupId)) {
                        builder.append("GroupID=" + qrGroupId + sep);
                        builder.append("PatientID=" + qrPatientId + sep);
                    }

                    builder.append("FunctionName=" + func + sep);
                    if (!TextUtils.isEmpty(recordID)) {
                        builder.append("DataSysID=" + recordID + sep);
                    }

                    builder.append("DataType=" + typeName + sep);
                    if (!func.equals("ModifyData")) {
                        builder.append("Year=" + cal.get(Calendar.YEAR) + sep);
                        builder.append("Month=" + (cal.get(Calendar.MONTH) + 1) + sep);
                        builder.append("Day=" + cal.get(Calendar.DAY_OF_MONTH) + sep);
                        builder.append("Hour=" + cal.get(Calendar.HOUR_OF_DAY) + sep);
                        builder.append("Minute=" + cal.get(Calendar.MINUTE) + sep);
                        builder.append("Second=" + cal.get(Calendar.SECOND) + sep);
                    }

                    // Commas become dots, so "2,5" is sent as "2.5". Modify entries on this path
                    // carry no date or time fields.
                    builder.append("Value1=" + insulin.replace(",", ".") + sep);
                    builder.append("Value2=" + value2 + sep);
                    Log.e("0911", "upload diary params=" + builder.toString());
                    if (!TextUtils.isEmpty(calbolusRecord.getNote())) {
                        // insulin is reused to hold the encoded note, because Value1 has already
                        // been written.
                        insulin = Base64.encodeToString(calbolusRecord.getNote().getBytes(), 2);
                        builder.append("Note=" + insulin + sep);
                    }

                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());
                    HttpsURLConnection urlConn = (HttpsURLConnection)url.openConnection();
                    urlConn.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConn.setHostnameVerifier(hostnameVerifier);

                    urlConn.setDoInput(true);
                    urlConn.setDoOutput(true);
                    urlConn.setUseCaches(false);
                    urlConn.setRequestProperty("Connection", "Keep-Alive");
                    urlConn.setRequestProperty("Cache-Control", "no-cache");
                    urlConn.setRequestMethod("POST");
                    urlConn.setRequestProperty("Content-Type", "text/plain;charset=US-ASCII");

                    int TIME_OUT = 30000;
                    if (context.getResources().getConfiguration().locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                        TIME_OUT = 120000;
                    }

                    urlConn.setConnectTimeout(TIME_OUT);
                    urlConn.setReadTimeout(5000);
                    String response;
                    int responseCode;
                    try {
                        DataOutputStream output = new DataOutputStream(urlConn.getOutputStream());
                        output.writeBytes(builder.toString());
                        output.flush();
                        output.close();
                        InputStream in;
                        if (urlConn.getResponseCode() == 200) {
                            in = new BufferedInputStream(urlConn.getInputStream());
                        } else {
                            in = new BufferedInputStream(urlConn.getErrorStream());
                        }
                        BufferedReader br = new BufferedReader(new InputStreamReader(in));
                        StringBuilder strb = new StringBuilder();

                        String line;
                        while((line = br.readLine()) != null) {
                            strb.append(line);
                            strb.append(sep);
                        }
                        br.close();
                        response = strb.toString();
                        in.close();
                        responseCode = urlConn.getResponseCode();
                    } finally {
                        urlConn.disconnect();
                    }
                    String[] responseStyle = response.split(sep);
                    String body = "";

                    try {
                        Integer.parseInt(responseStyle[0]);
                        body = responseStyle[0].trim();
                        if (responseStyle.length == 4) {
                            qrGroupId = responseStyle[1].trim();
                            qrPatientId = responseStyle[2].trim();
                            recordID = responseStyle[3].trim();
                        }
                    } catch (NumberFormatException e) {
                        if (responseCode == 404) {
                            throw new UnknownHostException();
                        }
                    }

                    Log.e("0911", "responseCode=" + responseCode + ":" + body);

                    // Diaries always pass false, so an empty reply with status 200 counts as
                    // failure here.
                    if (isUploadSuccessful(responseCode, body, false)) {
                        recordID = String.format("%s|%s|%s", recordID, qrGroupId, qrPatientId);
                        diaryDao.markUploaded(diaryId, recordID);
                        ++uploaded;
                        if (uploaded > 0) {
                            Bundle bundle = new Bundle();
                            Message message = handler.obtainMessage(2);
                            bundle.clear();
                            bundle.putInt("UPLOAD_RECORD_SIZE", rows.size() + diaries.size());
                            bundle.putInt("UPLOAD_RECORDS", uploaded);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    } else if (body.startsWith("40")) {
                        diaryDao.updateStatus(diaryId, recordID, Integer.parseInt(body));
                    } else {
                        ++failed;
                        ++uploaded;
                        if (uploaded > 0) {
                            Bundle bundle = new Bundle();
                            Message message = handler.obtainMessage(2);
                            bundle.clear();
                            bundle.putInt("UPLOAD_RECORD_SIZE", rows.size() + diaries.size());
                            bundle.putInt("UPLOAD_RECORDS", uploaded);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    }
                }

                // As in the HTTP path, this throws only when every row and every diary failed.
                if (failed == rows.size() + diaries.size()) {
                    throw new Exception();
                }

                handler.sendEmptyMessage(3);
            }
        }

        // Message 5 is also sent when nothing was counted, for example when every row was skipped.
        if ((rows.size() == 0 && diaries.size() == 0) || uploaded == 0) {
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * A missing key turns into the text "null" through String.valueOf and goes on to the pattern
     * check. An empty string gives UnknownURL, and text that Patterns.WEB_URL does not match gives
     * InvalidURL.
     */
    public UploadResult validateUrl(Map<String, Object> params) {
        UploadResult validResult = UploadResult.NoError;
        String url = String.valueOf(params.get("TELEHEALTH_URL"));
        if (validResult.equals(validResult)) {
            if (TextUtils.isEmpty(url)) {
                validResult = UploadResult.UnknownURL;
            } else {
                if (url.length() == 0) {
                    validResult = UploadResult.InvalidURL;
                }

                if (!Patterns.WEB_URL.matcher(url).matches()) {
                    validResult = UploadResult.InvalidURL;
                }
            }
        }

        return validResult;
    }

    public List<GatewayEntry> getSystems() {
        // Returns every gateway entry that LocationDao stores.
        return systemDao.findAll();
    }

    public void upload(HashMap<String, Object> options, Handler handler, boolean isIntent, Context context) {
        try {
            // The list is cleared at the start of each run, so unmapped devices from an earlier
            // run do not block this one.
            if (noMappingDevices == null) {
                noMappingDevices = new ArrayList();
            }
            else {
                noMappingDevices.clear();
            }

            String url = String.valueOf(options.get("TELEHEALTH_URL"));
            String gwId = String.valueOf(options.get("GATEWAY_ID"));
            Log.e("0901","gatewayId="+gwId);
            List<GatewayEntry> systems = (List)options.get("TELE_HEALTH_SYSTEM_URL");
            byte[] certByte = null;
            boolean isPrivateHttps = false;
            HttpParams params = null;
            // Message 1 is sent before any database read.
            handler.sendEmptyMessage(1);
            List<CalbolusRecord> diaries = diaryDao.findActiveEntries(isIntent);
            List<Object[]> rows = recordDao.queryJoinedRows(isIntent);

            // The flag is passed to both queries, and the diaries are also dropped, so only
            // measurement rows are sent.
            if (isIntent) {
                diaries.clear();
            }

            params = new BasicHttpParams();
            int TIME_OUT = 30000;
            // This comparison uses the whole locale, language and country together. It sets only
            // the HttpParams passed to uploadOverHttp.
            if (context.getResources().getConfiguration().locale.equals(Locale.TAIWAN)) {
                TIME_OUT = 120000;
            }

            String currentDeviceId = PreferencesUtils.getPreference(context, "DEVICE_ID", "").toString();
            String currentDeviceType = PreferencesUtils.getPreference(context, "DEVICE_TYPE", "").toString();
            // A malformed URL throws here and reaches the caller through sneakyThrow. https goes
            // to the TLS path, and every other scheme goes to the plain path.
            URL telehealthUrl = new URL(url);
            if (telehealthUrl.getProtocol().toLowerCase(Locale.US).equals("https")) {
                uploadOverHttps(handler, context, rows, diaries, url, "\r\n", "I_HM_A", gwId, currentDeviceId, currentDeviceType);
            } else {
                // The gateway entry with exactly the same URL supplies the private-https flag and
                // the certificate. systems must not be null on this path.
                Iterator iterator = systems.iterator();

                while(iterator.hasNext()) {
                    GatewayEntry system = (GatewayEntry)iterator.next();
                    if (system.getUrl().equals(url)) {
                        isPrivateHttps = system.isPrivateHttps();
                        certByte = system.getCertificate();
                        break;
                    }
                }

                HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
                HttpConnectionParams.setSoTimeout(params, 5000);
                uploadOverHttp(handler, context, rows, diaries, url, "\r\n", "I_HM_A", gwId, isPrivateHttps, certByte, params, currentDeviceId, currentDeviceType);
            }
        } catch (Throwable thrown) {
            // Every throwable, checked ones included, is rethrown unchanged. Callers therefore see
            // UploadException or the bare Exception even though upload declares no throws.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is not checked at run time, so the original object is
        // thrown as it is. The RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
