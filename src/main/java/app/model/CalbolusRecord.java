/*
 * A plain holder in which each field can be reached under several accessor names, and some fields
 * have more than one setter. For example, setTime, setDate and setDiaryDate all write diaryDate,
 * and setUploaded and setStatus both write recStatus. Nothing is validated, so callers must keep
 * the category codes consistent. Carbs, duration and dosage are kept as strings, while categories,
 * intensity and insulin type are int codes. DemoTemplates fills these records through setTime,
 * setPhaseII(1) and setIsDemo(1).
 */
package app.model;

/**
 * One row of the diary table: a meal, exercise, insulin or medication plan.
 */
public class CalbolusRecord {
    private int id;
    /**
     * Time of the plan in epoch milliseconds, as DemoTemplates fills it from
     * Calendar.getTimeInMillis; date and time share this single value.
     */
    private long diaryDate;
    private int phaseII;
    private int planCategory;      // 0 carbs, 1 exercise, 2 insulin, 3 medication
    /**
     * Kept as text; the demo plans store "0" here for exercise and insulin plans.
     */
    private String carbs;
    private int intensity;
    private String duration;
    /**
     * Kept as text; the demo plans leave "10" here for plans that are not insulin.
     */
    private String dosage;
    private int insulinType;
    /**
     * setUploaded writes this same field, so setUploaded(1) reads back as the uploaded code
     * through getStatus and getSyncStatus.
     */
    private int recStatus;         // 0 new, 1 uploaded, 2 modified
    private String dataSysId;
    private String note;
    private int isDemo;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /**
     * Returns the same id as getId; there is no separate local id.
     */
    public int getLocalId() { return id; }

    public long getDiaryDate() { return diaryDate; }
    public void setDiaryDate(long diaryDate) { this.diaryDate = diaryDate; }
    public long getRecordTime() { return diaryDate; }
    public long getTime() { return diaryDate; }
    public void setTime(long time) { this.diaryDate = time; }
    public long getDate() { return diaryDate; }
    public void setDate(long date) { this.diaryDate = date; }

    public int getPhaseII() { return phaseII; }
    public void setPhaseII(int phaseII) { this.phaseII = phaseII; }

    public int getPlanCategory() { return planCategory; }
    public void setPlanCategory(int planCategory) { this.planCategory = planCategory; }
    /**
     * getRecordType and getType both return planCategory, so compare their results with the 0 to 3
     * codes above.
     */
    public int getRecordType() { return planCategory; }
    public int getType() { return planCategory; }

    public String getCarbs() { return carbs; }
    public void setCarbs(String carbs) { this.carbs = carbs; }
    public String getCarbohydrate() { return carbs; }
    public String getCarbValue() { return carbs; }

    public int getIntensity() { return intensity; }
    public void setIntensity(int intensity) { this.intensity = intensity; }
    /**
     * Both exercise accessors return intensity, which the demo plans set to 1, 2 or 3 for
     * exercise.
     */
    public int getExerciseCode() { return intensity; }
    public int getExerciseType() { return intensity; }

    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getExerciseValue() { return duration; }

    public String getDosage() { return dosage; }
    public void setDosage(String dosage) { this.dosage = dosage; }
    public String getInsulinValue() { return dosage; }
    public String getDose() { return dosage; }

    public int getInsulinType() { return insulinType; }
    public void setInsulinType(int insulinType) { this.insulinType = insulinType; }
    public int getInsulinCode() { return insulinType; }

    public int getRecStatus() { return recStatus; }
    public void setRecStatus(int recStatus) { this.recStatus = recStatus; }
    public int getSyncStatus() { return recStatus; }
    /**
     * Writes recStatus, so it takes the 0/1/2 status codes rather than a boolean.
     */
    public void setUploaded(int uploaded) { this.recStatus = uploaded; }
    public int getStatus() { return recStatus; }
    public void setStatus(int status) { this.recStatus = status; }

    public String getDataSysId() { return dataSysId; }
    public void setDataSysId(String dataSysId) { this.dataSysId = dataSysId; }
    /**
     * getSysId and getRemoteId both return dataSysId, which is null until something sets it.
     */
    public String getSysId() { return dataSysId; }
    public String getRemoteId() { return dataSysId; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getRemark() { return note; }

    public int getIsDemo() { return isDemo; }
    public void setIsDemo(int isDemo) { this.isDemo = isDemo; }

}
