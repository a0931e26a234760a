/*
 * Stand-in for the platform's StringUtils (ORM utilities): the null-safe emptiness check.
 */
package kd.bos.orm.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
