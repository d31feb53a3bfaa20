/*
 * Uric acid measurement using category UA and a normal range of 3.0 to 20.0.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.MeasureMethod;
import app.model.Sample;

public class UricAcidEntry extends BaseLabEntry {

	public UricAcidEntry(List<int[]> rawData, Date date, Sample sample, boolean flagged, double value, 
	        int code, MeasureMethod primaryCategory, int sortOrder) {
		// The raw value is divided by 10 before it is stored and classified, so a raw 65 becomes
		// 6.5 and is Normal.
		super(rawData, date, sample, flagged, value / 10.0, code, primaryCategory, MeasureMethod.UA, 
                sortOrder, 3.0, 20.0);
	}
	
	public double getDoubleValue() {
		// Returns the scaled value, not the raw one.
		return value;
	}
	
}
