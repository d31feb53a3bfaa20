package app.medical;

/**
 * Plan category of a diary entry (diary.plan_category).
 */
public enum DiaryType {
    Diet(0),
    Exercise(1),
    Insulin(2),
    Medication(3);

    private final int code;

    DiaryType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
