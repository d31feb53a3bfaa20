/*
 * Holds one reading with every field as a String, and several fields can be set under two names.
 * getKey combines the reading's datetime and type into one identifier. clone gives a shallow copy,
 * and because each field is an immutable String, neither copy can change the other through a
 * field.
 */
package app.interchange.model;

/**
 * A meter reading as exchanged with the server, every field as text.
 */
public class MeterDataRecord implements Cloneable {
    private String type;
    private String datetime;
    private String value1;
    private String value2;
    private String value3;
    private String value5;
    private String rawData;
    private String measureSlot;
    private String dataSysId;
    private String note;

    public String getMeterType() { return type; }
    public void setMeterType(String type) { this.type = type; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDatetime() { return datetime; }
    public void setDatetime(String datetime) { this.datetime = datetime; }
    /**
     * setDatetime and setDateTime differ only in letter case and write the same field.
     */
    public void setDateTime(String datetime) { this.datetime = datetime; }
    public String getValue1() { return value1; }
    public void setValue1(String value1) { this.value1 = value1; }
    public String getValue2() { return value2; }
    public void setValue2(String value2) { this.value2 = value2; }
    public String getValue3() { return value3; }
    public void setValue3(String value3) { this.value3 = value3; }
    public String getValue5() { return value5; }
    public void setValue5(String value5) { this.value5 = value5; }
    public void setFlag(String flag) { this.value5 = flag; }
    public String getRawData() { return rawData; }
    public void setRawData(String rawData) { this.rawData = rawData; }
    public void setSummary(String summary) { this.rawData = summary; }
    public String getMeasureSlot() { return measureSlot; }
    public void setSlot(String slot) { this.measureSlot = slot; }
    public String getDataSysId() { return dataSysId; }
    public void setDataId(String dataId) { this.dataSysId = dataId; }
    public void setNote(String note) { this.note = note; }

    /** Identifies one reading: its time and type. */
    public String getKey() {
        // Plain concatenation turns a null field into the text "null". With datetime "t1" and type
        // "3" the key is "t1_3", with type unset it is "t1_null", and two readings with the same
        // time and type share one key.
        return datetime + "_" + type;
    }

    @Override
    public MeterDataRecord clone() throws CloneNotSupportedException {
        // Implementing Cloneable is what lets Object.clone copy the fields here instead of
        // throwing CloneNotSupportedException.
        return (MeterDataRecord) super.clone();
    }
}
