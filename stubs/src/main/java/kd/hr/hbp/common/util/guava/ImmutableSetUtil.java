/*
 * Stand-in for the HR module's ImmutableSetUtil: Guava immutable sets built from the listed
 * elements, in their order, duplicates dropped. The overloads match the call forms in use,
 * including six elements followed by an array of more.
 */
package kd.hr.hbp.common.util.guava;

import com.google.common.collect.ImmutableSet;

public class ImmutableSetUtil {

    private ImmutableSetUtil() {
    }

    public static <E> ImmutableSet<E> of(E e1) {
        return ImmutableSet.of(e1);
    }

    public static <E> ImmutableSet<E> of(E e1, E e2) {
        return ImmutableSet.of(e1, e2);
    }

    public static <E> ImmutableSet<E> of(E e1, E e2, E e3) {
        return ImmutableSet.of(e1, e2, e3);
    }

    public static <E> ImmutableSet<E> of(E e1, E e2, E e3, E e4) {
        return ImmutableSet.of(e1, e2, e3, e4);
    }

    public static <E> ImmutableSet<E> of(E e1, E e2, E e3, E e4, E e5) {
        return ImmutableSet.of(e1, e2, e3, e4, e5);
    }

    @SafeVarargs
    public static <E> ImmutableSet<E> of(E e1, E e2, E e3, E e4, E e5, E e6, E... others) {
        return ImmutableSet.of(e1, e2, e3, e4, e5, e6, others);
    }
}
