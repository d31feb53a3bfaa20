package measurement;

import app.model.Measurement;

/**
 * A reading of m_type 8: a value and an extra value.
 */
public class ValueRecord extends Measurement {
    private double value;
    private double extraValue;

    public void setValue(double value) { this.value = value; }
    public void setExtraValue(double extraValue) { this.extraValue = extraValue; }
}
