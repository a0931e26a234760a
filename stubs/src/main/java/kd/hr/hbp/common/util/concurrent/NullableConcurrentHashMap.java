/*
 * Stand-in for the HR module's NullableConcurrentHashMap: a thread-safe hash map that, when built
 * with nullable = true, also holds null keys and null values (a plain ConcurrentHashMap refuses
 * them). With nullable = false a null key or value throws NullPointerException, as in
 * ConcurrentHashMap. computeIfAbsent is atomic; iteration is weakly consistent.
 */
package kd.hr.hbp.common.util.concurrent;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

public class NullableConcurrentHashMap<K, V> extends AbstractMap<K, V>
        implements ConcurrentMap<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    /** Stored in place of null; an enum keeps its identity through serialization. */
    private enum Null {
        INSTANCE
    }

    private final ConcurrentHashMap<Object, Object> inner;
    private final boolean nullable;

    public NullableConcurrentHashMap(boolean nullable) {
        this(16, nullable);
    }

    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        this.inner = new ConcurrentHashMap<>(Math.max(initialCapacity, 0));
        this.nullable = nullable;
    }

    private Object mask(Object obj) {
        if (obj == null) {
            if (!nullable) {
                throw new NullPointerException();
            }
            return Null.INSTANCE;
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unmask(Object obj) {
        return obj == Null.INSTANCE ? null : (T) obj;
    }

    @Override
    public int size() {
        return inner.size();
    }

    @Override
    public boolean isEmpty() {
        return inner.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return (key != null || nullable) && inner.containsKey(mask(key));
    }

    @Override
    public boolean containsValue(Object value) {
        return (value != null || nullable) && inner.containsValue(mask(value));
    }

    @Override
    public V get(Object key) {
        if (key == null && !nullable) {
            throw new NullPointerException();
        }
        return unmask(inner.get(mask(key)));
    }

    @Override
    public V put(K key, V value) {
        return unmask(inner.put(mask(key), mask(value)));
    }

    @Override
    public V remove(Object key) {
        if (key == null && !nullable) {
            throw new NullPointerException();
        }
        return unmask(inner.remove(mask(key)));
    }

    @Override
    public void clear() {
        inner.clear();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return unmask(inner.putIfAbsent(mask(key), mask(value)));
    }

    @Override
    public boolean remove(Object key, Object value) {
        return inner.remove(mask(key), mask(value));
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return inner.replace(mask(key), mask(oldValue), mask(newValue));
    }

    @Override
    public V replace(K key, V value) {
        return unmask(inner.replace(mask(key), mask(value)));
    }

    /**
     * Atomic: the function runs at most once per absent key (a key mapped to null counts as
     * absent). A null result records nothing.
     */
    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        Objects.requireNonNull(mappingFunction);
        Object stored = inner.compute(mask(key), (k, old) -> {
            if (old != null && old != Null.INSTANCE) {
                return old;
            }
            V created = mappingFunction.apply(NullableConcurrentHashMap.<K>unmask(k));
            return created == null ? old : created;
        });
        return unmask(stored);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<Object, Object>> it = inner.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        Map.Entry<Object, Object> entry = it.next();
                        final K key = unmask(entry.getKey());
                        V value = unmask(entry.getValue());
                        return new AbstractMap.SimpleEntry<K, V>(key, value) {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public V setValue(V value) {
                                super.setValue(value);
                                return NullableConcurrentHashMap.this.put(key, value);
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return inner.size();
            }

            @Override
            public void clear() {
                inner.clear();
            }
        };
    }
}
