/*
 * Stand-in for the payroll base module's RuleParamTypeEnum: the value type of a rule parameter or
 * calc-list field (hsbs_callistfieldcfg.type). No caller reveals the values; they are chosen here
 * as the constant's name in lower case.
 */
package kd.swc.hsbp.common.enums;

import java.util.Locale;

public enum RuleParamTypeEnum {

    DYNAMICOBJECT, STRING, DATE, ENUM, BOOLEAN, NUMBER;

    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
