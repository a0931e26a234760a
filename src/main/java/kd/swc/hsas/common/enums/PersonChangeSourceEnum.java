/*
 * Where a person-change record (hsas_personchange.source) comes from: made on the salary file
 * (MANUAL), by the HR coordination (COLLA) or from the person's business data (BIZDATA, "2", the
 * value PersonChangeServiceHelper also compares literally). Records made through the interface
 * carry "-1". The MANUAL and COLLA codes are not revealed: "0" and "1" were chosen.
 */
package kd.swc.hsas.common.enums;

public enum PersonChangeSourceEnum {

    MANUAL("0"),
    COLLA("1"),
    BIZDATA("2");

    private final String code;

    PersonChangeSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
