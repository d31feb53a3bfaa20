/*
 * Uploads locally stored health measurements and diary-style records to a remote service, then
 * writes each item's sync outcome back into the local database. startUpload reads pending items
 * from two DAOs and hands them to uploadAll. uploadAll splits each list by sync status into new
 * and modified groups, builds one batch request per group and sends it synchronously through
 * InterchangeClient. Every response goes through handleResponse, which updates local status rows
 * for each returned result, posts progress to the caller's Handler and adds failure text to
 * uploadLog. Progress and completion reach the Handler as message codes 1, 2, 3 and 5, and a run
 * where nothing succeeded and some batch failed ends with an UploadException.
 */
package app.demo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyrobex.tdlink.hm.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dao.DiaryDao;
import app.dao.MedicalRecordDao;
import app.interchange.AddMeterDataRequest;
import app.interchange.AddNewDataRequest;
import app.interchange.ApiRequest;
import app.interchange.InterchangeClient;
import app.interchange.ModifyDetailRequest;
import app.interchange.ModifyMeterDataRequest;
import callback.InterchangeResultHandler;
import app.interchange.model.DataResult;
import app.interchange.model.HealthEntry;
import app.interchange.model.InterchangeResponse;
import app.interchange.model.MeterDataRecord;
import app.measure.MeasureType;
import app.medical.HbCalculationMode;
import app.medical.PrimaryFlag;
import app.medical.TagType;
import app.model.CalbolusRecord;
import app.entity.RecordEntity;
import exception.UploadException;
import app.util.DateUtils;
import app.util.PreferencesUtils;

public class RecordUploader {
    /**
     * Supplies the CalbolusRecord list and receives their status updates in applyRecordStatus.
     */
    private final DiaryDao entryDao;
    /**
     * Supplies the HealthEntry list and receives their status updates in applyEntryStatus.
     */
    private final MedicalRecordDao recordDao;
    /**
     * Failure text collected during a run: startUpload resets it to empty, handleResponse appends
     * to it, and uploadAll passes it to UploadException when nothing succeeded.
     */
    public String uploadLog;
    /**
     * Created lazily on the first uploadAll and reused afterwards, so it keeps the Context from
     * that first call.
     */
    private InterchangeClient apiClient;

    /**
     * Both DAOs share the caller's database handle; this class does not open or close it.
     */
    public RecordUploader(SQLiteDatabase database) {
        recordDao = new MedicalRecordDao(database);
        entryDao = new DiaryDao(database);
    }

    /**
     * Sends message 1 before any network work, then uploads every pending item; isVip is passed
     * unchanged to both DAO queries. Blocks the calling thread until all batches return, and may
     * throw UploadException from uploadAll.
     */
    public void startUpload(Handler handler, boolean isVip, Context context) {
        uploadLog = "";
        handler.sendEmptyMessage(1);
        // "\r\n" is the separator written between entries in uploadLog.
        uploadAll(handler,
                context,
                recordDao.getResults(isVip),
                entryDao.findActiveEntries(isVip),
                "\r\n");
    }

