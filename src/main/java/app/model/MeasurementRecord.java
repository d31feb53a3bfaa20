/*
 * Stores a non-glucose reading in the inherited value field. The result status is held as a
 * RecordSource, and one double, flagValue, carries either a calculation mode or a primary flag,
 * depending on the reading. A paired hematocrit value is kept beside the main value as the
 * secondary value.
 */
package app.model;


/**
 * A reading other than glucose: hematocrit, hemoglobin, ketone, lactate,
 * uric acid, cholesterol or triglyceride.
 */
public class MeasurementRecord extends Measurement {
    private double lowerLimit;
    private double upperLimit;
    private RecordSource source;
    private double flagValue;         // value_5: HbCalculationMode / PrimaryFlag
    private String groupId;
    private double hctValue;

    /**
     * Returns value rather than the base class's resultValue, so setResultValue has no effect on
     * this getter.
     */
    @Override
    public double getResultValue() {
        return value;
    }

    public double getKetoneValue() {
        return value;
    }

    /**
     * Reads the markType inherited from Measurement, which is set through setMarkType.
     */
    public MeasureMethod getMeasureMethod() {
        return markType;
    }

    public void setLowerLimit(double lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public void setUpperLimit(double upperLimit) {
        this.upperLimit = upperLimit;
    }

    public RecordSource getSource() {
        return source;
    }

    public void setSource(RecordSource source) {
        this.source = source;
    }

    /**
     * Unknown codes become Normal through RecordSource.fromCode, so a code of 9 is stored as
     * Normal.
     */
    public void setSourceCode(int code) {
        this.source = RecordSource.fromCode(code);
    }

    /**
     * setHbFlag writes this same field.
     */
    public void setFlagValue(double flagValue) {
        this.flagValue = flagValue;
    }

    public void setHbFlag(double flagValue) {
        this.flagValue = flagValue;
    }

    public double getHbFlag() {
        return flagValue;
    }

    public double getCalcMode() {
        return flagValue;
    }

    /**
     * Truncates toward zero, so 1.9 gives 1.
     */
    public int getCalculationMode() {
        return (int) flagValue;
    }

    /**
     * Casts the same field as getCalculationMode; 1.0 gives 1, which equals
     * PrimaryFlag.notPrimary's value.
     */
    public int getPrimaryFlag() {
        return (int) flagValue;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setHctValue(double hctValue) {
        this.hctValue = hctValue;
    }

    public double getPrimaryValue() {
        return value;
    }

    /**
     * Returns hctValue, which stays 0 until setHctValue is called.
     */
    public double getSecondaryValue() {
        return hctValue;
    }
}
