/*
 * Stand-in for the platform's LocaleString: one text per language code (zh_CN, zh_TW, en).
 * getLocaleValue() answers in the current context's language, falling back to zh_CN.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> items = new HashMap<>(4);

    public LocaleString() {
    }

    public LocaleString(String value) {
        items.put("zh_CN", value);
    }

    public LocaleString(String lang, String value) {
        items.put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String value = items.get(RequestContext.get().getLang().getItemKey());
        return value == null ? items.get("zh_CN") : value;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return items.get("zh_CN");
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return items.get("zh_TW");
    }

    @Override
    public String getLocaleValue_en() {
        return items.get("en");
    }

    @Override
    public String getItem(String lang) {
        return items.get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        items.put(lang, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
