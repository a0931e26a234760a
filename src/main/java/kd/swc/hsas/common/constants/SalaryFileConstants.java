/*
 * Constants of the salary file. STOP_CAL_SALARY_OBJECT_ID is the id of the preset salary
 * calculation style "停止算薪" (hsas_salarycalcstyle, salarycalstyle "0"), which the coordination
 * sets on the salary files it stops. No caller reveals the id: 1030 was chosen.
 */
package kd.swc.hsas.common.constants;

public class SalaryFileConstants {

    public static final Long STOP_CAL_SALARY_OBJECT_ID = 1030L;

    private SalaryFileConstants() {
    }
}
