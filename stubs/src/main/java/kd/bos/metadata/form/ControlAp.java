/*
 * Stand-in for the platform's ControlAp: the design metadata of a control (key, size and display
 * properties); createControl() gives the metadata a page is updated with, as a map of the
 * properties set (texts as their current-language value, child controls as their maps).
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    private final Map<String, Object> props = new LinkedHashMap<>();

    protected void put(String name, Object value) {
        props.put(name, value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
    }

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        put("key", key);
    }

    public void setWidth(LocaleString width) {
        put("width", width);
    }

    public void setHeight(LocaleString height) {
        put("height", height);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>(props);
        control.put("type", getClass().getSimpleName());
        return control;
    }
}
