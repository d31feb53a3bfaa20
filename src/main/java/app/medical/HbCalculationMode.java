/*
 * Tags two modes with float codes 1.0 and 2.0, read back through getValue().
 */
package app.medical;

public enum HbCalculationMode {
    NEEDCalculateHB(1.0F),
    NoNEEDCalculateHB(2.0F);

    private final float value;

    private HbCalculationMode(float value) {
        this.value = value;
    }

    public float getValue() {
        return this.value;
    }
}
