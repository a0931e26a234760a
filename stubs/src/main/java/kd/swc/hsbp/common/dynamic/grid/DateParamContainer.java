/*
 * Stand-in for the payroll base module's DateParamContainer: a date column of a dynamic grid.
 */
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;

public class DateParamContainer extends DateTimeParamContainer {

    @Override
    public DynamicProperty createProp() {
        return new DateProp(getKey());
    }
}
