package app.demo;

import entry.CholesterolEntry;
import entry.GlucoseEntry;
import entry.HematocritEntry;
import entry.HemoglobinEntry;
import entry.KtvEntry;
import entry.LabEntry;
import entry.LactateEntry;
import entry.MeasuredEntry;
import entry.TriglycerideEntry;
import entry.UricAcidEntry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import app.dao.MedicalRecordDao;
import app.dao.MeterProfileDao;
import measure.MeasureMethod;
import measure.MeasureType;
import app.medical.DefaultThresholds;
import medical.EatTime;
import app.medical.HbCalculationMode;
import app.medical.ImportResult;
import app.medical.MealTiming;
import medical.PrimaryFlag;
import model.MeterInfo;
import model.RecordEntity;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;

public class LabResultImporter {
    private Context appContext;
    private MeterProfileDao recordDao;
    private MedicalRecordDao headerDao;

    public LabResultImporter(SQLiteDatabase db, boolean isDebug, Context context) {
        this.recordDao = new MeterProfileDao(db, isDebug);
        this.headerDao = new MedicalRecordDao(db);
        this.appContext = context;
    }


    // Adds a hemoglobin record for a hematocrit reading; its value is calculated later.
    private void insertHematocrit(MeterInfo meterInfo, LabEntry labEntry, boolean synced, int dataSource, RecordEntity recordEntity) {
        meterInfo.getSerial();
        MeasuredEntry hematocritEntry = (HematocritEntry) labEntry;
        HemoglobinEntry hemoglobinEntry = new HemoglobinEntry(null, null, null, false, 0.0, 0, null, 0);
        RecordEntity recordEntity2 = new RecordEntity();
        recordEntity2.setRecordTime(hematocritEntry.getMeasureTime().getTime());
        recordEntity2.setMeasureType(MeasureType.HB.getCode());
        recordEntity2.setMeasureMethod(MeasureMethod.HB.getCode());
        recordEntity2.setValue(65535.0d);
        recordEntity2.setResultStatus(hemoglobinEntry.getResultStatus());
        recordEntity2.setControlFlag(hemoglobinEntry.getControlFlag());
        recordEntity2.setDeviceInfo(hematocritEntry.getDeviceInfo());
        recordEntity2.setFlag(HbCalculationMode.NEEDCalculateHB.getValue());
        recordEntity2.setMeasureMethod(recordEntity.getMeasureMethod());
        recordEntity2.setSyncState(!synced ? 0 : 1);
        recordEntity2.setDataSource(dataSource);
        this.headerDao.insertRecord(recordEntity2);
    }

