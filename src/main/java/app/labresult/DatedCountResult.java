/*
 * Dated record holding an index and a count, with no getters.
 */
package app.labresult;

import java.util.Date;
import java.util.List;

public class DatedCountResult extends LabEntry {

	private Date date;
	private int startIndex;
	private int endIndex;
	
	public DatedCountResult(List<int[]> rawData, Date date, int index, int count) {
		super(rawData);
		this.date = date;
		this.startIndex = index;
		// The count argument is stored unchanged in endIndex; it is not added to the index.
		this.endIndex = count;
	}
	
}
