/*
 * A blood pressure reading: systolic, diastolic, mean arterial pressure and pulse, with the
 * arrhythmia, transmitted, average and evening flags and the heart rate state.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import app.model.Sample;
import meter.protocol.HeartRateState;

public class BloodPressureRecord extends LabEntry {

	private Date date;
	private Sample user;
	private int systolic;
	private int diastolic;
	private int map;
	private int pulse;
	private boolean arrhythmia;
	private boolean transmitted;
	private boolean average;
	private boolean evening;
	private HeartRateState state;
	private Sample sensorUser;

	/**
	 * Passes rawData to LabEntry and stores every other argument as given; sensorUser stays null
	 * in this constructor.
	 */
	public BloodPressureRecord(List<int[]> rawData, Date date, Sample user, int systolic, int diastolic, int map,
	        int pulse, boolean arrhythmia, boolean transmitted, boolean average, boolean evening, HeartRateState state) {
		super(rawData);
		this.date = date;
		this.user = user;
		this.systolic = systolic;
		this.diastolic = diastolic;
		this.map = map;
		this.pulse = pulse;
		this.arrhythmia = arrhythmia;
		this.transmitted = transmitted;
		this.average = average;
		this.evening = evening;
		this.state = state;
	}

	/**
	 * Delegates to the full constructor with arrhythmia, transmitted and evening fixed to false,
	 * then sets sensorUser. This is the only place in the class where that field gets a value.
	 */
	public BloodPressureRecord(List<int[]> rawData, Date date, Sample user, int systolic, int diastolic, int map,
	        int pulse, boolean average, HeartRateState state, Sample sensorUser) {
		this(rawData, date, user, systolic, diastolic, map, pulse, false, false, average, false, state);
		this.sensorUser = sensorUser;
	}

}
