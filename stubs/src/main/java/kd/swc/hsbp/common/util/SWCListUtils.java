/*
 * Stand-in for the platform's SWCListUtils: emptiness test, chunking and joining of lists.
 */
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Cuts the list into consecutive chunks of size elements, the last one holding the rest; for
     * example 2500 ids with size 1000 give 1000, 1000 and 500. Each chunk is a new ArrayList. A
     * null or empty list gives an empty result. size must be positive.
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        if (list == null || list.isEmpty()) {
            return new ArrayList<>(0);
        }
        int total = list.size();
        List<List<T>> result = new ArrayList<>((total + size - 1) / size);
        for (int from = 0; from < total; from += size) {
            int to = Math.min(from + size, total);
            result.add(new ArrayList<>(list.subList(from, to)));
        }
        return result;
    }

    /**
     * Joins the elements in iteration order with the separator. A null collection gives null, an
     * empty one "", and a null element is written as "".
     */
    public static String join(Collection<?> collection, String separator) {
        if (collection == null) {
            return null;
        }
        String sep = separator == null ? "" : separator;
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = collection.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            if (item != null) {
                sb.append(item);
            }
            if (it.hasNext()) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }
}
