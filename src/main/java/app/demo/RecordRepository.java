/*
 * Reads and updates measurement rows through MedicalRecordDao and turns each RecordEntity into a
 * Measurement subtype chosen by its integer type. Query methods build string parameters first: a
 * MeasureType becomes its code as a string, or null, and dates become start-of-day or end-of-day
 * strings, or empty strings when absent. convertRecords then drops rows whose source is Invalid
 * and maps the rest with convertRecord. Write methods pass entities or ids straight to the DAO,
 * and constructing a repository clears the DAO's historyRecords list.
 */
package app.demo;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.dao.MedicalRecordDao;
import app.dao.MedicalRecordNoteDao;
import app.medical.HbCalculationMode;
import app.util.DateUtils;
import app.util.GlucoseUtils;
import app.entity.RecordEntity;
import app.interchange.model.MeterDataRecord;
import measurement.CountRecord;
import measurement.FlagRecord;
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;
import measurement.UrineRecord;
import measurement.ValueRecord;
import app.measure.MeasureType;
import app.model.RecordSource;

public class RecordRepository {

    private static RecordRepository instance;
    /**
     * Public, so code outside this class can reach the DAO directly, including its historyRecords
     * list.
     */
    public MedicalRecordDao recordDao;
    private MedicalRecordNoteDao typeDao;

    public RecordRepository(SQLiteDatabase database, boolean demo) {
        recordDao = new MedicalRecordDao(database);
        typeDao = new MedicalRecordNoteDao(database);
        // Each new repository starts with an empty historyRecords list on its DAO; through
        // getInstance this happens only once, when the shared instance is made.
        recordDao.historyRecords.clear();
    }

    /**
     * Output keeps input order minus skipped rows. convertRecord returns null for an unknown type,
     * and such nulls are added as they are, so callers may see null elements.
     */
    private List<Measurement> convertRecords(List<RecordEntity> entities) {
        List<Measurement> converted = new ArrayList<>();
        for (RecordEntity e : entities) {
            if (e.getSource() != RecordSource.Invalid) {
                converted.add(convertRecord(e));
            }
        }
        return converted;
    }

    /**
     * The first caller's database and demo flag fix the shared instance; later arguments are
     * ignored.
     */
    public static synchronized RecordRepository getInstance(SQLiteDatabase database, boolean demo) {
        if (instance == null) {
            instance = new RecordRepository(database, demo);
        }
        return instance;
    }

