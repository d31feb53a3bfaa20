/*
 * Hematocrit measurement using category HEMATOCRIT, plus a standalone scaling helper that does not
 * depend on the instance.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.MeasureMethod;
import app.model.Sample;

public class HematocritEntry extends BaseLabEntry {

	public HematocritEntry(List<int[]> rawData, Date date, Sample sample, boolean flagged, double value, 
	        int code, MeasureMethod primaryCategory, int sortOrder) {
		// With both limits at 0, any positive value other than 65535 is High, any negative value
		// is Low, and only 0 is Normal.
		super(rawData, date, sample, flagged, value, code, primaryCategory,
		        MeasureMethod.HEMATOCRIT, sortOrder, 0, 0);
	}

	public float scaleHematocrit(float hct) {
		// Multiplies by 0.34 and floors to one decimal place; for example, 46 becomes 15.64, then
		// 156.4 floored to 156, which gives 15.6.
		return (float) (Math.floor((hct * 0.34f) * 10.0f) / 10.0f);
	}
	
	public int getIntValue() {
		return (int) value;
	}
	
}
