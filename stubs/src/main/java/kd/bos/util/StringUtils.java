/*
 * Stand-in for the platform's StringUtils (kd.bos.util): the null-safe emptiness check.
 */
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
