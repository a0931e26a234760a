/*
 * Stand-in for the platform's SWCDateTimeUtils: date formatting, parsing, day arithmetic and
 * day-level comparisons on java.util.Date, in the default time zone.
 */
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class SWCDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Patterns tried in order by parseDate(String). Each must match the whole text.
     */
    private static final String[] PARSE_PATTERNS = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyy.MM.dd",
        "yyyy年MM月dd日", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM"
    };

    private static final Pattern VALID_DATE_TEXT = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}");

    /**
     * Open-ended end date for versions without an expiry: 2999-12-31 00:00:00.
     */
    private static final int MAX_YEAR = 2999;

    private SWCDateTimeUtils() {
    }

    /**
     * Formats with a SimpleDateFormat pattern; a null date gives null.
     */
    public static String format(Date date, String pattern) {
        return format(date, pattern, null);
    }

    /**
     * As format(Date, String), in the given zone; a null zone means the default zone.
     */
    public static String format(Date date, String pattern, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        }
        return sdf.format(date);
    }

    /**
     * Formats as yyyy-MM-dd; a null date gives null.
     */
    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    /**
     * Round trip through the pattern, dropping whatever the pattern does not show: with
     * "yyyy-MM-dd" the time of day is cut to 00:00:00. A null date gives null.
     */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        if (date == null) {
            return null;
        }
        return parseDate(format(date, pattern), pattern);
    }

    /**
     * Parses text in any of PARSE_PATTERNS (yyyy-MM-dd, yyyy-MM-dd HH:mm:ss, yyyy/MM/dd, yyyyMMdd
     * and similar). A null text gives null; text matching none of them, including "", throws.
     */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        String str = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            Date date = parseStrict(str, pattern);
            if (date != null) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    /**
     * Parses text that must match the whole pattern, non-lenient (2024-02-30 is rejected). A null
     * text gives null; anything else that does not match throws.
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            return null;
        }
        Date date = parseStrict(text, pattern);
        if (date == null) {
            throw new ParseException("Unparseable date: \"" + text + "\" with pattern " + pattern, 0);
        }
        return date;
    }

    /**
     * True when the text is a real calendar date written as yyyy-MM-dd (one- or two-digit month
     * and day allowed). Null, empty or other text is false.
     */
    public static boolean validDateEffecitive(String text) {
        if (text == null || !VALID_DATE_TEXT.matcher(text).matches()) {
            return false;
        }
        return parseStrict(text, DATE_PATTERN) != null;
    }

    public static Date addDay(Date date, long days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMinute(Date date, long minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static int getYear(Date date) {
        return toCalendar(date).get(Calendar.YEAR);
    }

    /**
     * Month of the year, 1 to 12.
     */
    public static int getMonth(Date date) {
        return toCalendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * Day of the month, 1 to 31.
     */
    public static int getDay(Date date) {
        return toCalendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The same day at 00:00:00.000; a null date gives null.
     */
    public static Date getDateWithoutTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = toCalendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Same as getDateWithoutTime: hours, minutes, seconds and milliseconds set to zero.
     */
    public static Date getDateWithoutMinTs(Date date) {
        return getDateWithoutTime(date);
    }

    /**
     * Today at 00:00:00.000.
     */
    public static Date getTodayDateWithoutTime() {
        return getDateWithoutTime(new Date());
    }

    /**
     * The maximum end date (2999-12-31 00:00:00), a new instance on every call.
     */
    public static Date getMaxBsled() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(MAX_YEAR, Calendar.DECEMBER, 31);
        return cal.getTime();
    }

    /**
     * True when date's calendar day is strictly before other's, ignoring the time of day. False
     * if either is null.
     */
    public static boolean dayBefore(Date date, Date other) {
        if (date == null || other == null) {
            return false;
        }
        return getDateWithoutTime(date).before(getDateWithoutTime(other));
    }

    /**
     * True when both fall on the same calendar day; two nulls are equal, one null is not.
     */
    public static boolean dayEqualsWithoutTime(Date date, Date other) {
        if (date == null || other == null) {
            return date == null && other == null;
        }
        return getDateWithoutTime(date).equals(getDateWithoutTime(other));
    }

    /**
     * Whether two closed ranges share at least one instant; a null start or end is open. So
     * [day 5, day 8] and [day 8, day 12] overlap, [day 5, day 7] and [day 8, day 12] do not.
     */
    public static boolean isDateRangeOverlap(Date start, Date end, Date otherStart, Date otherEnd) {
        long s1 = start == null ? Long.MIN_VALUE : start.getTime();
        long e1 = end == null ? Long.MAX_VALUE : end.getTime();
        long s2 = otherStart == null ? Long.MIN_VALUE : otherStart.getTime();
        long e2 = otherEnd == null ? Long.MAX_VALUE : otherEnd.getTime();
        return s1 <= e2 && e1 >= s2;
    }

    private static Date add(Date date, int field, long amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = toCalendar(date);
        cal.add(field, Math.toIntExact(amount));
        return cal.getTime();
    }

    private static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Non-lenient parse that must consume the whole text; null when it does not match.
     */
    private static Date parseStrict(String text, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ROOT);
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = sdf.parse(text, pos);
        if (date == null || pos.getErrorIndex() >= 0 || pos.getIndex() != text.length()) {
            return null;
        }
        return date;
    }
}
