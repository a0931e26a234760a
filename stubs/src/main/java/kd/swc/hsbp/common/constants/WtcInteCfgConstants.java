/*
 * Stand-in for the payroll base module's WtcInteCfgConstants: the attendance integration schemes
 * of the "wtcinte" salary parameter (values chosen).
 */
package kd.swc.hsbp.common.constants;

public class WtcInteCfgConstants {

    public static final Integer FIELD_SCHEME_ONE = 1;
    public static final Integer FIELD_SCHEME_TWO = 2;
    public static final Integer FIELD_SCHEME_THREE = 3;
}
