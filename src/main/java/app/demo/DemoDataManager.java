/*
 * Builds demo data in the app's SQLite database from the fixed tables in DemoTemplates. refresh
 * reads two stored timestamps to pick a template day (1..30) and a number of days, then writes
 * records for seven measure types and timed diary entries, each dated a whole number of days
 * before today. When no update date is stored, refresh first calls setUp, which passes the synced
 * flag to DAO calls on records, diary entries and meter profiles. The class also lists locations,
 * reads and writes typed settings through SettingDao, and copies chosen settings into shared
 * preferences. All DAOs are built once in the constructor on the same database handle.
 */
package app.demo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.util.DateUtils;
import app.util.PreferencesUtils;

import app.model.MeasureMethod;
import app.measure.MeasureType;
import app.model.RecordSource;

import app.medical.DemoTemplates;

import app.model.CalbolusRecord;
import app.record.GatewayEntry;
import app.entity.RecordEntity;
import app.model.Setting;

import app.dao.DiaryDao;
import app.dao.LocationDao;
import app.dao.MedicalRecordDao;
import app.dao.MeterProfileDao;
import app.dao.SettingDao;

public class DemoDataManager
{
    private SettingDao settingDao;
    /**
     * Holds the DAO that takes the CalbolusRecord entries written by updateScheduledReadings;
     * setUp also passes it the synced flag.
     */
    private DiaryDao readingDao;
    private LocationDao locationDao;
    private MedicalRecordDao recordDao;
    private MeterProfileDao profileDao;
    private Context context;
    /**
     * Lazily created by getInstance; the constructor is public as well, so instances built
     * directly are not this shared one.
     */
    private static DemoDataManager instance;

    /**
     * The synced flag goes only to the profile DAO; the other four DAOs get just the database
     * handle.
     */
    public DemoDataManager(SQLiteDatabase db, boolean synced)
    {
        settingDao = new SettingDao(db);
        readingDao = new DiaryDao(db);
        locationDao = new LocationDao(db);
        recordDao = new MedicalRecordDao(db);
        profileDao = new MeterProfileDao(db, synced);
    }

    // Returns the template day (1..30) to start from and the number of days to generate
    private int[] computeDemoDays(Context context)
    {
        // Index 0 is the template day to start on, and index 1 is the number of days to generate,
        // ending today.
        int[] days = new int[2];
        int excludeDays = 1;
        Calendar deadlineDate = Calendar.getInstance();
        Calendar createDate = Calendar.getInstance();
        Calendar updateDate = Calendar.getInstance();
        // The stored value comes back as an Object, so it is turned into text and parsed; -1 means
        // no update date was ever stored.
        long time = Long.valueOf(PreferencesUtils.getPreference(context, "DEMO_UPDATED_DATE", -1l).toString());
        if(time == -1) {
            // With no earlier update, the window starts 30 days back, so a first refresh fills
            // about a month of history.
            deadlineDate.add(Calendar.DATE, -30);
        }
        else{
            deadlineDate.setTimeInMillis(time);
        }
        time = Long.valueOf(PreferencesUtils.getPreference(context, "DEMO_CREATE_DATE", -1l).toString());
        // DEMO_CREATE_DATE is read the same way, but its -1 default is not special-cased here and
        // would be taken as a real time.
        createDate.setTimeInMillis(time);
        int diffDays = (int) DateUtils.daysBetweenInclusive(createDate.getTime(), deadlineDate.getTime()) - excludeDays;
        // The day offset wraps onto the 30-day template cycle. If the helper returns 45, diffDays
        // is 44 and 44 % 30 + 1 gives start day 15; a helper result of 1 gives day 1.
        days[0] = diffDays % 30 + 1;
        diffDays = (int) DateUtils.daysBetweenInclusive(deadlineDate.getTime(), updateDate.getTime()) - excludeDays;
        days[1] = diffDays;
        // When the day count comes out as 0 but the deadline's day of month is earlier than
        // today's, one day is still generated. For example, a deadline on the 3rd and a refresh on
        // the 4th give 1 day.
        if(days[1] == 0 && deadlineDate.get(Calendar.DAY_OF_MONTH) < updateDate.get(Calendar.DAY_OF_MONTH)){
            days[1]++;
        }
        return days;
    }

