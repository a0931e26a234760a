/*
 * Stand-in for the payroll base module's TextFieldParamContainer: a text column of a dynamic grid.
 */
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;

public class TextFieldParamContainer extends EntryParamContainer {

    public void setMaxLength(int maxLength) {
        settings.put("maxlength", maxLength);
    }

    @Override
    public DynamicProperty createProp() {
        return new TextProp(getKey());
    }
}
