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

    /** Template day (1..30) of each reading, ascending. */
    public static final int[] days = {
            1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4,
            4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8,
            8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11, 12,
            12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 15,
            16, 16, 16, 16, 17, 17, 17, 17, 18, 18, 18, 18, 19, 19, 19,
            19, 20, 20, 20, 20, 21, 21, 21, 21, 22, 22, 22, 22, 23, 23,
            23, 23, 24, 24, 24, 24, 25, 25, 25, 25, 26, 26, 26, 26, 27,
            27, 27, 27, 28, 28, 28, 28, 29, 29, 29, 29, 30, 30, 30, 30
    };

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

    /** Time of each reading, "HH:mm:ss". */
    public static final String[] times = {
            "07:30:00", "10:00:00", "18:40:00", "21:30:00", "07:30:00", "12:15:00",
            "14:00:00", "21:30:00", "07:30:00", "10:00:00", "18:40:00", "21:30:00",
            "07:30:00", "12:15:00", "14:00:00", "21:30:00", "07:30:00", "10:00:00",
            "18:40:00", "21:30:00", "07:30:00", "12:15:00", "14:00:00", "21:30:00",
            "07:30:00", "10:00:00", "18:40:00", "21:30:00", "07:30:00", "12:15:00",
            "14:00:00", "21:30:00", "07:30:00", "10:00:00", "18:40:00", "21:30:00",
            "07:30:00", "12:15:00", "14:00:00", "21:30:00", "07:30:00", "10:00:00",
            "18:40:00", "21:30:00", "07:30:00", "12:15:00", "14:00:00", "21:30:00",
            "07:30:00", "10:00:00", "18:40:00", "21:30:00", "07:30:00", "12:15:00",
            "14:00:00", "21:30:00", "07:30:00", "10:00:00", "18:40:00", "21:30:00",
            "07:30:00", "12:15:00", "14:00:00", "21:30:00", "07:30:00", "10:00:00",
            "18:40:00", "21:30:00", "07:30:00", "12:15:00", "14:00:00", "21:30:00",
            "07:30:00", "10:00:00", "18:40:00", "21:30:00", "07:30:00", "12:15:00",
            "14:00:00", "21:30:00", "07:30:00", "10:00:00", "18:40:00", "21:30:00",
            "07:30:00", "12:15:00", "14:00:00", "21:30:00", "07:30:00", "10:00:00",
            "18:40:00", "21:30:00", "07:30:00", "12:15:00", "14:00:00", "21:30:00",
            "07:30:00", "10:00:00", "18:40:00", "21:30:00", "07:30:00", "12:15:00",
            "14:00:00", "21:30:00", "07:30:00", "10:00:00", "18:40:00", "21:30:00",
            "07:30:00", "12:15:00", "14:00:00", "21:30:00", "07:30:00", "10:00:00",
            "18:40:00", "21:30:00", "07:30:00", "12:15:00", "14:00:00", "21:30:00"
    };

    /** Meal tag of each reading. */
    public static final MealTiming[] meals = {
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN,
            MealTiming.AC, MealTiming.PC, MealTiming.AC, MealTiming.GEN, MealTiming.AC, MealTiming.AC, MealTiming.PC, MealTiming.GEN
    };

    public static final int[] dayOffsets = days;
    public static final MealTiming[] timings = meals;
    public static final int[] DAYS = days;
    public static final String[] TIMES = times;
    public static final int[] VALUES = values;
    public static final MealTiming[] TAGS = meals;

    /** Demo diary plans; only their hour and minute are used. */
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
        // hour, minute, plan category, intensity, insulin type; then carbs, duration, dosage
        int[][] plans = {
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 2, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 1, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 3, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 2, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 1, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 3, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 2, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 1, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 3, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 2, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 1, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 3, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 2, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 1, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0},
            {7, 50, 2, 0, 1},
            {8, 0, 0, 0, 0},
            {17, 30, 1, 3, 0},
            {7, 50, 2, 0, 0},
            {8, 0, 0, 0, 0}
        };
        String[][] texts = {
            {"0", "30", "7"},
            {"47", "30", "10"},
            {"0", "30", "10"},
            {"0", "30", "8"},
            {"54", "30", "10"},
            {"0", "30", "9"},
            {"61", "30", "10"},
            {"0", "20", "10"},
            {"0", "30", "6"},
            {"68", "30", "10"},
            {"0", "30", "7"},
            {"40", "30", "10"},
            {"0", "40", "10"},
            {"0", "30", "8"},
            {"47", "30", "10"},
            {"0", "30", "9"},
            {"54", "30", "10"},
            {"0", "30", "10"},
            {"0", "30", "6"},
            {"61", "30", "10"},
            {"0", "30", "7"},
            {"68", "30", "10"},
            {"0", "20", "10"},
            {"0", "30", "8"},
            {"40", "30", "10"},
            {"0", "30", "9"},
            {"47", "30", "10"},
            {"0", "40", "10"},
            {"0", "30", "6"},
            {"54", "30", "10"},
            {"0", "30", "7"},
            {"61", "30", "10"},
            {"0", "30", "10"},
            {"0", "30", "8"},
            {"68", "30", "10"},
            {"0", "30", "9"},
            {"40", "30", "10"},
            {"0", "20", "10"},
            {"0", "30", "6"},
            {"47", "30", "10"},
            {"0", "30", "7"},
            {"54", "30", "10"},
            {"0", "40", "10"},
            {"0", "30", "8"},
            {"61", "30", "10"},
            {"0", "30", "9"},
            {"68", "30", "10"},
            {"0", "30", "10"},
            {"0", "30", "6"},
            {"40", "30", "10"},
            {"0", "30", "7"},
            {"47", "30", "10"},
            {"0", "20", "10"},
            {"0", "30", "8"},
            {"54", "30", "10"},
            {"0", "30", "9"},
            {"61", "30", "10"},
            {"0", "40", "10"},
            {"0", "30", "6"},
            {"68", "30", "10"},
            {"0", "30", "7"},
            {"40", "30", "10"},
            {"0", "30", "10"},
            {"0", "30", "8"},
            {"47", "30", "10"},
            {"0", "30", "9"},
            {"54", "30", "10"},
            {"0", "20", "10"},
            {"0", "30", "6"},
            {"61", "30", "10"},
            {"0", "30", "7"},
            {"68", "30", "10"},
            {"0", "40", "10"},
            {"0", "30", "8"},
            {"40", "30", "10"}
        };
        for (int i = 0; i < plans.length; i++) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, plans[i][0]);
            cal.set(Calendar.MINUTE, plans[i][1]);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            CalbolusRecord record = new CalbolusRecord();
            record.setTime(cal.getTimeInMillis());
            record.setPhaseII(1);
            record.setPlanCategory(plans[i][2]);
            record.setIntensity(plans[i][3]);
            record.setInsulinType(plans[i][4]);
            record.setCarbs(texts[i][0]);
            record.setDuration(texts[i][1]);
            record.setDosage(texts[i][2]);
            record.setIsDemo(1);
            records.add(record);
        }
        ranges.add(new int[]{1, 3});
        ranges.add(new int[]{4, 5});
        ranges.add(new int[]{6, 8});
        ranges.add(new int[]{9, 10});
        ranges.add(new int[]{11, 13});
        ranges.add(new int[]{14, 15});
        ranges.add(new int[]{16, 18});
        ranges.add(new int[]{19, 20});
        ranges.add(new int[]{21, 23});
        ranges.add(new int[]{24, 25});
        ranges.add(new int[]{26, 28});
        ranges.add(new int[]{29, 30});
        ranges.add(new int[]{31, 33});
        ranges.add(new int[]{34, 35});
        ranges.add(new int[]{36, 38});
        ranges.add(new int[]{39, 40});
        ranges.add(new int[]{41, 43});
        ranges.add(new int[]{44, 45});
        ranges.add(new int[]{46, 48});
        ranges.add(new int[]{49, 50});
        ranges.add(new int[]{51, 53});
        ranges.add(new int[]{54, 55});
        ranges.add(new int[]{56, 58});
        ranges.add(new int[]{59, 60});
        ranges.add(new int[]{61, 63});
        ranges.add(new int[]{64, 65});
        ranges.add(new int[]{66, 68});
        ranges.add(new int[]{69, 70});
        ranges.add(new int[]{71, 73});
        ranges.add(new int[]{74, 75});
    }
}
