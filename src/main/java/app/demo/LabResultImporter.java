/*
 * Converts parsed lab readings from a meter into RecordEntity rows and stores them, and keeps
 * meter profiles keyed by MAC address. importRecords walks the entry list from its end and asks
 * buildRecord to map each entry to a record by its concrete type. It then stamps sync state and
 * data source on the record and inserts it through the medical record DAO. For a hematocrit entry
 * it also inserts a second, hemoglobin row through insertHematocrit, ahead of the hematocrit row
 * itself. The other public methods look up, count, create and update meter profiles through the
 * profile DAO, and both DAOs share the database handle passed to the constructor.
 */
package app.demo;

import app.labresult.CholesterolEntry;
import app.labresult.GlucoseEntry;
import app.labresult.HematocritEntry;
import app.labresult.HemoglobinEntry;
import app.labresult.KtvEntry;
import app.labresult.LabEntry;
import app.labresult.LactateEntry;
import app.labresult.BaseLabEntry;
import app.labresult.TriglycerideEntry;
import app.labresult.UricAcidEntry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import app.dao.MedicalRecordDao;
import app.dao.MeterProfileDao;
import app.model.MeasureMethod;
import app.measure.MeasureType;
import app.medical.DefaultThresholds;
import app.medical.ReminderInterval;
import app.medical.HbCalculationMode;
import app.medical.ImportResult;
import app.medical.MealTiming;
import app.medical.PrimaryFlag;
import app.model.MeterInfo;
import app.entity.RecordEntity;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;

public class LabResultImporter {
    private Context appContext;
    /**
     * Despite its name, this DAO handles meter profiles (MeterInfo) looked up by MAC address, not
     * lab records.
     */
    private MeterProfileDao recordDao;
    /**
     * Every RecordEntity built here, including the extra hemoglobin row, is inserted through this
     * DAO.
     */
    private MedicalRecordDao headerDao;

    /**
     * Both DAOs are built on the same database handle, and only the profile DAO receives the debug
     * switch.
     */
    public LabResultImporter(SQLiteDatabase db, boolean isDebug, Context context) {
        this.recordDao = new MeterProfileDao(db, isDebug);
        this.headerDao = new MedicalRecordDao(db);
        this.appContext = context;
    }


    // Adds a hemoglobin record for a hematocrit reading; its value is calculated later.
    private void insertHematocrit(MeterInfo meterInfo, LabEntry labEntry, boolean synced, int dataSource, RecordEntity recordEntity) {
        meterInfo.getSerial();
        BaseLabEntry hematocritEntry = (HematocritEntry) labEntry;
        // A freshly constructed hemoglobin entry supplies the status and control flag of the new
        // row, so those come from that constructor's defaults and not from the hematocrit reading.
        HemoglobinEntry hemoglobinEntry = new HemoglobinEntry(null, null, null, false, 0.0, 0, null, 0);
        RecordEntity recordEntity2 = new RecordEntity();
        // The new row takes the hematocrit reading's timestamp and device info.
        recordEntity2.setRecordTime(hematocritEntry.getDate().getTime());
        recordEntity2.setMeasureType(MeasureType.HB.getCode());
        recordEntity2.setMeasureMethod(MeasureMethod.HB.getCode());
        recordEntity2.setValue(65535.0d);
        recordEntity2.setResultStatus(hemoglobinEntry.getStatus());
        recordEntity2.setControlFlag(hemoglobinEntry.getControlFlag());
        recordEntity2.setDeviceInfo(hematocritEntry.getDeviceInfo());
        recordEntity2.setFlag(HbCalculationMode.NEEDCalculateHB.getValue());
        // This replaces the method set a few lines above with the method of the hematocrit record
        // from buildRecord, which may already carry a same-time neighbour's method.
        recordEntity2.setMeasureMethod(recordEntity.getMeasureMethod());
        // The mapping matches importRecords: synced true stores 1 and false stores 0.
        recordEntity2.setSyncState(!synced ? 0 : 1);
        recordEntity2.setDataSource(dataSource);
        this.headerDao.insertRecord(recordEntity2);
    }

