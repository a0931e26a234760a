/*
 * Stand-in for the payroll base module's HeadCellInfoHelper: fills in the kind of value of an
 * Excel column (HeadCellInfo dataType and scale) from what the column shows, i.e. an entity
 * property, a third-party tax field or a salary item, and turns the text of an imported cell into
 * the column's value.
 */
package kd.swc.hsbp.business.newexport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Values;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellInfo;
import kd.swc.hsbp.common.enums.DataTypeEnum;

public class HeadCellInfoHelper {

    // Data type ids of salary items and third-party tax fields.
    private static final long DATATYPE_NUMBERIC = DataTypeEnum.NUMBERIC.getDbId();
    private static final long DATATYPE_AMOUNT = DataTypeEnum.AMOUNT.getDbId();
    private static final long DATATYPE_DATE = DataTypeEnum.DATE.getDbId();

    /** Decimals of an amount whose currency is not known (those of the yuan). */
    private static final int DEFAULT_AMOUNT_SCALE = 2;

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd"};
    private static final String[] DATETIME_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm"};

    /** Column of an entity property; with no property (a path that did not resolve) the column is text. */
    public static void fillStyleInfoByProp(HeadCellInfo cellInfo, DynamicProperty property) {
        if (property instanceof DateProp) {
            setType(cellInfo, HeadCellInfo.TYPE_DATE, -1);
        } else if (property instanceof DateTimeProp) {
            setType(cellInfo, HeadCellInfo.TYPE_DATETIME, -1);
        } else if (property instanceof IntegerProp || property instanceof LongProp || property instanceof BigIntProp) {
            setType(cellInfo, HeadCellInfo.TYPE_NUM, 0);
        } else if (property instanceof DecimalProp) {
            setType(cellInfo, HeadCellInfo.TYPE_NUM, -1);
        } else {
            setType(cellInfo, HeadCellInfo.TYPE_TEXT, -1);
        }
    }

    /**
     * Column of a third-party tax field: its value is keyed by the field's id (as text) and typed
     * by the field's data type; amounts keep 2 decimals, other numbers as entered.
     */
    public static void fillStyleInfoByTrdItemDyn(HeadCellInfo cellInfo, DynamicObject trdTaxField) {
        cellInfo.setValueProp(trdTaxField.getString("id"));
        long dataType = Values.toLong(trdTaxField.get("datatype_id"));
        fillByDataType(cellInfo, dataType, dataType == DATATYPE_AMOUNT ? DEFAULT_AMOUNT_SCALE : -1);
    }

    /**
     * Column of a salary item: its value is keyed "sl" + item id (the key the salary item columns
     * of exports use) and typed by the item's data type; numbers take the decimals of the item's
     * precision, amounts those of its output currency.
     */
    public static void fillStyleInfoBySalItemDyn(HeadCellInfo cellInfo, DynamicObject salaryItem) {
        cellInfo.setValueProp("sl" + salaryItem.getLong("id"));
        long dataType = Values.toLong(salaryItem.get("datatype_id"));
        int scale = -1;
        if (dataType == DATATYPE_AMOUNT) {
            DynamicObject currency = salaryItem.getDynamicObject("outputcurrency");
            scale = currency == null ? DEFAULT_AMOUNT_SCALE : currency.getInt("amtprecision");
        } else if (dataType == DATATYPE_NUMBERIC) {
            DynamicObject precision = salaryItem.getDynamicObject("dataprecision");
            scale = precision == null ? -1 : precision.getInt("scale");
        }
        fillByDataType(cellInfo, dataType, scale);
    }

    /**
     * The value of an imported cell: text as it is, a Date for date columns, a BigDecimal (rounded
     * half up to the column's decimals when it has them) for number columns. Text that does not
     * fit the column throws a KDBizException whose message names the column and the text.
     */
    public static Object formatValue(String valueStr, HeadCellInfo cellInfo) {
        if (valueStr == null || valueStr.trim().isEmpty()) {
            return null;
        }
        String text = valueStr.trim();
        String type = cellInfo.getDataType();
        if (HeadCellInfo.TYPE_DATE.equals(type) || HeadCellInfo.TYPE_DATETIME.equals(type)) {
            Date date = parseDate(text, HeadCellInfo.TYPE_DATETIME.equals(type));
            if (date == null) {
                throw new KDBizException(ResManager.loadKDString("“{0}”字段的值“{1}”不是正确的日期，请按yyyy-MM-dd格式填写。",
                        "HeadCellInfoHelper_0", "swc-hsbp-business", columnName(cellInfo), valueStr));
            }
            return date;
        }
        if (HeadCellInfo.TYPE_NUM.equals(type)) {
            BigDecimal number;
            try {
                number = new BigDecimal(text.replace(",", ""));
            } catch (NumberFormatException e) {
                throw new KDBizException(ResManager.loadKDString("“{0}”字段的值“{1}”不是正确的数字。",
                        "HeadCellInfoHelper_1", "swc-hsbp-business", columnName(cellInfo), valueStr));
            }
            return cellInfo.getScale() >= 0 ? number.setScale(cellInfo.getScale(), RoundingMode.HALF_UP) : number;
        }
        return valueStr;
    }

    private static void fillByDataType(HeadCellInfo cellInfo, long dataType, int scale) {
        if (dataType == DATATYPE_NUMBERIC || dataType == DATATYPE_AMOUNT) {
            setType(cellInfo, HeadCellInfo.TYPE_NUM, scale);
        } else if (dataType == DATATYPE_DATE) {
            setType(cellInfo, HeadCellInfo.TYPE_DATE, -1);
        } else {
            // strings, and items of no or another data type, are text.
            setType(cellInfo, HeadCellInfo.TYPE_TEXT, -1);
        }
    }

    private static void setType(HeadCellInfo cellInfo, String dataType, int scale) {
        cellInfo.setDataType(dataType);
        cellInfo.setScale(scale);
    }

    /** Parses the whole text with the first pattern that fits it exactly; dates also accept a time. */
    private static Date parseDate(String text, boolean withTime) {
        for (String pattern : withTime ? concat(DATETIME_PATTERNS, DATE_PATTERNS) : concat(DATE_PATTERNS, DATETIME_PATTERNS)) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length() && pos.getErrorIndex() < 0) {
                return date;
            }
        }
        return null;
    }

    private static String[] concat(String[] first, String[] second) {
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static String columnName(HeadCellInfo cellInfo) {
        String name = cellInfo.getDefaultDesc();
        return name == null ? "" : name.replace("*", "");
    }
}
