package app.model;

/**
 * How many users a meter keeps readings for, as the meter reports it
 * (0:SingeUser , 1:SingleUser , 2: 2 Users , 4:4 Users).
 */
public enum ResultSource {
    SingleUserTypeZero(0),
    SingleUserTypeOne(1),
    TwoUsers(2),
    FourUsers(4);

    private final int value;

    ResultSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
