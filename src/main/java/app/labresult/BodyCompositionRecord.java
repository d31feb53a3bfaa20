/*
 * A body composition reading of a scale: the user's profile (gender, height, age) and the
 * measured weight, BMI, BMR, body fat, muscle, bone, body water, visceral fat and AMR.
 */
package app.labresult;

import java.util.Date;
import java.util.List;
import meter.protocol.Gender;

public class BodyCompositionRecord extends LabEntry {

	private int userId;
	private Date date;
	private int code;
	private Gender gender;
	private int height;
	private double weight;
	private int age;
	private double bmi;
	private int bmr;
	private double bodyFat;
	private double muscle;
	private double bone;
	private double bodyWater;
	private double offFat;
	private int amr;

	public BodyCompositionRecord(List<int[]> rawData, int userId, Date date, int code, Gender gender, int height,
	        double weight, int age, double bmi, int bmr, double bodyFat, double muscle, double bone,
	        double bodyWater, double offFat, int amr) {
		super(rawData);
		this.userId = userId;
		this.date = date;
		this.code = code;
		this.gender = gender;
		this.height = height;
		this.weight = weight;
		this.age = age;
		this.bmi = bmi;
		this.bmr = bmr;
		this.bodyFat = bodyFat;
		this.muscle = muscle;
		this.bone = bone;
		this.bodyWater = bodyWater;
		this.offFat = offFat;
		this.amr = amr;
	}

}
