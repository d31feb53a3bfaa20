/*
 * Holds one medical_record row in memory as plain fields, with no checks on what is stored. Each
 * column has one field but many accessor names, so a write under any name is seen by reads under
 * every other name for that field. Fields after the "not stored" note have no column and are
 * filled only through their setters. The source code in value8 is turned into a RecordSource by
 * RecordSource.fromCode and stored back from RecordSource.getCode.
 */
package app.entity;

import app.model.RecordSource;

/**
 * One row of the medical_record table. Callers read the same columns under
 * several names; each alias below names the column it stands for.
 */
public class RecordEntity {
    private int id;
    private int type;               // m_type
    private long datetime;          // m_datetime
    private double value1;
    private double value2;
    private double value3;
    private double value4;          // measure method code (QC = 3)
    private double value5;          // HbCalculationMode / PrimaryFlag
    private double value6;          // lower limit
    private double value7;          // upper limit
    private int value8;             // RecordSource code
    private int type1;              // original measure method
    private int type2;              // marker (secondary test type)
    private int measureSlot;        // 0 Gen, 2/4/6 before meal, 3/5/7 after meal
    private int meterProfileId;
    private String rawData;
    private int recStatus;          // 0 new, 1 uploaded, 2 modified
    private int recStatus2;
    private int recDeleted;
    private String dataSysId;
    private String gid;
    private String pid;
    private int isDemo;
    /**
     * Starts at 1 rather than 0, so a record built without setExtensionId or setDataSource still
     * carries 1.
     */
    private int extensionId = 1;
    private String content;         // note

    // not stored
    private int mealPeriodCode;
    private double resultValue;
    private boolean controlFlag;
    private int deviceInfo;
    private int quality;
    private int priority;
    private int eventCode;
    private String deviceSerial;
    private long createTime;
    private long updateTime;
    private String userId;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    // m_type
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    /**
     * getTypeCode, getMeasureTypeCode and getMeasureCode all return the same m_type value as
     * getType, and setMeasureType writes it just as setType does.
     */
    public int getTypeCode() { return type; }
    public int getMeasureTypeCode() { return type; }
    public int getMeasureCode() { return type; }
    public void setMeasureType(int type) { this.type = type; }

    // m_datetime
    public long getDatetime() { return datetime; }
    public void setDatetime(long datetime) { this.datetime = datetime; }
    /**
     * Every time accessor here reads or writes the single datetime field, so setTime,
     * setRecordTime and setDatetime can be used in place of one another.
     */
    public long getTime() { return datetime; }
    public void setTime(long time) { this.datetime = time; }
    public long getTimeMillis() { return datetime; }
    public long getTimestamp() { return datetime; }
    public long getMeasureTime() { return datetime; }
    public long getRecordTime() { return datetime; }
    public void setRecordTime(long time) { this.datetime = time; }
    public long getTimeType() { return datetime; }

    // value_1
    public double getValue1() { return value1; }
    public void setValue1(double value1) { this.value1 = value1; }
    /**
     * getValue and setValue are further names for value1.
     */
    public double getValue() { return value1; }
    public void setValue(double value) { this.value1 = value; }

    // value_2
    public double getValue2() { return value2; }
    public void setValue2(double value2) { this.value2 = value2; }
    /**
     * getSecondValue and getHctValue both return value2 unchanged.
     */
    public double getSecondValue() { return value2; }
    public double getHctValue() { return value2; }

    // value_3
    public double getValue3() { return value3; }
    public void setValue3(double value3) { this.value3 = value3; }
    public double getThirdValue() { return value3; }

