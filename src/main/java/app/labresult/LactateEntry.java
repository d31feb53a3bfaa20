/*
 * Lactate measurement using category LACTATE and a normal range of 0.3 to 22, with the value
 * returned unchanged as a double.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.MeasureMethod;
import app.model.Sample;

public class LactateEntry extends BaseLabEntry {

	public LactateEntry(List<int[]> rawData, Date date, Sample sample, boolean flagged, double value, int code,
	        MeasureMethod primaryCategory, int sortOrder) {
		super(rawData, date, sample, flagged, value, code, primaryCategory, MeasureMethod.LACTATE, sortOrder,
		        0.3, 22);
	}

	public double getDoubleValue() {
		return value;
	}
	
}
