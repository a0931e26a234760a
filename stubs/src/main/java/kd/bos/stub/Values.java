/*
 * Part of the platform stand-in: the value conversions and comparisons that DynamicObject getters,
 * QFilter evaluation and ordering share ("1"/"0" read as booleans, a missing number reads 0,
 * numbers compare by value whatever their class, dates compare by time).
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private Values() {
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** True for null, 0 and blank ids. */
    public static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    /** Numbers become Long; other ids are kept. */
    public static Object normalizeId(Object id) {
        if (id instanceof DynamicObject) {
            return normalizeId(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id;
    }

    /** The key a row is stored under: numeric ids, whether given as numbers or text, are one key. */
    public static Object idKey(Object id) {
        Object n = normalizeId(id);
        if (n instanceof String && ((String) n).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) n);
        }
        return n;
    }

    /** A plain comparable value: references give their id, texts their current language. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Store.Ref) {
            return ((Store.Ref) v).getId();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static boolean equal(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /**
     * Compares two values: null sorts first and equals 0 or a blank text; numbers (or numeric texts
     * against numbers) by value; booleans against "1"/"0"; dates by time; everything else as text.
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            if (other == null || isZeroOrBlank(other)) {
                return 0;
            }
            return a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = numeric(a);
            BigDecimal nb = numeric(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isZeroOrBlank(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue() == 0d;
        }
        return v instanceof String && ((String) v).trim().isEmpty();
    }

    private static BigDecimal numeric(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
