package constant;

/**
 * Meter models MeterFactory has a command class for, named "TD" + the model code the meter reports.
 */
public enum MeterType {
    TD1035, TD1261,
    TD2501, TD2551, TD2555, TD2560, TD2599,
    TD3128, TD3129, TD3132, TD3140, TD3223, TD3250, TD3252, TD3258, TD3261, TD3280,
    TD4127, TD4140, TD4143, TD4172, TD4183, TD4216, TD4230, TD4240, TD4255, TD4256, TD4257, TD4272,
    TD4279, TD4282, TD4283,
    TD7015, TD7301,
    TD8002, TD8201, TD8255
}
