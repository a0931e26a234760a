/*
 * Implements the payroll formula page extension point with an empty hook, so salary item parent
 * nodes stay as they are when the item tree is built.
 */
package kd.swc.hsas.business.formula;

import kd.sdk.swc.hsas.business.extpoint.payroll.IFormulaPageExtPlugin;
import kd.sdk.swc.hsas.common.events.formula.BeforeBuildItemTreeEventArgs;

/**
 * The type Formula page ext plugin.
 */
public class FormulaPageExtPlugin implements IFormulaPageExtPlugin {
    @Override
    public void beforeResetSalaryItemParentNode(BeforeBuildItemTreeEventArgs beforeBuildItemTreeEventArgs) {
        // 在将薪酬项目结构组装为树形结构前，可在此重新设置薪酬项目父节点
    }
}
