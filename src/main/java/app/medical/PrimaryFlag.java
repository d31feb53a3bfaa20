package app.medical;

/**
 * Whether a hematocrit row (value_5) is a stand-alone reading or one paired
 * with the glucose reading taken at the same time.
 */
public enum PrimaryFlag {
    isPrimary(0),
    notPrimary(1);

    private final int value;

    PrimaryFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
