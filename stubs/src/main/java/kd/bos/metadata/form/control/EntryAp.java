/*
 * Stand-in for the platform's EntryAp: the design metadata of an entry grid (selection, seq column,
 * paging switches) with its column controls; its control map holds the columns under "items".
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private final List<Map<String, Object>> items = new ArrayList<>();

    public void setShowSelChexkbox(boolean value) {
        put("showselcheckbox", value);
    }

    public void setMulti(boolean value) {
        put("multi", value);
    }

    public void setShowSeq(boolean value) {
        put("showseq", value);
    }

    public void setShowGridConfig(boolean value) {
        put("showgridconfig", value);
    }

    public void setSplitPage(boolean value) {
        put("splitpage", value);
    }

    /** The column controls, as their property maps, in order. */
    public List<Map<String, Object>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", new ArrayList<>(items));
        return control;
    }
}
