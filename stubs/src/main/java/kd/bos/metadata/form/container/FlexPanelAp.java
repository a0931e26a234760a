/*
 * Stand-in for the platform's FlexPanelAp: the design metadata of a flex panel (grow, direction,
 * style) holding child controls; its control map lists the children's maps under "items".
 */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setGrow(int grow) {
        put("grow", grow);
    }

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public void setStyle(Style style) {
        put("marginbottom", style.getMargin() == null ? null : style.getMargin().getBottom());
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
