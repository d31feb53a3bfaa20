package app.model;

import java.util.Date;

import app.measure.MeasureType;

/**
 * A blood glucose reading (m_type 1).
 */
public class GlucoseRecord extends Measurement {
    private double value;
    private MeasureType measureType;
    private MeasureMethod measureMethod;
    private MeasureMethod markType;
    private MeasureMethod eventType;
    private MeasureMethod primaryTest;
    private MeasureMethod secondaryTest;
    private int period;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getGlucoseValue() {
        return value;
    }

    public void setGlucoseValue(double value) {
        this.value = value;
    }

    public double getGlucose() {
        return value;
    }

    public double getMeasuredValue() {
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
        return measureMethod;
    }

    public void setMeasureMethod(MeasureMethod measureMethod) {
        this.measureMethod = measureMethod;
    }

    public MeasureMethod getMealType() {
        return measureMethod;
    }

    public void setTestType(MeasureMethod measureMethod) {
        this.measureMethod = measureMethod;
    }

    public void setMarkType(MeasureMethod markType) {
        this.markType = markType;
    }

    public void setEventType(MeasureMethod eventType) {
        this.eventType = eventType;
    }

    public void setPrimaryTest(MeasureMethod primaryTest) {
        this.primaryTest = primaryTest;
    }

    public void setSecondaryTest(MeasureMethod secondaryTest) {
        this.secondaryTest = secondaryTest;
    }

    public Date getMeasureTime() {
        return getDate();
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
