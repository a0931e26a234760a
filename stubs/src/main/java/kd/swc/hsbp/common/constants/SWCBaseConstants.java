/*
 * Stand-in for the payroll base module's SWCBaseConstants: the id of the country China
 * (bd_country). The id is chosen.
 */
package kd.swc.hsbp.common.constants;

public class SWCBaseConstants {

    public static final Long COUNTRY_ID_CHINA = 1000001L;
}
