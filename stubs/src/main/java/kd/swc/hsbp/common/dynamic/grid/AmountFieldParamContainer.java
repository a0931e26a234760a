/*
 * Stand-in for the payroll base module's AmountFieldParamContainer: an amount column of a dynamic
 * grid, tied to the currency column that gives its currency.
 */
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;

public class AmountFieldParamContainer extends DecimalFieldParamContainer {

    public void setControlPropName(String name) {
        settings.put("controlpropname", name);
    }

    public void setCurrencyFieldId(String id) {
        settings.put("currencyfieldid", id);
    }

    @Override
    public DynamicProperty createProp() {
        return new AmountProp(getKey());
    }
}
