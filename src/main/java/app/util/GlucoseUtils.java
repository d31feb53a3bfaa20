/*
 * Turns the user's daily schedule and unit preferences into meal-period labels, test-target codes
 * and display strings for glucose and lab values. loadMealTimes reads five "HH:mm" times, and the
 * window methods turn them into start/end millisecond pairs on today's date, shifted by one hour
 * or by the eat interval from getEatTime. getMealPeriod tests a record's time of day against those
 * pairs in a fixed order and takes the first match. The unit getters map a stored "0" to mg/dL,
 * g/dL or percent and other values to the alternatives, and the format methods pair each unit with
 * a factor, a floor or round step and a NumberUtils pattern. The class has no fields, and only
 * checkCalbolusTarget writes a preference.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import model.BgTargetType;
import app.medical.BloodGlucoseUnit;
import app.medical.GlucoseDisplayUnit;
import app.medical.GlucoseUnit;
import app.medical.Hba1cUnit;
import app.medical.HbUnit;
import app.medical.KetoneUnit;
import app.medical.LabUnit;
import app.medical.MealPeriod;
import app.medical.ReminderInterval;
import app.medical.DefaultThresholds;
import app.entity.RecordEntity;
import app.model.MeasureMethod;
import app.measure.MeasureType;

public class GlucoseUtils {

    /* 早餐时段 */

    public static long[] breakfastWindow(Map<String,String> times, ReminderInterval timeUnit) {

        // Returns [start, end] in epoch millis on today's date, from breakfast plus the eat
        // interval to one hour before lunch. With defaults 08:00 and 12:00 and a two-hour
        // interval, that is 10:00 to 11:00.
        long[] arrayOfLong = new long[2];

        long breakfastStart = parseTimeToMillis(times.get("BREAKFAST_TIME"));

        long lunchStart = parseTimeToMillis(times.get("LUNCH_TIME"));

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(breakfastStart);
        // The interval value times 60 is truncated to whole minutes, so a value of 0.5 adds 30
        // minutes and 1.0 adds 60.
        cal.add(Calendar.MINUTE, (int)(timeUnit.getValue() * 60.0F));

        arrayOfLong[0] = cal.getTimeInMillis();

        cal.setTimeInMillis(lunchStart);
        // Adding -1 to HOUR moves the absolute time back one hour, so a 00:30 lunch yields 23:30
        // of the previous day; isInRange compares only the time of day.
        cal.add(Calendar.HOUR, -1);

        arrayOfLong[1] = cal.getTimeInMillis();

        return arrayOfLong;

    }

    /* 晚餐时段 */

    public static long[] dinnerWindow(Map<String,String> times, ReminderInterval timeUnit) {

        // Runs from dinner plus the eat interval to one hour before sleep. Defaults 18:00 and
        // 23:00 with two hours give 20:00 to 22:00, ending where bedtimeWindow begins.
        long[] arrayOfLong = new long[2];

        long dinnerStart = parseTimeToMillis(times.get("DINNER_TIME"));
        long sleepTime = parseTimeToMillis(times.get("SLEEP_TIME"));

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(dinnerStart);
        cal.add(Calendar.MINUTE, (int)(timeUnit.getValue() * 60.0F));

        arrayOfLong[0] = cal.getTimeInMillis();

        cal.setTimeInMillis(sleepTime);
        cal.add(Calendar.HOUR, -1);

        arrayOfLong[1] = cal.getTimeInMillis();

        return arrayOfLong;

    }

    /* 午餐-晚餐区间 */

    public static long[] lunchToDinnerWindow(Map<String,String> times, ReminderInterval timeUnit)
    {

        // Runs from lunch plus the eat interval to one hour before dinner. The defaults give 14:00
        // to 17:00, meeting the start of dinnerAroundWindow.
        long[] arrayOfLong = new long[2];

        long lunchStart = parseTimeToMillis(times.get("LUNCH_TIME"));
        long dinnerStart = parseTimeToMillis(times.get("DINNER_TIME"));

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(lunchStart);
        cal.add(Calendar.MINUTE, (int)(timeUnit.getValue() * 60.0F));

        arrayOfLong[0] = cal.getTimeInMillis();

        cal.setTimeInMillis(dinnerStart);
        cal.add(Calendar.HOUR_OF_DAY, -1);

        // The end comes straight from dinnerStart minus 3,600,000 ms (one hour), not from cal.
        arrayOfLong[1] = dinnerStart - 3600000L;

        return arrayOfLong;

    }

    /* 睡眠时间区间 */

    public static long[] sleepWindow(Map<String,String> times) {

        // Raw sleep and get-up times with no offsets; with the defaults the start (23:00) falls
        // later in the day than the end (07:00).
        long[] arrayOfLong = new long[2];

        arrayOfLong[0] = parseTimeToMillis(times.get("SLEEP_TIME"));
        arrayOfLong[1] = parseTimeToMillis(times.get("GET_UP_TIME"));

        return arrayOfLong;

    }

    /**
     * Night boundaries: sleep time, 23:59, 00:00 and get-up time.
     */
    public static long[] nightWindows(Map<String,String> times) {

        long[] arrayOfLong = new long[4];

        arrayOfLong[0] = parseTimeToMillis(times.get("SLEEP_TIME"));
        // The fixed 23:59 and 00:00 anchors let isInBedTimeRange split an overnight span into an
        // evening part and a morning part.
        arrayOfLong[1] = parseTimeToMillis("23:59");
        arrayOfLong[2] = parseTimeToMillis("00:00");
        arrayOfLong[3] = parseTimeToMillis(times.get("GET_UP_TIME"));

        return arrayOfLong;

    }

    /* 起床-早餐时段 */

    public static long[] getUpToBreakfastWindow(Map<String,String> times, ReminderInterval timeUnit)
    {

        long[] arrayOfLong = new long[2];

        // Runs from get-up until breakfast plus the eat interval. The defaults give 07:00 to
        // 10:00, ending exactly where breakfastWindow starts because isInRange excludes the end.
        long getUpTime = parseTimeToMillis(times.get("GET_UP_TIME"));
        long breakfastStart = parseTimeToMillis(times.get("BREAKFAST_TIME"));

        arrayOfLong[0] = getUpTime;

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(breakfastStart);
        cal.add(Calendar.MINUTE, (int)(timeUnit.getValue() * 60.0F));

        arrayOfLong[1] = cal.getTimeInMillis();

        return arrayOfLong;

    }

    /* 晚餐前1小时至餐后区间 */

    public static long[] dinnerAroundWindow(Map<String,String> times, ReminderInterval timeUnit)
    {

        long[] arrayOfLong = new long[2];

        // Runs from one hour before dinner to dinner plus the eat interval; the defaults give
        // 17:00 to 20:00.
        long dinnerStart = parseTimeToMillis(times.get("DINNER_TIME"));

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(dinnerStart);
        cal.add(Calendar.HOUR, -1);

        arrayOfLong[0] = cal.getTimeInMillis();

        cal.setTimeInMillis(dinnerStart);
        cal.add(Calendar.MINUTE, (int)(timeUnit.getValue() * 60.0F));

        arrayOfLong[1] = cal.getTimeInMillis();

        return arrayOfLong;

    }

    /* 午餐前1小时至餐后区间 */

    public static long[] lunchAroundWindow(Map<String,String> times, ReminderInterval timeUnit)
    {

        long[] arrayOfLong = new long[2];

        // Same shape around lunch: the defaults give 11:00 to 14:00, filling the gap between
        // breakfastWindow's end and lunchToDinnerWindow's start.
        long lunchStart = parseTimeToMillis(times.get("LUNCH_TIME"));

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(lunchStart);
        cal.add(Calendar.HOUR, -1);

        arrayOfLong[0] = cal.getTimeInMillis();

        cal.setTimeInMillis(lunchStart);
        cal.add(Calendar.MINUTE, (int)(timeUnit.getValue() * 60.0F));

        arrayOfLong[1] = cal.getTimeInMillis();

        return arrayOfLong;

    }

    /* 睡眠前1小时区间 */

    public static long[] bedtimeWindow(Map<String,String> times)
    {

        long[] arrayOfLong = new long[2];

        // The hour before sleep: the defaults give 22:00 to 23:00, the slot just before the
        // bed-time range that getMealPeriod checks first.
        long sleepTime = parseTimeToMillis(times.get("SLEEP_TIME"));

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(sleepTime);
        cal.add(Calendar.HOUR, -1);

        arrayOfLong[0] = cal.getTimeInMillis();

        arrayOfLong[1] = sleepTime;

        return arrayOfLong;

    }

    /**
     * Reads the five schedule entries anew on every call and turns each into text with
     * String.valueOf. With these defaults and a two-hour interval, the windows above cover the
     * whole day with no gaps. A map lacking any of these keys makes parseTimeToMillis fail on
     * null.
     */
    public static HashMap<String, String> loadMealTimes(Context ctx) {

        HashMap<String, String> times = new HashMap<>();

        times.put("GET_UP_TIME", String.valueOf(PreferencesUtils.getPreference(ctx, "GET_UP_TIME", "07:00")));
        times.put("BREAKFAST_TIME", String.valueOf(PreferencesUtils.getPreference(ctx, "BREAKFAST_TIME", "08:00")));
        times.put("LUNCH_TIME", String.valueOf(PreferencesUtils.getPreference(ctx, "LUNCH_TIME", "12:00")));
        times.put("DINNER_TIME", String.valueOf(PreferencesUtils.getPreference(ctx, "DINNER_TIME", "18:00")));
        times.put("SLEEP_TIME", String.valueOf(PreferencesUtils.getPreference(ctx, "SLEEP_TIME", "23:00")));

        return times;

    }

    /**
     * Codes without a case, such as 4, 5, 8 or 9, leave the result null, so callers must check for
     * it.
     */
    public static MeasureMethod testTypeFromCode(int code) {

        MeasureMethod measureMethod = null;

        switch (code) {

            case 0:
                measureMethod = MeasureMethod.General;

                break;

            case 1:
                measureMethod = MeasureMethod.AC;

                break;

            case 2:
                measureMethod = MeasureMethod.PC;

                break;

            case 3:
                measureMethod = MeasureMethod.QC;

                break;

            case 6:
                measureMethod = MeasureMethod.HEMATOCRIT;

                break;

            case 7:
                measureMethod = MeasureMethod.KETONE;

                break;

            case 10:
                measureMethod = MeasureMethod.HB;

                break;

            case 11:
                measureMethod = MeasureMethod.UA;

                break;

            case 12:
                measureMethod = MeasureMethod.CHOL;

                break;

            case 13:
                measureMethod = MeasureMethod.LACTATE;

                break;

            case 99:
                measureMethod = MeasureMethod.UNKNOWN;

                break;

        }

        return measureMethod;

    }

    /**
     * Any stored value other than "0", not only "1", selects mmol/L; String.valueOf lets the
     * preference be stored as any type.
     */
    public static BloodGlucoseUnit getCholesterolUnit(Context ctx)
    {

        BloodGlucoseUnit result;

        if (String.valueOf(PreferencesUtils.getPreference(ctx, "CHOL_UNIT", "0")).equals("0"))
        {

            result = BloodGlucoseUnit.mgdL;

        }
        else
        {

            result = BloodGlucoseUnit.mmolL;

        }

        return result;

    }

    /**
     * Expects mg/dL input, which prints as a whole number. mmol/L goes through cholMgToMmol: 200 /
     * 38.665 = 5.17, floored to 5.1, gives "5.1".
     */
    public static String formatCholesterol(double value, BloodGlucoseUnit unit, Resources res)
    {

        String numStr;

        String formatString;

        switch (unit)
        {

            case mgdL:

                numStr = NumberUtils.formatWithPattern(value, formatString = "###");

                break;

            case mmolL:

                double mmolValue;

                mmolValue = cholMgToMmol(value);

                numStr = NumberUtils.formatWithPattern(mmolValue, formatString = "#0.0");

                break;

            default:

                numStr = "";

                break;

        }

        return numStr;

    }

    /* 校正餐-目标血糖处理 */

    public static float checkCalbolusTarget(float target, Context ctx) {

        // Returns target unchanged unless it exactly equals DefaultThresholds.zeroThird. In that
        // case it returns PC_TARGET_HIGH, which must be stored as an Integer or the cast throws
        // ClassCastException, and also saves it under LASTED_CALBOLUS_TARGET_BG.
        float result = target;

        if (target == DefaultThresholds.zeroThird.floatValue()) {

            result = Float.valueOf(((Integer)PreferencesUtils.getPreference(ctx, "PC_TARGET_HIGH", DefaultThresholds.highTargetAlias)).intValue());

            PreferencesUtils.savePreference(ctx, "LASTED_CALBOLUS_TARGET_BG", result);

        }

        return result;

    }

    /**
     * Uses exact float comparisons: only 0.5 and 1.0 map to the shorter intervals, and every other
     * value, such as 1.5 or 0, yields TwoHours.
     */
    public static ReminderInterval eatTimeOfHours(float hours) {

        if (hours == 0.5F) {

            return ReminderInterval.HalfHour;

        }

        if (hours == 1.0F) {

            return ReminderInterval.OneHour;

        }

        return ReminderInterval.TwoHours;

    }

    public static ReminderInterval getEatTime(Context ctx) {

        // The stored EAT_TIME must be a Float for the cast to succeed.
        return eatTimeOfHours(((Float)PreferencesUtils.getPreference(ctx, "EAT_TIME", DefaultThresholds.oneCopyFloat)).floatValue());

    }

    public static GlucoseDisplayUnit getGlucoseUnit(Context ctx) {
        return String.valueOf(PreferencesUtils.getPreference(ctx, "GLUCOSE_UNIT", "0")).equals("0") ? GlucoseDisplayUnit.mgdL : GlucoseDisplayUnit.mmolL;
    }

    /**
     * mmol/L values are floored to one decimal before formatting, so 100 mg/dL becomes 5.555… and
     * then 5.5; mg/dL prints as a whole number.
     */
    public static String formatGlucoseValue(double value, GlucoseDisplayUnit unit, Resources res)
    {

        String numStr;

        String formatString;

        switch (unit)
        {

            case mgdL:

                numStr = NumberUtils.formatWithPattern(value, formatString = "###");

                break;

            case mmolL:

                double mmolValue;

                mmolValue = mgdLToMmolRounded(value);

                numStr = NumberUtils.formatWithPattern(mmolValue, formatString = "#0.0");

                break;

            default:

                numStr = "";

                break;

        }

        return numStr;

    }

    /* 格式化血糖文本（逗号替换为点） */

    public static String formatGlucoseText(double value, GlucoseDisplayUnit unit, Resources res)
    {

        // Shares formatGlucoseValue's conversion and patterns, so both give the same digits; only
        // the separator step at the end differs.
        String numStr;

        String formatString;

        switch (unit)
        {

            case mgdL:

                numStr = NumberUtils.formatWithPattern(value, formatString = "###");

                break;

            case mmolL:

                double mmolValue;

                mmolValue = mgdLToMmolRounded(value);

                numStr = NumberUtils.formatWithPattern(mmolValue, formatString = "#0.0");

                break;

            default:

                numStr = "";

                break;

        }

        return numStr.replace(",", ".");

    }

    public static HbUnit getHbUnit(Context ctx)
    {

        HbUnit result;

        if (String.valueOf(PreferencesUtils.getPreference(ctx, "HB_UNIT", "0")).equals("0"))
        {

            result = HbUnit.gdL;

        }
        else
        {

            result = HbUnit.mmolL;

        }

        return result;

    }

    /**
     * g/dL is printed as given with one decimal. mmol/L multiplies by 0.6206 and floors to two
     * decimals: 14 becomes 8.6884, then 8.68.
     */
    public static String formatHb(double value, HbUnit unit, Resources res)
    {

        String numStr;

        String formatString;

        switch (unit)
        {

            case gdL:

                numStr = NumberUtils.formatWithPattern(value, formatString = "#0.0");

                break;

            case mmolL:

                double flooredValue;

                flooredValue = floorToDecimals(value, 2);

                numStr = NumberUtils.formatWithPattern(flooredValue, formatString = "#0.00");

                break;

            default:

                numStr = "";

                break;

        }

        return numStr;

    }

    /* 血红蛋白单位转换并格式化：g/dL <-> mmol/L */

    public static String convertHb(double value, HbUnit fromUnit, HbUnit toUnit, Resources res)
    {

        // With matching units the value is only formatted: g/dL with "###" as a whole number
        // (unlike formatHb), mmol/L with one decimal. Otherwise, g/dL divides by 0.6206 and rounds
        // to a whole number (8.68 to 13.99 to "14"). mmol/L multiplies by 0.6206 and rounds to a
        // tenth (14 to 8.69 to 8.7).
        String result;

        if (fromUnit.equals(toUnit))
        {

            String formatPattern = "#0.0";

            if (fromUnit == HbUnit.gdL)
            {

                formatPattern = "###";

            }

            double convertedValue = value;

            result = NumberUtils.formatWithPattern(convertedValue, formatPattern);

        }
        else
        {

            String numStr;

            switch (toUnit)
            {

                case gdL:

                    double gdLValue;

                    gdLValue = mgToGdLRounded(value);

                    numStr = NumberUtils.formatWithPattern(gdLValue, "###");

                    break;

                case mmolL:

                    double mmolValue;

                    mmolValue = roundToDecimals(value, 1);

                    numStr = NumberUtils.formatWithPattern(mmolValue, "#0.0");

                    break;

                default:

                    numStr = "";

                    break;

            }

            result = numStr;

        }

        return result;

    }

    public static Hba1cUnit getHba1cUnit(Context ctx)
    {

        Hba1cUnit result;

        if (String.valueOf(PreferencesUtils.getPreference(ctx, "HBA1C_UNIT", "0")).equals("0"))
        {

            result = Hba1cUnit.percent;

        }
        else
        {

            result = Hba1cUnit.mmolL;

        }

        return result;

    }

    /**
     * GlucoseDisplayUnit acts only as a two-way switch here: mmolL means the input is a percentage
     * to convert, and mgdL means print it as given.
     */
    public static String formatHba1c(double value, GlucoseDisplayUnit unit, Resources res)
    {

        String numStr;

        switch (unit)
        {

            case mmolL:

                // Converts and then drops into the mgdL case so both share "#0.0": 7.0 gives (7.0
                // − 2.15) × 10.929 = 53.006, floored to 53.0.
                value = hba1cPercentToMmol(value);

                // falls through to the shared formatting
            case mgdL:

                numStr = NumberUtils.formatWithPattern(value, "#0.0");

                break;

            default:

                numStr = "";

                break;

        }

        return numStr;

    }

    /**
     * percent maps to the mgdL slot (printed unconverted), and any other unit maps to mmolL
     * (converted by hba1cPercentToMmol).
     */
    public static String formatHba1cValue(double value, Hba1cUnit unit, Resources res)
    {

        GlucoseDisplayUnit displayUnit;

        displayUnit = unit == Hba1cUnit.percent ? GlucoseDisplayUnit.mgdL : GlucoseDisplayUnit.mmolL;

        return formatHba1c(value, displayUnit, res);

    }

    /**
     * mg/dL uses index 1 in toUnitValue and every other unit index 0. So 45 gives 15.6 for mg/dL
     * and 1.5 otherwise.
     */
    public static String formatKetone(double value, KetoneUnit unit, Resources res)
    {

        double ketoneValue;

        ketoneValue = toUnitValue(value, unit == KetoneUnit.mgdL ? 1 : 0);

        return NumberUtils.formatWithPatternFloor(ketoneValue, "#0.0");

    }

    /**
     * Returns a pair of BgTargetType codes: QC gives [-1, -1] before anything else runs, General,
     * AC and PC give matching pairs, and every other method keeps [0, 0].
     */
    public static int[] getTestTargets(MeasureMethod measureMethod, long targetTime, Map<String, String> times, ReminderInterval timeUnit) {

        int[] arrayOfInt = new int[2];

        arrayOfInt[0] = 0;
        arrayOfInt[1] = 0;

        if (measureMethod == MeasureMethod.QC) {

            int[] result = new int[2];

            result[0] = -1;
            result[1] = -1;

            return result;

        }

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(targetTime);

        DateUtils.hoursMinutesToMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        // All five keys must be present in times, because parseTimeToMinutes splits each string
        // and a missing key throws NullPointerException.
        long getUpMin = parseTimeToMinutes(times.get("GET_UP_TIME"));
        long breakfastMin = parseTimeToMinutes(times.get("BREAKFAST_TIME"));
        long lunchMin = parseTimeToMinutes(times.get("LUNCH_TIME"));
        long dinnerMin = parseTimeToMinutes(times.get("DINNER_TIME"));
        long sleepMin = parseTimeToMinutes(times.get("SLEEP_TIME"));

        switch (measureMethod) {

            case General:

                arrayOfInt[0] = BgTargetType.Gen.getCode();
                arrayOfInt[1] = BgTargetType.Gen.getCode();

                break;

            case AC:

                arrayOfInt[0] = BgTargetType.BeforeMeal.getCode();
                arrayOfInt[1] = BgTargetType.BeforeMeal.getCode();

                break;

            case PC:

                arrayOfInt[0] = BgTargetType.AfterMeal.getCode();
                arrayOfInt[1] = BgTargetType.AfterMeal.getCode();

                break;

        }

        return arrayOfInt;

    }

    /**
     * Unlike the other getters the default here is "1", so with nothing stored the unit is mmol/L;
     * only "0" selects mg/dL.
     */
    public static KetoneUnit getKetoneUnit(Context ctx) {
        return String.valueOf(PreferencesUtils.getPreference(ctx, "KETONE_UNIT", "1")).equals("0") ? KetoneUnit.mgdL : KetoneUnit.mmolL;
    }

    /**
     * Multiplies by a factor of about 0.34 and floors to one decimal, so 10 gives 3.4.
     */
    public static double scaleBy0_34Floor(double value)
    {

        return Math.floor(value * 0.3400000035762787D * 10.0D) / 10.0D;

    }

    /**
     * mmol/L goes through uaMgdLToMmol, dividing by 1.04 and rounding to a tenth, so 15.6 gives
     * 1.5; the other unit prints the value unchanged.
     */
    public static String formatKetoneValue(double value, KetoneUnit unit, Resources res)
    {

        double convertedValue;

        convertedValue = value;

        if (unit == KetoneUnit.mmolL)
        {

            convertedValue = uaMgdLToMmol(value);

        }

        return NumberUtils.formatWithPattern(convertedValue, "#0.0");

    }

    /**
     * Divides by about 9.008 and floors to one decimal, so 18 gives 1.998, then 1.9.
     */
    public static String formatKetoneAlt(double value, Resources res)
    {

        double mmolValue;

        mmolValue = ketoneToMmol(value);

        return NumberUtils.formatWithPattern(mmolValue, "#0.0");

    }

    public static String formatPlain(double value, Resources res)
    {

        return NumberUtils.formatWithPattern(value, "#0.0");

    }

    /**
     * Any index without a case, including 0 and 1, falls back to BG.
     */
    public static MeasureType getMeasureType(int index) {

        MeasureType measureType = MeasureType.BG;

        switch (index) {

            case 2:

                measureType = MeasureType.BP;

                break;

            case 7:

                measureType = MeasureType.SpO2;

                break;

            case 8:

                measureType = MeasureType.BodyWeight;

                break;

            case 60:

                measureType = MeasureType.Ear;

                break;

            case 61:

                measureType = MeasureType.ForHead;

                break;

            case 90:

                measureType = MeasureType.HEMATOCRIT;

                break;

            case 91:

                measureType = MeasureType.HB;

                break;

            case 92:

                measureType = MeasureType.KT;

                break;

            case 93:

                measureType = MeasureType.LACTATE;

                break;

            case 94:

                measureType = MeasureType.UA;

                break;

            case 95:

                measureType = MeasureType.CHOL;

                break;

            case 96:

                measureType = MeasureType.TG;

                break;

        }

        return measureType;

    }

    /* 根据测量时间判断餐次时段 */

    public static MealPeriod getMealPeriod(RecordEntity record, int decomposeStatus, Context ctx)
    {

        // before and after stay false for statuses outside 2–7, which makes each window below
        // return its default label.
        boolean before = false;
        boolean after = false;

        Map<String, String> times = loadMealTimes(ctx);

        ReminderInterval timeUnit = getEatTime(ctx);

        switch (decomposeStatus) {

            case 3:
            case 5:
            case 7:

                after = true;

                break;

            case 2:
            case 4:
            case 6:
                before = true;
                break;

        }

        // Bed time is tested first, so an overnight time never reaches the meal windows.
        long[] sleepArray = nightWindows(times);

        if (isInBedTimeRange(record.getTime(), sleepArray[0], sleepArray[1], sleepArray[2], sleepArray[3]))
        {

            return MealPeriod.BedTime;

        }

        long[] bfPreArray = getUpToBreakfastWindow(times, timeUnit);

        // In windows that straddle a meal the default is the after-meal label unless before is
        // set. In windows that follow a meal the default is the before-meal label unless after is
        // set. So status 0 gives AfterBreakfast at 08:30 but BeforeBreakfast at 10:30.
        if (isInRange(record.getTime(), bfPreArray[0], bfPreArray[1])) {

            return before ? MealPeriod.BeforeBreakfast : MealPeriod.AfterBreakfast;

        }

        long[] bfArray = breakfastWindow(times, timeUnit);

        if (isInRange(record.getTime(), bfArray[0], bfArray[1]))
        {

            return after ? MealPeriod.AfterBreakfast : MealPeriod.BeforeBreakfast;

        }

        long[] lunchPreArray = lunchAroundWindow(times, timeUnit);

        if (isInRange(record.getTime(), lunchPreArray[0], lunchPreArray[1]))
        {

            return before ? MealPeriod.BeforeLaunch : MealPeriod.AfterLaunch;

        }

        long[] lunchPostArray = lunchToDinnerWindow(times, timeUnit);

        if (isInRange(record.getTime(), lunchPostArray[0], lunchPostArray[1]))
        {

            return after ? MealPeriod.AfterLaunch : MealPeriod.BeforeLaunch;

        }

        long[] dinnerPreArray = dinnerAroundWindow(times, timeUnit);

        if (isInRange(record.getTime(), dinnerPreArray[0], dinnerPreArray[1]))
        {

            return before ? MealPeriod.BeforeDinner : MealPeriod.AfterDinner;

        }

        long[] dinnerPostArray = dinnerWindow(times, timeUnit);

        if (isInRange(record.getTime(), dinnerPostArray[0], dinnerPostArray[1]))
        {

            return after ? MealPeriod.AfterDinner : MealPeriod.BeforeDinner;

        }

        // Reached only for times outside every earlier window; with the defaults that is 22:00 to
        // 23:00.
        long[] midnightArray = bedtimeWindow(times);

        if (isInRange(record.getTime(), midnightArray[0], midnightArray[1]))
        {

            return MealPeriod.Midnight;

        }

        // Reached only when no window matches, for example when custom times leave gaps or make a
        // window end before it starts.
        return MealPeriod.BeforeBreakfast;

    }

    /*
     * 将 "HH:mm" 字符串转换为毫秒时间戳。
     */

    public static long parseTimeToMillis(String time)
    {

        String[] parts;

        // Expects "H:mm" or "HH:mm". Null throws NullPointerException, a string without a colon
        // throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        parts = time.split(":");

        Calendar cal = Calendar.getInstance();

        // The date stays today's and only hour, minute and second are set; Calendar's default
        // lenient mode rolls "24:30" into 00:30 of the next day.
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        cal.set(Calendar.SECOND, 0);

        return cal.getTimeInMillis();

    }

    /* 血红蛋白单位转换：mmol/L -> g/dL */

    public static double toGdLUnit(double value)
    {

        // Divides by 0.6206 without rounding, so 8.6884 gives 14.0.
        return value / 0.6206;

    }

    /**
     * The same division, rounded to the nearest whole number by Math.round.
     */
    public static double mgToGdLRounded(double value)
    {

        return Math.round(value / 0.6206);

    }

    /* 乘以0.6206后向下取整到指定位数 */

    public static double floorToDecimals(double value, int decimals)
    {

        double result;

        double scale;

        // With value 14 and 2 decimals, the scale is 100 and floor(868.84) = 868, giving 8.68.
        scale = Math.pow(10.0D, decimals);

        value = Math.floor(value * 0.6206D * scale);

        result = value / scale;

        return result;

    }

    /* 乘以0.6206后四舍五入到指定位数 */

    public static double roundToDecimals(double value, int decimals)
    {

        double result;

        double scale;

        // With value 14 and 1 decimal, the scale is 10 and round(86.884) = 87, giving 8.7.
        scale = Math.pow(10.0D, decimals);

        value = (double)Math.round(value * 0.6206D * scale);

        result = value / scale;

        return result;

    }

    /**
     * Multiplies by 0.6206 without rounding and undoes toGdLUnit.
     */
    public static double scaleBy0_6206(double value)
    {

        return value * 0.6206;

    }

    /**
     * Parse "HH:mm" into a time-of-day value for time range comparison.
     */

    private static long parseTimeToMinutes(String time)
    {

        String[] parts;

        // Only getTestTargets calls this; the text must contain a colon with integers on both
        // sides.
        parts = time.split(":");

        return DateUtils.hoursMinutesToMillis(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));

    }

    /**
     * Simple range check: isInRange(time, start, end) = start <= time < end
     * Compares the time of day only.
     */

    private static boolean isInRange(long targetTime, long rangeStart, long rangeEnd)
    {

        // Each timestamp is cut down to its hour and minute, so dates and seconds are ignored. A
        // window whose end value is not above its start matches nothing, which is why overnight
        // spans use isInBedTimeRange.
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(targetTime);
        long targetMin = DateUtils.hoursMinutesToMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        cal.setTimeInMillis(rangeStart);
        long startMin = DateUtils.hoursMinutesToMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        cal.setTimeInMillis(rangeEnd);
        long endMin = DateUtils.hoursMinutesToMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        return targetMin >= startMin && targetMin < endMin;

    }

    /**
     * Bed time range check (handles cross-midnight logic):
     * inBed = (sleepStart <= time <= dayEnd) OR (dayStart <= time < wakeUp),
     * or (sleepStart <= time < wakeUp) when sleepStart falls after midnight,
     * where dayEnd=23:59 and dayStart=00:00.
     */

    private static boolean isInBedTimeRange(long targetTime, long sleepStart, long dayEnd,
                                             long dayStart, long wakeUp)
    {

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(targetTime);
        long targetMin = DateUtils.hoursMinutesToMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        cal.setTimeInMillis(sleepStart);
        long sleepStartMin = DateUtils.hoursMinutesToMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        cal.setTimeInMillis(wakeUp);
        long wakeUpMin = DateUtils.hoursMinutesToMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        cal.setTimeInMillis(dayEnd);
        long dayEndMin = DateUtils.hoursMinutesToMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        cal.setTimeInMillis(dayStart);
        long dayStartMin = DateUtils.hoursMinutesToMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        // When sleep comes before wake-up within the day (say 01:00 to 07:00), one half-open range
        // applies. Otherwise the range wraps: defaults 23:00 and 07:00 accept 23:30 through the
        // first test below and 06:59 through the second, but not 07:00.
        if (sleepStartMin < wakeUpMin) return targetMin >= sleepStartMin && targetMin < wakeUpMin;
        // dayEnd is inclusive, so 23:59 itself counts as bed time.
        if (targetMin >= sleepStartMin && targetMin <= dayEndMin) return true;
        if (targetMin >= dayStartMin && targetMin < wakeUpMin) return true;

        return false;

    }

    public static double mgdLToMmolRounded(double mgdL)
    {

        // Divides by 18 and floors to one decimal, so 126 gives 7.0 and 100 gives 5.5.
        return Math.floor((mgdL / 18.0D) * 10.0F) / 10.0F;

    }

    /**
     * Uses 18.016 with no rounding, so 180.16 gives 10.0.
     */
    public static double mgdLToMmol(double value)
    {

        return value / 18.016;

    }

    /**
     * Multiplies by 18 and floors to one decimal, so 5.5 gives 99.0.
     */
    public static double mmolToMgdLFloor(double value)
    {

        double result;

        result = Math.floor(value * 18.0D * 10.0F) / 10.0F;

        return result;

    }

    /**
     * mg/dL floors to a whole number and mmol/L to hundredths in float math, so 1.239 gives 1.23;
     * any other unit returns 0.
     */
    public static float floorTgValue(GlucoseUnit unit, float value)
    {

        float result;

        switch (unit)
        {

            case mgdL:

                result = (float)Math.floor(value);

                break;

            case mmolL:

                result = (float)Math.floor(value * 100.0F) / 100.0F;

                break;

            default:

                result = 0.0F;

                break;

        }

        return result;

    }

    public static GlucoseUnit getTgUnit(Context ctx)
    {

        GlucoseUnit result;

        if (String.valueOf(PreferencesUtils.getPreference(ctx, "TG_UNIT", "0")).equals("0"))
        {

            result = GlucoseUnit.mgdL;

        }
        else
        {

            result = GlucoseUnit.mmolL;

        }

        return result;

    }

    /* 血红蛋白单位转换：g/dL <-> mmol/L */

    public static double convertHbUnit(HbUnit fromUnit, HbUnit toUnit, double value)
    {

        // Unlike convertHb this returns raw values without rounding: to g/dL divides by 0.6206,
        // and any other differing target multiplies by it.
        double result;

        if (fromUnit == toUnit)
        {

            result = value;

        }
        else if (toUnit == HbUnit.gdL)
        {

            result = toGdLUnit(value);

        }
        else
        {

            result = scaleBy0_6206(value);

        }

        return result;

    }

    /**
     * mmol/L divides by 88.574 and floors to two decimals, so 150 gives 1.6935, then 1.69; mg/dL
     * prints as a whole number.
     */
    public static String formatTgValue(double value, GlucoseUnit unit, Resources res)
    {

        String result;

        String format;

        String numStr;

        switch (unit)
        {

            case mgdL:

                numStr = NumberUtils.formatWithPattern(value, format = "###");

                result = numStr;

                break;

            case mmolL:

                double mmolValue;

                mmolValue = umolToMmolFloor(value);

                numStr = NumberUtils.formatWithPattern(mmolValue, format = "#0.00");

                result = numStr;

                break;

            default:

                result = "";

                break;

        }

        return result;

    }

    /**
     * Subtracts 2.15, multiplies by 10.929 and floors to one decimal, so 7.0 gives 53.0 and 6.5
     * gives 47.5.
     */
    public static double hba1cPercentToMmol(double value)
    {

        return Math.floor((value - 2.15D) * 10.929D * 10.0F) / 10.0F;

    }

    /**
     * Unlike formatTgValue nothing is converted; the mmol/L case expects the value already in that
     * unit and only shows two decimals.
     */
    public static String formatTgPlain(double value, GlucoseUnit unit, Resources res)
    {

        String result;

        String format;

        String numStr;

        switch (unit)
        {

            case mgdL:

                numStr = NumberUtils.formatWithPattern(value, format = "###");

                result = numStr;

                break;

            case mmolL:

                numStr = NumberUtils.formatWithPattern(value, format = "#0.00");

                result = numStr;

                break;

            default:

                result = "";

                break;

        }

        return result;

    }

    /**
     * The chain reduces to rounding 100 × value / 104 and dividing by 10. So 15.6 gives 15, then
     * 1.5, undoing the ×10.4 step of roundUaValue.
     */
    public static double uaMgdLToMmol(double mgdL)
    {

        return Math.round(mgdL * 10.0D * 10.0D / 104.0D / 10.0D * 10.0D) / 10.0D;

    }

    /**
     * Three-way: "0" selects mg/dL, "1" µmol/L, and any other value mmol/L.
     */
    public static LabUnit getUaUnit(Context ctx)
    {

        LabUnit result;

        String unitStr;

        unitStr = String.valueOf(PreferencesUtils.getPreference(ctx, "UA_UNIT", "0"));

        if (unitStr.equals("0"))
        {

            result = LabUnit.mgdL;

        }
        else if (unitStr.equals("1"))
        {

            result = LabUnit.µmolL;

        }
        else
        {

            result = LabUnit.mmolL;

        }

        return result;

    }

    /**
     * Truncates twice through int, so 1.5 becomes 15, then 156, then 15.6; input digits beyond a
     * tenth are dropped, not rounded.
     */
    public static double roundUaValue(double value)
    {

        int step1;

        step1 = (int)(value * 10.0D);

        step1 = (int)(step1 * 104.0D / 10.0D);

        return step1 / 10.0D;

    }

    /**
     * mg/dL prints the value as given. µmol/L multiplies by 59.48 (6.0 gives 356.88) with pattern
     * "##". mmol/L multiplies by 59.48/1000 (6.0 gives 0.35688) with "#0.00".
     */
    public static String formatUa(double value, LabUnit unit, Resources res)
    {

        String numStr;

        switch (unit)
        {

            case mgdL:

                numStr = NumberUtils.formatWithPattern(value, "#0.0");

                break;
            case µmolL:

                double umolValue;

                umolValue = mmolToUa(value);

                numStr = NumberUtils.formatWithPatternFloor(umolValue, "##");

                break;

            case mmolL:

                double mmolValue;

                mmolValue = uaUmolToMmol(value);

                numStr = NumberUtils.formatWithPattern(mmolValue, "#0.00");

                break;

            default:

                numStr = "";

                break;

        }

        return numStr;

    }

    /**
     * Divides by 10.4 and rounds to one decimal, so 156 gives 15.0.
     */
    public static double roundCholesterolTenth(double value)
    {

        return Math.round((value / 10.4D) * 10.0D) / 10.0D;

    }

    /**
     * Same conversions and patterns as formatUa.
     */
    public static String formatUaPlain(double value, LabUnit unit, Resources res)
    {

        String result;

        String format;

        String numStr;

        switch (unit)
        {

            case mgdL:

                numStr = NumberUtils.formatWithPattern(value, format = "#0.0");

                result = numStr;

                break;

            case µmolL:

                result = NumberUtils.formatWithPatternFloor(mmolToUa(value), "##");

                break;

            case mmolL:

                value = uaUmolToMmol(value);

                numStr = NumberUtils.formatWithPattern(value, format = "#0.00");

                result = numStr;

                break;

            default:

                result = "";

                break;

        }

        return result;

    }

    /**
     * Truncates value/30 × 10 to int, then for index 1 scales by 10.4 with a second truncation. So
     * 45 gives 15, then 1.5, or with index 1, 156, then 15.6; truncation moves negatives toward
     * zero.
     */
    public static double toUnitValue(double value, int unitIndex)
    {

        int scaledValue;

        scaledValue = (int)(value / 30.0D * 10.0D);

        if (unitIndex == 1)
        {

            scaledValue = (int)(scaledValue * 104.0D / 10.0D);

        }

        return scaledValue / 10.0D;

    }

    public static double ketoneToMmol(double value) {

        return Math.floor(value / 9.008000373840332D * 10.0F) / 10.0F;

    }

    /**
     * Divides by 38.665 and floors to a tenth, so 200 gives 5.1.
     */
    public static double cholMgToMmol(double value) {

        return Math.floor(value / 38.665D * 10.0F) / 10.0F;

    }

    /**
     * Multiplies by 38.665 and floors to a whole number, since the ×1 and ÷1 change nothing; 5.2
     * gives 201.
     */
    public static double cholMmolToMg(double value) {

        return Math.floor(value * 38.665D * 1.0F) / 1.0F;

    }

    /**
     * mmolToUmol and umolToMmol invert each other with factor 88.574 and no rounding.
     */
    public static double mmolToUmol(double value) {

        return value * 88.574D;

    }

    public static double umolToMmolFloor(double value) {

        return Math.floor(value / 88.574D * 100.0F) / 100.0F;

    }

    public static double umolToMmol(double value) {

        return value / 88.574D;

    }

    /**
     * uaUmolToMmol and uaMgToMmol invert each other: 6.0 gives 0.35688, and 0.35688 gives back
     * 6.0.
     */
    public static double uaUmolToMmol(double uaValue) {

        return uaValue * 59.48D / 1000.0D;

    }

    /**
     * mmolToUa and uaToMmol are inverses with factor 59.48.
     */
    public static double mmolToUa(double mmolValue) {

        return mmolValue * 59.48D;

    }

    public static double uaToMmol(double uaValue) {

        return uaValue / 59.48D;

    }

    public static double uaMgToMmol(double uaValue) {

        return uaToMmol(uaValue * 1000.0D);

    }

    /* 以所选单位格式化整数血糖目标值 */
    public static String formatGlucoseInt(int value, BloodGlucoseUnit unit, Resources res)
    {

        // Only BloodGlucoseUnit.mmolL selects mmol/L, and any other value, null included, formats
        // as mg/dL; the int widens to double, so 126 shows as "7.0" in mmol/L.
        return formatGlucoseValue(value, unit == BloodGlucoseUnit.mmolL ? GlucoseDisplayUnit.mmolL : GlucoseDisplayUnit.mgdL, res);

    }

    /* 酮体值四舍五入到一位小数 */
    public static double roundKetoneValue(float value)
    {

        // The float is widened to double before scaling, then Math.round rounds halves upward, so
        // 1.25 gives 1.3.
        return Math.round(value * 10.0D) / 10.0D;

    }

}
