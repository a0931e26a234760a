/*
 * Stand-in for the payroll SDK's BankAccountModifyFilterEventArgs: the filters (by field) that
 * pick the pay details whose bank account may be changed, and whether pay details whose payment
 * failed may be changed too, for an extension to adjust.
 */
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BankAccountModifyFilterEventArgs {

    private final Map<String, QFilter> fieldFilterMap;

    private boolean payFailEffect;

    public BankAccountModifyFilterEventArgs(Map<String, QFilter> fieldFilterMap) {
        this.fieldFilterMap = fieldFilterMap;
    }

    public Map<String, QFilter> getFieldFilterMap() {
        return fieldFilterMap;
    }

    public boolean isPayFailEffect() {
        return payFailEffect;
    }

    public void setPayFailEffect(boolean payFailEffect) {
        this.payFailEffect = payFailEffect;
    }
}
