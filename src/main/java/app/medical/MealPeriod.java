package app.medical;

/**
 * Meal period of a glucose reading. Gen and the before/after meal periods
 * carry the measure slot codes of medical_record.measure_slot.
 */
public enum MealPeriod {
    Gen(0),
    All(1),
    BeforeBreakfast(2),
    AfterBreakfast(3),
    BeforeLaunch(4),
    AfterLaunch(5),
    BeforeDinner(6),
    AfterDinner(7),
    BedTime(8),
    Morning(9),
    Midnight(10),
    UNKNOW(11);

    private final int value;

    MealPeriod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MealPeriod fromValue(int value) {
        for (MealPeriod period : values()) {
            if (period.value == value) {
                return period;
            }
        }
        return UNKNOW;
    }
}
