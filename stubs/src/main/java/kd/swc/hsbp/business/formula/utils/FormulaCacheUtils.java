/*
 * Stand-in for the payroll base module's FormulaCacheUtils: the progress counters of a calculation
 * kept in an app cache region. A counter is a map under its key with "totalcount", "failcount" and
 * "successcount" (Integer); updateProgress adds to them (the arguments after the cache are, as
 * chosen here, the persons to add to the total, to the failed and to the succeeded).
 */
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.common.cache.ISWCAppCache;

public class FormulaCacheUtils {

    @SuppressWarnings("unchecked")
    public static synchronized void updateProgress(ISWCAppCache cache, int totalCount, int failCount,
                                                   int successCount, String key) {
        Map<String, Integer> progress = cache.get(key, Map.class);
        if (progress == null) {
            progress = new HashMap<>(4);
        }
        add(progress, "totalcount", totalCount);
        add(progress, "failcount", failCount);
        add(progress, "successcount", successCount);
        cache.put(key, progress);
    }

    private static void add(Map<String, Integer> progress, String name, int count) {
        Integer current = progress.get(name);
        progress.put(name, (current == null ? 0 : current) + count);
    }
}
