/*
 * Pairs each interval with a float from getValue(): HalfHour 0.5, OneHour 1.0, TwoHours 2.0.
 */
package app.medical;

public enum ReminderInterval {
    HalfHour(0.5F),
    OneHour(1.0F),
    TwoHours(2.0F);

    private final float value;

    private ReminderInterval(float value) {
        this.value = value;
    }

    public float getValue() {
        return this.value;
    }
}
