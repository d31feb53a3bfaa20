/*
 * Holds one stored Hba1c reading with its time in milliseconds. It also has a static lookup that
 * finds an entry in a list by that exact time.
 */
package app.model;

import java.util.List;

/**
 * One row of the hba1c table.
 */
public class Hba1cEntry {
    private int id;
    private long datetime;
    private double value;
    private int isDemo;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public long getDatetime() { return datetime; }
    public void setDatetime(long datetime) { this.datetime = datetime; }
    /**
     * Writes datetime, the same field as setDatetime.
     */
    public void setTimeMillis(long timeMillis) { this.datetime = timeMillis; }
    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }
    public int getIsDemo() { return isDemo; }
    public void setIsDemo(int isDemo) { this.isDemo = isDemo; }
    /**
     * Writes isDemo, the same field as setIsDemo.
     */
    public void setDemoMode(int demoMode) { this.isDemo = demoMode; }

    /** Index of the entry measured at timeMillis, or -1. */
    public static int findIndexByTime(List<Hba1cEntry> records, long timeMillis) {
        // Scans in list order and returns the first exact millisecond match, so duplicates resolve
        // to the earliest index. An empty list gives -1, and a null list throws.
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getDatetime() == timeMillis) {
                return i;
            }
        }
        return -1;
    }
}
