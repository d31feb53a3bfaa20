/*
 * Converts between timestamps, Date values and display strings. Span arithmetic works on raw
 * milliseconds, and day boundaries use Calendar in the device's default time zone. User-facing
 * date and time text is built from Android's system date and time settings. The display methods go
 * through buildDateFormat or buildLocalizedDateFormat, which start from a system or localized
 * pattern and rewrite it in a fixed order (separator, weekday removal, numeric Chinese month,
 * appended time) before the caller formats the date. clearTime and setEndOfDay are the shared
 * helpers behind every start-of-day and end-of-day method.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * The absolute value makes argument order irrelevant, and integer division drops partial
     * minutes, so two instants 150000 ms apart give 2.
     */
    public static long minutesBetween(long now, long then) {
        return Math.abs(then - now) / (60 * 1000L);
    }

    /**
     * Counts whole 24-hour blocks of elapsed milliseconds, not calendar days, and adds one: two
     * times on the same day give 1, and midnight to the next midnight gives 2. An end time 12
     * hours before the start truncates to 0 and still gives 1.
     */
    public static long daysBetweenInclusive(Date startDate, Date endDate) {
        final long p1 = startDate.getTime();
        final long p2 = endDate.getTime();
        return ((p2 - p1) / (24 * 3600000L)) + 1;
    }

    /**
     * Uses the same arithmetic without the +1, so same-day dates give 0. Long division truncates
     * toward zero, so an end 30 hours before the start gives -1.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        final long p1 = startDate.getTime();
        final long p2 = endDate.getTime();
        return ((p2 - p1) / (24 * 3600000L));
    }

    /**
     * The minute total is computed in int and only then widened by the long multiplier; 1 hour 30
     * minutes gives 90 × 60000 = 5,400,000.
     */
    public static long hoursMinutesToMillis(int hoursBetween, int minutesRemaining) {
        return (hoursBetween * 60 + minutesRemaining) * (60 * 1000L);
    }

    public static String formatDate(final Date date, String dateFormat) {
        // A null or empty pattern falls back to year/month/day with 24-hour time, and Locale.US
        // keeps the output independent of the device language.
        if (TextUtils.isEmpty(dateFormat)) {
            dateFormat = "yyyy/MM/dd HH:mm:ss";
        }
        // A new SimpleDateFormat is built per call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat(dateFormat, Locale.US).format(date);
    }

    public static Date parseDate(String date, String format) {
        SimpleDateFormat formater = new SimpleDateFormat(format, Locale.US);
        try {
            return formater.parse(date);
        } catch (ParseException e) {
            // The checked ParseException is rethrown unchecked, so callers that must survive bad
            // input have to catch RuntimeException.
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns a date set to 00:00 of the current day
     * 返回当前日期为00：00
     *
     */
    public static Date startOfToday() {
        // Calendar.getInstance uses the default time zone, so the result is local midnight.
        final Calendar calendar = Calendar.getInstance();
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * Formats <code>date</code> with the short localized date pattern without year.
     * If <code>fourDigitsYear</code> is true the system time pattern is appended,
     * with seconds if <code>showSecond</code> is true.
     * Result string is for presentation to user ONLY, format may vary depending on user settings
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(Context context, Locale locale, Date date, boolean fourDigitsYear, boolean showSecond) {
        // Passes systemFormatTime as true, so the yearless localized short pattern is the starting
        // point instead of the system date setting.
        return buildDateFormat(context, locale, date, fourDigitsYear, showSecond, true).format(date);
    }

    /**
     * Same as {@link #formatDateTime}, but if <code>systemFormatTime</code> is false the date pattern
     * from the system settings is used.
     * Result string is for presentation to user ONLY, format may vary depending on user settings
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDateTimePattern(Context context, Locale locale, Date date, boolean fourDigitsYear, boolean showSecond, boolean systemFormatTime) {
        return buildDateFormat(context, locale, date, fourDigitsYear, showSecond, systemFormatTime).format(date);
    }

    public static String formatMillis(long millis) {
        // Returns plain decimal epoch milliseconds with no date formatting.
        return String.valueOf(millis);
    }

    /**
     * Get the start of the day that the timestamp occurs within
     * 返回当前日期为00：00
     * @param timestampMillis in UTC
     * @return Start of the day
     */
    public static Date startOfDayFromMillis(long timestampMillis) {
        final Calendar calendar = Calendar.getInstance();
        // The millis fix the instant, and clearTime then snaps it to midnight of that instant's
        // day in the default zone, which can differ from the UTC day.
        calendar.setTimeInMillis(timestampMillis);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * Get the start of the day that the timestamp occurs within
     * 返回当前日期为00：00
     * @param date Date
     * @return Start of the day
     */
    public static Date startOfDay(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        clearTime(calendar);
        return calendar.getTime();
    }

    public static String startOfDayMillis(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        clearTime(calendar);
        // Gives the same boundary as startOfDay, returned as decimal epoch-millisecond text.
        return String.valueOf(calendar.getTimeInMillis());
    }

    /**
     * Get the end of the day that the timestamp occurs within
     * @param date Date
     * @return End of the day
     */
    public static Date endOfDay(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The fields are set on the same calendar day, so the result is the last millisecond
        // before the next day's startOfDay.
        setEndOfDay(calendar);
        return calendar.getTime();
    }

    public static String endOfDayMillis(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setEndOfDay(calendar);
        return String.valueOf(calendar.getTimeInMillis());
    }

    /*
       short localized date pattern with the year removed
	 */
    private static String localizedDatePatternNoYear() {
        // Uses the default locale's SHORT date style, not a caller's locale; the cast relies on
        // that instance being a SimpleDateFormat.
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
        String pattern = sdf.toLocalizedPattern();
        // Each y or Y is removed together with at most one neighbouring character on each side,
        // taking its separator with it: M/d/yy becomes M/d, and dd.MM.yyyy becomes dd.MM.
        return pattern.replaceAll(".?[Yy].?", "");
    }



    /**
     * Returns the medium localized date, followed by a space and, if <code>fourDigitsYear</code> is true,
     * the time in the system time format.
     * Result string is for presentation to user ONLY, format may vary depending on user settings
     * @param context
     * @param locale
     * @param date
     * @param fourDigitsYear True to append the time
     * @return Date string
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDateWithTime(Context context, Locale locale, Date date, boolean fourDigitsYear) {
        DateFormat dfShort = DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
        // The space is always inserted, so when fourDigitsYear is false the result ends with a
        // trailing space.
        return String.format("%s%s%s", dfShort.format(date), " ", fourDigitsYear?DateUtils.formatTime(context, date):"");
    }

    /**
     * Show day and month only, ordered as in the system date format
     * @param context Context
     * @param date Date
     * @return Date string, i.e. 12/10
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatShortDate(Context context, Date date) {
        SimpleDateFormat format = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
        StringBuffer res = new StringBuffer();
        // Formatting once per FieldPosition records where the day field and the month field begin
        // in the system date output.
        final FieldPosition dayPosition = new FieldPosition(SimpleDateFormat.DATE_FIELD);
        final FieldPosition monthPosition = new FieldPosition(SimpleDateFormat.MONTH_FIELD);
        format.format(date, res, dayPosition);
        // format appends to res, so the buffer is emptied before the second pass; otherwise the
        // month indexes would be shifted by the length of the first output.
        res.delete(0, res.length());
        format.format(date, res, monthPosition);
        // If the month begins after the day, the device orders day first and the pattern is dd/MM;
        // otherwise it is MM/dd. For example, dd.MM.yyyy puts the day at 0 and the month at 3, so
        // 12 October prints as 12/10.
        format.applyPattern(monthPosition.getBeginIndex() > dayPosition.getBeginIndex()?"dd/MM":"MM/dd");
        return format.format(date);
    }


    /**
     * Builds the date format; the system time pattern is appended if <code>fourDigitsYear</code> is true.
     *
     * @param context Context
     * @param locale  Locale
     * @param date    Date
     * @return Date format
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat buildDateFormat(Context context, Locale locale, Date date, boolean fourDigitsYear, boolean showSecond, boolean systemFormatTime) {
        // The starting pattern is the yearless localized short date; when systemFormatTime is
        // false it is swapped for the user's system date setting, which may be unset.
        String datePattern = localizedDatePatternNoYear();
        SimpleDateFormat dateFormat = null;
        // use the date format from the system settings
        if (!systemFormatTime) {
            datePattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        }

        // An empty or unset pattern falls back to Android's date format for the context, and its
        // pattern is copied so the rewrite steps below have text to work on.
        if(TextUtils.isEmpty(datePattern)) {
            dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
            datePattern = dateFormat.toLocalizedPattern();
        } else {
            dateFormat = new SimpleDateFormat(datePattern, locale);
        }

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        // Each of the three rewrites below applies a replacement of datePattern, not of the
        // format's current pattern, so when several match, only the last one applied remains in
        // the format.
        if (manufacturer.contains("samsung") || manufacturer.contains(("sony"))) {
            // use "/" as separator on Samsung and Sony
            dateFormat.applyLocalizedPattern(datePattern.replace("-", "/"));
        }
        // remove week day
        if(datePattern.contains(", EE")) {
            dateFormat.applyLocalizedPattern(datePattern.replace(", EE", ""));
        }
        if(datePattern.contains("EE, ")) {
            dateFormat.applyLocalizedPattern(datePattern.replace("EE, ", ""));
        }


        // 中文状态下，月份改为阿拉伯数字显示
        if(datePattern.contains("MMM") && locale.getLanguage().equals(Locale.CHINESE.getLanguage())){
            // This branch runs only for a textual month in a Chinese locale. The FULL date style
            // is formatted three times into a cleared buffer to find where the year, month and day
            // fields end, and the single character after each field is taken as that field's
            // separator.
            SimpleDateFormat defaultDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, locale);
            //日期分隔符位置
            StringBuffer res = new StringBuffer();
            final FieldPosition yearPosition = new FieldPosition(DateFormat.YEAR_FIELD);
            final FieldPosition monthPosition = new FieldPosition(DateFormat.MONTH_FIELD);
            final FieldPosition dayPosition = new FieldPosition(DateFormat.DATE_FIELD);
            defaultDateFormat.format(date, res, yearPosition);
            res.delete(0, res.length());
            defaultDateFormat.format(date, res, monthPosition);
            res.delete(0, res.length());
            defaultDateFormat.format(date, res, dayPosition);

            String dateSpiderYear = res.substring(yearPosition.getEndIndex(), yearPosition.getEndIndex() + 1);
            String dateSpiderMonth = res.substring(monthPosition.getEndIndex(), monthPosition.getEndIndex() + 1);
            String dateSpiderDay = res.substring(dayPosition.getEndIndex(), dayPosition.getEndIndex() + 1);

            // Unlike the earlier rewrites, this builds on the format's current pattern: the year
            // gets its separator appended, the textual month becomes numeric M plus its separator,
            // and every d gains the day separator.
            datePattern = dateFormat.toLocalizedPattern().replace("yyyy", "yyyy" + dateSpiderYear);
            datePattern = datePattern.replace("MMM", "M" + dateSpiderMonth);
            datePattern = datePattern.replace("d", "d" + dateSpiderDay);
            dateFormat.applyLocalizedPattern(datePattern);

        }

        // When fourDigitsYear is true, the device's time pattern is appended after a space;
        // showSecond widens its minutes, so h:mm a becomes h:mm:ss a.
        if (fourDigitsYear) {
            SimpleDateFormat timeFormat = (SimpleDateFormat) getTimeFormat(context);
            if (showSecond) {
                timeFormat.applyLocalizedPattern(timeFormat.toLocalizedPattern().replace("mm", "mm:ss"));
            }

            dateFormat.applyLocalizedPattern(dateFormat.toLocalizedPattern() + " " + timeFormat.toLocalizedPattern());
        }

        return dateFormat;
    }

    /**
     * The cast assumes Android returns a SimpleDateFormat, because both builders need its pattern
     * text.
     */
    private static SimpleDateFormat getTimeFormat(Context context) {
        return (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Builds a format from the system date settings; the system time pattern is applied last
     * and replaces the date pattern.
     * @param context Context
     * @param locale Locale
     * @param date Date
     * @return Date format
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat buildLocalizedDateFormat(Context context, Locale locale, Date date) {
        SimpleDateFormat dateFormat = null;
        // Unlike buildDateFormat, this always starts from the system date setting.
        String datePattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        if( TextUtils.isEmpty(datePattern) ) {
            dateFormat =(SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
            datePattern = dateFormat.toLocalizedPattern();
        } else {
            dateFormat = new SimpleDateFormat(datePattern, locale);
        }

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        if (manufacturer.contains("samsung") || manufacturer.contains(("sony"))) {
            // use "/" as separator on Samsung and Sony
            dateFormat.applyLocalizedPattern(datePattern.replace("-", "/"));
        }
        // remove week day
        if(datePattern.contains(", EE")) {
            dateFormat.applyLocalizedPattern(datePattern.replace(", EE", ""));
        }
        if(datePattern.contains("EE, ")) {
            dateFormat.applyLocalizedPattern(datePattern.replace("EE, ", ""));
        }

        // 中文状态下，月份改为阿拉伯数字显示
        if(datePattern.contains("MMM") && locale.getLanguage().equals(Locale.CHINESE.getLanguage())){
            SimpleDateFormat defaultDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, locale);
            //日期分隔符位置
            StringBuffer res = new StringBuffer();
            final FieldPosition yearPosition = new FieldPosition(DateFormat.YEAR_FIELD);
            final FieldPosition monthPosition = new FieldPosition(DateFormat.MONTH_FIELD);
            final FieldPosition dayPosition = new FieldPosition(DateFormat.DATE_FIELD);
            defaultDateFormat.format(date, res, yearPosition);
            res.delete(0, res.length());
            defaultDateFormat.format(date, res, monthPosition);
            res.delete(0, res.length());
            defaultDateFormat.format(date, res, dayPosition);

            String dateSpiderYear = res.substring(yearPosition.getEndIndex(), yearPosition.getEndIndex() + 1);
            String dateSpiderMonth = res.substring(monthPosition.getEndIndex(), monthPosition.getEndIndex() + 1);
            String dateSpiderDay = res.substring(dayPosition.getEndIndex(), dayPosition.getEndIndex() + 1);

            datePattern = dateFormat.toLocalizedPattern().replace("yyyy", "yyyy" + dateSpiderYear);
            datePattern = datePattern.replace("MMM", "M" + dateSpiderMonth);
            datePattern = datePattern.replace("d", "d" + dateSpiderDay);
            dateFormat.applyLocalizedPattern(datePattern);
        }

        // Show time
        dateFormat.applyLocalizedPattern(getTimeFormat(context).toLocalizedPattern());
        return dateFormat;
    }

    public static String formatTime(Context context, Date data){
        // Follows the device's 12-hour or 24-hour setting for the given context.
        return getTimeFormat(context).format(data);
    }

    public static String formatLocalizedDate(Context context, Locale locale, Date date){
        // buildLocalizedDateFormat ends by applying only the time pattern, so the string returned
        // here shows just the time of day.
        return buildLocalizedDateFormat(context, locale, date).format(date);
    }
    /**
     * 00:00:00.000
     */
    private static void clearTime(Calendar calendar) {
        // HOUR_OF_DAY is the 24-hour field, so setting it to 0 also clears any PM; the date and
        // time zone are left unchanged.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * 23:59:59.999
     */
    private static void setEndOfDay(Calendar calendar) {
        // HOUR_OF_DAY 23 selects the last hour of the day whatever the calendar's AM/PM state was.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

}
