/*
 * Reserved property names of a bank offer column's fixed value. NULL names the empty value: the
 * value read for it is always null. The name is not revealed by any caller: "#null" was chosen, as
 * no entity property can carry it.
 */
package kd.swc.hsas.business.bankoffer.excel;

public enum DefaultFixValuePropEnum {

    NULL("#null");

    private final String valueProp;

    DefaultFixValuePropEnum(String valueProp) {
        this.valueProp = valueProp;
    }

    public String getValueProp() {
        return valueProp;
    }
}
