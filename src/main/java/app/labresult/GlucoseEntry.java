/*
 * Record for a glucose reading stored as an int, with a fixed normal range of 20 to 600. The
 * status is derived once, in the constructor, from the value and that range. count (the code
 * number) is returned as the device info; code is stored but not exposed by any getter.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.MeasureMethod;
import app.model.RecordSource;
import app.model.Sample;

public class GlucoseEntry extends LabEntry {

	private double lowLimit;
	private double highLimit;
	private Date date;
	private Sample sample;
	private boolean flagged;
	private int value;
	private int count;
	private int code;
	private MeasureMethod primaryCategory;
	private MeasureMethod secondaryCategory;
	private RecordSource status;

	public GlucoseEntry(List<int[]> rawData, Date date, Sample sample, boolean flagged, int value, int count, 
	        MeasureMethod primaryCategory, MeasureMethod secondaryCategory, int code) {
		super(rawData);
		
		this.date = date;
		this.sample = sample;
		this.flagged = flagged;
		this.value = value;
		this.count = count;
		this.primaryCategory = primaryCategory;
		this.secondaryCategory = secondaryCategory;
		this.code = code;

		// The limits are fixed here, not passed in, so every glucose entry shares the same range.
		lowLimit = 20.0;
		highLimit = 600.0;
		// The int value is widened to double for the comparisons, and 65535 is tested first. A
		// value of 600 is Normal, 601 is High and 19 is Low.
		status = value == 65535 ? RecordSource.Invalid : value < lowLimit ? RecordSource.Low : value > 
		           highLimit ? RecordSource.High : RecordSource.Normal;
	}

	public int getValue() {
		return value;
	}

	public double getHighLimit() {
		return highLimit;
	}

	public double getLowLimit() {
		return lowLimit;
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
		return count;
	}

}
