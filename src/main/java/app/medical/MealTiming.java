/*
 * Gives each timing an int code 0 to 5 that equals its ordinal, running from GEN to ALL.
 */
package app.medical;

public enum MealTiming {
    GEN(0),
    AC(1),
    PC(2),
    AM(3),
    PM(4),
    ALL(5);

    private final int value;

    private MealTiming(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
