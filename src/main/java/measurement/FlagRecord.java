package measurement;

import app.model.Measurement;

/**
 * A reading of m_type 60 or 61 with one value.
 */
public class FlagRecord extends Measurement {
    private double value;

    public void setValue(double value) { this.value = value; }
}
