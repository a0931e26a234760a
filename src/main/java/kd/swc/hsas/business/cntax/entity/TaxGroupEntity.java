/*
 * Serializable value object for one tax group (hsbs_taxgroup): its id, number and name.
 * CalRuleEntity groups tax categories by it, and TaxCategoryEntity holds the group of a third-party
 * category. Two groups are equal when their ids are equal.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;
import java.util.Objects;

public class TaxGroupEntity implements Serializable {
    private static final long serialVersionUID = -3815603925139512410L;

    private Long id;
    private String number;
    private String name;

    public TaxGroupEntity() {
    }

    public TaxGroupEntity(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TaxGroupEntity)) {
            return false;
        }
        return Objects.equals(id, ((TaxGroupEntity) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
