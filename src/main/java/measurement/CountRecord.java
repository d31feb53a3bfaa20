package measurement;

import app.model.Measurement;

/**
 * A reading of m_type 7 made of two counts.
 */
public class CountRecord extends Measurement {
    private int count;
    private int secondCount;

    public void setCount(int count) { this.count = count; }
    public void setSecondCount(int secondCount) { this.secondCount = secondCount; }
}
