/*
 * Triglyceride measurement using category TG and a normal range of 70 to 600, with the value
 * returned unchanged as a double.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.MeasureMethod;
import app.model.Sample;

public class TriglycerideEntry extends BaseLabEntry {

	public TriglycerideEntry(List<int[]> rawData, Date date, Sample sample, boolean flagged, double value, 
	        int code, MeasureMethod primaryCategory, int sortOrder) {
		super(rawData, date, sample, flagged, value, code, primaryCategory, MeasureMethod.TG, 
                sortOrder, 70, 600);
	}
	
	public double getDoubleValue() {
		return value;
	}
	
}