    /**
     * Runs up to four batches: new and modified HealthEntry groups, then new and modified
     * CalbolusRecord groups. Each group is sent as one request, and its result counts are summed
     * into successCount and errorFlag.
     */
    public void uploadAll(Handler handler, Context context, List<HealthEntry> entryList, List<CalbolusRecord> recordList, String split) {
        if (apiClient == null) {
            this.apiClient = new InterchangeClient(context, callback);
        }

        // Credentials come from stored preferences and fall back to empty strings when missing.
        // The AP pair goes into the ApiRequest envelope, and the USERID/PASSWORD pair goes into
        // each payload.
        String apAccount = PreferencesUtils.get(context, "AP_ACCOUNT_REGISTERED", "").toString();
        String apPassword = PreferencesUtils.get(context, "AP_PASSWORD_REGISTERED", "").toString();
        String userId = PreferencesUtils.get(context, "USERID", "").toString();
        String password = PreferencesUtils.get(context, "PASSWORD", "").toString();

        int successCount = 0;
        int errorFlag = 0;

        // The map is a HashMap, so the order in which new and modified entries are sent is not
        // fixed.
        Map<String, List<HealthEntry>> entryMap = groupEntriesByAction(entryList);
        if (entryMap.size() > 0) {
            for (Map.Entry<String, List<HealthEntry>> entry : entryMap.entrySet()) {
                InterchangeResponse response = new InterchangeResponse();
                if (entry.getKey().equals("AddNewData")) {
                    // call API - synchronized, blocking wait
                    response = uploadNewEntries(apAccount, apPassword, userId, password, entry);
                } else if (entry.getKey().equals("ModifyData")) {
                    // call API - synchronized, blocking wait
                    response = uploadModifiedEntries(apAccount, apPassword, userId, password, entry);
                }

                // Progress for entries is reported against entryList.size() only.
                ArrayList<Integer> tmp = handleResponse(context, handler, entryList.size(), response, split, false);
                successCount += tmp.get(0);
                errorFlag += tmp.get(1);
            }
        }

        Map<String, List<CalbolusRecord>> recordMap = groupRecordsByAction(recordList);
        if (recordMap.size() > 0) {
            for (Map.Entry<String, List<CalbolusRecord>> entry : recordMap.entrySet()) {
                InterchangeResponse response = new InterchangeResponse();
                if (entry.getKey().equals("AddNewData")) {
                    // call API - synchronized, blocking wait
                    response = uploadNewRecords(apAccount, apPassword, userId, password, entry);
                } else if (entry.getKey().equals("ModifyData")) {
                    // call API - synchronized, blocking wait
                    response = uploadModifiedRecords(apAccount, apPassword, userId, password, entry);
                }

                // Record progress is reported against the combined size of both lists.
                ArrayList<Integer> tmp = handleResponse(context, handler, entryList.size() + recordList.size(), response, split, true);
                successCount += tmp.get(0);
                errorFlag += tmp.get(1);
            }
        }

        // With both lists empty the Handler gets 5, and with at least one success it gets 3, even
        // if other batches failed. With zero successes and at least one failed batch, an
        // UploadException carries uploadLog with code 99. Otherwise the method returns without a
        // final message, for example when every result was "F" or had an unlisted status, since
        // errorFlag stays 0 for a "00" reply.
        int num = 3;
        if (entryList.size() == 0 && recordList.size() == 0) {
            num = 5;
        } else if (successCount > 0) {
            // nothing
        } else if (successCount == 0 && errorFlag > 0){
            throw new UploadException(uploadLog, 99, "");
        } else {
            return;
        }

        handler.sendEmptyMessage(num);
    }

    /**
     * Groups by sync status: 2 goes to "ModifyData" and every other value to "AddNewData". Input
     * order is kept within each list, and an empty input gives an empty map, so uploadAll sends
     * nothing.
     */
    private Map<String, List<HealthEntry>> groupEntriesByAction(List<HealthEntry> entryList) {
        Map<String, List<HealthEntry>> map = new HashMap<String, List<HealthEntry>>();
        for (HealthEntry entry : entryList) {
            String key;
            if (entry.getSyncStatus() == 2) {
                key = "ModifyData";
            } else {
                key = "AddNewData";
            }

            if (map.containsKey(key)) {
                map.get(key).add(entry);
            } else {
                List<HealthEntry> list = new ArrayList<HealthEntry>();
                list.add(entry);
                map.put(key, list);
            }
        }
        return map;
    }

