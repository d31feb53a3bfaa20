/*
 * Carries one record from its database row into an upload request. Boxed fields can hold null for
 * columns that are absent, and several fields have more than one getter or setter name. The int,
 * long and float getters unbox their field, so each one throws NullPointerException if its field
 * was never set; this covers getLocalId, getDataType, getMeasureTime, getMealType, getMeasureFlag,
 * getSyncStatus and getPrimaryValue.
 */
package app.interchange.model;

/**
 * A medical_record row (joined with its meter profile) prepared for upload.
 */
public class HealthEntry {
    private Integer id;
    private Integer type;            // m_type, rewritten to the server's type code before upload
    private Long datetime;
    private float value1;
    private float value2;
    private float value3;
    private Integer value4;          // measure method (meal tag)
    private Integer value5;          // HbCalculationMode / PrimaryFlag
    private Integer measureSlot;
    private String deviceType;
    private String deviceId;
    private Integer recStatus;
    private String dataSysId;
    private Integer extensionId;
    private String content;
    private Float value1Backup;      // -1 or the Hb derived from the hematocrit, x10
    private int resultType;
    private int valueResult;
    /**
     * The three mark strings start empty, not null, and have no setters here, so their getters
     * return empty strings.
     */
    private String markExercise = "";
    private String markSick = "";
    private String markMental = "";

    public void setId(Integer id) { this.id = id; }
    public int getLocalId() { return id; }
    public void setType(Integer type) { this.type = type; }
    public int getDataType() { return type; }
    /**
     * Boxes the int into the same type field that setType fills.
     */
    public void setDataType(int type) { this.type = type; }
    public void setDatetime(Long datetime) { this.datetime = datetime; }
    public long getMeasureTime() { return datetime; }
    public void setValue1(float value1) { this.value1 = value1; }
    /**
     * value1, value2 and value3 are read as getMeasureBg, getMeasureKton and getMeasureHb, and
     * setMeasureBg is another name for setValue1.
     */
    public float getMeasureBg() { return value1; }
    public void setMeasureBg(float value1) { this.value1 = value1; }
    public void setValue2(float value2) { this.value2 = value2; }
    public float getMeasureKton() { return value2; }
    public void setValue3(float value3) { this.value3 = value3; }
    public float getMeasureHb() { return value3; }
    public void setValue4(Integer value4) { this.value4 = value4; }
    public int getMealType() { return value4; }
    public void setValue5(Integer value5) { this.value5 = value5; }
    public int getMeasureFlag() { return value5; }
    public void setMeasureFlag(int value5) { this.value5 = value5; }
    public void setMeasureSlot(Integer measureSlot) { this.measureSlot = measureSlot; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setRecStatus(Integer recStatus) { this.recStatus = recStatus; }
    public int getSyncStatus() { return recStatus; }
    public void setDataSysId(String dataSysId) { this.dataSysId = dataSysId; }
    public String getSysId() { return dataSysId; }
    public void setExtensionId(Integer extensionId) { this.extensionId = extensionId; }
    public void setContent(String content) { this.content = content; }
    public void setValue1Backup(Float value1Backup) { this.value1Backup = value1Backup; }
    /**
     * getPrimaryValue and setPrimaryValue share value1Backup with setValue1Backup, so a stored -1
     * reads back as -1.0f.
     */
    public float getPrimaryValue() { return value1Backup; }
    public void setPrimaryValue(float value) { this.value1Backup = value; }
    public int getResultType() { return resultType; }
    public void setValueResult(int valueResult) { this.valueResult = valueResult; }
    public String getMarkExercise() { return markExercise; }
    public String getMarkSick() { return markSick; }
    public String getMarkMental() { return markMental; }
}