    /**
     * Convert database entity to a specific measurement subtype.
     */
    public Measurement convertRecord(RecordEntity recordEntity) {

        // Types 2, 7, 8, 60 and 61 each get a dedicated class and return here; 1 and 90 to 96 fall
        // through to the shared code below; any other type yields null.
        switch (recordEntity.getType()) {
            case 2: {
                UrineRecord urineRecord = new UrineRecord();
                urineRecord.setId(recordEntity.getId());
                urineRecord.setDate(new Date(recordEntity.getMeasureTime()));
                urineRecord.setDeviceSerial(recordEntity.getDeviceSerial());
                urineRecord.setCreateTime(recordEntity.getCreateTime());
                urineRecord.setUpdateTime(recordEntity.getUpdateTime());
                urineRecord.setUserId(recordEntity.getUserId());
                urineRecord.setValue(recordEntity.getValue());
                urineRecord.setSecondValue(recordEntity.getSecondValue());
                urineRecord.setThirdValue(recordEntity.getThirdValue());
                urineRecord.setFourthValue(recordEntity.getFourthValue());
                // Any positive flag value marks the record flagged; zero or a negative value
                // leaves it unflagged.
                urineRecord.setFlagged((recordEntity.getFlagValue() > 0.0d));
                return urineRecord;
            }
            case 7: {
                CountRecord countRecord = new CountRecord();
                countRecord.setId(recordEntity.getId());
                countRecord.setDate(new Date(recordEntity.getMeasureTime()));
                countRecord.setDeviceSerial(recordEntity.getDeviceSerial());
                countRecord.setCreateTime(recordEntity.getCreateTime());
                countRecord.setUpdateTime(recordEntity.getUpdateTime());
                countRecord.setUserId(recordEntity.getUserId());
                // Counts are cast from double to int, dropping any fraction: a stored 3.9 becomes
                // 3.
                countRecord.setCount((int) recordEntity.getValue());
                countRecord.setSecondCount((int) recordEntity.getSecondValue());
                return countRecord;
            }
            case 8: {
                ValueRecord valueRecord = new ValueRecord();
                valueRecord.setId(recordEntity.getId());
                valueRecord.setDate(new Date(recordEntity.getMeasureTime()));
                valueRecord.setDeviceSerial(recordEntity.getDeviceSerial());
                valueRecord.setCreateTime(recordEntity.getCreateTime());
                valueRecord.setUpdateTime(recordEntity.getUpdateTime());
                valueRecord.setUserId(recordEntity.getUserId());
                valueRecord.setValue(recordEntity.getValue());
                // The extra value comes from the third value column; the second and fourth columns
                // are not copied.
                valueRecord.setExtraValue(recordEntity.getThirdValue());
                return valueRecord;
            }
            // Both codes build the same FlagRecord, so the result does not keep whether the row
            // was 60 or 61.
            case 60:
            case 61: {
                FlagRecord flagRecord = new FlagRecord();
                flagRecord.setId(recordEntity.getId());
                flagRecord.setDate(new Date(recordEntity.getMeasureTime()));
                flagRecord.setDeviceSerial(recordEntity.getDeviceSerial());
                flagRecord.setCreateTime(recordEntity.getCreateTime());
                flagRecord.setUpdateTime(recordEntity.getUpdateTime());
                flagRecord.setUserId(recordEntity.getUserId());
                flagRecord.setValue(recordEntity.getValue());
                return flagRecord;
            }
            case 1:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
                break;
            default:
                return null;
        }

        // Type 1 builds a GlucoseRecord, and 90 to 96 build a MeasurementRecord. Notes and upload
        // status are copied only on this path, not for the earlier cases.
        Measurement measurement = recordEntity.getType() == 1 ? new GlucoseRecord() : new MeasurementRecord();
        measurement.setId(recordEntity.getId());
        // measureTime is read as epoch milliseconds to build the Date.
        measurement.setDate(new Date(recordEntity.getMeasureTime()));
        measurement.setDeviceSerial(recordEntity.getDeviceSerial());
        measurement.setCreateTime(recordEntity.getCreateTime());
        measurement.setUpdateTime(recordEntity.getUpdateTime());
        measurement.setUserId(recordEntity.getUserId());
        measurement.setNotes(recordEntity.getNotes());
        measurement.setUploadStatus(recordEntity.getUploadStatus());
        // The glucose branch takes its test type from the fourth value column truncated to int and
        // copies the measure slot as the period; the other branch copies limits, source and flag
        // value instead.
        if (recordEntity.getType() == 1) {
            ((GlucoseRecord) measurement).setValue(recordEntity.getValue());
            ((GlucoseRecord) measurement).setTestType(GlucoseUtils.testTypeFromCode((int) recordEntity.getFourthValue()));
            ((GlucoseRecord) measurement).setMeasureType(GlucoseUtils.getMeasureType(recordEntity.getType()));
            ((GlucoseRecord) measurement).setMarkType(GlucoseUtils.testTypeFromCode(recordEntity.getMarkCode()));
            ((GlucoseRecord) measurement).setEventType(GlucoseUtils.testTypeFromCode(recordEntity.getEventCode()));
            ((GlucoseRecord) measurement).setPeriod(recordEntity.getMeasureSlot());
        } else {
            ((MeasurementRecord) measurement).setValue(recordEntity.getValue());
            ((MeasurementRecord) measurement).setMeasureType(GlucoseUtils.getMeasureType(recordEntity.getType()));
            ((MeasurementRecord) measurement).setMarkType(GlucoseUtils.testTypeFromCode(recordEntity.getMarkCode()));
            ((MeasurementRecord) measurement).setLowerLimit(recordEntity.getLowerLimit());
            ((MeasurementRecord) measurement).setUpperLimit(recordEntity.getUpperLimit());
            ((MeasurementRecord) measurement).setSource(recordEntity.getSource());
            ((MeasurementRecord) measurement).setFlagValue(recordEntity.getFlagValue());
        }
        return measurement;
    }

    public void saveRecord(RecordEntity recordEntity) {
        // Passes the entity unchanged to the DAO's markDeleted method.
        recordDao.markDeleted(recordEntity);
    }

    public List<RecordEntity> getAllRecords() {
        return recordDao.getHctRecords();
    }

    public List<Integer> getIdsByType(PrimaryFlag typeEnum) {
        return recordDao.getPrimaryIds(typeEnum);
    }

    public int countRecords(boolean demo) {
        return recordDao.countBackup(demo);
    }

    public Measurement findFirstByType(MeasureType measureType, boolean demo) {
        // A null MeasureType becomes a null type string, not an empty one.
        String type = measureType == null ? null : String.valueOf(measureType.getCode());
        List<Measurement> list = convertRecords(recordDao.queryRecordsByType(type, demo));
        // Converts the whole DAO result and returns its first element, or null when the query
        // returned nothing or every row was Invalid; that first element can itself be null if
        // convertRecord did not know its type.
        return list.size() > 0 ? list.get(0) : null;
    }

