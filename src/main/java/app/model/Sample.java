package app.model;

/**
 * Meter user a request or a reading belongs to; the value is the user byte of the frame
 * (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4).
 */
public enum Sample {
    CurrentUser(0),
    User1(1),
    User2(2),
    User3(3),
    User4(4),
    AllUser(5);

    private final int value;

    Sample(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
