/*
 * Stand-in for the platform's ksql StringUtil: null-safe string comparison.
 */
package kd.bos.ksql.util;

import java.util.Objects;

public class StringUtil {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
