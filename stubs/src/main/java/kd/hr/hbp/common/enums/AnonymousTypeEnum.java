/*
 * Stand-in for the HR base module's AnonymousTypeEnum: the kinds of anonymisation rule
 * (anonymoustype of a rule). Only CUSTOM, the manually set result, is used; its value is not
 * revealed and is chosen as "custom".
 */
package kd.hr.hbp.common.enums;

public enum AnonymousTypeEnum {

    CUSTOM("custom");

    private final String name;

    AnonymousTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
