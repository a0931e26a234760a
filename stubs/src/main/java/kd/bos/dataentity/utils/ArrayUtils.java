/*
 * Stand-in for the platform's ArrayUtils: null-safe array checks and concatenation.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * A new array holding the elements of array1 then those of array2. The result has the component
     * type of array1 (of array2 when array1 is null), so (QFilter[]) addAll(filters, list.toArray())
     * works. A null array counts as empty; both null gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] addAll(T[] array1, T... array2) {
        if (array1 == null) {
            return array2 == null ? null : array2.clone();
        }
        if (array2 == null) {
            return array1.clone();
        }
        T[] joined = (T[]) Array.newInstance(array1.getClass().getComponentType(), array1.length + array2.length);
        System.arraycopy(array1, 0, joined, 0, array1.length);
        System.arraycopy(array2, 0, joined, array1.length, array2.length);
        return joined;
    }
}
