/*
 * Stand-in for the platform's ObjectConverter: converts a value to a wanted type (numbers, text,
 * booleans, dates). Null and blank text give null; a value already of the type is returned as is.
 * The stand-in converts the same whatever the third flag says (the callers pass both).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.stub.Values;

public class ObjectConverter {

    public static Object convert(Object value, Class<?> type, boolean flag) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        Object plain = Values.plain(value);
        if (plain == null || plain.toString().trim().isEmpty()) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return Values.toLong(plain);
        }
        if (type == Integer.class || type == int.class) {
            return (int) Values.toLong(plain);
        }
        if (type == BigDecimal.class) {
            return Values.toBigDecimal(plain);
        }
        if (type == Double.class || type == double.class) {
            return Values.toBigDecimal(plain).doubleValue();
        }
        if (type == Boolean.class || type == boolean.class) {
            return Values.toBoolean(plain);
        }
        if (type == Date.class) {
            return Values.toDate(plain);
        }
        if (type == String.class) {
            return plain.toString();
        }
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
