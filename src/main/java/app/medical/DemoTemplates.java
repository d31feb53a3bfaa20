package app.medical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.model.CalbolusRecord;

/**
 * Fixed data of the demo mode and of the charts' edit mode: a 30-day template of
 * glucose readings (day 1..30, time, mg/dL value, meal tag), the diary plans of each
 * template day, and the y-axis label sets of the charts (top label first).
 */
public class DemoTemplates {

    /** Template day (1..30) of each reading, ascending: four readings a day. */
    public static final int[] days = new int[120];

    /** Glucose value in mg/dL of each reading. */
    public static final int[] values = {
            111, 144, 120, 178, 76, 79, 230, 163, 82, 171, 144, 102, 134, 97, 129,
            106, 125, 178, 78, 125, 81, 140, 179, 102, 175, 197, 85, 123, 150, 150,
            199, 102, 143, 230, 76, 123, 75, 141, 142, 132, 123, 143, 139, 110, 143,
            109, 196, 199, 157, 148, 83, 169, 143, 151, 149, 142, 82, 195, 161, 103,
            142, 77, 204, 121, 133, 212, 138, 149, 169, 110, 242, 153, 116, 163, 101,
            196, 93, 159, 224, 126, 80, 198, 108, 162, 133, 113, 218, 152, 106, 202,
            79, 110, 135, 123, 146, 191, 113, 144, 132, 148, 75, 155, 134, 192, 141,
            225, 113, 183, 114, 146, 188, 169, 172, 183, 78, 106, 104, 130, 214, 180
    };

    /** Time of each reading, "HH:mm:ss": the times of two days, over and over. */
    public static final String[] times = new String[120];

    /** Meal tag of each reading, likewise. */
    public static final MealTiming[] meals = new MealTiming[120];

    public static final int[] dayOffsets = days;
    public static final MealTiming[] timings = meals;
    public static final int[] DAYS = days;
    public static final String[] TIMES = times;
    public static final int[] VALUES = values;
    public static final MealTiming[] TAGS = meals;

    /** Demo diary plans, stored as they are on each demo day, at their hour and minute. */
    public static final List<CalbolusRecord> records = new ArrayList<>();

    /** Per template day, the first and last (1-based) index of its plans in records. */
    public static final List<int[]> ranges = new ArrayList<>();

    /** Glucose y-axis label sets in mg/dL, top label first. */
    public static final List<String[]> yAxisRanges = Arrays.asList(
            new String[]{"150", "133", "117", "100", "83", "67", "50", "33", "17", "0"},
            new String[]{"250", "222", "194", "167", "139", "111", "83", "56", "28", "0"},
            new String[]{"350", "311", "272", "233", "194", "156", "117", "78", "39", "0"},
            new String[]{"450", "400", "350", "300", "250", "200", "150", "100", "50", "0"},
            new String[]{"600", "533", "467", "400", "333", "267", "200", "133", "67", "0"}
    );
    public static final List<String[]> yAxisLists = yAxisRanges;
    public static final List<String[]> yAxisLabelSets = yAxisRanges;

    /** Ketone y-axis label sets in mmol/L, top label first. */
    public static final List<String[]> KT_Y_LABELS = Arrays.asList(
            new String[]{"2.0", "1.78", "1.56", "1.33", "1.11", "0.89", "0.67", "0.44", "0.22", "0"},
            new String[]{"4.0", "3.56", "3.11", "2.67", "2.22", "1.78", "1.33", "0.89", "0.44", "0"},
            new String[]{"8.0", "7.11", "6.22", "5.33", "4.44", "3.56", "2.67", "1.78", "0.89", "0"}
    );
    public static final List<String[]> yTitles = KT_Y_LABELS;

    static {
        String[] twoDays = {"07:30:00", "10:00:00", "18:40:00", "21:30:00", "07:30:00", "12:15:00", "14:00:00", "21:30:00"};
        MealTiming[] twoDayMeals = {MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN,
                MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN};
        for (int i = 0; i < days.length; i++) {
            days[i] = i / 4 + 1;
            times[i] = twoDays[i % 8];
            meals[i] = twoDayMeals[i % 8];
        }

        // the plans of two days: hour, minute, plan category, intensity, insulin type. Plans of category 2 take
        // dosages 7, 8, 9, 6 in turn; the 8:00 ones carbs 47, 54, 61, 68, 40 in turn; the exercise at 17:30
        // has intensity 2, 1, 3 in turn, for 30, 20, 40 minutes
        int[][] plans = {{7, 50, 2, 0, 1}, {8, 0, 0, 0, 0}, {17, 30, 1, 0, 0}, {7, 50, 2, 0, 0}, {8, 0, 0, 0, 0}};
        String[] dosages = {"7", "8", "9", "6"};
        int[] intensities = {2, 1, 3};
        String[] durations = {"30", "20", "40"};
        int dosed = 0, bolused = 0;
        for (int i = 0; i < 75; i++) {
            int[] plan = plans[i % 5];
            String carbs = "0", duration = "30", dosage = "10";
            int intensity = plan[3];
            if (plan[2] == 2) {
                dosage = dosages[dosed++ % 4];
            } else if (plan[2] == 0) {
                carbs = String.valueOf(40 + 7 * (++bolused % 5));
            } else {
                intensity = intensities[i / 5 % 3];
                duration = durations[i / 5 % 3];
            }
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, plan[0]);
            cal.set(Calendar.MINUTE, plan[1]);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            CalbolusRecord record = new CalbolusRecord();
            record.setTime(cal.getTimeInMillis());
            record.setPhaseII(1);
            record.setPlanCategory(plan[2]);
            record.setIntensity(intensity);
            record.setInsulinType(plan[4]);
            record.setCarbs(carbs);
            record.setDuration(duration);
            record.setDosage(dosage);
            record.setIsDemo(1);
            records.add(record);
        }
        // three plans on the first day of each two, two on the second
        for (int pair = 0; pair < 15; pair++) {
            ranges.add(new int[]{pair * 5 + 1, pair * 5 + 3});
            ranges.add(new int[]{pair * 5 + 4, pair * 5 + 5});
        }
    }
}
