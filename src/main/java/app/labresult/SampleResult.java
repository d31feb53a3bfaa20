/*
 * Labelled result record that keeps a label, units and a ResultSource alongside the raw rows.
 */
package app.labresult;

import java.util.List;
import app.model.ResultSource;

public class SampleResult extends LabEntry {

	private String label;
	/**
	 * Stored, but no shown getter exposes it.
	 */
	private String units;
	private ResultSource source;
	
	public SampleResult(List<int[]> rawData, String label, String units, ResultSource source) {
		super(rawData);
		this.label = label;
		this.units = units;
		this.source = source;
	}
	
	public String getLabel() {
		return label;
	}

	public ResultSource getSource() {
		return source;
	}
	
}
