/*
 * Stand-in for the workflow module's CollectionUtils: whether a collection is empty (null counts
 * as empty).
 */
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
