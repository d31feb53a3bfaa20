/*
 * Computes summary statistics over stored measurements in a date range: counts of low, normal and
 * high readings, min and max, truncated or rounded averages and population standard deviations.
 * Each public stats method first calls loadRecords, which turns database rows into GlucoseRecord
 * or MeasurementRecord objects and, when isCheckServer is true, serves them from the static
 * cachedRecords list filtered by time. The glucose and meal-period methods then look each
 * reading's row up again by id, resolve its meal period with applyMealPeriod, and route it into
 * per-group LabResult objects through accumulateLowFirst or accumulateHighFirst. getInstance
 * clears both static caches on every call, so the next load after it goes back to the database.
 */
package app.demo;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.dao.MedicalRecordDao;
import app.medical.DefaultThresholds;
import app.medical.GlucoseType;
import app.medical.HbCalculationMode;
import app.medical.MealPeriod;

import app.util.DateUtils;
import app.util.GlucoseUtils;
import app.util.PreferencesUtils;

import app.entity.RecordEntity;

import app.model.GlucoseRecord;
import app.model.LabResult;
import app.model.Measurement;
import app.model.MeasurementRecord;

import app.measure.MeasureType;
import app.model.RecordSource;

/**
 * Blood Data Analyze Tool
 * 血糖分析工具
 */
public class BloodStatsService {
    /**
     * Runs the sorted bulk queries in loadRecords; it is built once from the database passed to
     * the constructor.
     */
    private MedicalRecordDao recordDao;
    /**
     * Looks up single rows by id. getGlucoseStats and getMealPeriodStats call it once per
     * qualifying glucose reading, and getRecordById falls back to it.
     */
    private RecordRepository recordQuery;

    /**
     * Shared by every instance. On the isCheckServer path loadRecords fills it once and later
     * calls filter it in memory. It is reloaded only while it is empty, so rows added later are
     * not seen until getInstance clears it. loadRecords replaces the reference rather than
     * appending to the list.
     */
    public static List<Measurement> cachedRecords = new ArrayList<>();
    /**
     * Holds the raw rows from the last direct database query in loadRecords. getRecordById scans
     * it by id when cachedRecords is not empty and cloud mode is on.
     */
    public static List<RecordEntity> cachedEntities = new ArrayList<>();




    /**
     * Both helpers wrap the same database. The isCheckServer flag given here only goes to the
     * repository; each public method takes its own flag for its own calls.
     */
    public BloodStatsService(SQLiteDatabase database, boolean isCheckServer) {
        this.recordDao = new MedicalRecordDao(database);
        this.recordQuery = new RecordRepository(database, isCheckServer);
    }


    // Truncate the result of the division of two numbers
    // by a specified number of decimal places
    // 截取两个数相除的商的几位小数
    private double truncateRatio(double dividend, double divisor, int decimals) {
        // Floors the quotient to the given number of decimals. For example, 10 / 3 with 1 decimal
        // gives 3.333... * 10 = 33.33, floored to 33, then / 10 = 3.3. Negative quotients move
        // away from zero, so -10 / 3 becomes -3.4. A zero divisor yields infinity or NaN, so
        // callers only call it when the count is above zero.
        double quotient = dividend / divisor;

        double result;
        // A decimals value of zero or less falls through to a plain floor to a whole number.
        if (decimals > 0) {
            double multiplier = Math.pow(10, decimals);
            result = Math.floor(quotient * multiplier) / multiplier;
        } else {
            result = Math.floor(quotient);
        }
        return result;
    }


    // Round the result of the division of two numbers
    // by a specified number of decimal places
    // 四舍五入：两个数相除的商的几位小数
    private double roundRatio(double dividend, double divisor, int decimals) {
        // Works like truncateRatio but rounds half up through Math.round. For example, 2 / 3 with
        // 1 decimal gives 6.666..., rounded to 7, then / 10 = 0.7. A quotient of 2.5 with 0
        // decimals gives 3.
        double quotient = dividend / divisor;

        double result;
        if (decimals > 0) {
            double multiplier = Math.pow(10, decimals);
            result = Math.round(quotient * multiplier) / multiplier;
        } else {
            // Math.round returns a long here, which widens back to double. This whole-number
            // branch is what UA unit "1" uses.
            result = Math.round(quotient);
        }
        return result;
    }


    // 判断是否高/低/正常，界值为-1表示没有界值
    private void accumulateHighFirst(double highThreshold, double lowThreshold, double val, LabResult labResult) {
        // Updates the running min and max, then classifies val, testing the high bound before the
        // low one; the ketone statistics use it. A stored max or min of 0 counts as not yet set,
        // so a first reading of 5.2 sets both to 5.2. With high 0.6 and low 0.3, a reading of 0.9
        // counts high, 0.2 counts low and 0.45 counts normal. All comparisons are done in float.
        if(labResult.getMax() == 0.0f || (float)val > (float)labResult.getMax()){
            labResult.setMax((float)val);
        }

        // Because 0 means unset, a reading of exactly 0 is not kept as the minimum once another
        // reading arrives.
        if(labResult.getMin() == 0.0f || (float)val < (float)labResult.getMin()){
            labResult.setMin((float)val);
        }

        // A value equal to a bound counts as normal; with high 0.6, a reading of exactly 0.6 is
        // normal. The low test only runs when the high bound is not -1. Passing low as -1 means no
        // non-negative value ever counts low.
        if ((highThreshold != -1f) && ((float) val) > (float)highThreshold) {
            labResult.setHighCount(labResult.getHighCount() + 1);
        } else if ((highThreshold != -1f) && ((float) val) < (float)lowThreshold) {
            labResult.setLowCount(labResult.getLowCount() + 1);
        } else {
            labResult.setNormalCount(labResult.getNormalCount() + 1);
        }

        // Each call adds exactly one to the total, so the total stays equal to high + low + normal
        // for that result.
        labResult.setTotalCount(labResult.getTotalCount() + 1);
    }

    // 判断是否低/高/正常，界值为-1表示没有界值，如 CHOL TG
    private void accumulateLowFirst(double lowThreshold, double highThreshold, double val, LabResult labResult) {
        // Does the same min/max bookkeeping as accumulateHighFirst, but tests the low bound first
        // and skips each bound on its own when it is -1. TG, CHOL, UA and lactate pass -1 as low,
        // so they only count high or normal. HCT passes -1 for both, so each of its readings
        // counts as normal. With glucose bounds 70 and 180, a reading of 65 counts low, 190 high
        // and 120 normal.
        if(labResult.getMax() == 0.0f || (float) val > (float)labResult.getMax()){
            labResult.setMax((float) val);
        }

        if(labResult.getMin() == 0.0f || (float) val < (float)labResult.getMin()){
            labResult.setMin((float) val);
        }

        if ((lowThreshold != -1f) && ((float) val) < (float)lowThreshold) {
            labResult.setLowCount(labResult.getLowCount() + 1);
        } else if ((highThreshold != -1f) && ((float) val) > (float)highThreshold) {
            labResult.setHighCount(labResult.getHighCount() + 1);
        } else {
            labResult.setNormalCount(labResult.getNormalCount() + 1);
        }

        labResult.setTotalCount(labResult.getTotalCount() + 1);
    }