    /**
     * Fills a new record from one entry according to its concrete type. baseLab2 is the entry just
     * before it in the import list and is consulted only for hematocrit. The state is always set
     * to 0.
     */
    private RecordEntity buildRecord(Context context, MeterInfo meterInfo, LabEntry baseLab, LabEntry baseLab2, Map<String, String> diagnosis) {
        RecordEntity recordEntity = new RecordEntity();
        if (meterInfo != null) {
            recordEntity.setMeterId(meterInfo.getId());
        }
        // The note is set only when the entry has raw data, and otherwise keeps the entity's
        // default.
        if (baseLab.getRawData().size() > 0) {
            recordEntity.setNote(baseLab.joinValues());
        }
        recordEntity.setState(0);
        BaseLabEntry measuredEntry;
        if (baseLab instanceof GlucoseEntry) {
            GlucoseEntry bgEntry = (GlucoseEntry) baseLab;
            recordEntity.setRecordTime(bgEntry.getDate().getTime());
            recordEntity.setMeasureType(MeasureType.BG.getCode());
            recordEntity.setMeasureMethod(bgEntry.getPrimaryCategory().getCode());
            recordEntity.setMarker(bgEntry.getSecondaryCategory().getCode());
            recordEntity.setValue(bgEntry.getValue());
            recordEntity.setOriginalMethod(bgEntry.getPrimaryCategory().getCode());
            recordEntity.setResultStatus(bgEntry.getStatus());
            recordEntity.setControlFlag(bgEntry.getControlFlag());
            recordEntity.setDeviceInfo(bgEntry.getDeviceInfo());
            // Reads the EAT_TIME preference as a Float, defaulting to
            // DefaultThresholds.oneCopyFloat, and turns it into the ReminderInterval used by the
            // target calculation.
            ReminderInterval time2HHMM = GlucoseUtils.eatTimeOfHours((Float) PreferencesUtils.getPreference(context, "EAT_TIME", DefaultThresholds.oneCopyFloat));
            // The result is read at indexes 0 and 1: index 0 becomes the flag and index 1 the
            // meal-timing code.
            int[] targets = GlucoseUtils.getTestTargets(bgEntry.getPrimaryCategory(), recordEntity.getRecordTime(), diagnosis, time2HHMM);
            recordEntity.setFlag(targets[0]);
            recordEntity.setMealTiming(targets[1]);
            MealTiming mealTiming;
            // For codes 0, 2 and 3 the flag set from targets[0] is overwritten by the matching
            // MealTiming value. For example, targets {7, 3} gives PC, so the flag becomes PC's
            // value. Any other code, such as 1, leaves the flag at 7.
            switch (targets[1]) {
                case 0:
                    mealTiming = MealTiming.GEN;
                    break;
                case 2:
                    mealTiming = MealTiming.AC;
                    break;
                case 3:
                    mealTiming = MealTiming.PC;
                    break;
                default:
                    // Glucose returns here because it has already set its own status, control flag
                    // and device info, so it skips the shared tail below.
                    return recordEntity;
            }
            recordEntity.setFlag(mealTiming.getValue());
            return recordEntity;

        } else if (baseLab instanceof HematocritEntry) {
            HematocritEntry hematocritEntry = (HematocritEntry) baseLab;
            measuredEntry = hematocritEntry;
            recordEntity.setRecordTime(hematocritEntry.getDate().getTime());
            recordEntity.setMeasureType(MeasureType.HEMATOCRIT.getCode());
            recordEntity.setMeasureMethod(hematocritEntry.getPrimaryCategory().getCode());
            // Hematocrit and cholesterol store the integer value, while the other measured types
            // store getDoubleValue.
            recordEntity.setValue(hematocritEntry.getIntValue());
            recordEntity.setOriginalMethod(hematocritEntry.getPrimaryCategory().getCode());
            recordEntity.setFlag(PrimaryFlag.isPrimary.getValue());
            // A hematocrit reading taken at the same time as the neighbouring entry takes over its measure method.
            if (baseLab2 != null) {
                if (baseLab2 instanceof GlucoseEntry) {
                    GlucoseEntry bgEntry = (GlucoseEntry) baseLab2;
                    // The match requires identical millisecond timestamps. Only a glucose
                    // neighbour also marks the hematocrit row as not primary; the other types
                    // change only the measure method.
                    if (bgEntry.getDate().getTime() == hematocritEntry.getDate().getTime()) {
                        recordEntity.setFlag(PrimaryFlag.notPrimary.getValue());
                        recordEntity.setMeasureMethod(bgEntry.getPrimaryCategory().getCode());
                    }
                } else if (baseLab2 instanceof KtvEntry) {
                    KtvEntry ktvEntry = (KtvEntry) baseLab2;
                    if (ktvEntry.getDate().getTime() == hematocritEntry.getDate().getTime()) {
                        recordEntity.setMeasureMethod(ktvEntry.getPrimaryCategory().getCode());
                    }
                } else if (baseLab2 instanceof LactateEntry) {
                    LactateEntry lactateEntry = (LactateEntry) baseLab2;
                    if (lactateEntry.getDate().getTime() == hematocritEntry.getDate().getTime()) {
                        recordEntity.setMeasureMethod(lactateEntry.getPrimaryCategory().getCode());
                    }
                } else if (baseLab2 instanceof UricAcidEntry) {
                    UricAcidEntry uricAcidEntry = (UricAcidEntry) baseLab2;
                    if (uricAcidEntry.getDate().getTime() == hematocritEntry.getDate().getTime()) {
                        recordEntity.setMeasureMethod(uricAcidEntry.getPrimaryCategory().getCode());
                    }
                } else if (baseLab2 instanceof CholesterolEntry) {
                    CholesterolEntry cholesterolEntry = (CholesterolEntry) baseLab2;
                    if (cholesterolEntry.getDate().getTime() == hematocritEntry.getDate().getTime()) {
                        recordEntity.setMeasureMethod(cholesterolEntry.getPrimaryCategory().getCode());
                    }
                } else if (baseLab2 instanceof HemoglobinEntry) {
                    HemoglobinEntry hemoglobinEntry = (HemoglobinEntry) baseLab2;
                    if (hemoglobinEntry.getDate().getTime() == hematocritEntry.getDate().getTime()) {
                        recordEntity.setMeasureMethod(hemoglobinEntry.getPrimaryCategory().getCode());
                    }
                } else if (baseLab2 instanceof TriglycerideEntry) {
                    TriglycerideEntry triglycerideEntry = (TriglycerideEntry) baseLab2;
                    if (triglycerideEntry.getDate().getTime() == hematocritEntry.getDate().getTime()) {
                        recordEntity.setMeasureMethod(triglycerideEntry.getPrimaryCategory().getCode());
                    }
                }
            }
        } else if (baseLab instanceof KtvEntry) {
            KtvEntry ktvEntry2 = (KtvEntry) baseLab;
            measuredEntry = ktvEntry2;
            recordEntity.setRecordTime(ktvEntry2.getDate().getTime());
            recordEntity.setMeasureType(MeasureType.KT.getCode());
            recordEntity.setMeasureMethod(ktvEntry2.getPrimaryCategory().getCode());
            recordEntity.setValue(ktvEntry2.getDoubleValue());
            recordEntity.setOriginalMethod(ktvEntry2.getPrimaryCategory().getCode());
        } else if (baseLab instanceof HemoglobinEntry) {
            HemoglobinEntry hemoglobinEntry2 = (HemoglobinEntry) baseLab;
            measuredEntry = hemoglobinEntry2;
            recordEntity.setRecordTime(hemoglobinEntry2.getDate().getTime());
            recordEntity.setMeasureType(MeasureType.HB.getCode());
            recordEntity.setMeasureMethod(hemoglobinEntry2.getPrimaryCategory().getCode());
            recordEntity.setValue(hemoglobinEntry2.getDoubleValue());
            recordEntity.setOriginalMethod(hemoglobinEntry2.getPrimaryCategory().getCode());


        } else if (baseLab instanceof LactateEntry) {
            LactateEntry lactateEntry2 = (LactateEntry) baseLab;
            measuredEntry = lactateEntry2;
            recordEntity.setRecordTime(lactateEntry2.getDate().getTime());
            recordEntity.setMeasureType(MeasureType.LACTATE.getCode());
            recordEntity.setMeasureMethod(lactateEntry2.getPrimaryCategory().getCode());
            recordEntity.setValue(lactateEntry2.getDoubleValue());
            recordEntity.setOriginalMethod(lactateEntry2.getPrimaryCategory().getCode());
        } else if (baseLab instanceof UricAcidEntry) {
            UricAcidEntry uricAcidEntry2 = (UricAcidEntry) baseLab;
            measuredEntry = uricAcidEntry2;
            recordEntity.setRecordTime(uricAcidEntry2.getDate().getTime());
            recordEntity.setMeasureType(MeasureType.UA.getCode());
            recordEntity.setMeasureMethod(uricAcidEntry2.getPrimaryCategory().getCode());
            recordEntity.setValue(uricAcidEntry2.getDoubleValue());
            recordEntity.setOriginalMethod(uricAcidEntry2.getPrimaryCategory().getCode());
        } else if (baseLab instanceof CholesterolEntry) {
            CholesterolEntry cholesterolEntry2 = (CholesterolEntry) baseLab;
            measuredEntry = cholesterolEntry2;
            recordEntity.setRecordTime(cholesterolEntry2.getDate().getTime());
            recordEntity.setMeasureType(MeasureType.CHOL.getCode());
            recordEntity.setMeasureMethod(cholesterolEntry2.getPrimaryCategory().getCode());
            recordEntity.setValue(cholesterolEntry2.getIntValue());
            recordEntity.setOriginalMethod(cholesterolEntry2.getPrimaryCategory().getCode());
        } else if (baseLab instanceof TriglycerideEntry) {
            TriglycerideEntry triglycerideEntry2 = (TriglycerideEntry) baseLab;
            measuredEntry = triglycerideEntry2;
            recordEntity.setRecordTime(triglycerideEntry2.getDate().getTime());
            recordEntity.setMeasureType(MeasureType.TG.getCode());
            recordEntity.setMeasureMethod(triglycerideEntry2.getPrimaryCategory().getCode());
            recordEntity.setValue(triglycerideEntry2.getDoubleValue());
            recordEntity.setOriginalMethod(triglycerideEntry2.getPrimaryCategory().getCode());
        } else {
            return recordEntity;
        }

        // Each non-glucose branch assigns measuredEntry, so this shared tail copies status,
        // control flag and device info for all of them.
        recordEntity.setResultStatus(measuredEntry.getStatus());
        recordEntity.setControlFlag(measuredEntry.getControlFlag());
        recordEntity.setDeviceInfo(measuredEntry.getDeviceInfo());

        return recordEntity;
    }