    /**
     * Builds one meter-data request for all new entries and sends it synchronously under operation
     * code A0003. Each entry is normalized first, which changes its fields in place.
     */
    private InterchangeResponse uploadNewEntries(String apAccount, String apPassword, String userId, String password, Map.Entry<String, List<HealthEntry>> entry) {
        Calendar calendar = Calendar.getInstance();

        AddMeterDataRequest addMeterDataRequest = new AddMeterDataRequest(userId, password);

        for (HealthEntry healthEntry : entry.getValue()) {

            HealthEntry convertedHealthEntry = this.normalizeEntry(healthEntry);

            // New entries put their local id in the sysId slot, whereas modified entries use
            // getSysId.
            String sysId = String.valueOf(convertedHealthEntry.getLocalId());
            calendar.setTimeInMillis(convertedHealthEntry.getMeasureTime());
            String dateTime = DateUtils.formatDate(calendar.getTime(), "yyyy/MM/dd HH:mm:ss");
            String dataType = String.valueOf(convertedHealthEntry.getDataType());
            // Zero values become empty strings. For example, measureBg 0 gives "" and the entry is
            // skipped below, while measureKton 0 only blanks that field.
            String measureBG = convertedHealthEntry.getMeasureBg() == 0 ? "" : String.valueOf(convertedHealthEntry.getMeasureBg());
            String measureKTON = convertedHealthEntry.getMeasureKton() == 0 ? "" : String.valueOf(convertedHealthEntry.getMeasureKton());
            String measureHB = convertedHealthEntry.getMeasureHb() == 0 ? "" : String.valueOf(convertedHealthEntry.getMeasureHb());
            String markMealType = String.valueOf(convertedHealthEntry.getMealType());
            String markExercise = convertedHealthEntry.getMarkExercise();
            String markSick = convertedHealthEntry.getMarkSick();
            String markMental = convertedHealthEntry.getMarkMental();

            // entries without a main value are skipped
            if (!measureBG.isEmpty()){
                addMeterDataRequest.addMeterData(userId, sysId, dateTime, dataType, measureBG, measureKTON, measureHB, markMealType, markExercise, markSick, markMental);
            }

        }

        // toXml serializes everything added above, so a request is still built and sent when every
        // entry was skipped.
        ApiRequest apiRequest = new ApiRequest(apAccount, apPassword, "A0003", addMeterDataRequest.toXml(), false, false);

        // call api
        String content = apiRequest.buildRequest();
        Log.d("TeleHealthServicePhaseTwo", "upload content prepared");

        // Blocks until the service replies; the result comes back as the return value, not through
        // callback.
        InterchangeResponse response = this.apiClient.sendA0003Sync(content);
        Log.d("TeleHealthServicePhaseTwo", "response data=" + response);

        return response;
    }

    /**
     * Uses the same grouping rule as groupEntriesByAction: status 2 is a modification and anything
     * else is new.
     */
    private Map<String, List<CalbolusRecord>> groupRecordsByAction(List<CalbolusRecord> recordList) {
        Map<String, List<CalbolusRecord>> map = new HashMap<String, List<CalbolusRecord>>();
        for (CalbolusRecord record : recordList) {
            String key;
            if (record.getSyncStatus() == 2) {
                key = "ModifyData";
            } else {
                key = "AddNewData";
            }

            if (map.containsKey(key)) {
                map.get(key).add(record);
            } else {
                List<CalbolusRecord> list = new ArrayList<CalbolusRecord>();
                list.add(record);
                map.put(key, list);
            }
        }
        return map;
    }

