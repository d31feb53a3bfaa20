/*
 * Pairs a chart point's x and y with the glucose record and record entity it was drawn from.
 * Several accessor names share one field each, so a setter of one name overwrites what a setter of
 * another name stored.
 */
package model;

import app.entity.RecordEntity;
import app.model.GlucoseRecord;

/**
 * A point of a trend chart and the record it was drawn from.
 */
public class TrendRecord {
    private GlucoseRecord glucoseRecord;
    private RecordEntity recordEntity;
    private float x;
    private float y;

    public GlucoseRecord getGlucoseRecord() { return glucoseRecord; }
    public void setGlucoseRecord(GlucoseRecord glucoseRecord) { this.glucoseRecord = glucoseRecord; }
    /**
     * Same field as getGlucoseRecord and setGlucoseRecord.
     */
    public GlucoseRecord getGlucose() { return glucoseRecord; }
    public void setGlucose(GlucoseRecord glucoseRecord) { this.glucoseRecord = glucoseRecord; }

    public RecordEntity getRecordEntity() { return recordEntity; }
    public void setRecordEntity(RecordEntity recordEntity) { this.recordEntity = recordEntity; }
    /**
     * getEntity and getRecord both return this same RecordEntity field, not the GlucoseRecord.
     */
    public RecordEntity getEntity() { return recordEntity; }
    public void setEntity(RecordEntity recordEntity) { this.recordEntity = recordEntity; }
    public RecordEntity getRecord() { return recordEntity; }
    public void setRecord(RecordEntity recordEntity) { this.recordEntity = recordEntity; }

    /**
     * setPoint and setPosition are interchangeable; x and y are only ever set together.
     */
    public void setPoint(float x, float y) { this.x = x; this.y = y; }
    public void setPosition(float x, float y) { this.x = x; this.y = y; }
    public float getX() { return x; }
    public float getY() { return y; }
}
