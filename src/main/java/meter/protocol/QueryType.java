package meter.protocol;

/**
 * Information request of the 0x22 frame (CommandFormatter.buildMeterInfoRequest).
 */
public enum QueryType {
    WakeUpMeter,
    ProjectCode,
    GetsSystemClockYear,
    GetsSystemClockMonthAndDay,
    GetsSystemClockHourAndMinute
}
