/*
 * Dated record holding two integers; it has no getters, so its data can only be reached through
 * the raw rows.
 */
package app.labresult;

import java.util.Date;
import java.util.List;

public class DatedPairResult extends LabEntry {

	private Date date;
	private int firstValue;
	private int secondValue;
	
	public DatedPairResult(List<int[]> rawData, int value1, int value2, Date date) {
		super(rawData);
		this.date = date;
		this.firstValue = value1;
		this.secondValue = value2;
	}
	
}
