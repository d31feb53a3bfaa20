/*
 * Record tied to a sample that holds an integer index and kind, all exposed read-only.
 */
package app.labresult;

import java.util.List;
import app.model.Sample;

public class TypedResult extends LabEntry {

	private int index;
	private int kind;
	private Sample sample;
	
	public TypedResult(List<int[]> rawData, Sample sample, int index, int kind) {
		super(rawData);
		this.sample = sample;
		this.index = index;
		this.kind = kind;
	}

	public int getIndex() {
		return index;
	}

	public int getKind() {
		return kind;
	}

	public Sample getSample() {
		return sample;
	}
	
}
