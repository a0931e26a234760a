/*
 * Stand-in for the payroll SDK's BeforeBuildItemTreeEventArgs: carries the salary-item tree nodes
 * to IFormulaPageExtPlugin; an extension may change the nodes or put another list.
 */
package kd.sdk.swc.hsas.common.events.formula;

import java.util.List;

import kd.sdk.swc.hsas.common.entity.ItemTreeNode;

public class BeforeBuildItemTreeEventArgs {

    private List<ItemTreeNode> itemTreeNodeList;

    public BeforeBuildItemTreeEventArgs(List<ItemTreeNode> itemTreeNodeList) {
        this.itemTreeNodeList = itemTreeNodeList;
    }

    public List<ItemTreeNode> getItemTreeNodeList() {
        return itemTreeNodeList;
    }

    public void setItemTreeNodeList(List<ItemTreeNode> itemTreeNodeList) {
        this.itemTreeNodeList = itemTreeNodeList;
    }
}
