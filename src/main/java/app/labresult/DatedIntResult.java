/*
 * Dated record holding two integers, of which only the first is exposed by a getter.
 */
package app.labresult;

import java.util.Date;
import java.util.List;

public class DatedIntResult extends LabEntry {

	private int first;
	/**
	 * Stored, but no shown getter exposes it.
	 */
	private int second;
	private Date date;
	
	public DatedIntResult(List<int[]> rawData, int value1, int value2, Date date) {
		super(rawData);
		this.first = value1;
		this.second = value2;
		this.date = date;
	}

	public int getFirstValue() {
		return first;
	}

}
