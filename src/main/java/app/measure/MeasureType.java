package app.measure;

/**
 * Measure type of a local record, coded as the medical_record.m_type column.
 * (The server's type codes are app.medical.MeasureType.)
 */
public enum MeasureType {
    BG(1),
    BP(2),
    SpO2(7),
    BodyWeight(8),
    Ear(60),
    ForHead(61),
    HEMATOCRIT(90),
    HB(91),
    KT(92),
    LACTATE(93),
    UA(94),
    CHOL(95),
    TG(96);

    private final int code;

    MeasureType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }
}
