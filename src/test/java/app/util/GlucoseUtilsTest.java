/*
 * Checks GlucoseUtils lookups and conversions. Record codes map to MeasureType and MeasureMethod,
 * and glucose, ketone and Hb values are formatted in each unit. A record also gets a MealPeriod
 * from its time of day, a period code and preferences such as EAT_TIME and SLEEP_TIME.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.entity.RecordEntity;
import app.measure.MeasureType;
import app.medical.GlucoseDisplayUnit;
import app.medical.HbUnit;
import app.medical.KetoneUnit;
import app.medical.MealPeriod;
import app.model.MeasureMethod;

@RunWith(RobolectricTestRunner.class)
public class GlucoseUtilsTest {

	@Test
	public void recordCodesMapToTypesAndMethods() {
		assertEquals(MeasureType.BG, GlucoseUtils.getMeasureType(1));
		assertEquals(MeasureType.KT, GlucoseUtils.getMeasureType(MeasureType.KT.getCode()));
		assertEquals(MeasureType.TG, GlucoseUtils.getMeasureType(96));
		assertEquals(MeasureType.HEMATOCRIT, GlucoseUtils.getMeasureType(90));
		assertEquals(MeasureMethod.QC, GlucoseUtils.testTypeFromCode(3));
		assertEquals(MeasureMethod.PC, GlucoseUtils.testTypeFromCode(MeasureMethod.PC.getCode()));
	}

	@Test
	public void unitConversionsShownOnScreen() {
		assertEquals("126", GlucoseUtils.formatGlucoseValue(126, GlucoseDisplayUnit.mgdL, null));
		// 126 mg/dL is 7.0 mmol/L (126 / 18).
		assertEquals("7.0", GlucoseUtils.formatGlucoseValue(126, GlucoseDisplayUnit.mmolL, null));
		// 100 mg/dL is about 5.55 mmol/L, and the expected 5.5 shows this variant cuts off rather
		// than rounds.
		assertEquals("5.5", GlucoseUtils.formatGlucoseInt(100, app.medical.BloodGlucoseUnit.mmolL, null));
		// ketone is stored as mmol/L x 30
		assertEquals("1.2", GlucoseUtils.formatKetone(36, KetoneUnit.mmolL, null));
		// 1.2 mmol/L is about 12.4 mg/dL.
		assertEquals("12.4", GlucoseUtils.formatKetone(36, KetoneUnit.mgdL, null));
		assertEquals("15.3", GlucoseUtils.formatHb(15.3, HbUnit.gdL, null));
		// 15.3 g/dL is about 9.49 mmol/L.
		assertEquals(9.49, GlucoseUtils.convertHbUnit(HbUnit.gdL, HbUnit.mmolL, 15.3), 0.01);
		// 46 × 0.34 = 15.64, floored to one decimal gives 15.6.
		assertEquals(15.6, GlucoseUtils.scaleBy0_34Floor(46), 0.0001);
		// 0.75 rounds up to 0.8.
		assertEquals(0.8, GlucoseUtils.roundKetoneValue(0.75f), 0.0001);
	}

	@Test
	public void mealPeriodFollowsTheDailyRoutine() {
		Context context = RuntimeEnvironment.getApplication();
		PreferencesUtils.savePreference(context, "EAT_TIME", 2.0f);
		Calendar cal = Calendar.getInstance();
		RecordEntity record = new RecordEntity();
		cal.set(2026, Calendar.DECEMBER, 10, 9, 30, 0);
		record.setDatetime(cal.getTimeInMillis());
		// 9:30 with code 3 falls in AfterBreakfast.
		assertEquals(MealPeriod.AfterBreakfast, GlucoseUtils.getMealPeriod(record, 3, context));
		cal.set(Calendar.HOUR_OF_DAY, 17);
		record.setDatetime(cal.getTimeInMillis());
		assertEquals(MealPeriod.BeforeDinner, GlucoseUtils.getMealPeriod(record, 6, context));
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 30);
		record.setDatetime(cal.getTimeInMillis());
		// Both 23:30 and 23:59 count as bed time when the code is 0.
		assertEquals(MealPeriod.BedTime, GlucoseUtils.getMealPeriod(record, 0, context));
		cal.set(Calendar.MINUTE, 59);
		record.setDatetime(cal.getTimeInMillis());
		assertEquals(MealPeriod.BedTime, GlucoseUtils.getMealPeriod(record, 0, context));
		// a sleep time after midnight makes only the hours up to getting up bed time
		PreferencesUtils.savePreference(context, "SLEEP_TIME", "00:30");
		cal.set(Calendar.HOUR_OF_DAY, 17);
		cal.set(Calendar.MINUTE, 0);
		record.setDatetime(cal.getTimeInMillis());
		// Even with a sleep time after midnight, 17:00 with code 6 stays BeforeDinner.
		assertEquals(MealPeriod.BeforeDinner, GlucoseUtils.getMealPeriod(record, 6, context));
	}
}
