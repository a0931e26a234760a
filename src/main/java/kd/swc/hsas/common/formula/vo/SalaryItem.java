/*
 * Serializable bean with three string properties, type, name and uniquecode, read and written only
 * through their getters and setters, with no checks and nothing derived.
 */
package kd.swc.hsas.common.formula.vo;

import java.io.Serializable;

/**
 * 公式的目标薪酬项目
 */
public class SalaryItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String name;
    private String uniquecode;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniquecode() {
        return uniquecode;
    }

    public void setUniquecode(String uniquecode) {
        this.uniquecode = uniquecode;
    }
}
