package app.model;

import app.measure.MeasureType;

/**
 * A reading other than glucose: hematocrit, hemoglobin, ketone, lactate,
 * uric acid, cholesterol or triglyceride.
 */
public class MeasurementRecord extends Measurement {
    private double value;
    private MeasureType measureType;
    private MeasureMethod markType;
    private MeasureMethod primaryTest;
    private double lowerLimit;
    private double upperLimit;
    private RecordSource source;
    private double flagValue;         // value_5: HbCalculationMode / PrimaryFlag
    private String groupId;
    private double hctValue;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getMeasuredValue() {
        return value;
    }

    @Override
    public double getResultValue() {
        return value;
    }

    public double getKetoneValue() {
        return value;
    }

    public MeasureType getMeasureType() {
        return measureType;
    }

    public void setMeasureType(MeasureType measureType) {
        this.measureType = measureType;
    }

    public MeasureType getType() {
        return measureType;
    }

    public MeasureMethod getMeasureMethod() {
        return markType;
    }

    public void setMarkType(MeasureMethod markType) {
        this.markType = markType;
    }

    public void setPrimaryTest(MeasureMethod primaryTest) {
        this.primaryTest = primaryTest;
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

    public void setSourceCode(int code) {
        this.source = RecordSource.fromCode(code);
    }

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

    public int getCalculationMode() {
        return (int) flagValue;
    }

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

    public double getSecondaryValue() {
        return hctValue;
    }
}
