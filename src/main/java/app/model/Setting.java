/*
 * Holds one named setting whose value sits in one of four slots, with valueType telling which slot
 * is meant; the class only stores values and never checks that the slot read matches the type.
 * Each of three accessor pairs is an alias of another: getKey/setKey for name, getType/setType for
 * valueType, and getStringValue/setStringValue for strValue.
 */
package app.model;

/**
 * One row of the setting table: a named value of type 0 int, 1 string,
 * 2 float or 3 blob.
 */
public class Setting {
    private String name;
    private int valueType;
    private int intValue;
    private String strValue;
    private float floatValue;
    private byte[] byteValue;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getKey() { return name; }
    public void setKey(String key) { this.name = key; }
    public int getValueType() { return valueType; }
    public void setValueType(int valueType) { this.valueType = valueType; }
    public int getType() { return valueType; }
    public void setType(int type) { this.valueType = type; }
    public int getIntValue() { return intValue; }
    public void setIntValue(int intValue) { this.intValue = intValue; }
    public String getStrValue() { return strValue; }
    public void setStrValue(String strValue) { this.strValue = strValue; }
    public String getStringValue() { return strValue; }
    public void setStringValue(String value) { this.strValue = value; }
    public float getFloatValue() { return floatValue; }
    public void setFloatValue(float floatValue) { this.floatValue = floatValue; }
    /**
     * The array reference is stored and returned as is, so a change made through any holder of it
     * shows in this setting.
     */
    public byte[] getByteValue() { return byteValue; }
    public void setByteValue(byte[] byteValue) { this.byteValue = byteValue; }
}
