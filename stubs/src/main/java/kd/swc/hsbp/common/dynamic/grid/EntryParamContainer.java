/*
 * Stand-in for the payroll base module's EntryParamContainer: the settings of one column of a
 * dynamic entry grid (key, caption, width, lock statuses, visibility...); a column gives its field
 * property (createProp) and its control settings (toControl).
 */
package kd.swc.hsbp.common.dynamic.grid;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class EntryParamContainer {

    protected final Map<String, Object> settings = new LinkedHashMap<>();
    private EntityMetadata entityMetadata;
    private Features features;

    public String getKey() {
        return (String) settings.get("key");
    }

    public void setKey(String key) {
        settings.put("key", key);
    }

    public void setName(String name) {
        settings.put("name", name);
    }

    public void setWidth(String width) {
        settings.put("width", width);
    }

    public void setLock(String lock) {
        settings.put("lock", lock);
    }

    public void setVisible(String visible) {
        settings.put("visible", visible);
    }

    public void setFixed(boolean fixed) {
        settings.put("fixed", fixed);
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    /** The field property of this column, as the entry type registers it. */
    public abstract DynamicProperty createProp();

    /** The column's control settings, with its type. */
    public Map<String, Object> toControl() {
        Map<String, Object> control = new LinkedHashMap<>(settings);
        control.put("type", getClass().getSimpleName());
        if (features != null) {
            control.put("copyable", features.isCopyable());
            control.put("exportable", features.isExportable());
        }
        return control;
    }
}
