/*
 * Stand-in for the platform's SWCStringUtils: null-safe string tests (empty, equal, prefix).
 */
package kd.swc.hsbp.common.util;

public class SWCStringUtils {

    private SWCStringUtils() {
    }

    /**
     * True for null or "". Whitespace is not trimmed, so " " is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Null-safe: two nulls are equal, null and a non-null string are not.
     */
    public static boolean equals(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equals(str2);
    }

    /**
     * Null-safe: true when both are null; false when only one is null.
     */
    public static boolean startsWithIgnoreCase(String str, String prefix) {
        if (str == null || prefix == null) {
            return str == null && prefix == null;
        }
        if (prefix.length() > str.length()) {
            return false;
        }
        return str.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
