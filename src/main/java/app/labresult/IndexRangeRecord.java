/*
 * A pair of record indexes reported by the meter: the first and the last.
 */
package app.labresult;

public class IndexRangeRecord {

	private int firstIndex;
	private int lastIndex;

	public IndexRangeRecord(int firstIndex, int lastIndex) {
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
	}

	public int getFirstIndex() {
		return firstIndex;
	}

	public int getLastIndex() {
		return lastIndex;
	}

}