    /**
     * The single shared instance; the first getInstance call creates it and it is never replaced.
     */
    private static BloodStatsService instance;
    /**
     * Later calls ignore their database and isCheckServer arguments and return the first instance.
     * Each call also empties cachedRecords and cachedEntities. Because those lists are static,
     * this affects every holder of the instance.
     */
    public static synchronized BloodStatsService getInstance(SQLiteDatabase database, boolean isCheckServer) {
        if (instance == null) {
            instance = new BloodStatsService(database, isCheckServer);
        }
        cachedRecords.clear();
        cachedEntities.clear();
        return instance;
    }

    /**
     * Resolves the meal period and stores it on the given row, changing the row in place and
     * returning the same object. Only measure slots 2 to 7 are resolved through
     * GlucoseUtils.getMealPeriod with the context. Any other slot, such as 0 or 1, is treated as
     * Gen.
     */
    private RecordEntity applyMealPeriod(RecordEntity record, Context context) {
        MealPeriod period;
        switch (record.getMeasureSlot()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                period = GlucoseUtils.getMealPeriod(record, record.getMeasureSlot(), context);
                break;
            default:
                period = MealPeriod.Gen;
        }

        record.setMealPeriodCode(period.getValue());
        // Bedtime, morning and midnight are folded into UNKNOW, so callers that group by period
        // never get those three values from this method.
        if (record.getMealPeriodCode() == (MealPeriod.BedTime.getValue()) ||
                record.getMealPeriodCode() == (MealPeriod.Morning.getValue()) ||
                record.getMealPeriodCode() == (MealPeriod.Midnight.getValue())) {
            record.setMealPeriodCode(MealPeriod.UNKNOW.getValue());
        }

        return record;
    }

    /**** Gen\AC\PC 4种血糖统计代码 ****/
    public HashMap<GlucoseType, LabResult> getGlucoseStats(Date startTime, Date endTime, Context context, boolean isCheckServer) {
        // Groups glucose readings in the range into fasting (AC), post-meal (PC) and general (Gen)
        // results, plus an ALL total. The measure slot that decides the group lives on the
        // RecordEntity, not on the Measurement, so each reading needs a row lookup by id.
        List<Measurement> records = loadRecords(startTime, endTime, isCheckServer);
        // Null is returned only when the range has no rows of any kind. A range holding only other
        // measure types returns four empty results with zero averages.
        if (records.size() == 0) return null;

        // Target bounds are read once per call from preferences, with defaults from
        // DefaultThresholds. Each group is judged against its own low/high pair.
        int acTargetLow = (int) PreferencesUtils.getPreference(context, "AC_TARGET_LOW", DefaultThresholds.lowTargetInt);
        int acTargetHigh = (int) PreferencesUtils.getPreference(context, "AC_TARGET_HIGH", DefaultThresholds.highTargetInt);
        int pcTargetLow = (int) PreferencesUtils.getPreference(context, "PC_TARGET_LOW", DefaultThresholds.lowTargetAlias);
        int pcTargetHigh = (int) PreferencesUtils.getPreference(context, "PC_TARGET_HIGH", DefaultThresholds.highTargetAlias);
        int genTargetLow = (int) PreferencesUtils.getPreference(context, "GEN_TARGET_LOW", DefaultThresholds.genTargetLow);
        int genTargetHigh = (int) PreferencesUtils.getPreference(context, "GEN_TARGET_HIGH", DefaultThresholds.genTargetHigh);

        LabResult allResult = new LabResult();
        LabResult acResult = new LabResult();
        LabResult pcResult = new LabResult();
        LabResult genResult = new LabResult();

        // 用于计算标准差
        List<Double> acValues = new ArrayList<>();
        // Raw values are kept per group because the standard deviation can only be taken after the
        // averages are known.
        List<Double> pcValues = new ArrayList<>();
        List<Double> genValues = new ArrayList<>();
        List<Double> allValues = new ArrayList<>();

        // These sums feed the averages. A reading is added to allTotalValue only after its group
        // switch matched, so skipped slots change nothing.
        double allTotalValue = 0;
        double acTotalValue = 0;
        double pcTotalValue = 0;
        double genTotalValue = 0;

        // 计算平均值
        double avg;
        // This count is used only for the log line at the end; the Gen average uses genResult's
        // own total.
        double genTotalCount = 0;
        for (Measurement record : records) {
            MeasureType tempMeasureType;
            if (record instanceof GlucoseRecord){
                tempMeasureType = ((GlucoseRecord) record).getMeasureType();
            } else {
                tempMeasureType = ((MeasurementRecord) record).getMeasureType();
            }

            // Only glucose readings pass here; every other type is handled by the other stats
            // methods.
            if (tempMeasureType != MeasureType.BG || !(record instanceof GlucoseRecord)) continue;
            // Readings below 20 or above 600 are dropped before the row lookup, so they affect
            // neither counts nor sums.
            if (((GlucoseRecord) record).getValue() < 20
                    || ((GlucoseRecord) record).getValue() > 600) {
                continue;
            }

            // One repository lookup per reading; the row supplies the measure slot used for
            // grouping.
            RecordEntity r = recordQuery.getRecordById(record.getId(), isCheckServer);

            r = applyMealPeriod(r, context);

            int recordType = r.getMeasureSlot();
            int mealPeriod = r.getMealPeriodCode();

            // Slot 0 is general, the even slots 2, 4 and 6 are fasting, and the odd slots 3, 5 and
            // 7 are post-meal. Any other slot, including 1, hits continue, which also skips the
            // ALL sums after the switch.
            switch (recordType) {
                // Gen
                case 0:
                    genTotalCount++;
                    genTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(genTargetLow, genTargetHigh, ((GlucoseRecord) record).getValue(), genResult);
                    genValues.add(((GlucoseRecord) record).getValue());

                    break;
                // 空腹 AC
                case 2:
                case 4:
                case 6:
                    acTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(acTargetLow, acTargetHigh, ((GlucoseRecord) record).getValue(), acResult);
                    acValues.add(((GlucoseRecord) record).getValue());
                    break;
                // 餐后 PC
                case 3:
                case 5:
                case 7:
                    pcTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(pcTargetLow, pcTargetHigh, ((GlucoseRecord) record).getValue(), pcResult);
                    pcValues.add(((GlucoseRecord) record).getValue());
                    break;
                default:
                    continue;
            }
            // Only slots 0 and 2 to 7 reach this point, so the ALL sum and list hold the same
            // readings as the three groups combined.
            allTotalValue += ((GlucoseRecord) record).getValue();
            allValues.add(((GlucoseRecord) record).getValue());
        }

        // 总数
        int allTotalCount = (int) (acResult.getTotalCount() + pcResult.getTotalCount() + genResult.getTotalCount());
        // 低
        int totalLowCount = (int) (acResult.getLowCount() + pcResult.getLowCount() + genResult.getLowCount());
        // 正常
        int totalNormalCount = (int) (acResult.getNormalCount() + pcResult.getNormalCount() + genResult.getNormalCount());
        // 高
        int totalHighCount = (int) (acResult.getHighCount() + pcResult.getHighCount() + genResult.getHighCount());
        // The ALL counts are sums of the group counts, not a separate pass over the readings. Its
        // min and max are not filled here.
        allResult.setTotalCount(allTotalCount);
        allResult.setLowCount(totalLowCount);
        allResult.setNormalCount(totalNormalCount);
        allResult.setHighCount(totalHighCount);

        // Averages are truncated to one decimal. For example, readings 100, 101 and 103 sum to
        // 304, and 304 / 3 = 101.333..., giving 101.3.
        avg = acResult.getTotalCount() > 0 ? truncateRatio(acTotalValue, acResult.getTotalCount(), 1) : 0;
        acResult.setAverage(avg);

        avg = pcResult.getTotalCount() > 0 ? truncateRatio(pcTotalValue, pcResult.getTotalCount(), 1) : 0;
        pcResult.setAverage(avg);

        avg = genResult.getTotalCount() > 0 ? truncateRatio(genTotalValue, genResult.getTotalCount(), 1) : 0;
        genResult.setAverage(avg);

        avg = allTotalCount > 0 ? truncateRatio(allTotalValue, allTotalCount, 1) : 0;
        allResult.setAverage(avg);

        // Computes a population standard deviation (dividing by n, not n - 1) around the truncated
        // average. For readings 100 and 105 the average is 102.5 and each squared gap is 6.25, so
        // the deviation is sqrt(12.5 / 2) = 2.5. Because the mean is truncated first, the result
        // can differ slightly from the deviation around the exact mean.
        double allValuesSum = 0;
        // 计算标准差
        double allAvg = allResult.getAverage();
        for (int i = 0; i < allValues.size(); i++) {
            allValuesSum += Math.pow(allValues.get(i) - allAvg, 2);
        }
        allResult.setStdDev(allTotalCount > 0 ? Math.sqrt(allValuesSum / allTotalCount) : 0);

        // Each group uses the same population formula; an empty group gets 0 instead of a division
        // by zero.
        double acValuesSum = 0;
        double acAvg = acResult.getAverage();
        for (int i = 0; i < acValues.size(); i++) {
            acValuesSum += Math.pow(acValues.get(i) - acAvg, 2);
        }
        acResult.setStdDev(acResult.getTotalCount() > 0 ? Math.sqrt(acValuesSum / acResult.getTotalCount()) : 0);

        double pcValuesSum = 0;
        double pcAvg = pcResult.getAverage();
        for (int i = 0; i < pcValues.size(); i++) {
            pcValuesSum += Math.pow(pcValues.get(i) - pcAvg, 2);
        }
        pcResult.setStdDev(pcResult.getTotalCount() > 0 ? Math.sqrt(pcValuesSum / pcResult.getTotalCount()) : 0);

		
        double genValuesSum = 0;
        double genAvg = genResult.getAverage();
        for (int i = 0; i < genValues.size(); i++) {
            genValuesSum += Math.pow(genValues.get(i) - genAvg, 2);
        }
        genResult.setStdDev(genResult.getTotalCount() > 0 ? Math.sqrt(genValuesSum / genResult.getTotalCount()) : 0);
		
        // These lines are diagnostic output only; nothing reads the logged values back.
        Log.e("allTotalCount", String.valueOf(allTotalCount));
        Log.e("genTotaCount", String.valueOf(genTotalCount));

        // Whenever the range has records, the map holds exactly these four keys.
        HashMap<GlucoseType, LabResult> returnValue = new HashMap<>();
        returnValue.put(GlucoseType.AC, acResult);
        returnValue.put(GlucoseType.PC, pcResult);
        returnValue.put(GlucoseType.GEN, genResult);
        returnValue.put(GlucoseType.ALL, allResult);

        return returnValue;
    }