    /**
     * Maps a record to the dataType, code and value strings shared by both record upload paths.
     * Type 1 is exercise, 2 insulin and 3 drug, and every other type, including 0, falls to the
     * default carbohydrate branch. Code stays empty for carbohydrate and drug.
     */
    private Map<String, String> buildRecordFields(CalbolusRecord calbolusRecord) {
        String dataType = "";
        String code = "";
        String value = "0";
        switch (calbolusRecord.getRecordType()) {
            // An empty carbohydrate string is sent as "0" rather than as an empty value.
            default:
                dataType = TagType.Carbohydrate.getCode();
                if (!TextUtils.isEmpty(calbolusRecord.getCarbohydrate())) {
                    value = calbolusRecord.getCarbohydrate();
                }
                break;
            case 1:
                dataType = TagType.Exercise.getCode();
                code = String.valueOf(calbolusRecord.getExerciseCode());
                if (!TextUtils.isEmpty(calbolusRecord.getExerciseValue())) {
                    value = calbolusRecord.getExerciseValue();
                }
                break;
            case 2:
                dataType = TagType.Insulin.getCode();
                code = String.valueOf(calbolusRecord.getInsulinCode());
                value = String.valueOf(calbolusRecord.getInsulinValue());
                break;
            // Drug records carry neither code nor value, so only the tag, time and remark identify
            // them.
            case 3:
                dataType = TagType.Drug.getCode();
                value = "";
                break;
        }

        Map map = new HashMap();
        map.put("dataType", dataType);
        map.put("code", code);
        map.put("value", value);
        return map;
    }

    /**
     * Converts an entry into the form the upload expects and returns the same object after
     * changing it in place. An entry must therefore pass through here only once; a second call
     * would divide an HB value by ten again. Types outside the eight listed measure types are
     * returned untouched.
     */
    private HealthEntry normalizeEntry(HealthEntry healthEntry) {
        int dataType = healthEntry.getDataType();
        float bgValue = healthEntry.getMeasureBg();
        int hbValue = healthEntry.getMeasureFlag();
        int resType = healthEntry.getResultType();
        float primary = healthEntry.getPrimaryValue();
        int convertedDataType = dataType;
        boolean isBgHb = false;
        // Non-BG measure types get numeric type ids 11, 12, 13 and 15 to 18, while BG keeps its
        // own value.
        if (dataType == MeasureType.KT.getValue()) {
            convertedDataType = 11;
        } else if (dataType == MeasureType.CHOL.getValue()) {
            convertedDataType = 12;
        } else if (dataType == MeasureType.UA.getValue()) {
            convertedDataType = 13;
        } else if (dataType == MeasureType.HB.getValue()) {
            convertedDataType = 15;
        } else if (dataType == MeasureType.HEMATOCRIT.getValue()) {
            convertedDataType = 16;
        } else if (dataType == MeasureType.LACTATE.getValue()) {
            convertedDataType = 17;
        } else if (dataType == MeasureType.TG.getValue()) {
            convertedDataType = 18;
        }

        if (dataType == MeasureType.BG.getValue()
                || dataType == MeasureType.KT.getValue()
                || dataType == MeasureType.CHOL.getValue()
                || dataType == MeasureType.UA.getValue()
                || dataType == MeasureType.HB.getValue()
                || dataType == MeasureType.HEMATOCRIT.getValue()
                || dataType == MeasureType.TG.getValue()
                || dataType == MeasureType.LACTATE.getValue()) {
            // Translates resultType into valueResult: -1 gives 3, 2 gives 1, 3 gives 2, and any
            // other value gives 0, so resultType 0 is stored as 0.
            if (dataType == MeasureType.BG.getValue()) {
                int onValueResult = 1;
                if (resType != -1) {
                    if (resType != 2) {
                        if (resType != 3) {
                            onValueResult = 0;
                        } else {
                            onValueResult = 2;
                        }
                    }
                } else {
                    onValueResult = 3;
                }

                healthEntry.setValueResult(onValueResult);
                isBgHb = false;
            } else if (dataType == MeasureType.HB.getValue()) {
                // A flag of 0 or the no-calculation mode divides the stored value by ten, e.g. 135
                // becomes 13.5.
                if (hbValue == (int) HbCalculationMode.NoNEEDCalculateHB.getValue()
                        || hbValue == 0) {
                    bgValue /= 10;
                    healthEntry.setMeasureBg(bgValue);
                }

                isBgHb = false;
            } else if (dataType == MeasureType.UA.getValue()) {
                // UA is scaled the other way, e.g. 5.2 is sent as 52.0.
                bgValue *= 10;
                healthEntry.setMeasureBg(bgValue);
                isBgHb = false;
            } else if (dataType == MeasureType.HEMATOCRIT.getValue()) {
                // Only hematocrit can set isBgHb, when its flag matches the primary marker; that
                // skips the flag write-back below.
                isBgHb = hbValue == PrimaryFlag.isPrimary.getValue();
            } else {
                isBgHb = false;
            }

            // -1 marks no primary value and is left as is; any other value is scaled down by ten,
            // e.g. 72 becomes 7.2.
            if (primary != -1) {
                healthEntry.setPrimaryValue((primary / 10));
            }

            if (hbValue > 0 && !isBgHb) {
                healthEntry.setMeasureFlag(hbValue);
            }



            // The type is replaced last because every check above compares against the original
            // type.
            healthEntry.setDataType(convertedDataType);
        }

        return healthEntry;
    }

