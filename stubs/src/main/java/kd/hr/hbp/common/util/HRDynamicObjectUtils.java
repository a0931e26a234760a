/*
 * Stand-in for the HR platform's HRDynamicObjectUtils: copies every value of one object onto
 * another (undeclared fields are plain values in the stand-in, so the target takes them all).
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        for (String name : new ArrayList<>(source.getRawValues().keySet())) {
            target.set(name, source.get(name));
        }
    }
}
