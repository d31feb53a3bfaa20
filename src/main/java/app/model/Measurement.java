/*
 * Forms the shared base for reading types. The reading lives in the protected value field, which
 * subclasses read under their own names, and the subclasses also read markType. Several fields,
 * such as the device serial, timestamps, user id, display name, tag type and primary test, only
 * have setters here. clone relies on Object.clone, so the copy is shallow.
 */
package app.model;

import java.util.Date;

import app.measure.MeasureType;

/**
 * A reading read back from medical_record, base of the typed records.
 */
public class Measurement implements Cloneable {
    private int id;
    private Date date;
    private String deviceSerial;
    private long createTime;
    private long updateTime;
    private String userId;
    private String notes;
    private int uploadStatus;
    private double resultValue;
    private String displayName;
    private int tagType;
    /**
     * Protected so that GlucoseRecord and MeasurementRecord can expose it through their own
     * getters.
     */
    protected double value;
    private MeasureType measureType;
    /**
     * Has only a setter here; MeasurementRecord returns it from getMeasureMethod.
     */
    protected MeasureMethod markType;
    private MeasureMethod primaryTest;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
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

    public void setMarkType(MeasureMethod markType) {
        this.markType = markType;
    }

    public void setPrimaryTest(MeasureMethod primaryTest) {
        this.primaryTest = primaryTest;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Null until setDate is called.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getMeasuredAt() {
        return date;
    }

    public Date getMeasureDate() {
        return date;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNotes() {
        return notes;
    }

    public String getNote() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    /**
     * Kept apart from value, but MeasurementRecord overrides this getter to return value.
     */
    public double getResultValue() {
        return resultValue;
    }

    public void setResultValue(double resultValue) {
        this.resultValue = resultValue;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTagType(int tagType) {
        this.tagType = tagType;
    }

    /**
     * Shallow copy, so the clone shares the same Date object and a setTime on one changes both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
