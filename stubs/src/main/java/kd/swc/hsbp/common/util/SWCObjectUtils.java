/*
 * Stand-in for the platform's SWCObjectUtils: null-safe emptiness, equality and string conversion
 * for arbitrary values.
 */
package kd.swc.hsbp.common.util;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /**
     * True for null, an empty CharSequence, an empty Collection or Map, and an empty array. Any
     * other value, including a number such as 0L, is not empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    /**
     * Null-safe Object.equals: two nulls are equal. No type conversion, so 1L and 1 differ.
     */
    public static boolean equals(Object obj1, Object obj2) {
        return Objects.equals(obj1, obj2);
    }

    /**
     * Null stays null; a Date becomes "yyyy-MM-dd" text; anything else goes through
     * String.valueOf (so Boolean.TRUE becomes "true").
     */
    public static String convertObjectToString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) obj);
        }
        return String.valueOf(obj);
    }
}
