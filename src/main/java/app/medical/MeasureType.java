/*
 * Maps each measurement kind to a unique numeric code that getCode returns as a decimal string,
 * for example LDL_C gives "121".
 */
package app.medical;

public enum MeasureType {
    BG(1),
    BP(2),
    Ear(60),
    Forehead(61),
    Axillary(62),
    Rectal(63),
    SpO2(7),
    BodyWeight(8),
    Ketone(11),
    CHOL(12),
    LDL_C(121),
    HDL_C(122),
    UA(13),
    HbA1c(14),
    HB(15),
    HCT(16),
    Lactate(17),
    TG(18),
    PeakFlow(31),
    Nebulizer(32),
    RespiratoryRate(51),
    PainScale(52);

    private final int code;

    MeasureType(int code) {
        this.code = code;
    }

    /**
     * Builds a new string on each call.
     */
    public String getCode() {
        return String.valueOf(code);
    }
}
