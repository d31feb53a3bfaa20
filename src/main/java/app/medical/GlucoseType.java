/*
 * Twelve glucose type constants with no codes, identified only by name and ordinal.
 */
package app.medical;

public enum GlucoseType {
    ALL,
    AC,
    PC,
    GEN,
    routineAll,
    routineGen,
    BeforeBreakfast,
    AfterBreakfast,
    BeforeLaunch,
    AfterLaunch,
    BeforeDinner,
    AfterDinner
}
