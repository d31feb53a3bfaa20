package model;

import java.util.Date;
import java.util.List;

import meter.protocol.Gender;

/**
 * One live measurement of the body-composition scale, as DataPollingCommand puts it together from
 * the user parameters (0x33) and the measured data (0x55) the scale pushes.
 */
public class MeterDataSet {
   private final List<int[]> rawData;
   private final Date date;
   private final int userId;
   private final Gender gender;
   private final int height;
   private final double weight;
   private final int step;
   private final double bmi;
   private final int usb;
   private final double bodyFat;
   private final int muscle;
   private final double fatMuscle;
   private final double water;
   private final double bone;

   public MeterDataSet(List<int[]> rawData, Date date, int userId, Gender gender, int height, double weight,
                       int step, double bmi, int usb, double bodyFat, int muscle, double fatMuscle,
                       double water, double bone) {
      this.rawData = rawData;
      this.date = date;
      this.userId = userId;
      this.gender = gender;
      this.height = height;
      this.weight = weight;
      this.step = step;
      this.bmi = bmi;
      this.usb = usb;
      this.bodyFat = bodyFat;
      this.muscle = muscle;
      this.fatMuscle = fatMuscle;
      this.water = water;
      this.bone = bone;
   }
}
