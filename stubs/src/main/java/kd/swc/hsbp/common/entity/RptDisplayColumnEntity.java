/*
 * Stand-in for the payroll base module's RptDisplayColumnEntity: a column of a salary report's
 * column tree: a display field with a secondary header and its child columns.
 */
package kd.swc.hsbp.common.entity;

import java.util.List;

public class RptDisplayColumnEntity extends RptDisplayFieldEntity {

    private static final long serialVersionUID = 1L;

    private String secondaryHeader;
    private List<RptDisplayColumnEntity> children;

    public String getSecondaryHeader() {
        return secondaryHeader;
    }

    public void setSecondaryHeader(String secondaryHeader) {
        this.secondaryHeader = secondaryHeader;
    }

    public List<RptDisplayColumnEntity> getChildren() {
        return children;
    }

    public void setChildren(List<RptDisplayColumnEntity> children) {
        this.children = children;
    }
}