    private RecordEntity buildRecord(Context context, MeterInfo meterInfo, LabEntry baseLab, LabEntry baseLab2, Map<String, String> diagnosis) {
        RecordEntity recordEntity = new RecordEntity();
        if (meterInfo != null) {
            recordEntity.setMeterId(meterInfo.getId());
        }
        if (baseLab.getNoteList().size() > 0) {
            recordEntity.setNote(baseLab.getNoteText());
        }
        recordEntity.setState(0);
        MeasuredEntry measuredEntry;
        if (baseLab instanceof GlucoseEntry) {
            GlucoseEntry bgEntry = (GlucoseEntry) baseLab;
            recordEntity.setRecordTime(bgEntry.getMeasureTime().getTime());
            recordEntity.setMeasureType(MeasureType.BG.getCode());
            recordEntity.setMeasureMethod(bgEntry.getMeasureMethod().getCode());
            recordEntity.setMarker(bgEntry.getMarker().getCode());
            recordEntity.setValue(bgEntry.getValue());
            recordEntity.setOriginalMethod(bgEntry.getMeasureMethod().getCode());
            recordEntity.setResultStatus(bgEntry.getResultStatus());
            recordEntity.setControlFlag(bgEntry.getControlFlag());
            recordEntity.setDeviceInfo(bgEntry.getDeviceInfo());
            EatTime time2HHMM = GlucoseUtils.eatTimeOfHours((Float) PreferencesUtils.getPreference(context, "EAT_TIME", DefaultThresholds.oneCopyFloat));
            int[] targets = GlucoseUtils.trialTargets(bgEntry.getMeasureMethod(), recordEntity.getRecordTime(), diagnosis, time2HHMM);
            recordEntity.setFlag(targets[0]);
            recordEntity.setMealTiming(targets[1]);
            MealTiming mealTiming;
            switch (targets[1]) {
                case 0:
                    mealTiming = MealTiming.GEN;
                    break;
                case 1:
                    mealTiming = MealTiming.AC;
                    break;
                case 2:
                    mealTiming = MealTiming.PC;
                    break;
                default:
                    return recordEntity;
            }
            recordEntity.setFlag(mealTiming.getValue());
            return recordEntity;

        } else if (baseLab instanceof HematocritEntry) {
            HematocritEntry hematocritEntry = (HematocritEntry) baseLab;
            measuredEntry = hematocritEntry;
            recordEntity.setRecordTime(hematocritEntry.getMeasureTime().getTime());
            recordEntity.setMeasureType(MeasureType.HEMATOCRIT.getCode());
            recordEntity.setMeasureMethod(hematocritEntry.getMeasureMethod().getCode());
            recordEntity.setValue(hematocritEntry.getHematocrit());
            recordEntity.setOriginalMethod(hematocritEntry.getMeasureMethod().getCode());
            recordEntity.setFlag(PrimaryFlag.isPrimary.getValue());
            // A hematocrit reading taken at the same time as the neighbouring entry takes over its measure method.
            if (baseLab2 != null) {
                if (baseLab2 instanceof GlucoseEntry) {
                    GlucoseEntry bgEntry = (GlucoseEntry) baseLab2;
                    if (bgEntry.getMeasureTime().getTime() == hematocritEntry.getMeasureTime().getTime()) {
                        recordEntity.setFlag(PrimaryFlag.notPrimary.getValue());
                        recordEntity.setMeasureMethod(bgEntry.getMeasureMethod().getCode());
                    }
                } else if (baseLab2 instanceof KtvEntry) {
                    KtvEntry ktvEntry = (KtvEntry) baseLab2;
                    if (ktvEntry.getMeasureTime().getTime() == hematocritEntry.getMeasureTime().getTime()) {
                        recordEntity.setMeasureMethod(ktvEntry.getMeasureMethod().getCode());
                    }
                } else if (baseLab2 instanceof LactateEntry) {
                    LactateEntry lactateEntry = (LactateEntry) baseLab2;
                    if (lactateEntry.getMeasureTime().getTime() == hematocritEntry.getMeasureTime().getTime()) {
                        recordEntity.setMeasureMethod(lactateEntry.getMeasureMethod().getCode());
                    }
                } else if (baseLab2 instanceof UricAcidEntry) {
                    UricAcidEntry uricAcidEntry = (UricAcidEntry) baseLab2;
                    if (uricAcidEntry.getMeasureTime().getTime() == hematocritEntry.getMeasureTime().getTime()) {
                        recordEntity.setMeasureMethod(uricAcidEntry.getMeasureMethod().getCode());
                    }
                } else if (baseLab2 instanceof CholesterolEntry) {
                    CholesterolEntry cholesterolEntry = (CholesterolEntry) baseLab2;
                    if (cholesterolEntry.getMeasureTime().getTime() == hematocritEntry.getMeasureTime().getTime()) {
                        recordEntity.setMeasureMethod(cholesterolEntry.getMeasureMethod().getCode());
                    }
                } else if (baseLab2 instanceof HemoglobinEntry) {
                    HemoglobinEntry hemoglobinEntry = (HemoglobinEntry) baseLab2;
                    if (hemoglobinEntry.getMeasureTime().getTime() == hematocritEntry.getMeasureTime().getTime()) {
                        recordEntity.setMeasureMethod(hemoglobinEntry.getMeasureMethod().getCode());
                    }
                } else if (baseLab2 instanceof TriglycerideEntry) {
                    TriglycerideEntry triglycerideEntry = (TriglycerideEntry) baseLab2;
                    if (triglycerideEntry.getMeasureTime().getTime() == hematocritEntry.getMeasureTime().getTime()) {
                        recordEntity.setMeasureMethod(triglycerideEntry.getMeasureMethod().getCode());
                    }
                }
            }
        } else if (baseLab instanceof KtvEntry) {
            KtvEntry ktvEntry2 = (KtvEntry) baseLab;
            measuredEntry = ktvEntry2;
            recordEntity.setRecordTime(ktvEntry2.getMeasureTime().getTime());
            recordEntity.setMeasureType(MeasureType.KT.getCode());
            recordEntity.setMeasureMethod(ktvEntry2.getMeasureMethod().getCode());
            recordEntity.setValue(ktvEntry2.getValue());
            recordEntity.setOriginalMethod(ktvEntry2.getMeasureMethod().getCode());
        } else if (baseLab instanceof HemoglobinEntry) {
            HemoglobinEntry hemoglobinEntry2 = (HemoglobinEntry) baseLab;
            measuredEntry = hemoglobinEntry2;
            recordEntity.setRecordTime(hemoglobinEntry2.getMeasureTime().getTime());
            recordEntity.setMeasureType(MeasureType.HB.getCode());
            recordEntity.setMeasureMethod(hemoglobinEntry2.getMeasureMethod().getCode());
            recordEntity.setValue(hemoglobinEntry2.getValue());
            recordEntity.setOriginalMethod(hemoglobinEntry2.getMeasureMethod().getCode());


        } else if (baseLab instanceof LactateEntry) {
            LactateEntry lactateEntry2 = (LactateEntry) baseLab;
            measuredEntry = lactateEntry2;
            recordEntity.setRecordTime(lactateEntry2.getMeasureTime().getTime());
            recordEntity.setMeasureType(MeasureType.LACTATE.getCode());
            recordEntity.setMeasureMethod(lactateEntry2.getMeasureMethod().getCode());
            recordEntity.setValue(lactateEntry2.getValue());
            recordEntity.setOriginalMethod(lactateEntry2.getMeasureMethod().getCode());
        } else if (baseLab instanceof UricAcidEntry) {
            UricAcidEntry uricAcidEntry2 = (UricAcidEntry) baseLab;
            measuredEntry = uricAcidEntry2;
            recordEntity.setRecordTime(uricAcidEntry2.getMeasureTime().getTime());
            recordEntity.setMeasureType(MeasureType.UA.getCode());
            recordEntity.setMeasureMethod(uricAcidEntry2.getMeasureMethod().getCode());
            recordEntity.setValue(uricAcidEntry2.getValue());
            recordEntity.setOriginalMethod(uricAcidEntry2.getMeasureMethod().getCode());
        } else if (baseLab instanceof CholesterolEntry) {
            CholesterolEntry cholesterolEntry2 = (CholesterolEntry) baseLab;
            measuredEntry = cholesterolEntry2;
            recordEntity.setRecordTime(cholesterolEntry2.getMeasureTime().getTime());
            recordEntity.setMeasureType(MeasureType.CHOL.getCode());
            recordEntity.setMeasureMethod(cholesterolEntry2.getMeasureMethod().getCode());
            recordEntity.setValue(cholesterolEntry2.getValue());
            recordEntity.setOriginalMethod(cholesterolEntry2.getMeasureMethod().getCode());
        } else if (baseLab instanceof TriglycerideEntry) {
            TriglycerideEntry triglycerideEntry2 = (TriglycerideEntry) baseLab;
            measuredEntry = triglycerideEntry2;
            recordEntity.setRecordTime(triglycerideEntry2.getMeasureTime().getTime());
            recordEntity.setMeasureType(MeasureType.TG.getCode());
            recordEntity.setMeasureMethod(triglycerideEntry2.getMeasureMethod().getCode());
            recordEntity.setValue(triglycerideEntry2.getValue());
            recordEntity.setOriginalMethod(triglycerideEntry2.getMeasureMethod().getCode());
        } else {
            return recordEntity;
        }

        recordEntity.setResultStatus(measuredEntry.getResultStatus());
        recordEntity.setControlFlag(measuredEntry.getControlFlag());
        recordEntity.setDeviceInfo(measuredEntry.getDeviceInfo());

        return recordEntity;
    }


