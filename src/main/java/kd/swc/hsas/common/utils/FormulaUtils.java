/*
 * Helpers of the formula and result-cover code: whether a text is a plain decimal number (an
 * optional sign, digits, optionally a point and more digits; no exponent, no grouping, no blanks),
 * and the display type (showtype: text, num, date, amount ...) of an item data type record
 * (hsbs_datatype).
 */
package kd.swc.hsas.common.utils;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class FormulaUtils {

    private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");

    private FormulaUtils() {
    }

    public static boolean isNumber(String value) {
        return value != null && NUMBER.matcher(value).matches();
    }

    /**
     * The showtype of the data type record, or null when there is none.
     */
    public static String getShowTypeById(Long dataTypeId) {
        DynamicObject dataType = new SWCDataServiceHelper("hsbs_datatype").queryOne("showtype", dataTypeId);
        return dataType == null ? null : dataType.getString("showtype");
    }
}
