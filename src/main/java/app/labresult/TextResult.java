/*
 * Record that carries a single text value next to its raw rows.
 */
package app.labresult;

import java.util.List;

public class TextResult extends LabEntry {

	private String text;
	
	public TextResult(List<int[]> rawData, String text) {
		super(rawData);
		this.text = text;
	}

	public String getText() {
		return text;
	}
	
}
