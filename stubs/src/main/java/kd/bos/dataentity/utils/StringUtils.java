/*
 * Stand-in for the platform's StringUtils (dataentity): null-safe string checks.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** True for null, "" and text made only of whitespace. */
    public static boolean isBlank(CharSequence str) {
        return str == null || str.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /** For any value: not null and its text not blank. */
    public static boolean isNotBlank(Object obj) {
        return obj != null && !isBlank(obj.toString());
    }

    /** Null-safe, case-sensitive; two nulls are equal. */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
