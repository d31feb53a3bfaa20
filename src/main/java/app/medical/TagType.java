/*
 * Gives each tag a one-letter code, I, C, E or D, returned by getCode().
 */
package app.medical;

public enum TagType {
    Insulin("I"),
    Carbohydrate("C"),
    Exercise("E"),
    Drug("D");

    private final String code;

    TagType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
