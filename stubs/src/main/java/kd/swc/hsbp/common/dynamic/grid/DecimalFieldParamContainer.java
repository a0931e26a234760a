/*
 * Stand-in for the payroll base module's DecimalFieldParamContainer: a decimal column of a dynamic
 * grid (scale, precision, zero display, empty allowed, alignment).
 */
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;

public class DecimalFieldParamContainer extends EntryParamContainer {

    public void setScale(int scale) {
        settings.put("scale", scale);
    }

    public void setPrecision(int precision) {
        settings.put("precision", precision);
    }

    public void setZeroShow(boolean zeroShow) {
        settings.put("zeroshow", zeroShow);
    }

    public void setEnableNull(boolean enableNull) {
        settings.put("enablenull", enableNull);
    }

    public void setTextAlign(String textAlign) {
        settings.put("textalign", textAlign);
    }

    @Override
    public DynamicProperty createProp() {
        return new DecimalProp(getKey());
    }
}
