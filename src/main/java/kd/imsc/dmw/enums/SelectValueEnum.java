/*
 * Holds the one-letter code stored in selectvalue; getValue returns it for comparison, and there
 * is no lookup from a code back to a constant.
 */
package kd.imsc.dmw.enums;

/**
 * How an import mapping field takes its value (combo field "selectvalue").
 */
public enum SelectValueEnum {
    /**
     * From a field of the source sheet (sheetfield).
     */
    SOURCEFIELD("A"),
    /**
     * From a formula (formuladesc).
     */
    FORMULA("B");

    private final String value;

    SelectValueEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
