/*
 * Stand-in for the payroll base module's CurrencyFieldParamContainer: a currency column of a
 * dynamic grid, a reference to base data shown by one of its properties.
 */
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class CurrencyFieldParamContainer extends EntryParamContainer {

    public void setBaseEntityId(String baseEntityId) {
        settings.put("baseentityid", baseEntityId);
    }

    public void setDisplayProp(String displayProp) {
        settings.put("displayprop", displayProp);
    }

    @Override
    public DynamicProperty createProp() {
        return new BasedataProp(getKey(), (String) settings.get("baseentityid"));
    }
}
