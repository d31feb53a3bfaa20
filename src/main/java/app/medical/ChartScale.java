/*
 * Three chart scale constants with no fields; only names and ordinals distinguish them.
 */
package app.medical;

public enum ChartScale {
    Seven,
    Foruteen,
    Thirdty
}
