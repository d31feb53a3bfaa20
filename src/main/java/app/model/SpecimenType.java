package app.model;

/**
 * Where a thermometer took a temperature; the value is the meter's site code.
 */
public enum SpecimenType {
    Ear(0),
    ForeHead(1),
    Rectal(2),
    Armpit(3),
    Body(4),
    Room(5),
    Children(6);

    private final int value;

    SpecimenType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
