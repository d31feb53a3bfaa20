/*
 * Maps each range constant to a day count; ALL holds 0, so it is not a real span of days.
 */
package app.medical;

public enum DataRange {
    ALL(0),
    SEVENDays(7),
    FOURTEENDays(14),
    THIRTYDays(30),
    NINETYDays(90);

    private int days;

    DataRange(int days) {
        this.days = days;
    }

    public int getDays() {
        return days;
    }
}
