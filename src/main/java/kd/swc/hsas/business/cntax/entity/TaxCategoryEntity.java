/*
 * Serializable value object for one tax category: its id, number and name, its tax group, the
 * taxable item name, and the DynamicObject it was read from. CalRuleEntity builds these in two
 * ways. Third-party categories get a group and a taxable item name, while categories taken from
 * salary items leave both null.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxCategoryEntity implements Serializable {
    private static final long serialVersionUID = 5167011731336694893L;

    private Long id;
    private String number;
    private String name;
    /**
     * 税种分组
     */
    private TaxGroupEntity taxGroup;
    /**
     * The source DynamicObject is kept so callers can read attributes this class does not copy.
     * CalRuleEntity sets it right after the constructor runs.
     */
    private DynamicObject taxCategoryDyn;
    /**
     * 应纳税项
     */
    private String taxAbleItemName;

    public TaxCategoryEntity() {
    }

    /**
     * taxAbleItemName and taxGroup may be null. The constructor does not set taxCategoryDyn, which
     * stays null until setTaxCategoryDyn is called.
     */
    public TaxCategoryEntity(Long id, String number, String name, String taxAbleItemName, TaxGroupEntity taxGroup) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.taxAbleItemName = taxAbleItemName;
        this.taxGroup = taxGroup;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TaxGroupEntity getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroupEntity taxGroup) {
        this.taxGroup = taxGroup;
    }

    public String getTaxAbleItemName() {
        return taxAbleItemName;
    }

    public void setTaxAbleItemName(String taxAbleItemName) {
        this.taxAbleItemName = taxAbleItemName;
    }

    public DynamicObject getTaxCategoryDyn() {
        return taxCategoryDyn;
    }

    public void setTaxCategoryDyn(DynamicObject taxCategoryDyn) {
        this.taxCategoryDyn = taxCategoryDyn;
    }
}
