/*
 * Constants of the pay rule (hsas_payaccountcfg) and the pay setting. NOTTARGET holds the marks of
 * a rule column that name no base data record: "0" (all, the calculation currency, the payroll
 * group's default pay subject) and "2" (other); "1" is a chosen record. NEEDBANKCARDIDS holds the
 * pay categories (paytype.paycategory) whose payments go to a personal bank card. No caller
 * reveals those ids: 1010 (bank transfer) was chosen.
 */
package kd.swc.hsas.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PaySalaryAccountConstants {

    public static final Set<String> NOTTARGET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("0", "2")));

    public static final Set<Long> NEEDBANKCARDIDS = Collections.singleton(1010L);

    private PaySalaryAccountConstants() {
    }
}
