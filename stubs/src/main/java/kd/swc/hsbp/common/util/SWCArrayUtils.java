/*
 * Stand-in for the payroll base module's SWCArrayUtils: the null-safe array emptiness check.
 */
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {

    private SWCArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
