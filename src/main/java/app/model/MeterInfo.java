/*
 * Holds one meter entry under several accessor names. setName writes deviceType, setModel writes
 * deviceId, and getSerial and getMeterId read deviceId. getMacAddress and setMacAddress share
 * deviceMac.
 */
package app.model;

/**
 * One row of meter_profile (or demo_meter_profile): a paired meter and the
 * state of its last import.
 */
public class MeterInfo {
    private int id;
    private String deviceType;
    private String deviceId;
    private String deviceMac;
    /**
     * The setter assigns the array as given, so later changes to the caller's array show up here.
     */
    private byte[] lastImport;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    /**
     * Writes deviceType, so getDeviceType and getMeterType return the name.
     */
    public void setName(String name) { this.deviceType = name; }
    public String getMeterType() { return deviceType; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    /**
     * Writes deviceId, so getSerial and getMeterId return this model string.
     */
    public void setModel(String model) { this.deviceId = model; }
    public String getSerial() { return deviceId; }
    public String getMeterId() { return deviceId; }
    public String getDeviceMac() { return deviceMac; }
    public void setDeviceMac(String deviceMac) { this.deviceMac = deviceMac; }
    public String getMacAddress() { return deviceMac; }
    public void setMacAddress(String macAddress) { this.deviceMac = macAddress; }
    public byte[] getLastImport() { return lastImport; }
    public void setLastImport(byte[] lastImport) { this.lastImport = lastImport; }
}
