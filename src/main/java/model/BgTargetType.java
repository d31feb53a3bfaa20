package model;

/**
 * Kind of glucose target a reading is judged against; the code is the measure slot the reading is stored under.
 */
public enum BgTargetType {
    Gen(0),
    BeforeMeal(2),
    AfterMeal(3);

    private final int code;

    BgTargetType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
