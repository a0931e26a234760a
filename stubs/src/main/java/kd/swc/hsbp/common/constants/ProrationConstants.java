/*
 * Stand-in for the payroll base module's ProrationConstants: the id of the function type of the
 * proration functions (hsbs_functype). No caller reveals it; it is chosen here.
 */
package kd.swc.hsbp.common.constants;

public class ProrationConstants {

    public static final Long PRORATION_FUNC_TYPE_ID = 1050L;
}
