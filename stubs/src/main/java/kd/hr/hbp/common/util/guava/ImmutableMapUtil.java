/*
 * Stand-in for the HR module's ImmutableMapUtil: Guava immutable maps built from the listed keys
 * and values.
 */
package kd.hr.hbp.common.util.guava;

import com.google.common.collect.ImmutableMap;

public class ImmutableMapUtil {

    private ImmutableMapUtil() {
    }

    public static <K, V> ImmutableMap<K, V> of(K k1, V v1) {
        return ImmutableMap.of(k1, v1);
    }
}
