package model;

/**
 * Kind of glucose target a reading is judged against.
 */
public enum BgTargetType {
    Gen(0),
    BeforeMeal(1),
    AfterMeal(2);

    private final int code;

    BgTargetType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
