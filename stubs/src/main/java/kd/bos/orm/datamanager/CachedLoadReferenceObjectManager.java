/*
 * Stand-in for the platform's CachedLoadReferenceObjectManager: switches the cache of referenced
 * base data that loads use. The stand-in store keeps no such cache (a reference is always read from
 * the store when used), so switching it changes nothing.
 */
package kd.bos.orm.datamanager;

public final class CachedLoadReferenceObjectManager {

    private CachedLoadReferenceObjectManager() {
    }

    public static void disableRefBasedataCache(boolean disable) {
    }
}
