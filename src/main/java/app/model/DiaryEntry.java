/*
 * Holds one diary plan under several accessor names, with no validation. For example, getDate,
 * getTimeMillis, getTimestamp and getTime all return timeMillis, getValue returns dosage, and
 * getFlag returns insulinType. The point is the chart position, set as x and y, and it stays null
 * until setPoint is called.
 */
package app.model;

import android.graphics.PointF;

/**
 * A diary plan as the screens show it: one row of the diary table plus the
 * point where the chart draws it.
 */
public class DiaryEntry {
    private int id;
    private long timeMillis;
    private int category;          // 0 carbs, 1 exercise, 2 insulin, 3 medication
    private int phaseII;
    private String carbs;
    private int intensity;
    private String duration;
    private String dosage;
    private int insulinType;
    private String notes;
    /**
     * A plain int flag with no checks; it is read back only through getDemoMode.
     */
    private int demoMode;
    private int status;
    private String dataSysId;
    private PointF point;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public long getDate() { return timeMillis; }
    public void setDate(long date) { this.timeMillis = date; }
    public long getTimeMillis() { return timeMillis; }
    public void setTimeMillis(long timeMillis) { this.timeMillis = timeMillis; }
    public long getTimestamp() { return timeMillis; }
    public long getTime() { return timeMillis; }

    public int getCategory() { return category; }
    public void setCategory(int category) { this.category = category; }
    public int getPlanType() { return category; }
    /** The plan category, compared with DiaryType codes. */
    public int getType() { return category; }

    /** Marks the plan as a phase II diary entry (the editor passes 1). */
    public void setType(int phaseII) { this.phaseII = phaseII; }
    public int getPhaseII() { return phaseII; }

    public String getCarbs() { return carbs; }
    public void setCarbs(String carbs) { this.carbs = carbs; }
    public int getIntensity() { return intensity; }
    public void setIntensity(int intensity) { this.intensity = intensity; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getDosage() { return dosage; }
    public void setDosage(String dosage) { this.dosage = dosage; }
    /**
     * Returns the dosage string, not a number, so callers parse it themselves.
     */
    public String getValue() { return dosage; }
    public int getInsulinType() { return insulinType; }
    public void setInsulinType(int insulinType) { this.insulinType = insulinType; }
    /**
     * Returns insulinType under another name; it is not a separate flag field.
     */
    public int getFlag() { return insulinType; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getNote() { return notes; }
    public void setNote(String note) { this.notes = note; }

    public int getDemoMode() { return demoMode; }
    public void setDemoMode(int demoMode) { this.demoMode = demoMode; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getDataSysId() { return dataSysId; }
    public void setDataSysId(String dataSysId) { this.dataSysId = dataSysId; }

    /**
     * Each call replaces the point with a new PointF, so a PointF fetched earlier keeps its old
     * coordinates.
     */
    public void setPoint(float x, float y) { this.point = new PointF(x, y); }
    /**
     * Returns the stored PointF itself, so changing its x or y moves this entry's point.
     */
    public PointF getPoint() { return point; }
    /**
     * Falls back to 0 before setPoint has run, so an unplaced entry reads as the chart's left edge
     * instead of throwing.
     */
    public float getPointX() { return point == null ? 0 : point.x; }
    public float getX() { return point == null ? 0 : point.x; }
}