    public Measurement findLastByType(MeasureType measureType, boolean demo) {
        String type = measureType == null ? null : String.valueOf(measureType.getCode());
        // Same as findFirstByType except for the DAO query, which decides which row comes first.
        List<Measurement> list = convertRecords(recordDao.queryLatestByType(type, demo));
        return list.size() > 0 ? list.get(0) : null;
    }

    public List<MeterDataRecord> getSummaries(MeasureType measureType, Date startDate, Date endDate, boolean demo) {
        String type = measureType == null ? null : String.valueOf(measureType.getCode());
        // Absent dates become empty strings while an absent type stays null, so the two kinds of
        // missing parameter reach the DAO differently.
        String start = startDate == null ? "" : DateUtils.startOfDayMillis(startDate);
        String end = endDate == null ? "" : DateUtils.endOfDayMillis(endDate);
        return recordDao.queryEntries(type, start, end, demo);
    }

    public <T extends Measurement> List<T> getRecordsByType(MeasureType measureType, boolean demo) {
        String type = measureType == null ? null : String.valueOf(measureType.getCode());
        // Unchecked cast: the list holds whatever subtypes convertRecord produced, so the caller's
        // T must match them, or a ClassCastException surfaces when an element is read.
        return (List<T>) convertRecords(recordDao.getRecordsCached(type, demo));
    }

    public RecordEntity getRecordById(int recordId, boolean demo) {
        RecordEntity recordEntity = recordDao.getRecord(String.valueOf(recordId), demo);
        return recordEntity != null ? recordEntity : null;
    }

    public RecordEntity getRecordByIdOrNull(int recordId, boolean demo) {
        RecordEntity recordEntity = recordDao.getRecord(String.valueOf(recordId), demo);
        return recordEntity != null ? recordEntity : null;
    }

    public List<Measurement> getRecordsByDate(Date date, boolean demo) {
        String start = "";
        String end = "";
        if (date != null) {
            start = DateUtils.startOfDayMillis(date);
        }
        // end is computed only when the date is present and a start bound came back non-null; a
        // null date leaves both bounds as empty strings, and a null start leaves end empty.
        if (date != null && start != null) {
            end = DateUtils.endOfDayMillis(date);
        }
        // Passes null for the type and false for the last flag; results are converted, and
        // Invalid-source rows are dropped.
        return convertRecords(recordDao.queryRecordsSorted(null, start, end, demo, false));
    }

    public int countAll(boolean demo) {
        // All three filter arguments are null, so only the demo flag narrows the count.
        return recordDao.countRecordsWhere(null, null, null, demo);
    }

    /**
     * Fetch a single measurement, converting it to the appropriate entity subtype.
     */
    public Measurement getEntityById(int recordId, boolean demo) {
        RecordEntity recordEntity = recordDao.getRecord(String.valueOf(recordId), demo);
        if (recordEntity == null) {
            return null;
        }
        // For a type 91 row whose flag equals the NEEDCalculateHB mode value, the stored value is
        // replaced before conversion with a figure taken from the row whose id is one higher.
        if (recordEntity.getType() == 91 && recordEntity.getFlagValue() == HbCalculationMode.NEEDCalculateHB.getValue()) {
            // Relies on the paired row having id recordId + 1; if that row is missing, the
            // original value is kept.
            RecordEntity hctEntity = recordDao.getRecord(String.valueOf(recordId + 1), demo);
            if (hctEntity != null) {
                // The result of scaleBy0_34Floor on the paired row's value overwrites this
                // entity's value in memory; this method makes no DAO write, so it leaves the
                // stored row as it is.
                recordEntity.setValue(GlucoseUtils.scaleBy0_34Floor(hctEntity.getValue()));
            }
        }
        return convertRecord(recordEntity);
    }

    public void updatePrimaryFlag(int recordId, PrimaryFlag typeEnum) {
        recordDao.updatePrimary(recordId, typeEnum);
    }

    public void updateStatus(int recordId, int value) {
        // The value goes to the DAO's updateValue1 for that id.
        recordDao.updateValue1(recordId, value);
    }

    public void updateRecord(RecordEntity recordEntity, boolean demo) {
        recordDao.updateStatus(recordEntity, demo);
    }

    public void updateRange(int id_start, int id_end, boolean demo) {
        recordDao.updateMeasureSlot(id_start, id_end, demo);
    }

    public void replaceRecord(RecordEntity recordEntity, boolean demo) {
        recordDao.updateContent(recordEntity, demo);
    }

    /**
     * Two-valued flag passed through to the DAO for primary-id lookups and updates.
     */
    public enum PrimaryFlag {
        isPrimary,
        notPrimary
    }
}