    // value_4
    public double getValue4() { return value4; }
    public void setValue4(double value4) { this.value4 = value4; }
    public double getFourthValue() { return value4; }
    public double getTestCode() { return value4; }
    /**
     * setMethod and setMeasureMethod store an int in a double field, so the code is kept exactly.
     * getMeasureMethod casts it back with (int), which drops any fraction written through
     * setValue4: 3.7 comes back as 3. getTestCode returns the double as stored.
     */
    public void setMethod(int method) { this.value4 = method; }
    public int getMeasureMethod() { return (int) value4; }
    public void setMeasureMethod(int method) { this.value4 = method; }

    // value_5
    public double getValue5() { return value5; }
    public void setValue5(double value5) { this.value5 = value5; }
    /**
     * getFlagValue, getHbFlag, getHbCalcMode and getCalcMode all return value5 as stored, and
     * setFlag and setMeal both overwrite it.
     */
    public double getFlagValue() { return value5; }
    public double getHbFlag() { return value5; }
    public double getHbCalcMode() { return value5; }
    public double getCalcMode() { return value5; }
    public void setFlag(double flag) { this.value5 = flag; }
    public void setMeal(int meal) { this.value5 = meal; }

    // value_6, value_7
    public double getValue6() { return value6; }
    public void setValue6(double value6) { this.value6 = value6; }
    /**
     * value6 and value7 each go by three names: getValueN/setValueN, getUnitN/setUnitN and the
     * limit getter.
     */
    public double getUnit6() { return value6; }
    public void setUnit6(double unit6) { this.value6 = unit6; }
    public double getLowerLimit() { return value6; }
    public double getValue7() { return value7; }
    public void setValue7(double value7) { this.value7 = value7; }
    public double getUnit7() { return value7; }
    public void setUnit7(double unit7) { this.value7 = unit7; }
    public double getUpperLimit() { return value7; }

    // value_8
    public void setRawValue8(int value8) { this.value8 = value8; }
    /**
     * value8 is an int, and this only widens it, so 2 comes back as 2.0.
     */
    public double getRawValue8Double() { return value8; }
    public void setSourceCode(int code) { this.value8 = code; }
    public int getSourceCode() { return value8; }
    /**
     * Converts the stored code through RecordSource.fromCode on every call; what a code with no
     * matching source gives is decided there.
     */
    public RecordSource getSource() { return RecordSource.fromCode(value8); }
    /**
     * setSource and setResultStatus both store source.getCode(), so passing a null source throws
     * NullPointerException.
     */
    public void setSource(RecordSource source) { this.value8 = source.getCode(); }
    public void setResultStatus(RecordSource source) { this.value8 = source.getCode(); }

    // type1, type2
    public int getType1() { return type1; }
    public void setType1(int type1) { this.type1 = type1; }
    /**
     * setOriginalMethod and getTestTypeCode both use type1.
     */
    public void setOriginalMethod(int method) { this.type1 = method; }
    public int getTestTypeCode() { return type1; }
    public int getType2() { return type2; }
    public void setType2(int type2) { this.type2 = type2; }
    /**
     * setMarker and getSecondaryTestCode both use type2.
     */
    public void setMarker(int marker) { this.type2 = marker; }
    public int getMarkCode() { return (int) value4; }
    public int getSecondaryTestCode() { return type2; }

    // measure_slot
    public int getMeasureSlot() { return measureSlot; }
    public void setMeasureSlot(int measureSlot) { this.measureSlot = measureSlot; }
    /**
     * getSampleTime, getTagType, getSlotId, setMealTiming and setMealDetail all read or write
     * measureSlot, whose codes are listed at the field.
     */
    public int getSampleTime() { return measureSlot; }
    public int getTagType() { return measureSlot; }
    public int getSlotId() { return measureSlot; }
    public void setMealTiming(int slot) { this.measureSlot = slot; }
    public void setMealDetail(int slot) { this.measureSlot = slot; }

    public int getMeterProfileId() { return meterProfileId; }
    public void setMeterProfileId(int meterProfileId) { this.meterProfileId = meterProfileId; }
    /**
     * Writes the same meterProfileId field as setMeterProfileId.
     */
    public void setMeterId(int meterId) { this.meterProfileId = meterId; }

