/*
 * Stand-in for the payroll SDK's IFormulaPageExtPlugin: the extension point of the formula page,
 * called before the salary-item tree is built so parent nodes can be reset.
 */
package kd.sdk.swc.hsas.business.extpoint.payroll;

import kd.sdk.swc.hsas.common.events.formula.BeforeBuildItemTreeEventArgs;

public interface IFormulaPageExtPlugin {

    default void beforeResetSalaryItemParentNode(BeforeBuildItemTreeEventArgs event) {
    }
}
