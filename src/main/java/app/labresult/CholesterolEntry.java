/*
 * Cholesterol measurement using category CHOL and a normal range of 100 to 500, with the value
 * exposed as an int.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.MeasureMethod;
import app.model.Sample;

public class CholesterolEntry extends BaseLabEntry {

	public CholesterolEntry(List<int[]> rawData, Date date, Sample sample, boolean flagged, double value, 
	        int code, MeasureMethod primaryCategory, int sortOrder) {
		super(rawData, date, sample, flagged, value, code, primaryCategory, MeasureMethod.CHOL, 
                sortOrder, 100, 500);
	}
	
	public int getIntValue() {
		// Truncates toward zero, so 199.9 is returned as 199, while the status was judged on the
		// unrounded value.
		return (int) value;
	}
	
}
