/*
 * Stand-in for the platform's SerializationUtils: JSON text through fastjson, and Java serialization
 * carried as Base64 text. JSON read back into maps, lists or Object gives whole numbers as Long
 * (fastjson alone would give Integer for small ones), so ids survive a round trip with their type.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    private SerializationUtils() {
    }

    /** The object as JSON text; null gives "null". Dates are written as epoch milliseconds. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * Reads JSON text as the given type. Null or empty text gives null. For Map, Collection and
     * Object targets every whole number at any depth comes back as a Long.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        if (clazz == Object.class) {
            return (T) longNumbers(JSON.parse(json));
        }
        T value = JSON.parseObject(json, clazz);
        if (value instanceof Map || value instanceof Collection) {
            longNumbers(value);
        }
        return value;
    }

    /** Reads a JSON array as a list of the given element type; null or empty text gives null. */
    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        List<T> list = JSON.parseArray(json, clazz);
        if (list != null && (Map.class.isAssignableFrom(clazz) || Collection.class.isAssignableFrom(clazz)
                || clazz == Object.class)) {
            longNumbers(list);
        }
        return list;
    }

    /** Java serialization of a Serializable object graph as Base64 text; null gives null. */
    public static String serializeToBase64(Object obj) {
        if (obj == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize " + obj.getClass().getName() + ": " + e.getMessage(),
                    e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The object serializeToBase64 wrote; null or empty text gives null. */
    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        byte[] data = Base64.getDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot deserialize Base64 text: " + e.getMessage(), e);
        }
    }

    /** Replaces Integer, Short and Byte values by Long, in place through maps and lists. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object longNumbers(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Map) {
            Map map = (Map) value;
            for (Object key : new ArrayList<>(map.keySet())) {
                Object old = map.get(key);
                Object now = longNumbers(old);
                if (now != old) {
                    map.put(key, now);
                }
            }
        } else if (value instanceof List) {
            ListIterator it = ((List) value).listIterator();
            while (it.hasNext()) {
                Object old = it.next();
                Object now = longNumbers(old);
                if (now != old) {
                    it.set(now);
                }
            }
        } else if (value instanceof Collection) {
            Collection coll = (Collection) value;
            List<Object> copy = new ArrayList<>(coll.size());
            boolean changed = false;
            for (Object old : coll) {
                Object now = longNumbers(old);
                changed |= now != old;
                copy.add(now);
            }
            if (changed) {
                coll.clear();
                coll.addAll(copy);
            }
        }
        return value;
    }
}
