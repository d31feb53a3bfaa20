/*
 * Common record for numeric measurements that carry a date, sample, flag, categories, sort order
 * and an inclusive normal range. The constructor derives a fixed status from the value and the
 * range, and subclasses pass their own secondary category and limits. Subclass getters expose the
 * value field as an int or a double; the meter commands set it.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.MeasureMethod;
import app.model.RecordSource;
import app.model.Sample;

public class BaseLabEntry extends LabEntry {

	private double upperLimit;
	private double lowerLimit;

	private Date date;
	private Sample sample;
	private boolean flagged;
	public double value;
	private int code;
	private MeasureMethod primaryCategory;
	private MeasureMethod secondaryCategory;
	private int sortOrder;
	private RecordSource status;
	
	public BaseLabEntry(List<int[]> rawData, Date date, Sample sample, boolean flagged, double value, 
	        int code, MeasureMethod primaryCategory, MeasureMethod secondaryCategory, 
	        int sortOrder, double lower, double upper) {
		super(rawData);
		this.date = date;
		this.sample = sample;
		this.flagged = flagged;
		this.value = value;
		this.code = code;
		this.primaryCategory = primaryCategory;
		this.secondaryCategory = secondaryCategory;
		this.sortOrder = sortOrder;
		this.lowerLimit = lower;
		this.upperLimit = upper;
		// The exact value 65535.0 is checked first and marks the entry Invalid. Otherwise the
		// bounds themselves count as Normal: with limits 100 and 500, 100 is Normal, 99.9 is Low
		// and 500.1 is High.
		this.status = value == 65535.0 ? RecordSource.Invalid : value < lower ? RecordSource.Low : value > 
		        upper ? RecordSource.High : RecordSource.Normal;
	}

	public double getUpperLimit() {
		return upperLimit;
	}

	public double getLowerLimit() {
		return lowerLimit;
	}

	public Date getDate() {
		return date;
	}

	public MeasureMethod getPrimaryCategory() {
		return primaryCategory;
	}

	public MeasureMethod getSecondaryCategory() {
		return secondaryCategory;
	}

	public RecordSource getStatus() {
		return status;
	}

	public boolean getControlFlag() {
		return flagged;
	}

	public int getDeviceInfo() {
		return code;
	}

}