    /**
     * Sends all modified entries as one request under operation code M0004. Only the sysId,
     * converted type and mental mark of each entry are included.
     */
    private InterchangeResponse uploadModifiedEntries(String apAccount, String apPassword, String userId, String password, Map.Entry<String, List<HealthEntry>> entry) {
        Calendar calendar = Calendar.getInstance();

        ModifyMeterDataRequest modifyMeterDataRequest = new ModifyMeterDataRequest(userId, password);

        for (HealthEntry healthEntry : entry.getValue()) {

            HealthEntry convertedHealthEntry = this.normalizeEntry(healthEntry);

            // Modified entries are addressed by getSysId rather than by their local id.
            String sysId = String.valueOf(convertedHealthEntry.getSysId());
            calendar.setTimeInMillis(convertedHealthEntry.getMeasureTime());
            String dataType = String.valueOf(convertedHealthEntry.getDataType());
            String markMentall = convertedHealthEntry.getMarkMental();

            modifyMeterDataRequest.addItem(userId,sysId,dataType,markMentall);
        }

        ApiRequest apiRequest = new ApiRequest(apAccount, apPassword, "M0004", modifyMeterDataRequest.toXml(), false, false);

        // call api
        String content = apiRequest.buildRequest();
        Log.d("TeleHealthServicePhaseTwo", "upload content prepared");

        InterchangeResponse response = this.apiClient.sendM0004Sync(content);
        Log.d("TeleHealthServicePhaseTwo", "response data=" + response);

        return response;
    }

    /**
     * Sends modified records as one detail request under operation code M0005, addressing each by
     * its stored sysId. Fields come from buildRecordFields, so a change to that mapping affects
     * both record paths.
     */
    private InterchangeResponse uploadModifiedRecords(String apAccount, String apPassword, String userId, String password, Map.Entry<String, List<CalbolusRecord>> entry) {
        Calendar calendar = Calendar.getInstance();

        ModifyDetailRequest modifyDetailRequest = new ModifyDetailRequest(userId, password);

        for (CalbolusRecord calbolusRecord : entry.getValue()) {

            String sysId = calbolusRecord.getSysId();
            calendar.setTimeInMillis(calbolusRecord.getRecordTime());
            // Uses the same timestamp pattern as the entry upload.
            String dateTime = DateUtils.formatDate(calendar.getTime(), "yyyy/MM/dd HH:mm:ss");

            Map<String, String> fields = buildRecordFields(calbolusRecord);

            String dataType = fields.get("dataType");
            String code = fields.get("code");
            String value = fields.get("value");
            String remark = calbolusRecord.getRemark();

            modifyDetailRequest.addDetail(userId,sysId, dataType, dateTime, code, value, remark);
        }
        ApiRequest apiRequest = new ApiRequest(apAccount, apPassword, "M0005", modifyDetailRequest.toXml(), false, false);

        // call api
        String content = apiRequest.buildRequest();
        Log.d("TeleHealthServicePhaseTwo", "upload content prepared");

        InterchangeResponse response = this.apiClient.sendM0005Sync(content);
        Log.d("TeleHealthServicePhaseTwo", "response data=" + response);

        return response;
    }

