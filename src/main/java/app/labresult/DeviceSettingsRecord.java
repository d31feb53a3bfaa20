/*
 * The meter's device settings: display language, beep type and beep time.
 */
package app.labresult;

public class DeviceSettingsRecord {

	private int language;
	private int beepType;
	private int beepTime;

	public DeviceSettingsRecord(int language, int beepType, int beepTime) {
		this.language = language;
		this.beepType = beepType;
		this.beepTime = beepTime;
	}

	public int getLanguage() {
		return language;
	}

	public int getBeepType() {
		return beepType;
	}

	public int getBeepTime() {
		return beepTime;
	}

}
