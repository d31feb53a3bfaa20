/*
 * Base for all parsed lab result records, holding the integer rows each record was built from and
 * rendering them as comma-separated text. The public analyte and range fields are not set here.
 */
package app.labresult;

import java.util.List;
import app.model.MeasureMethod;

public abstract class LabEntry {

	public MeasureMethod analyte;
	public MeasureMethod subAnalyte;
	public MeasureMethod tertiaryAnalyte;
	public double upperBound;
	public double lowerBound;
	public double ratio;
	public double midpoint;

	/**
	 * Rows of raw integer values this entry was built from.
	 */
	private List<int[]> rawData;
	
	public LabEntry(List<int[]> rawData) {
		this.rawData = rawData;
	}

	public final List<int[]> getRawData() {
		return rawData;
	}
	
	/**
	 * Rows of exactly 8 values contribute only indices 2 to 5, and other rows contribute every
	 * value. The final trailing comma is cut off, so at least one value must be appended,
	 * otherwise substring(0, -1) throws. For example, rows {1..8} and {9,10} give "3,4,5,6,9,10".
	 */
	public final String joinValues() {
		StringBuilder builder = new StringBuilder("");
		for (int[] row : rawData) {
			if (row.length == 8) {
				for (int i = 2;i < row.length - 2;i++) {
					builder.append(row[i]);
					builder.append(",");
				}
			} else {
				for (int i = 0;i < row.length;i++) {
					builder.append(row[i]);
					builder.append(",");
				}
			}
		}
		return builder.substring(0, builder.length() - 1);
	}

}
