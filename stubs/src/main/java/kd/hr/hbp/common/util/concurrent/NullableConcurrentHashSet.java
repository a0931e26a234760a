/*
 * Stand-in for the HR module's NullableConcurrentHashSet: a thread-safe hash set that also holds
 * null, kept as the keys of a nullable NullableConcurrentHashMap.
 */
package kd.hr.hbp.common.util.concurrent;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;

public class NullableConcurrentHashSet<E> extends AbstractSet<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final NullableConcurrentHashMap<E, Boolean> map;

    public NullableConcurrentHashSet(int initialCapacity) {
        this.map = new NullableConcurrentHashMap<>(initialCapacity, true);
    }

    @Override
    public boolean add(E e) {
        return map.putIfAbsent(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }
}
