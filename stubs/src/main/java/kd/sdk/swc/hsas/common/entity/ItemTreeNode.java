/*
 * Stand-in for the payroll SDK's ItemTreeNode: a salary item in the formula page's item tree (id,
 * name, number) with the name and number of its parent node.
 */
package kd.sdk.swc.hsas.common.entity;

public class ItemTreeNode {

    private final Long itemId;
    private final String itemName;
    private final String itemNumber;
    private String parentName;
    private String parentNumber;

    public ItemTreeNode(Long itemId, String itemName, String itemNumber) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemNumber = itemNumber;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }
}