    // raw_data
    public String getRawData() { return rawData; }
    public void setRawData(String rawData) { this.rawData = rawData; }
    /**
     * Writes rawData, not content. A value set here is therefore returned by getRawData but not by
     * getNotes or getContent.
     */
    public void setNote(String note) { this.rawData = note; }

    // rec_status
    public int getRecStatus() { return recStatus; }
    public void setRecStatus(int recStatus) { this.recStatus = recStatus; }
    /**
     * Upload status, sync state and the synced flag all share recStatus, so the status codes
     * listed at the field apply to each of these setters.
     */
    public int getUploadStatus() { return recStatus; }
    public void setUploadStatus(int status) { this.recStatus = status; }
    public void setSyncState(int state) { this.recStatus = state; }
    public void setSynced(int synced) { this.recStatus = synced; }

    public int getRecStatus2() { return recStatus2; }
    public void setRecStatus2(int recStatus2) { this.recStatus2 = recStatus2; }
    /**
     * Writes recStatus2.
     */
    public void setCalibrated(int calibrated) { this.recStatus2 = calibrated; }

    public int getRecDeleted() { return recDeleted; }
    public void setRecDeleted(int recDeleted) { this.recDeleted = recDeleted; }
    /**
     * Writes recDeleted.
     */
    public void setState(int state) { this.recDeleted = state; }

    public String getDataSysId() { return dataSysId; }
    public void setDataSysId(String dataSysId) { this.dataSysId = dataSysId; }
    public String getGid() { return gid; }
    public void setGid(String gid) { this.gid = gid; }
    /**
     * Another name that reads gid.
     */
    public String getGroupId() { return gid; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }

    public int getIsDemo() { return isDemo; }
    public void setIsDemo(int isDemo) { this.isDemo = isDemo; }
    /**
     * setDemo and setIsDemo write the same isDemo field.
     */
    public void setDemo(int demo) { this.isDemo = demo; }

    public int getExtensionId() { return extensionId; }
    public void setExtensionId(int extensionId) { this.extensionId = extensionId; }
    /**
     * Overwrites extensionId, including its starting value of 1.
     */
    public void setDataSource(int dataSource) { this.extensionId = dataSource; }

    // content
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    /**
     * getNotes, setNotes and getDisplayName all use content, the note column.
     */
    public String getNotes() { return content; }
    public void setNotes(String notes) { this.content = notes; }
    public String getDisplayName() { return content; }

    public int getMealPeriodCode() { return mealPeriodCode; }
    public void setMealPeriodCode(int mealPeriodCode) { this.mealPeriodCode = mealPeriodCode; }
    public double getResultValue() { return resultValue; }
    public void setResultValue(double resultValue) { this.resultValue = resultValue; }
    public void setControlFlag(boolean controlFlag) { this.controlFlag = controlFlag; }
    public void setDeviceInfo(int deviceInfo) { this.deviceInfo = deviceInfo; }
    public void setQuality(int quality) { this.quality = quality; }
    public void setPriority(int priority) { this.priority = priority; }
    /**
     * getEventCode, getDeviceSerial, getCreateTime, getUpdateTime and getUserId have no setter in
     * this class, so they return 0 or null.
     */
    public int getEventCode() { return eventCode; }
    public String getDeviceSerial() { return deviceSerial; }
    public long getCreateTime() { return createTime; }
    public long getUpdateTime() { return updateTime; }
    public String getUserId() { return userId; }

    @Override
    public String toString() {
        // Prints only id, m_type, m_datetime, value_1, measure_slot, isdemo and content, labelled
        // with their column names.
        return "RecordEntity{id=" + id + ", m_type=" + type + ", m_datetime=" + datetime + ", value_1=" + value1
                + ", measure_slot=" + measureSlot + ", isdemo=" + isDemo + ", content=" + content + '}';
    }
}
