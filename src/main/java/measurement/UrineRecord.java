/*
 * Each of the four values and the flag is set through its own setter on top of what Measurement
 * already holds; nothing in this class reads them back, so any use of them lies with code that
 * reaches these fields.
 */
package measurement;

import app.model.Measurement;

/**
 * A reading of m_type 2 with four values and a flag.
 */
public class UrineRecord extends Measurement {
    private double value;
    private double secondValue;
    private double thirdValue;
    private double fourthValue;
    private boolean flagged;

    public void setValue(double value) { this.value = value; }
    public void setSecondValue(double secondValue) { this.secondValue = secondValue; }
    public void setThirdValue(double thirdValue) { this.thirdValue = thirdValue; }
    public void setFourthValue(double fourthValue) { this.fourthValue = fourthValue; }
    public void setFlagged(boolean flagged) { this.flagged = flagged; }
}
