/*
 * Part of the platform stand-in: the page cache of one page (IPageCache), keyed by page id. All
 * PageCache objects (and SWCPageCache / HRPageCache) on the same page id share one value map for
 * the life of the process. Values keep their type (copied on put and get, like the app cache);
 * get(key) answers the text form: a String as it is, any other value as JSON. saveChanges() pushes
 * the current values to the page: the last pushed values and the number of pushes are kept, so a
 * test sees what the page was sent.
 */
package kd.bos.stub.form;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.SerializationUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> SAVED = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> SAVE_COUNTS = new ConcurrentHashMap<>();

    private final String pageId;

    public PageCache(String pageId) {
        if (pageId == null) {
            throw new IllegalArgumentException("page cache needs a page id");
        }
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return toText(values().get(key));
    }

    @Override
    public void put(String key, String value) {
        putObject(key, value);
    }

    /** Keeps a copy of the value, with its type; a null value removes the key. */
    public void putObject(String key, Object value) {
        if (value == null) {
            values().remove(key);
        } else {
            values().put(key, copy(value));
        }
    }

    /**
     * The value as the given type: a copy when it already is one; text is parsed as JSON into the
     * type; any other value goes through its JSON text (so a Long read as Integer converts).
     */
    public <T> T getObject(String key, Class<T> type) {
        Object value = values().get(key);
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(copy(value));
        }
        String text = toText(value);
        if (type == String.class) {
            return type.cast(text);
        }
        return JSON.parseObject(text, type);
    }

    public void remove(String key) {
        values().remove(key);
    }

    public void saveChanges() {
        Map<String, String> pushed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values().entrySet()) {
            pushed.put(e.getKey(), toText(e.getValue()));
        }
        SAVED.put(pageId, pushed);
        SAVE_COUNTS.computeIfAbsent(pageId, p -> new AtomicInteger()).incrementAndGet();
    }

    /** The values (as text) pushed by the last saveChanges() on this page; empty before any. */
    public Map<String, String> getSavedValues() {
        Map<String, String> pushed = SAVED.get(pageId);
        return pushed == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(pushed);
    }

    public int getSaveCount() {
        AtomicInteger count = SAVE_COUNTS.get(pageId);
        return count == null ? 0 : count.get();
    }

    private Map<String, Object> values() {
        return PAGES.computeIfAbsent(pageId, p -> new ConcurrentHashMap<>());
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    private static Object copy(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return value instanceof Serializable ? SerializationUtils.clone((Serializable) value) : value;
    }
}
