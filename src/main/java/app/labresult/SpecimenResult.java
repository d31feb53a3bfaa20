/*
 * Dated specimen record with a sample, a specimen type, a flag and a minimum and maximum. Unlike
 * BaseLabEntry, it derives no status and exposes no getters.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.Sample;
import app.model.SpecimenType;

public class SpecimenResult extends LabEntry {

	private double minimum;
	private double maximum;
	private Date date;
	private Sample sample;
	private SpecimenType specimenType;
	private boolean flagged;
	
	public SpecimenResult(List<int[]> rawData, Date date, Sample sample, SpecimenType specimenType, 
	        boolean flagged, double minimum, double maximum) {
		super(rawData);
		this.date = date;
		this.sample = sample;
		this.specimenType = specimenType;
		this.flagged = flagged;
		this.minimum = minimum;
		this.maximum = maximum;
	}
	
}