    /**
     * Sends new records as one request under operation code A0007, with each record's local id
     * placed in the sysId slot.
     */
    private InterchangeResponse uploadNewRecords(String apAccount, String apPassword, String userId, String password, Map.Entry<String, List<CalbolusRecord>> entry) {
        Calendar calendar = Calendar.getInstance();

        AddNewDataRequest addNewDataRequest = new AddNewDataRequest(userId, password);

        for (CalbolusRecord calbolusRecord : entry.getValue()) {

            String sysId = String.valueOf(calbolusRecord.getLocalId());
            calendar.setTimeInMillis(calbolusRecord.getRecordTime());
            String dateTime = DateUtils.formatDate(calendar.getTime(), "yyyy/MM/dd HH:mm:ss");

            Map<String, String> fields = buildRecordFields(calbolusRecord);

            String dataType = fields.get("dataType");
            String code = fields.get("code");
            String value = fields.get("value");
            String remark = calbolusRecord.getRemark();

            addNewDataRequest.addRecord(userId,sysId, dataType, dateTime, code, value, remark);
        }
        ApiRequest apiRequest = new ApiRequest(apAccount, apPassword, "A0007", addNewDataRequest.toXml(), false, false);

        // call api
        String content = apiRequest.buildRequest();
        Log.d("TeleHealthServicePhaseTwo", "upload content prepared");

        InterchangeResponse response = this.apiClient.sendA0007Sync(content);
        Log.d("TeleHealthServicePhaseTwo", "response data=" + response);

        return response;
    }

    /**
     * Returns a two-item list: index 0 is the number of accepted results, and index 1 is 1 when
     * the whole batch failed, else 0. A null code means no usable reply and logs the
     * connection-failure string. A code other than "00" logs the service message followed by the
     * code in parentheses.
     */
    private ArrayList<Integer> handleResponse(Context context,
                                              Handler handler,
                                              int totalCount,
                                              InterchangeResponse response,
                                              String split,
                                              boolean isRecord) {
        int successCount = 0;
        int errorFlag = 0;

        if (response.getCode() != null) {
            if (response.getCode().equals("00")) {
                // Only statuses F, Q, C, S and R are handled; any other status is skipped without
                // a status update or a count.
                for (DataResult result : response.getDataResults()) {
                    switch (result.getStatus()) {
                        case "F": {
                            // failed items are marked but not counted as uploaded
                            if (isRecord) {
                                applyRecordStatus(result, true);
                            } else {
                                applyEntryStatus(result, true);
                            }
                            break;
                        }
                        case "Q":
                        case "C":
                        case "S":
                        // These four statuses all count as accepted and update the item as
                        // uploaded.
                        case "R": {
                            if (isRecord) {
                                applyRecordStatus(result, false);
                            } else {
                                applyEntryStatus(result, false);
                            }
                            ++successCount;
                            break;
                        }
                    }
                    // Progress is sent after every result once the first success is seen. For
                    // results S, S, F the Handler receives counts 1, 2 and then 2 again.
                    if (successCount > 0) {
                        sendProgress(handler,
                                totalCount,
                                successCount);
                    }
                }
            } else {
                // For example, message "msg" with code "07" adds the separator, then "msg(07)",
                // then another separator to the log.
                this.uploadLog = (this.uploadLog + split + response.getMessage() + "(" + response.getCode() + ")" + split);
                errorFlag = 1;
            }
        } else {
            this.uploadLog = (this.uploadLog + split + context.getString(R.string.upload_message_connection_fail));
            errorFlag = 1;
        }

        ArrayList tmp = new ArrayList();
        tmp.add(successCount);
        tmp.add(errorFlag);

        return tmp;
    }

