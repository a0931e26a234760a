/*
 * Stand-in for the payroll base module's SWCAppCache: application cache regions shared by every
 * caller in the process. Values are copied on put and on get (serialized), so a Long stays a Long
 * and a caller never shares an object with the cache; an entry put with a timeout expires.
 */
package kd.swc.hsbp.common.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;

public class SWCAppCache implements ISWCAppCache {

    private static final Map<String, SWCAppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new SWCAppCache());
    }

    @Override
    public void put(String key, Object value) {
        put(key, value, 0);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Object[] {copy(value), expires});
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return type.cast(copy(entry[0]));
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }

    private static Object copy(Object value) {
        return value instanceof Serializable ? SerializationUtils.clone((Serializable) value) : value;
    }
}
