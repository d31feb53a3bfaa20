/*
 * Hemoglobin measurement using category HB and a normal range of 6.8 to 24.0, with the value
 * returned unchanged as a double.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.MeasureMethod;
import app.model.Sample;

public class HemoglobinEntry extends BaseLabEntry {

	public HemoglobinEntry(List<int[]> rawData, Date date, Sample sample, boolean flagged, double value, 
	        int code, MeasureMethod primaryCategory, int sortOrder) {
		super(rawData, date, sample, flagged, value, code, primaryCategory, MeasureMethod.HB, 
                sortOrder, 6.8, 24.0);
	}
	
	public double getDoubleValue() {
		return value;
	}
	
}