    /**
     * Posts message 2 with the total and the current success count under the keys
     * UPLOAD_RECORD_SIZE and UPLOAD_RECORDS.
     */
    private void sendProgress(Handler handler, int total, int successCount) {
        Bundle bundle = new Bundle();
        Message message = handler.obtainMessage(2);

        bundle.clear();
        bundle.putInt("UPLOAD_RECORD_SIZE", total);
        bundle.putInt("UPLOAD_RECORDS", successCount);

        message.setData(bundle);
        handler.sendMessage(message);

        try {
            // The 10 ms pause spaces out progress messages; an interrupt is printed and the upload
            // continues.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the result of one record back through entryDao. A nonzero id gets status 1 on success
     * or 4015 on failure, together with the returned sysId. An id of 0 only marks by sysId on
     * success and changes nothing on failure.
     */
    private void applyRecordStatus(DataResult result, boolean uploadError) {
        if (result.getId() == 0) {
            if (!uploadError) {
                entryDao.markUploadedBySysId(result.getSysId());
            }
        } else {
            int status = uploadError ? 4015 : 1;
            entryDao.updateStatus(result.getId(), result.getSysId(), status);
        }
    }

    /**
     * Writes the result of one health entry back through recordDao. An empty sysId updates by id
     * with status 1 or 4015. On success, a non-empty sysId either marks by sysId when id is 0 or
     * stores the sysId against the id. A failure with a non-empty sysId skips this step.
     */
    private void applyEntryStatus(DataResult result, boolean uploadError) {
        int status = uploadError ? 4015 : 1;
        if (result.getSysId().isEmpty()) {
            if (uploadError) {
                status = 4015;
            }
            recordDao.updateStatusById(result.getId(), status);
        } else if (!uploadError) {
            if (result.getId() == 0) {
                recordDao.updateStatusBySysId(result.getSysId());
            } else {
                recordDao.updateDataSysId(result.getSysId(), result.getId());
            }
        }

        // In every case the row for the result id is then looked up, and when found, all rows
        // sharing its time type get the same status.
        RecordEntity record = recordDao.getRecord(String.valueOf(result.getId()), false);
        if (record != null) {
            recordDao.updateStatusByTimeType(record.getTimeType(), status);
        }
    }

    /**
     * Passed to the InterchangeClient constructor. The synchronous send methods used here return
     * their responses directly, so these handlers only log errors and leave the result callbacks
     * empty.
     */
    private final InterchangeResultHandler callback = new InterchangeResultHandler() {
        @Override
        public void onResponseCodeError(int errorCode) {
            Log.e("TeleHealthServicePhaseTwo", "ErrorResponseCode");
        }

        @Override
        public void onUnknownError() {
            Log.e("TeleHealthServicePhaseTwo", "ErrorUnknown");
        }

        @Override
        public void onConnectionTimeout() {
            Log.e("TeleHealthServicePhaseTwo", "ErrorConnectionTimeout");
        }

        @Override
        public void onXmlParseError() {
            Log.e("TeleHealthServicePhaseTwo", "ErrorXmlParse");
        }

        @Override
        public void onQ0001Result(ArrayList<MeterDataRecord> meterDataRecords) {

        }

        @Override
        public void onQ0005Result(String ownerUserID, String dataCount, String dataID, String measureTime, String dataType, String oxygen, String pulseRate) {

        }

        @Override
        public void onA0001Result(String ownerUserID, String drugTime, String beforeBG, String sysID) {

        }

        @Override
        public void onA0002Result(String dataID, String dataType, String ownerUserID, String dataCount) {

        }

        @Override
        public void onA0005Result(String errorCode, String errorMessage, String dataResultID, String dataResultType) {

        }

        @Override
        public void onQ0004Result(String dataID, String dataType, String TSBP, String DBP, String DHR, String errorCode, String errorMessage, String dataResultID, String dataResultType) {

        }

        @Override
        public void onQ0009Result(String dataID, String dataType, String drugTime, String beforeBG, String errorCode, String errorMessage) {

        }

        @Override
        public void onF0001Result(String errorCode, String errorMessage) {

        }
    };

}
