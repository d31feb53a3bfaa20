/*
 * Measurement using category KETONE and a normal range of 0.1 to 8.0, with the value returned
 * unchanged as a double.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.MeasureMethod;
import app.model.Sample;

public class KtvEntry extends BaseLabEntry {

	public KtvEntry(List<int[]> rawData, Date date, Sample sample, boolean flagged, double value, int code,
	        MeasureMethod primaryCategory, int sortOrder) {
		super(rawData, date, sample, flagged, value, code, primaryCategory, MeasureMethod.KETONE, sortOrder,
		        0.1, 8.0);
	}

	public double getDoubleValue() {
		return value;
	}
	
}