    public MeterInfo findRecord(String mac) {
        // A null or empty MAC returns null without touching the database.
        return !TextUtils.isEmpty(mac) ? this.recordDao.findByMac(mac) : null;
    }

    public int countRecords(String mac) {
        // Unlike findRecord, the MAC is passed straight to the DAO with no empty check.
        return this.recordDao.countByMac(mac);
    }

    public MeterInfo findDefaultRecord() {
        // Uses the same MAC lookup as findRecord, but with an empty string that findRecord itself
        // would never pass on.
        return this.recordDao.findByMac("");
    }

    /**
     * Each entry produces a single inserted record, and a hematocrit entry produces a second one
     * as well.
     */
    public ImportResult importRecords(Context context, List<LabEntry> list, MeterInfo meterInfo, Map<String, String> diagnosis, boolean synced, int dataSource) {
        ImportResult result = ImportResult.NoNeedImport;
        meterInfo.getSerial();

        // The loop runs from last to first, so rows are inserted in reverse list order. Each entry
        // is paired with the element before it: for three entries, index 2 pairs with 1, index 1
        // with 0, and index 0 with null.
        for (int count = list.size() - 1; count >= 0; count--) {
            LabEntry getItem = list.get(count);
            // Null entries are skipped. When a null sits just before an entry, that entry gets it
            // as its neighbour, which buildRecord treats as no neighbour.
            if (getItem != null) {
                int position = count - 1;
                LabEntry getNextItem = position >= 0 ? list.get(position) : null;

                RecordEntity labEntry = buildRecord(context, meterInfo, getItem, getNextItem, diagnosis);
                labEntry.setSyncState(synced ? 1 : 0);
                labEntry.setDataSource(dataSource);
                // The derived hemoglobin row is inserted before the hematocrit row, and it reuses
                // the hematocrit record's final measure method.
                if (getItem instanceof HematocritEntry) {
                    insertHematocrit(meterInfo, getItem, synced, dataSource, labEntry);
                }
                headerDao.insertRecord(labEntry);
            }
        }
        // ImportSuccess is returned whenever the loop completes, even for an empty list. An
        // exception from a DAO call propagates out instead.
        result = ImportResult.ImportSuccess;
        return result;
    }

    public void createIfAbsent(String mac, String name, String model) {
        // A profile is inserted only when no row has this MAC. When one exists, name and model are
        // left unchanged.
        if (this.recordDao.countByMac(mac) == 0) {
            MeterInfo meterInfo = new MeterInfo();
            meterInfo.setName(name);
            meterInfo.setModel(model);
            meterInfo.setMacAddress(mac);
            recordDao.insertEntry(meterInfo);
        }
    }

    public void updateRecord(MeterInfo meterInfo) {
        // A null profile or one with no MAC address is ignored without any database call.
        if (meterInfo != null && meterInfo.getMacAddress() != null) {
            recordDao.updateEntry(meterInfo);
        }
    }
}