    public MeterInfo findRecord(String mac) {
        return !TextUtils.isEmpty(mac) ? this.recordDao.findByMac(mac) : null;
    }

    public int countRecords(String mac) {
        return this.recordDao.countByMac(mac);
    }

    public MeterInfo findDefaultRecord() {
        return this.recordDao.findByMac("");
    }

    public ImportResult importRecords(Context context, List<LabEntry> list, MeterInfo meterInfo, Map<String, String> diagnosis, boolean synced, int dataSource) {
        ImportResult result = ImportResult.NoNeedImport;
        meterInfo.getSerial();

        for (int count = list.size() - 1; count >= 0; count--) {
            LabEntry getItem = list.get(count);
            if (getItem != null) {
                int position = count - 1;
                LabEntry getNextItem = position >= 0 ? list.get(position) : null;

                RecordEntity labEntry = buildRecord(context, meterInfo, getItem, getNextItem, diagnosis);
                labEntry.setSyncState(synced ? 1 : 0);
                labEntry.setDataSource(dataSource);
                if (getItem instanceof HematocritEntry) {
                    insertHematocrit(meterInfo, getItem, synced, dataSource, labEntry);
                }
                headerDao.insertRecord(labEntry);
            }
        }
        result = ImportResult.ImportSuccess;
        return result;
    }

    public void createIfAbsent(String mac, String name, String model) {
        if (this.recordDao.countByMac(mac) == 0) {
            MeterInfo meterInfo = new MeterInfo();
            meterInfo.setName(name);
            meterInfo.setModel(model);
            meterInfo.setMacAddress(mac);
            recordDao.insert(meterInfo);
        }
    }

    public void updateRecord(MeterInfo meterInfo) {
        if (meterInfo != null && meterInfo.getMacAddress() != null) {
            recordDao.update(meterInfo);
        }
    }
}
