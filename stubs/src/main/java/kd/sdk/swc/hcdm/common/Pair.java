/*
 * Stand-in for the SDK's Pair (hcdm common): a key and a value, as the platform's Pair.
 */
package kd.sdk.swc.hcdm.common;

public class Pair<K, V> extends kd.bos.util.Pair<K, V> {

    private static final long serialVersionUID = 1L;

    public Pair(K key, V value) {
        super(key, value);
    }
}