    /**
     * Each of the seven type passes restarts from the same first template day. Only one insertAll
     * is made per type, holding every day's records for that type.
     */
    private void generateMeasurements(int startDay, int days, boolean deleteAll)
    {
        double glu, hb, hct;
        int firstDay = startDay;
        for(int type = 0; type < 7; type++) {
            startDay = firstDay;
            List<RecordEntity> records = new ArrayList<>();
            RecordEntity record, correction;
            float tmpCount;
            int templateDays = DemoTemplates.days.length;
            // i is the number of days before today, counting down to 0. With startDay 29 and days
            // 3, the template days used are 29, 30 and 1, dated two days ago, yesterday and today.
            for(int i = days - 1; i >= 0; i--) {
                for(int j = 0; j < templateDays; j++ ) {
                    // The scan assumes DemoTemplates.days is sorted ascending: rows for a day are
                    // consecutive, and the later break skips the rest once a larger day appears.
                    if(DemoTemplates.days[j] == startDay) {
                        // After an earlier update, template rows above 200 are left out for every
                        // type, not only the glucose one.
                        if(deleteAll && DemoTemplates.values[j] > 200){
                            continue;
                        }
                        correction = null;
                        record = new RecordEntity();
                        record.setSource(RecordSource.Normal);
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -i);
                        String time = DemoTemplates.times[j];
                        // Template times are read as fixed-width "HH:MM:SS" text, so the
                        // characters at 0-2, 3-5 and 6-8 must be two-digit numbers.
                        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                        cal.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                        cal.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                        cal.set(Calendar.MILLISECOND, 0);
                        record.setTime(cal.getTimeInMillis());
                        if(type == 0){
                            // The value grows with the template value and with age. For example,
                            // template 120 at i = 0 gives 120/8 + 2 = 17.0. The cap to 80 applies
                            // only when a template value under 130 still gives more than 90, which
                            // needs a large i.
                            double deg = DemoTemplates.values[j] / 8.0f + 2.0f + i / 6.0f;
                            if(DemoTemplates.values[j] < 130 && deg > 90) {
                                deg = 80;
                            }
                            double ket = Math.floor(deg * 10) / 10;
                            record.setMeasureType(MeasureType.KT.getCode());
                            record.setMethod(MeasureMethod.KETONE.getCode());
                            record.setValue(ket);
                        }
                        else if(type == 1){
                            tmpCount = 0.6f;
                            tmpCount += DemoTemplates.values[j] / 150.0f;
                            tmpCount += i / 12.0f;
                            // The value is truncated to one decimal and then scaled by 10. For
                            // example, template 150 at i = 0 gives 0.6 + 1.0 = 1.6, then 16.0.
                            double lac = Math.floor(tmpCount * 10.0) / 10;
                            lac *= 10;
                            record.setMeasureType(MeasureType.LACTATE.getCode());
                            record.setMethod(MeasureMethod.LACTATE.getCode());
                            record.setValue(lac);
                        }
                        else if(type == 2){
                            tmpCount = 2.5f;
                            tmpCount += DemoTemplates.values[j] / 100.0f;
                            tmpCount += i / 12.0f;
                            // For example, template 100 at i = 0 gives 2.5 + 1.0 = 3.5, truncated
                            // to one decimal.
                            glu = Math.floor(tmpCount * 10.0) / 10;
                            record.setMeasureType(MeasureType.UA.getCode());
                            record.setMethod(MeasureMethod.UA.getCode());
                            record.setValue(glu);
                        }
                        else if(type == 3){
                            // The value is template plus 60 plus the day offset. For example,
                            // template 120 at i = 2 gives 182.0.
                            tmpCount = DemoTemplates.values[j] / 1;
                            tmpCount += 60;
                            tmpCount += i;
                            glu = Math.floor(tmpCount * 10.0) / 10;
                            record.setMeasureType(MeasureType.CHOL.getCode());
                            record.setMethod(MeasureMethod.CHOL.getCode());
                            record.setValue(glu);
                        }
                        else if(type == 4){
                            tmpCount = 30;
                            tmpCount += DemoTemplates.values[j] / 8.0f;
                            // The whole-number part of 30 + template/8 is scaled by 0.34,
                            // truncated to one decimal and stored times 10. For example, template
                            // 120 gives 45, then 15.3, then 153.
                            hb = Math.floor(Math.floor(tmpCount) * 0.34 * 10) / 10;
                            record.setMeasureType(MeasureType.HB.getCode());
                            record.setMethod(MeasureMethod.HB.getCode());
                            record.setValue(hb * 10);
                        }
                        else if(type == 5){
                            tmpCount = 30;
                            tmpCount += DemoTemplates.values[j] / 8.0f;
                            hct = tmpCount;
                            hb = Math.floor(hct);
                            correction = new RecordEntity();
                            correction.setSource(RecordSource.Normal);
                            correction.setTime(cal.getTimeInMillis());
                            correction.setMeasureType(MeasureType.HEMATOCRIT.getCode());
                            correction.setValue(hb);
                            correction.setSynced(1);
                            correction.setCalibrated(1);
                            correction.setDemo(1);
                            record.setMeasureType(MeasureType.BG.getCode());
                            record.setMethod(0);
                            record.setValue(DemoTemplates.values[j]);
                            record.setValue2(0);
                            record.setMeal(DemoTemplates.meals[j].getValue());
                            record.setValue3(0);
                            record.setMealDetail(DemoTemplates.meals[j].getValue());
                        }
                        else if(type == 6){
                            // The value is 80% of the template plus the day offset. For example,
                            // template 100 at i = 1 gives 81.0.
                            double tgCount = DemoTemplates.values[j] / 1.0f * 0.8;
                            tgCount += (float) i;
                            double tg = Math.floor(tgCount * 10.0) / 10;
                            record.setMeasureType(MeasureType.TG.getCode());
                            record.setMethod(MeasureMethod.TG.getCode());
                            record.setValue(tg);
                        }
                        record.setQuality(0);
                        record.setPriority(0);
                        record.setSynced(1);
                        record.setCalibrated(1);
                        record.setDemo(1);
                        records.add(record);
                        // The companion row is added after its record, so both land in the same
                        // batch for this type.
                        if(correction != null)
                            records.add(correction);
                    }
                    else if(DemoTemplates.days[j] > startDay) break;
                }
                // Day numbers wrap from 30 back to 1, never 0, to match the template's 1-based
                // days.
                startDay++;
                startDay = startDay % 30;
                if(startDay == 0) startDay = 30;
            }
            recordDao.insertAll(records);
        }
    }

    /**
     * ranges is indexed by template day minus 1, and each entry holds a first and last 1-based
     * index into DemoTemplates.records. startDay must lie in 1..ranges.size() for any day to
     * match.
     */
    private void updateScheduledReadings(int startDay, int days)
    {
        int length, idx = 0;
        for(int i = days - 1; i >= 0; i--) {
            idx = 0;
            length = DemoTemplates.ranges.size();
            while (idx < length)
            {
                if(idx + 1 == startDay)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -i);
                    // Each entry in the range gets its hour and minute moved onto the target date.
                    // Seconds and milliseconds keep the current clock's values from getInstance.
                    for (int k = DemoTemplates.ranges.get(idx)[0]; k <= DemoTemplates.ranges.get(idx)[1]; k++)
                    {
                        CalbolusRecord cr = DemoTemplates.records.get(k - 1);
                        Calendar tc = Calendar.getInstance();
                        tc.setTimeInMillis(cr.getTime());
                        cal.set(Calendar.HOUR_OF_DAY, tc.get(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, tc.get(Calendar.MINUTE));
                        // The time is set on the entry fetched from the template list, and the
                        // entry is then inserted with uploaded and status set to 1.
                        cr.setTime(cal.getTimeInMillis());
                        cr.setUploaded(1);
                        cr.setStatus(1);
                        readingDao.insertEntry(cr);
                    }
                    startDay++;
                    // The wrap uses the number of ranges rather than 30. Break then moves on to
                    // the next earlier day, so each day matches at most one range.
                    startDay = startDay % DemoTemplates.ranges.size();
                    if (startDay == 0) startDay = DemoTemplates.ranges.size();
                    break;
                }
                idx++;
            }
        }
    }

    /**
     * This is a fallback set that refresh uses when no demo records exist. It writes only TG
     * records, from template rows at or below 200, using the same value formula as type 6 in
     * generateMeasurements.
     */
    private void generateDefaultReadings(int startDay, int days)
    {
        List<RecordEntity> records = new ArrayList<>();
        RecordEntity record;
        int templateDays = DemoTemplates.days.length;
        for(int i = days - 1; i >= 0; i--) {
            for(int j = 0; j < templateDays; j++ ) {
                if(DemoTemplates.days[j] == startDay) {
                    if(DemoTemplates.values[j] <= 200) {
                        record = new RecordEntity();
                        record.setSource(RecordSource.Normal);
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -i);
                        String time = DemoTemplates.times[j];
                        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.substring(0, 2)));
                        cal.set(Calendar.MINUTE, Integer.valueOf(time.substring(3, 5)));
                        cal.set(Calendar.SECOND, Integer.valueOf(time.substring(6, 8)));
                        cal.set(Calendar.MILLISECOND, 0);
                        record.setTime(cal.getTimeInMillis());
                        double tmpCount2 = DemoTemplates.values[j] / 1.0f * 0.8;
                        tmpCount2 += (float) i;
                        double tg = Math.floor(tmpCount2 * 10.0) / 10;
                        record.setMeasureType(MeasureType.TG.getCode());
                        record.setMethod(MeasureMethod.TG.getCode());
                        record.setValue(tg);
                        record.setQuality(0);
                        record.setPriority(0);
                        record.setSynced(1);
                        record.setCalibrated(1);
                        record.setDemo(1);
                        records.add(record);
                    }
                }
                else if(DemoTemplates.days[j] > startDay) break;
            }
            startDay++;
            startDay = startDay % 30;
            if(startDay == 0) startDay = 30;
        }
        recordDao.insertAll(records);
    }

    /**
     * Returns true only when DEMO_UPDATED_DATE holds something other than -1.
     */
    private boolean isDemoUpdated(Context context)
    {
        long time = Long.valueOf(PreferencesUtils.getPreference(context, "DEMO_UPDATED_DATE", -1l).toString());
        if(time != -1)
            return true;
        return false;
    }

    /**
     * The method is synchronized so that concurrent first calls create one instance. Later calls
     * return it and ignore their arguments.
     */
    public static synchronized DemoDataManager getInstance(SQLiteDatabase db, boolean synced)
    {
        if(instance == null)
            instance = new DemoDataManager(db, synced);
        return instance;
    }

    /**
     * The context is kept in a field. The three DAO calls receive the same synced flag and run in
     * this order before any new demo data is written.
     */
    public void setUp(Context context, boolean synced)
    {
        this.context = context;
        recordDao.updateAllDemo(synced);
        readingDao.deleteByDemoFlag(synced);
        profileDao.clearProfiles(synced);
    }

    public void refresh(Context context)
    {
        this.context = context;
        // A stored update date means earlier demo data is kept, and generation then skips template
        // values above 200.
        boolean deleteAll = isDemoUpdated(context);
        // a new set of 30 days takes the place of the demo records there are
        if(!deleteAll)
            setUp(context, true);
        int[] days = computeDemoDays(context);
        // Measurements and diary entries use the same start day and day count, so both follow the
        // same template day sequence.
        generateMeasurements(days[0], days[1], deleteAll);
        updateScheduledReadings(days[0], days[1]);
        // The count is taken after generation, so the 30-day TG fallback runs only when nothing
        // counted as demo was produced.
        int demoCount = recordDao.countDemoRecords();
        if(demoCount == 0)
            generateDefaultReadings(1, 30);
    }

    public List<GatewayEntry> getHospitals(Context context)
    {
        Locale locale = Locale.getDefault();
        List<GatewayEntry> hospitals = locationDao.findAll();
        // Outside the Taiwan country code, the first location whose name equals the fixed template
        // string is removed. Only that first match is removed, and only from the list returned
        // here.
        if(!locale.getCountry().equals(Locale.TAIWAN.getCountry())){
            int delIdx = -1;
            for(int i = 0; i < hospitals.size(); i++){
                if(hospitals.get(i).getName().equals("示範診所")) {
                    delIdx = i;
                    break;
                }
            }
            if(delIdx != -1)
                hospitals.remove(delIdx);
        }
        return hospitals;
    }

    /**
     * Only settings whose key is in keys end up in the map, so a key missing from the table has no
     * entry and get returns null. A type of -1 takes the type from the first matching setting, and
     * that value of type is then used for the rest.
     */
    public Map<String, Object> getSettings(List<String> keys, int type)
    {
        List<Setting> settings = this.settingDao.findAll();
        Map<String, Object> map = new HashMap<>();
        Object value;
        for(Setting s : settings) {
            if (!keys.contains(s.getKey())) continue;
            // Codes are 0 for int, 1 for string, 2 for float and 3 for bytes; any other code
            // leaves a bare Object as the value.
            if (type == -1) type = s.getType();
            value = new Object();
            if(type == 0)
                value = s.getIntValue();
            else if(type == 1){
                String svalue = s.getStringValue();
                // A null string is stored as an empty string, so type 1 lookups never map a
                // present key to null.
                if(svalue == null) svalue = "";
                value = svalue;
            }
            else if(type == 2){
                value = s.getFloatValue();
            }
            else if(type == 3){
                value = s.getByteValue();
            }
            map.put(s.getKey(), value);
        }
        return map;
    }

    public int getRecordCount()
    {
        return recordDao.countDemoRecords();
    }

    /**
     * The Java type of each value picks the stored type. Boolean and Integer become type 0 (true
     * is stored as 1), String becomes type 1 and Float becomes type 2. Any other value type gives
     * a Setting with only its key set.
     */
    public void saveSettings(Map<String, ?> datas)
    {
        List<Setting> settings = new ArrayList<>();
        Set<String> keys = datas.keySet();
        Setting setting;
        Object value;
        for(String key : keys) {
            value = datas.get(key);
            setting = new Setting();
            setting.setKey(key);
            if(value instanceof Boolean){
                setting.setType(0);
                setting.setIntValue(((Boolean)value) ? 1 : 0);
            }
            else if(value instanceof Integer){
                setting.setType(0);
                setting.setIntValue((Integer)value);
            }
            else if(value instanceof String){
                setting.setType(1);
                setting.setStringValue((String) value);
            }
            else if(value instanceof Float){
                setting.setType(2);
                setting.setFloatValue((Float)value);
            }
            settings.add(setting);
        }
        // All settings are handed to the DAO in one saveAll call after the loop.
        settingDao.saveAll(settings);
    }

    public void writeSettingsToPreferences(Context context)
    {
        List<String> keys = new ArrayList<>();
        keys.add("GENDER_TYPE");
        keys.add("GLUCOSE_UNIT");
        keys.add("INIT_EMAIL");
        keys.add("INIT_PHONE");
        keys.add("INIT_FIRSTNAME");
        keys.add("INIT_LASTNAME");
        keys.add("USERNAME");
        keys.add("PASSWORD");
        keys.add("METER");
        keys.add("REGISTER_EXTENSION");
        keys.add("SHEALTH_SW");
        keys.add("SHEALTH_AUTO_SW");
        // The first batch is read as strings (type 1), so a stored null string comes through as an
        // empty string.
        Map<String, Object> settings = getSettings(keys, 1);
        PreferencesUtils.savePreference(context, "GENDER_TYPE", settings.get("GENDER_TYPE"));
        PreferencesUtils.savePreference(context, "GLUCOSE_UNIT", settings.get("GLUCOSE_UNIT"));
        PreferencesUtils.savePreference(context, "INIT_EMAIL", settings.get("INIT_EMAIL"));
        PreferencesUtils.savePreference(context, "INIT_PHONE", settings.get("INIT_PHONE"));
        PreferencesUtils.savePreference(context, "INIT_FIRSTNAME", settings.get("INIT_FIRSTNAME"));
        PreferencesUtils.savePreference(context, "INIT_LASTNAME", settings.get("INIT_LASTNAME"));
        PreferencesUtils.savePreference(context, "USERNAME", settings.get("USERNAME"));
        PreferencesUtils.savePreference(context, "PASSWORD", settings.get("PASSWORD"));
        PreferencesUtils.savePreference(context, "METER", settings.get("METER"));
        PreferencesUtils.savePreference(context, "REGISTER_EXTENSION", settings.get("REGISTER_EXTENSION"));
        PreferencesUtils.savePreference(context, "SHEALTH_SW", settings.get("SHEALTH_SW"));
        PreferencesUtils.savePreference(context, "SHEALTH_AUTO_SW", settings.get("SHEALTH_AUTO_SW"));
        keys.clear();
        keys.add("HEIGHT");
        keys.add("AC_TARGET_LOW");
        keys.add("AC_TARGET_HIGH");
        keys.add("PC_TARGET_LOW");
        keys.add("PC_TARGET_HIGH");
        keys.add("GEN_TARGET_LOW");
        keys.add("GEN_TARGET_HIGH");
        keys.add("HCT_LOW");
        keys.add("HCT_HIGH");
        keys.add("CHOL_HIGH");
        keys.add("INITIALIZED");
        settings.clear();
        // The second batch is read as ints. CHOL_HIGH is requested but not written below.
        settings = getSettings(keys, 0);
        PreferencesUtils.savePreference(context, "HEIGHT", settings.get("HEIGHT"));
        PreferencesUtils.savePreference(context, "AC_TARGET_LOW", settings.get("AC_TARGET_LOW"));
        PreferencesUtils.savePreference(context, "AC_TARGET_HIGH", settings.get("AC_TARGET_HIGH"));
        PreferencesUtils.savePreference(context, "PC_TARGET_LOW", settings.get("PC_TARGET_LOW"));
        PreferencesUtils.savePreference(context, "PC_TARGET_HIGH", settings.get("PC_TARGET_HIGH"));
        PreferencesUtils.savePreference(context, "GEN_TARGET_LOW", settings.get("GEN_TARGET_LOW"));
        PreferencesUtils.savePreference(context, "GEN_TARGET_HIGH", settings.get("GEN_TARGET_HIGH"));
        PreferencesUtils.savePreference(context, "INITIALIZED", settings.get("INITIALIZED"));
        PreferencesUtils.savePreference(context, "HCT_LOW", settings.get("HCT_LOW"));
        PreferencesUtils.savePreference(context, "HCT_HIGH", settings.get("HCT_HIGH"));
        keys.clear();
        keys.add("KT_HIGH");
        keys.add("KT_LOW");
        keys.add("HB_LOW");
        keys.add("HB_HIGH");
        keys.add("UA_HIGH");
        settings.clear();
        // The third batch is read as floats. KT_LOW is written only when present, while the other
        // keys are written even when their lookup gave null.
        settings = getSettings(keys, 2);
        PreferencesUtils.savePreference(context, "KT_HIGH", settings.get("KT_HIGH"));
        if(settings.containsKey("KT_LOW"))
            PreferencesUtils.savePreference(context, "KT_LOW", settings.get("KT_LOW"));
        PreferencesUtils.savePreference(context, "HB_LOW", settings.get("HB_LOW"));
        PreferencesUtils.savePreference(context, "HB_HIGH", settings.get("HB_HIGH"));
        PreferencesUtils.savePreference(context, "UA_HIGH", settings.get("UA_HIGH"));
    }
}
