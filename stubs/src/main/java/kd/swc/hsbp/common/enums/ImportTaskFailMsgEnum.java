/*
 * Stand-in for the payroll base module's ImportTaskFailMsgEnum: the failure reasons of an import
 * task's pre-processing, each with its stored code and the element (column) it concerns. Codes and
 * elements are chosen.
 */
package kd.swc.hsbp.common.enums;

public enum ImportTaskFailMsgEnum {

    UNDEFINE_EXCEPTION("0", ""),
    CALPERIODTYPE_NOT_EXIST("1", "calperiodtype"),
    PAYROLLGROUP_NOT_EXIST("2", "payrollgroup"),
    PAYROLLSCENCE_AND_PAYROLLGROUP_NOT_MATCH("3", "payrollscene"),
    PAYROLLSCENCE_AND_CALPERIODTYPE_NOT_MATCH("4", "payrollscene"),
    CALPERIOD_NOT_EXIST("5", "calperiod"),
    CALPERIODTYPE_AND_CALPERIOD_NOT_MATCH("6", "calperiod"),
    CALTASK_HAS_MULTIPLE_OPTIONS("7", "caltask");

    private final String code;
    private final String errorElement;

    ImportTaskFailMsgEnum(String code, String errorElement) {
        this.code = code;
        this.errorElement = errorElement;
    }

    public String getCode() {
        return code;
    }

    public String getErrorElement() {
        return errorElement;
    }
}
