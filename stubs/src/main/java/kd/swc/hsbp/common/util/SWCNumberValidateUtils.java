/*
 * Stand-in for the payroll base module's SWCNumberValidateUtils: whether a text is a plain decimal
 * number (an optional sign, digits, an optional fraction; no exponent).
 */
package kd.swc.hsbp.common.util;

import java.util.regex.Pattern;

public class SWCNumberValidateUtils {

    private static final Pattern REAL = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

    public static boolean isRealNumber(String text) {
        return text != null && REAL.matcher(text).matches();
    }
}
