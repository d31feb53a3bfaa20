/*
 * Holds computed statistics with no logic of its own. The counts are doubles, so a ratio such as
 * highCount / totalCount divides in floating point without casts. getCount and getValue are
 * aliases for totalCount and average.
 */
package app.model;

/**
 * Statistics of the readings of one kind in a period: counts by range,
 * average, standard deviation, extremes.
 */
public class LabResult {
    /**
     * With a total of 0, ratios taken against it give NaN or Infinity, not an exception.
     */
    private double totalCount;
    private double highCount;
    private double lowCount;
    private double normalCount;
    private double average;
    private double stdDev;
    private float max;
    private float min;
    /**
     * Read back only through isStarred.
     */
    private boolean needsRecalc;

    public double getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(double totalCount) {
        this.totalCount = totalCount;
    }

    public double getCount() {
        return totalCount;
    }

    public double getHighCount() {
        return highCount;
    }

    public void setHighCount(double highCount) {
        this.highCount = highCount;
    }

    public double getLowCount() {
        return lowCount;
    }

    public void setLowCount(double lowCount) {
        this.lowCount = lowCount;
    }

    public double getNormalCount() {
        return normalCount;
    }

    public void setNormalCount(double normalCount) {
        this.normalCount = normalCount;
    }

    public double getAverage() {
        return average;
    }

    public void setAverage(double average) {
        this.average = average;
    }

    public double getValue() {
        return average;
    }

    public void setStdDev(double stdDev) {
        this.stdDev = stdDev;
    }

    public double getStandardDeviation() {
        return stdDev;
    }

    public float getMax() {
        return max;
    }

    /**
     * Narrows the double to float, so values such as 123.456789 lose precision past about seven
     * digits.
     */
    public void setMax(double max) {
        this.max = (float) max;
    }

    public float getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = (float) min;
    }

    public void setNeedsRecalc(boolean needsRecalc) {
        this.needsRecalc = needsRecalc;
    }

    /**
     * Returns needsRecalc; no other field is involved.
     */
    public boolean isStarred() {
        return needsRecalc;
    }
}
