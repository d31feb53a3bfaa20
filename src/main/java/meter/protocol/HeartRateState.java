package meter.protocol;

/**
 * Heart-rate index of a blood-pressure reading, in the order CommandFormatter counts it.
 */
public enum HeartRateState {
    Normal,
    Arrhythmia,
    TachycardiaOrBradycardia,
    VariedHeartRate,
    AtrialFibrillation
}
