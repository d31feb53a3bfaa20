package app.model;

/**
 * Meal tag or analyte of a meter reading. The code is the one stored in the record's method
 * column (GlucoseUtils.testTypeFromCode reads it back).
 */
public enum MeasureMethod {
    General(0),
    AC(1),
    PC(2),
    QC(3),
    HEMATOCRIT(6),
    KETONE(7),
    HB(10),
    UA(11),
    CHOL(12),
    LACTATE(13),
    TG(14),
    UNKNOWN(99);

    private final int code;

    MeasureMethod(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }
}
