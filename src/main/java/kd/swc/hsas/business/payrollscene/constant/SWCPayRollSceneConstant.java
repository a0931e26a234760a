/*
 * Constants of payroll scenes. COMMON_SCHEME_ID is the id of the preset after-calculation scheme
 * (hsas_schemeaftercal) of ordinary salary payment, the only one under which salary slips may be
 * released. No caller reveals the id of that preset record; 1010 was chosen.
 */
package kd.swc.hsas.business.payrollscene.constant;

public final class SWCPayRollSceneConstant {

    public static final Long COMMON_SCHEME_ID = 1010L;

    private SWCPayRollSceneConstant() {
    }
}
