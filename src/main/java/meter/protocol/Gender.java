package meter.protocol;

/**
 * Gender byte of a body-composition frame: 0 Female, 1 Male, anything else NotDefined.
 */
public enum Gender {
    Female,
    Male,
    NotDefined
}
