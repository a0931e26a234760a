/*
 * Stand-in for the payroll base module's SWCShowType: the storage types of item data types
 * (hsbs_datatype.storagetype), with the codes other project code compares storage types with
 * ("text", "num", "date", "amount", "int").
 */
package kd.swc.hsbp.common.enums;

public enum SWCShowType {

    TEXT("text"),
    NUM("num"),
    DATE("date"),
    AMOUNT("amount"),
    INT("int");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