    // HCT、KT、HB、乳酸、UA、CHOL、TG 统计
    public HashMap<MeasureType, LabResult> getBloodTestStats(Date
                                                                     startTime, Date endTime, Context
                                                                     context, boolean isCheckServer) {
        // Gathers non-glucose lab values in the range into one LabResult per type: HEMATOCRIT, KT,
        // HB, LACTATE, UA, CHOL and TG. Like the glucose method, it returns null only when the
        // range is empty. Each type first drops readings outside a fixed plausibility range, then
        // adds to a running total and classifies the reading. Except for HEMATOCRIT, the
        // thresholds are read from preferences again for every reading.
        List<Measurement> records = loadRecords(startTime, endTime, isCheckServer);
        if (records.size() == 0) return null;

        // Of these unit settings, only uaUnit is read later, to pick the decimals of the UA
        // average.
        String ktUnit = String.valueOf(PreferencesUtils.getPreference(context, "KETONE_UNIT", "1"));
        String uaUnit = String.valueOf(PreferencesUtils.getPreference(context, "UA_UNIT", "0"));
        String cholUnit = String.valueOf(PreferencesUtils.getPreference(context, "CHOL_UNIT", "0"));
        String tgUnit = String.valueOf(PreferencesUtils.getPreference(context, "TG_UNIT", "0"));

        LabResult allResult = new LabResult();
        LabResult ktResult = new LabResult();
        LabResult hbResult = new LabResult();
        LabResult lactateResult = new LabResult();
        LabResult uaResult = new LabResult();
        LabResult cholResult = new LabResult();
        LabResult tgResult = new LabResult();

        // 计算平均值
        double avg;
        double ktTotal = 0;
        double hctTotal = 0;
        double hbTotal = 0;
        double uaTotal = 0;
        double cholTotal = 0;
        double tgTotal = 0;
        double lacTotal = 0;     // 乳酸

        // Set as soon as any kept HB reading carries the NEEDCalculateHB mode; it is handed to
        // hbResult at the end.
        boolean recalculateHb = false;
        for (Measurement record : records) {
            // Glucose readings are skipped here; every other record is cast to MeasurementRecord.
            if (record instanceof GlucoseRecord) continue;
            switch (((MeasurementRecord) record).getMeasureType()) {
                // 三酸甘油酯
                case TG:
                    // TG outside 70 to 600 is dropped, so the later > 0 check always passes for
                    // kept readings.
                    if (((MeasurementRecord) record).getValue() < 70
                            || ((MeasurementRecord) record).getValue() > 600) {
                        continue;
                    }
                    if (((MeasurementRecord) record).getValue() > 0) {
                        tgTotal += (((MeasurementRecord) record).getValue());
                        // A low bound of -1 means TG is only ever high or normal, judged against
                        // TG_HIGH.
                        accumulateLowFirst(-1, (float) PreferencesUtils.getPreference(context, "TG_HIGH", DefaultThresholds.oneFiftyFloat),
                                ((MeasurementRecord) record).getValue(), tgResult);
                    }
                    break;
                // 胆固醇
                case CHOL:
                    // CHOL outside 100 to 500 is dropped; only the high bound CHOL_HIGH applies.
                    if (((MeasurementRecord) record).getValue() < 100
                            || ((MeasurementRecord) record).getValue() > 500) {
                        continue;
                    }
                    if (((MeasurementRecord) record).getValue() > 0) {
                        cholTotal += ((MeasurementRecord) record).getValue();
                        accumulateLowFirst(-1, (float) (int) PreferencesUtils.getPreference(context, "CHOL_HIGH", DefaultThresholds.value200),
                                ((MeasurementRecord) record).getValue(), cholResult);
                    }
                    break;
                // 尿酸
                case UA:
                    // UA is range-checked on the raw stored value; anything outside 3 to 20 is
                    // dropped.
                    if (((MeasurementRecord) record).getValue() < 3
                            || ((MeasurementRecord) record).getValue() > 20) {
                        continue;
                    }
                    if (((MeasurementRecord) record).getValue() > 0) {
                        // The sum uses the value formatted in the user's UA unit, with a decimal
                        // comma turned into a point so Double.valueOf can parse it. The
                        // classification that follows still compares the raw stored value against
                        // UA_HIGH.
                        uaTotal += Double.valueOf(GlucoseUtils.formatUa(((MeasurementRecord) record).getValue(), GlucoseUtils.getUaUnit(context), Resources.getSystem()).replace(",", "."));
                        accumulateLowFirst(-1, (float) PreferencesUtils.getPreference(context, "UA_HIGH", DefaultThresholds.eightThreeFloat),
                                ((MeasurementRecord) record).getValue(), uaResult);
                    }
                    break;
                case HEMATOCRIT:
                    // HEMATOCRIT readings outside 0 to 70 are dropped, and so are those whose
                    // source is Invalid.
                    if (((MeasurementRecord) record).getValue() < 0
                            || ((MeasurementRecord) record).getValue() > 70) {
                        continue;
                    }
                    if (((MeasurementRecord) record).getSource() != RecordSource.Invalid) {
                        // HEMATOCRIT results go into allResult, which is returned under the
                        // HEMATOCRIT key. This block sets min and max directly, treating a min of
                        // 0 as unset. accumulateLowFirst then applies the same min/max rule again.
                        if (allResult.getMin() == 0f) {
                            allResult.setMax(((MeasurementRecord) record).getValue());
                            allResult.setMin(((MeasurementRecord) record).getValue());
                        } else if (((MeasurementRecord) record).getValue() > allResult.getMax()) {
                            allResult.setMax(((MeasurementRecord) record).getValue());
                        } else if (((MeasurementRecord) record).getValue() < allResult.getMin()) {
                            allResult.setMin(((MeasurementRecord) record).getValue());
                        }
                        hctTotal += ((MeasurementRecord) record).getValue();
                        // HCT的低点和高点设置为-1
                        accumulateLowFirst(-1f, -1f, ((MeasurementRecord) record).getValue(), allResult);
                    }
                    break;
                case LACTATE:
                    // LACTATE is range-checked and summed after conversion through
                    // GlucoseUtils.ketoneToMmol and kept only between 0.3 and 22. Its
                    // classification, however, uses the raw value against LACTATE_HIGH.
                    if(GlucoseUtils.ketoneToMmol(((MeasurementRecord) record).getValue()) < 0.3
                            || GlucoseUtils.ketoneToMmol(((MeasurementRecord) record).getValue()) > 22) {
                        continue;
                    }
                    if (((MeasurementRecord) record).getValue() > 0) {
                        lacTotal += GlucoseUtils.ketoneToMmol(((MeasurementRecord) record).getValue());
                        accumulateLowFirst(-1, (float) PreferencesUtils.getPreference(context, "LACTATE_HIGH", DefaultThresholds.oneFiveFloat),
                                ((MeasurementRecord) record).getValue(), lactateResult);
                    }
                    break;
                case HB:
                    // The HB bounds are exclusive: a value equal to either sentinel is dropped.
                    if (((MeasurementRecord) record).getValue() <= DefaultThresholds.minSentinel.floatValue()
                            || ((MeasurementRecord) record).getValue() >= DefaultThresholds.maxSentinel.floatValue()) {
                        continue;
                    }
                    // The flag only records that a recalculation is needed; the values are still
                    // summed as stored.
                    if (!recalculateHb && ((MeasurementRecord) record).getHbFlag() == HbCalculationMode.NEEDCalculateHB.getValue()) {
                        recalculateHb = true;
                    }
                    if (((MeasurementRecord) record).getValue() > 0) {
                        hbTotal += ((MeasurementRecord) record).getValue();
                        // HB is the only type here with both a low and a high bound (HB_LOW and
                        // HB_HIGH), so it is the only one that can count low.
                        accumulateLowFirst((float) PreferencesUtils.getPreference(context, "HB_LOW", DefaultThresholds.thirteenFloat),
                                (float) PreferencesUtils.getPreference(context, "HB_HIGH", DefaultThresholds.eighteenFloat),
                                ((MeasurementRecord) record).getValue(), hbResult);
                    }
                    break;
                case KT:
                    // KT is range-checked after conversion with unit code 1, whatever the user's
                    // unit, and kept only between the two DefaultThresholds bounds.
                    if (GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), 1) < DefaultThresholds.unitConversionPoint1.floatValue() || GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), 1) > DefaultThresholds.unitConversionEight.floatValue()) {
                        continue;
                    }
                    // The sum uses the value formatted in the user's ketone unit, with a decimal
                    // comma changed to a point before parsing.
                    ktTotal += Double.valueOf(GlucoseUtils.formatKetone(((MeasurementRecord) record).getValue(), GlucoseUtils.getKetoneUnit(context), Resources.getSystem()).replace(",", "."));
                    float kt_high = (float) PreferencesUtils.getPreference(context, "KT_HIGH", DefaultThresholds.unitConversionPoint6);
                    float kt_high2 = (float) PreferencesUtils.getPreference(context, "KT_HIGH2", 0.0f);

                    double value;
                    String ketoneUnit = String.valueOf(PreferencesUtils.getPreference(context, "KETONE_UNIT", "1"));
                    // KETONE_UNIT "0" maps to unit code 1, and any other setting maps to 0.
                    int unitCode = ketoneUnit.equals("0") ? 1 : 0;
                    // A nonzero KT_HIGH2 replaces KT_HIGH, and the value is converted into the
                    // user's unit for the comparison. Otherwise the value is converted with unit
                    // code 1 to match KT_HIGH.
                    if (kt_high2 != 0) {
                        kt_high = kt_high2;
                        value = GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), unitCode);
                    } else {
                        value = GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), 1);
                    }
                    // A low bound of -1 means KT here only counts high or normal. With a bound of
                    // 0.6, for example, 0.9 is high and 0.4 is normal.
                    accumulateHighFirst(kt_high, -1f, value, ktResult);
                    break;
                default:
                    break;
            }
        }

        // The HEMATOCRIT average is truncated to one decimal.
        avg = allResult.getTotalCount() > 0 ? truncateRatio(hctTotal, allResult.getTotalCount(), 1) : 0;
        allResult.setAverage(avg);

        Log.e("0901", "ktTotal=" + ktTotal);
        Log.e("0901", "ktCount=" + ktResult.getTotalCount());
        // The KT average is rounded, not truncated, to one decimal. For example, a total of 0.4 +
        // 0.7 + 0.9 = 2.0 over 3 readings is 0.666..., reported as 0.7.
        avg = ktResult.getTotalCount() > 0 ? roundRatio(ktTotal, ktResult.getTotalCount(),1) : 0;
        ktResult.setAverage(avg);
        // This value is recomputed only for the log and has no count guard, so with no KT readings
        // it logs 0 / 0, which is NaN.
        Log.e("0901", "ktavg=" + roundRatio(ktTotal, ktResult.getTotalCount(),1));

        // The HB and LACTATE averages are truncated to two decimals, so 13.456 becomes 13.45.
        avg = hbResult.getTotalCount() > 0 ? truncateRatio(hbTotal, hbResult.getTotalCount(), 2) : 0;
        hbResult.setAverage(avg);
        hbResult.setNeedsRecalc(recalculateHb);

        avg = lactateResult.getTotalCount() > 0 ? truncateRatio(lacTotal, lactateResult.getTotalCount(), 2) : 0;
        lactateResult.setAverage(avg);
        Log.e("0901", "lactateTotal=" + lacTotal);

        // 尿酸平均小数点
        int uaDecimal = 0;
        // UA decimals follow the unit setting: "0" gives 1, "1" gives 0, "2" gives 2, and any
        // other value keeps 0.
        if (uaUnit.equals("0")) {
            uaDecimal = 1;
        } else if (uaUnit.equals("1")) {
            uaDecimal = 0;
        } else if (uaUnit.equals("2")) {
            uaDecimal = 2;
        }
        // The UA average is rounded. A total of 19.9 over 3 readings is 6.633..., which becomes
        // 6.6 with 1 decimal or 7 with 0.
        avg = uaResult.getTotalCount() > 0 ? roundRatio(uaTotal, uaResult.getTotalCount(), uaDecimal) : 0;
        uaResult.setAverage(avg);

        // CHOL is truncated to one decimal, and TG further down to two.
        avg = cholResult.getTotalCount() > 0 ? truncateRatio(cholTotal, cholResult.getTotalCount(), 1) : 0;
        cholResult.setAverage(avg);

        avg = tgResult.getTotalCount() > 0 ? truncateRatio(tgTotal, tgResult.getTotalCount(), 2) : 0;
        tgResult.setAverage(avg);

        // All seven keys are present whenever the range has records, even for types with no kept
        // readings.
        HashMap<MeasureType, LabResult> returnValue = new HashMap<>();
        returnValue.put(MeasureType.HEMATOCRIT, allResult);
        returnValue.put(MeasureType.KT, ktResult);
        returnValue.put(MeasureType.HB, hbResult);
        returnValue.put(MeasureType.LACTATE, lactateResult);
        returnValue.put(MeasureType.UA, uaResult);
        returnValue.put(MeasureType.CHOL, cholResult);
        returnValue.put(MeasureType.TG, tgResult);
        return returnValue;
    }

    /**
     * Returns the records in the range, turning each database row into a GlucoseRecord (BG) or a
     * MeasurementRecord (any other type). A null start or end leaves that side open. When
     * isCheckServer is true, the first call fills cachedRecords and later calls filter that list
     * in memory. Otherwise every call queries with the bounds and stores the raw rows in
     * cachedEntities.
     */
    public List<Measurement> loadRecords(Date startTime, Date endTime, boolean isCheckServer) {
        String start = "";
        String end = "";
        // The bounds are held as strings that Long.parseLong reads back and compares with
        // Date.getTime, so DateUtils must return a plain millisecond count. An empty string means
        // no bound.
        if (startTime == null) {
            start = "";
        } else {
            start = DateUtils.startOfDayMillis(startTime);
        }

        if (endTime != null) {
            end = DateUtils.endOfDayMillis(endTime);
        }

        // 多处公用血糖数据，提升性能
        if (cachedRecords.size() == 0 && isCheckServer) {
            // The cache load passes empty strings instead of start and end; later calls then
            // filter the cached list themselves.
            List<RecordEntity> tempRecords = recordDao.queryRecordsSorted("", "", "", isCheckServer, false);
            List<Measurement> tempMeasurements = new ArrayList<>();
            for (RecordEntity record : tempRecords) {
                Measurement measurement;
                // BG rows become GlucoseRecord objects with their test types. Other rows become
                // MeasurementRecord objects carrying source, group, HCT value and HB mode, which
                // getBloodTestStats reads.
                if (record.getMeasureCode() == MeasureType.BG.getCode()) {
                    measurement = new GlucoseRecord();
                    measurement.setId(record.getId());
                    measurement.setDate(new Date(record.getTimestamp()));
                    ((GlucoseRecord) measurement).setValue(record.getValue());
                    ((GlucoseRecord) measurement).setTestType(GlucoseUtils.testTypeFromCode((int) record.getTestCode()));
                    ((GlucoseRecord) measurement).setMeasureType(GlucoseUtils.getMeasureType(record.getMeasureCode()));
                    ((GlucoseRecord) measurement).setPrimaryTest(GlucoseUtils.testTypeFromCode(record.getTestTypeCode()));
                    ((GlucoseRecord) measurement).setSecondaryTest(GlucoseUtils.testTypeFromCode(record.getSecondaryTestCode()));

                } else {
                    measurement = new MeasurementRecord();
                    measurement.setId(record.getId());
                    measurement.setDate(new Date(record.getTimestamp()));
                    ((MeasurementRecord) measurement).setValue(record.getValue());
                    ((MeasurementRecord) measurement).setMeasureType(GlucoseUtils.getMeasureType(record.getMeasureCode()));
                    ((MeasurementRecord) measurement).setPrimaryTest(GlucoseUtils.testTypeFromCode(record.getTestTypeCode()));
                    ((MeasurementRecord) measurement).setSourceCode(record.getSourceCode());
                    ((MeasurementRecord) measurement).setGroupId(record.getGroupId());
                    ((MeasurementRecord) measurement).setHctValue(record.getHctValue());
                    ((MeasurementRecord) measurement).setHbFlag(record.getHbFlag());
                }

                tempMeasurements.add(measurement);
            }
            // The reference is replaced, so code still holding the earlier empty list does not see
            // the loaded data.
            cachedRecords = tempMeasurements;
        }

        // Both bounds are inclusive: a record timed exactly at start or end is kept.
        if (cachedRecords.size() != 0 && isCheckServer) {

            List<Measurement> tempMeasurements = new ArrayList<>();

            for (Measurement measurement : cachedRecords) {
                long time = measurement.getDate().getTime();
                if ((start.isEmpty() || time >= Long.parseLong(start)) && (end.isEmpty() || time <= Long.parseLong(end))) {
                    tempMeasurements.add(measurement);
                }
            }

            return tempMeasurements;
        } else {
            // This direct path runs whenever isCheckServer is false, or when the cache is still
            // empty; the query itself applies the bounds.
            List<RecordEntity> tempRecords = recordDao.queryRecordsSorted("", start, end, isCheckServer, false);
            List<Measurement> tempMeasurements = new ArrayList<>();
            for (RecordEntity record : tempRecords) {
                Measurement measurement;
                if (record.getMeasureCode() == MeasureType.BG.getCode()) {
                    measurement = new GlucoseRecord();
                    measurement.setId(record.getId());
                    measurement.setDate(new Date(record.getTimestamp()));
                    ((GlucoseRecord) measurement).setValue(record.getValue());
                    ((GlucoseRecord) measurement).setTestType(GlucoseUtils.testTypeFromCode((int) record.getTestCode()));
                    ((GlucoseRecord) measurement).setMeasureType(GlucoseUtils.getMeasureType(record.getMeasureCode()));
                    ((GlucoseRecord) measurement).setPrimaryTest(GlucoseUtils.testTypeFromCode(record.getTestTypeCode()));
                    ((GlucoseRecord) measurement).setSecondaryTest(GlucoseUtils.testTypeFromCode(record.getSecondaryTestCode()));

                } else {
                    measurement = new MeasurementRecord();
                    measurement.setId(record.getId());
                    measurement.setDate(new Date(record.getTimestamp()));
                    ((MeasurementRecord) measurement).setValue(record.getValue());
                    ((MeasurementRecord) measurement).setMeasureType(GlucoseUtils.getMeasureType(record.getMeasureCode()));
                    ((MeasurementRecord) measurement).setPrimaryTest(GlucoseUtils.testTypeFromCode(record.getTestTypeCode()));
                    ((MeasurementRecord) measurement).setSourceCode(record.getSourceCode());
                    ((MeasurementRecord) measurement).setGroupId(record.getGroupId());
                    ((MeasurementRecord) measurement).setHctValue(record.getHctValue());
                    ((MeasurementRecord) measurement).setHbFlag(record.getHbFlag());
                }

                tempMeasurements.add(measurement);
            }


            // Only this path updates cachedEntities. The returned measurements are not cached, so
            // the next call queries again.
            cachedEntities = tempRecords;

            return tempMeasurements;
        }
    }



    /**
     * Summarises KT readings only and returns them under the single GlucoseType.ALL key, or
     * returns null when the range has no records. Each kept reading is summed in the user's ketone
     * unit and classified high first, against either the secondary or the primary bound pair.
     */
    public HashMap<GlucoseType, LabResult> getKetoneStats(Date startTime, Date endTime, Context context, boolean isCheckServer) {
        List<Measurement> records = loadRecords(startTime, endTime, isCheckServer);
        if (records.size() == 0) return null;

        // The secondary pair, KT_HIGH2 and KT_LOW2, defaults to 0, and 0 is read as not set.
        float ktHigh = (float) PreferencesUtils.getPreference(context, "KT_HIGH", DefaultThresholds.unitConversionPoint6);
        float ktLow = (float) PreferencesUtils.getPreference(context, "KT_LOW", DefaultThresholds.hctLowFloat);
        float ktHigh2 = (float) PreferencesUtils.getPreference(context, "KT_HIGH2", 0.0f);
        float ktLow2 = (float) PreferencesUtils.getPreference(context, "KT_LOW2", 0.0f);
        String ketoneUnit = String.valueOf(PreferencesUtils.getPreference(context, "KETONE_UNIT", "1"));

        LabResult ktResult = new LabResult();

        double allTotalValue = 0;
        double avg;
        double allTotalCount = 0;

        for (Measurement record : records) {
            MeasureType tempMeasureType;
            if (record instanceof GlucoseRecord) {
                tempMeasureType = ((GlucoseRecord) record).getMeasureType();
            } else {
                tempMeasureType = ((MeasurementRecord) record).getMeasureType();
            }

            // Records with no resolved measure type are skipped, because a switch on a null enum
            // throws.
            if (tempMeasureType == null) continue;
            switch (tempMeasureType) {
                case KT:
                    // The range check uses unit code 1 whatever the user's setting, with the same
                    // bounds as getBloodTestStats.
                    if (GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), 1) > DefaultThresholds.unitConversionEight.floatValue() || GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), 1) < DefaultThresholds.unitConversionPoint1.floatValue()) {
                        continue;
                    }

                    // KETONE_UNIT "0" selects unit code 1 and anything else selects 0; the running
                    // sum is kept in this unit.
                    int unitCode = ketoneUnit.equals("0") ? 1 : 0;
                    allTotalValue += GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), unitCode);
                    Log.e("0901", "kt2=" + GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), unitCode));
                    Log.e("0901", "allTotalValue 2=" + allTotalCount);
                    allTotalCount = allTotalCount + 1;
                    ((MeasurementRecord) record).getValue();

                    double value;
                    float high;
                    float low;
                    // If either secondary bound is nonzero, both secondary bounds apply, with the
                    // value in the user's unit. A set high with an unset low gives low 0, so no
                    // non-negative reading counts low. Otherwise the primary pair applies to the
                    // value in unit code 1.
                    if (ktHigh2 != 0 || ktLow2 != 0) {
                        high = ktHigh2;
                        low = ktLow2;
                        value = GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), unitCode);
                    } else {
                        high = ktHigh;
                        low = ktLow;
                        value = GlucoseUtils.toUnitValue(((MeasurementRecord) record).getValue(), 1);
                    }
                    accumulateHighFirst(high, low, value, ktResult);
                    break;
                default:
                    break;
            }

        }
        // Overwrites the total with the loop count. This equals the total accumulateHighFirst
        // already kept, since both grow once per kept reading.
        ktResult.setTotalCount(allTotalCount);
        ktResult.setLowCount((int) ktResult.getLowCount());
        ktResult.setHighCount((int) ktResult.getHighCount());
        Log.e("0901", "allTotalValue 333=" + allTotalValue);
        Log.e("0901", "allTotalCount 333=" + allTotalCount);

        // The average is rounded to one decimal. For example, 3.0 over 4 readings is 0.75, which
        // becomes 7.5, rounds to 8 and is reported as 0.8.
        avg = allTotalCount > 0 ? roundRatio(allTotalValue, allTotalCount, 1) : 0;
        ktResult.setAverage(avg);
        Log.e("0901", "avg 2=" + avg);

        HashMap<GlucoseType, LabResult> returnValue = new HashMap<>();
        returnValue.put(GlucoseType.ALL, ktResult);

        return returnValue;
    }


    /**
     * Returns a row by id. When cachedRecords is not empty and cloud mode is on, it scans
     * cachedEntities; otherwise it asks the repository. If the scan finds nothing, the repository
     * is asked anyway, so a miss in the cache still yields a lookup.
     */
    public RecordEntity getRecordById(int id, boolean isCloudMode) {
        if (cachedRecords.size() == 0 || !isCloudMode) {
            return recordQuery.getRecordById(id, isCloudMode);
        } else {
            for (RecordEntity record : cachedEntities) {
                if (record.getId() == id) {
                    return record;
                }
            }
        }

        return recordQuery.getRecordById(id, isCloudMode);
    }

    // BG 数据按餐段统计：早餐前、早餐后、午餐前、午餐后、晚餐前、晚餐后、无
    public HashMap<MealPeriod, LabResult> getMealPeriodStats(Date startTime, Date endTime, Context context, boolean isCheckServer) {
        // Works like getGlucoseStats but groups glucose readings by their resolved meal period:
        // general, before and after each of breakfast, lunch and dinner, and unknown, plus an ALL
        // total. Before-meal groups use the AC targets, after-meal groups the PC targets, and Gen
        // the general ones. It returns null only when the range has no records.
        List<Measurement> records = loadRecords(startTime, endTime, isCheckServer);
        if (records.size() == 0) return null;

        int acTargetLow = (int) PreferencesUtils.getPreference(context, "AC_TARGET_LOW", DefaultThresholds.lowTargetInt);
        int acTargetHigh = (int) PreferencesUtils.getPreference(context, "AC_TARGET_HIGH", DefaultThresholds.highTargetInt);
        int pcTargetLow = (int) PreferencesUtils.getPreference(context, "PC_TARGET_LOW", DefaultThresholds.lowTargetAlias);
        int pcTargetHigh = (int) PreferencesUtils.getPreference(context, "PC_TARGET_HIGH", DefaultThresholds.highTargetAlias);
        int genTargetLow = (int) PreferencesUtils.getPreference(context, "GEN_TARGET_LOW", DefaultThresholds.genTargetLow);
        int genTargetHigh = (int) PreferencesUtils.getPreference(context, "GEN_TARGET_HIGH", DefaultThresholds.genTargetHigh);

        LabResult allResult = new LabResult();
        LabResult genResult = new LabResult();
        LabResult breakfastBeforeResult = new LabResult();      // 早餐前
        LabResult breakfastAfterResult = new LabResult();       // 早餐后
        LabResult lunchBeforeResult = new LabResult();          // 午餐前
        LabResult lunchAfterResult = new LabResult();           // 午餐后
        LabResult dinnerBeforeResult = new LabResult();         // 晚餐前
        LabResult dinnerAfterResult = new LabResult();          // 晚餐后
        LabResult unknowResult = new LabResult();               // 无

        // 用于计算标准差
        List<Double> genValues = new ArrayList<>();
        List<Double> allValues = new ArrayList<>();
        List<Double> breakfastBeforeValues = new ArrayList<>();
        List<Double> breakfastAfterValues = new ArrayList<>();
        List<Double> lunchBeforeValues = new ArrayList<>();
        List<Double> lunchAfterValues = new ArrayList<>();
        List<Double> dinnerBeforeValues = new ArrayList<>();
        List<Double> dinnerAfterValues = new ArrayList<>();
        List<Double> unknowValues = new ArrayList<>();

        double allTotalValue = 0;
        double genTotalValue = 0;
        double breakfastBeforeTotalValue = 0;
        double breakfastAfterTotalValue = 0;
        double lunchBeforeTotalValue = 0;
        double lunchAfterTotalValue = 0;
        double dinnerBeforeTotalValue = 0;
        double dinnerAfterTotalValue = 0;


        // 计算平均值
        double avg;
        double genTotalCount = 0;

        for (Measurement record : records) {
            MeasureType tempMeasureType;
            if (record instanceof GlucoseRecord) {
                tempMeasureType = ((GlucoseRecord) record).getMeasureType();
            } else {
                tempMeasureType = ((MeasurementRecord) record).getMeasureType();
            }

            // Uses the same filters as getGlucoseStats: BG readings only, between 20 and 600.
            if (tempMeasureType != MeasureType.BG || !(record instanceof GlucoseRecord)) continue;
            if (((GlucoseRecord) record).getValue() < 20
                    || ((GlucoseRecord) record).getValue() > 600) {
                continue;
            }

            // One repository lookup per reading; the period is then resolved from the row's slot.
            RecordEntity r = recordQuery.getRecordById(record.getId(), isCheckServer);

            r = applyMealPeriod(r, context);

            int recordType = r.getMeasureSlot();
            int mealPeriod = r.getMealPeriodCode();
            // The value is added before the switch, so every reading that passes the filters
            // reaches the ALL sum, whatever period it gets.
            allTotalValue += ((GlucoseRecord) record).getValue();
            switch (MealPeriod.fromValue(mealPeriod)) {
                // 非特殊血糖
                case Gen:
                    genTotalCount++;
                    genTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(genTargetLow, genTargetHigh, ((GlucoseRecord) record).getValue(), genResult);
                    genValues.add(((GlucoseRecord) record).getValue());
                    break;

                case BeforeBreakfast:
                    breakfastBeforeTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(acTargetLow, acTargetHigh, ((GlucoseRecord) record).getValue(), breakfastBeforeResult);
                    breakfastBeforeValues.add(((GlucoseRecord) record).getValue());
                    break;

                case AfterBreakfast:
                    breakfastAfterTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(pcTargetLow, pcTargetHigh, ((GlucoseRecord) record).getValue(), breakfastAfterResult);
                    breakfastAfterValues.add(((GlucoseRecord) record).getValue());
                    break;

                case BeforeLaunch:
                    lunchBeforeTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(acTargetLow, acTargetHigh, ((GlucoseRecord) record).getValue(), lunchBeforeResult);
                    lunchBeforeValues.add(((GlucoseRecord) record).getValue());
                    break;

                case AfterLaunch:
                    lunchAfterTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(pcTargetLow, pcTargetHigh, ((GlucoseRecord) record).getValue(), lunchAfterResult);
                    lunchAfterValues.add(((GlucoseRecord) record).getValue());
                    break;

                case BeforeDinner:
                    dinnerBeforeTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(acTargetLow, acTargetHigh, ((GlucoseRecord) record).getValue(), dinnerBeforeResult);
                    dinnerBeforeValues.add(((GlucoseRecord) record).getValue());
                    break;

                case AfterDinner:
                    dinnerAfterTotalValue += ((GlucoseRecord) record).getValue();
                    accumulateLowFirst(pcTargetLow, pcTargetHigh, ((GlucoseRecord) record).getValue(), dinnerAfterResult);
                    dinnerAfterValues.add(((GlucoseRecord) record).getValue());
                    break;

                // For UNKNOW periods, the target pair is picked from the measure slot: even slots
                // 2, 4 and 6 use AC, odd slots 3, 5 and 7 use PC, and anything else uses the
                // general pair. In this method unknowResult gets counts and min/max, but no
                // running total, average or deviation.
                case UNKNOW:
                    double unkownvalue = ((GlucoseRecord) record).getValue();
                    switch (recordType) {
                        // 空腹 AC
                        case 2:
                        case 4:
                        case 6:
                            accumulateLowFirst(acTargetLow, acTargetHigh, ((GlucoseRecord) record).getValue(), unknowResult);
                            break;
                        // 餐后 PC
                        case 3:
                        case 5:
                        case 7:
                            accumulateLowFirst(pcTargetLow, pcTargetHigh, ((GlucoseRecord) record).getValue(), unknowResult);
                            break;

                        default:
                            accumulateLowFirst(genTargetLow, genTargetHigh, ((GlucoseRecord) record).getValue(), unknowResult);
                    }
                    unknowValues.add(((GlucoseRecord) record).getValue());
                    break;

                // applyMealPeriod rewrites these three periods to UNKNOW before this switch. Any
                // reading landing here still reaches allValues and allTotalValue but adds to no
                // group count.
                case BedTime:
                case Morning:
                case Midnight:
                default:
                    break;
            }
            allValues.add(((GlucoseRecord) record).getValue());
        }

        // 总数
        int allTotalCount = (int) (genResult.getTotalCount()
                + breakfastBeforeResult.getTotalCount()
                + breakfastAfterResult.getTotalCount()
                + lunchBeforeResult.getTotalCount()
                + lunchAfterResult.getTotalCount()
                + dinnerBeforeResult.getTotalCount()
                + dinnerAfterResult.getTotalCount()
                + unknowResult.getTotalCount());
        // 低
        int totalLowCount = (int) (genResult.getLowCount()
                + breakfastBeforeResult.getLowCount()
                + breakfastAfterResult.getLowCount()
                + lunchBeforeResult.getLowCount()
                + lunchAfterResult.getLowCount()
                + dinnerBeforeResult.getLowCount()
                + dinnerAfterResult.getLowCount()
                + unknowResult.getLowCount());
        // 正常
        int totalNormalCount = (int) (genResult.getNormalCount()
                + breakfastBeforeResult.getNormalCount()
                + breakfastAfterResult.getNormalCount()
                + lunchBeforeResult.getNormalCount()
                + lunchAfterResult.getNormalCount()
                + dinnerBeforeResult.getNormalCount()
                + dinnerAfterResult.getNormalCount()
                + unknowResult.getNormalCount());
        // 高
        int totalHighCount = (int) (genResult.getHighCount()
                + breakfastBeforeResult.getHighCount()
                + breakfastAfterResult.getHighCount()
                + lunchBeforeResult.getHighCount()
                + lunchAfterResult.getHighCount()
                + dinnerBeforeResult.getHighCount()
                + dinnerAfterResult.getHighCount()
                + unknowResult.getHighCount());
        // The ALL counts are the sums over all eight groups, including unknown.
        allResult.setTotalCount(allTotalCount);
        allResult.setLowCount(totalLowCount);
        allResult.setNormalCount(totalNormalCount);
        allResult.setHighCount(totalHighCount);

        // Group averages are truncated to one decimal, as in getGlucoseStats.
        avg = breakfastBeforeResult.getTotalCount() > 0 ? truncateRatio(breakfastBeforeTotalValue, breakfastBeforeResult.getTotalCount(), 1) : 0;
        breakfastBeforeResult.setAverage(avg);

        avg = breakfastAfterResult.getTotalCount() > 0 ? truncateRatio(breakfastAfterTotalValue, breakfastAfterResult.getTotalCount(), 1) : 0;
        breakfastAfterResult.setAverage(avg);

        avg = lunchBeforeResult.getTotalCount() > 0 ? truncateRatio(lunchBeforeTotalValue, lunchBeforeResult.getTotalCount(), 1) : 0;
        lunchBeforeResult.setAverage(avg);

        avg = lunchAfterResult.getTotalCount() > 0 ? truncateRatio(lunchAfterTotalValue, lunchAfterResult.getTotalCount(), 1) : 0;
        lunchAfterResult.setAverage(avg);

        avg = dinnerBeforeResult.getTotalCount() > 0 ? truncateRatio(dinnerBeforeTotalValue, dinnerBeforeResult.getTotalCount(), 1) : 0;
        dinnerBeforeResult.setAverage(avg);

        avg = dinnerAfterResult.getTotalCount() > 0 ? truncateRatio(dinnerAfterTotalValue, dinnerAfterResult.getTotalCount(), 1) : 0;
        dinnerAfterResult.setAverage(avg);

        avg = genResult.getTotalCount() > 0 ? truncateRatio(genTotalValue, genResult.getTotalCount(), 1) : 0;
        genResult.setAverage(avg);

        avg = allTotalCount > 0 ? truncateRatio(allTotalValue, allTotalCount, 1) : 0;
        allResult.setAverage(avg);

        // Takes the population deviation around the truncated mean for each group, as in
        // getGlucoseStats; the unknown group gets no deviation here.
        double allValuesSum = 0;
        // 计算标准差
        double allAvg = allResult.getAverage();
        for (int i = 0; i < allValues.size(); i++) {
            allValuesSum += Math.pow(allValues.get(i) - allAvg, 2);
        }
        allResult.setStdDev(allTotalCount > 0 ? Math.sqrt(allValuesSum / allTotalCount) : 0);

        double breakfastBeforeValuesSum = 0;
        double breakfastBeforeAvg = breakfastBeforeResult.getAverage();
        for (int i = 0; i < breakfastBeforeValues.size(); i++) {
            breakfastBeforeValuesSum += Math.pow(breakfastBeforeValues.get(i) - breakfastBeforeAvg, 2);
        }
        breakfastBeforeResult.setStdDev(breakfastBeforeResult.getTotalCount() > 0 ? Math.sqrt(breakfastBeforeValuesSum / breakfastBeforeResult.getTotalCount()) : 0);

        double breakfastAfterValuesSum = 0;
        double breakfastAfterAvg = breakfastAfterResult.getAverage();
        for (int i = 0; i < breakfastAfterValues.size(); i++) {
            breakfastAfterValuesSum += Math.pow(breakfastAfterValues.get(i) - breakfastAfterAvg, 2);
        }
        breakfastAfterResult.setStdDev(breakfastAfterResult.getTotalCount() > 0 ? Math.sqrt(breakfastAfterValuesSum / breakfastAfterResult.getTotalCount()) : 0);

        double lunchBeforeValuesSum = 0;
        double lunchBeforeAvg = lunchBeforeResult.getAverage();
        for (int i = 0; i < lunchBeforeValues.size(); i++) {
            lunchBeforeValuesSum += Math.pow(lunchBeforeValues.get(i) - lunchBeforeAvg, 2);
        }
        lunchBeforeResult.setStdDev(lunchBeforeResult.getTotalCount() > 0 ? Math.sqrt(lunchBeforeValuesSum / lunchBeforeResult.getTotalCount()) : 0);

        double lunchAfterValuesSum = 0;
        double lunchAfterAvg = lunchAfterResult.getAverage();
        for (int i = 0; i < lunchAfterValues.size(); i++) {
            lunchAfterValuesSum += Math.pow(lunchAfterValues.get(i) - lunchAfterAvg, 2);
        }
        lunchAfterResult.setStdDev(lunchAfterResult.getTotalCount() > 0 ? Math.sqrt(lunchAfterValuesSum / lunchAfterResult.getTotalCount()) : 0);

        double dinnerBeforeValuesSum = 0;
        double dinnerBeforeAvg = dinnerBeforeResult.getAverage();
        for (int i = 0; i < dinnerBeforeValues.size(); i++) {
            dinnerBeforeValuesSum += Math.pow(dinnerBeforeValues.get(i) - dinnerBeforeAvg, 2);
        }
        dinnerBeforeResult.setStdDev(dinnerBeforeResult.getTotalCount() > 0 ? Math.sqrt(dinnerBeforeValuesSum / dinnerBeforeResult.getTotalCount()) : 0);

        double dinnerAfterValuesSum = 0;
        double dinnerAfterAvg = dinnerAfterResult.getAverage();
        for (int i = 0; i < dinnerAfterValues.size(); i++) {
            dinnerAfterValuesSum += Math.pow(dinnerAfterValues.get(i) - dinnerAfterAvg, 2);
        }
        dinnerAfterResult.setStdDev(dinnerAfterResult.getTotalCount() > 0 ? Math.sqrt(dinnerAfterValuesSum / dinnerAfterResult.getTotalCount()) : 0);

        double genValuesSum = 0;
        double genAvg = genResult.getAverage();
        for (int i = 0; i < genValues.size(); i++) {
            genValuesSum += Math.pow(genValues.get(i) - genAvg, 2);
        }
        genResult.setStdDev(genResult.getTotalCount() > 0 ? Math.sqrt(genValuesSum / genResult.getTotalCount()) : 0);

        Log.e("allTotalCount", String.valueOf(allTotalCount));
        Log.e("genTotaCount", String.valueOf(genTotalCount));

        // The map holds eight keys. UNKNOW is not among them, so its counts show up only inside
        // ALL.
        HashMap<MealPeriod, LabResult> returnValue = new HashMap<>();
        returnValue.put(MealPeriod.Gen, genResult);
        returnValue.put(MealPeriod.All, allResult);
        returnValue.put(MealPeriod.BeforeBreakfast, breakfastBeforeResult);
        returnValue.put(MealPeriod.AfterBreakfast, breakfastAfterResult);
        returnValue.put(MealPeriod.BeforeLaunch, lunchBeforeResult);
        returnValue.put(MealPeriod.AfterLaunch, lunchAfterResult);
        returnValue.put(MealPeriod.BeforeDinner, dinnerBeforeResult);
        returnValue.put(MealPeriod.AfterDinner, dinnerAfterResult);
        return returnValue;
    }

}
