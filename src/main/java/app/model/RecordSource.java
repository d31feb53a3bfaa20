/*
 * Four result statuses, each with a stored code from 0 to 3.
 */
package app.model;

/**
 * Result status of a reading, stored in medical_record.value_8.
 */
public enum RecordSource {
    Normal(0),
    High(1),
    Low(2),
    Invalid(3);

    private final int code;

    RecordSource(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in order; any code outside 0 to 3, such as 7, falls back to Normal instead of
     * failing.
     */
    public static RecordSource fromCode(int code) {
        for (RecordSource source : values()) {
            if (source.code == code) {
                return source;
            }
        }
        return Normal;
    }
}
