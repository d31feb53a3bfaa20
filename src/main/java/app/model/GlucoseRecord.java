/*
 * Keeps the glucose value in the value field inherited from Measurement, so getValue,
 * getGlucoseValue and getGlucose always agree. The meal tag is held as a MeasureMethod, which can
 * be written through setMeasureMethod or setTestType. Event type and secondary test are stored but
 * only have setters here.
 */
package app.model;

import java.util.Date;


/**
 * A blood glucose reading (m_type 1).
 */
public class GlucoseRecord extends Measurement {
    private MeasureMethod measureMethod;
    private MeasureMethod eventType;
    private MeasureMethod secondaryTest;
    private int period;

    public double getGlucoseValue() {
        return value;
    }

    /**
     * Writes the inherited value field, so setValue and this setter replace each other.
     */
    public void setGlucoseValue(double value) {
        this.value = value;
    }

    public double getGlucose() {
        return value;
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

    /**
     * Writes the same field as setMeasureMethod, which getMealType then returns.
     */
    public void setTestType(MeasureMethod measureMethod) {
        this.measureMethod = measureMethod;
    }

    public void setEventType(MeasureMethod eventType) {
        this.eventType = eventType;
    }

    public void setSecondaryTest(MeasureMethod secondaryTest) {
        this.secondaryTest = secondaryTest;
    }

    /**
     * Delegates to the inherited getDate, so it is null until setDate is called.
     */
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
