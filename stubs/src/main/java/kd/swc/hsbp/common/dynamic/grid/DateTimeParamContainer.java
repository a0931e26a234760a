/*
 * Stand-in for the payroll base module's DateTimeParamContainer: a date-time column of a dynamic
 * grid.
 */
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;

public class DateTimeParamContainer extends EntryParamContainer {

    public void setRegionType(int regionType) {
        settings.put("regiontype", regionType);
    }

    @Override
    public DynamicProperty createProp() {
        return new DateTimeProp(getKey());
    }
}
