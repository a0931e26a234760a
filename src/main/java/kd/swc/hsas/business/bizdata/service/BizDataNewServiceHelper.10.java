/*
 * Validates the property values sent for a business item and reports failures in a result map. A
 * caller reads the "checkResult" flag, "errorCode", "errorMsg" and the "propErrorInfo" list from
 * that map. checkPropDataValue runs three stages in order and stops after the first stage that
 * finds errors: unknown or foreign property ids, then repeated property ids, then per-type value
 * checks. The value checks delegate to the date-window, numeric-range and scale helpers. The
 * helpers are boolean tests on a property definition, a currency map or a numeric string, and none
 * of them keeps state.
 */
package kd.swc.hsas.business.bizdata.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Holds no fields, so each method's result depends only on its arguments and the objects it reads.
 */
public class BizDataNewServiceHelper {

    /**
     * Expects each entry of propDataList to carry a Long under "bizitempropid" and the raw value
     * under "propvalue". Expects bizItemPropMap to map property ids to their definitions. Returns
     * early with checkResult TRUE when the item has no property entries, so in that case no value
     * is checked at all.
     */
    private Map<String, Object> checkPropDataValue(List<Map<String, Object>> propDataList, DynamicObject bizItemObj,
                                                   Map<Long, DynamicObject> bizItemPropMap) {
        Map<String, Object> retMap = new HashMap<>(2);
        // Starts as a pass; only the blocks at the end of each stage overwrite it with FALSE and
        // the error details.
        retMap.put("checkResult", Boolean.TRUE);

        DynamicObjectCollection entryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
        // 业务项没有属性分录时不做校验
        if (entryColl == null || entryColl.size() == 0) {
            return retMap;
        }

        // 记录业务项属性错误信息
        List<Map<String, Object>> propErrorList;

        /*
         * 0、检查是否存在多余的字段 校验数据是否都存在于业务项属性分录内
         *
         * 业务项所有的属性分录id
         */
        Set<Long> entryPoroIdSet = new HashSet<>(entryColl.size());
        // Entries whose bizitemprop reference is empty are skipped, so they add no allowed id.
        for (DynamicObject entryObj : entryColl) {
            // 业务项引用的业务项分录id
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            if (!SWCObjectUtils.isEmpty(bizItemPropObj)) {
                entryPoroIdSet.add(bizItemPropObj.getLong("id"));
            }
        }

        // 数据里不存在于业务项属性里的属性
        propErrorList = new ArrayList<>(propDataList.size());
        // Stage 0 reports two kinds of error. An id with no definition in bizItemPropMap is
        // reported by id alone, since there is no name or number to add. A known property that is
        // not among this item's entries is reported with its name and number.
        for (Map<String, Object> propDataMap : propDataList) {

            Long bizitempropid = (Long) propDataMap.get("bizitempropid");

            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
            if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                // 业务项属性中不存在当前的属性id
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorList.add(propErrorMap);
                // Skips the membership test below, which would otherwise report the same unknown
                // id a second time.
                continue;
            }

            // 多余的字段
            if (!entryPoroIdSet.contains(bizitempropid)) {
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                propErrorList.add(propErrorMap);
            }
        }

        // 若存在非业务项属性内的属性
        if (propErrorList.size() > 0) {
            // Stage-0 entries carry no per-entry error code; the single top-level 1102 code covers
            // all of them.
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1102.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1102.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }

        /*
         * 1、同一业务项，不能有相同属性业务项
         */
        Set<Long> bizItemPropIdSet = new HashSet<>(propDataList.size());
        // Stage 0 returned on any unknown id, so every lookup from here on finds a definition and
        // the getString calls have an object to read.
        for (Map<String, Object> propDataMap : propDataList) {

            Long bizitempropid = (Long) propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);

            // The first occurrence of an id is accepted and each later one is reported, so an id
            // sent three times yields two error entries.
            if (!bizItemPropIdSet.contains(bizitempropid)) {
                bizItemPropIdSet.add(bizitempropid);
            } else {
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1085.getCode());
                propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1085.getDesc());

                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));

                propErrorList.add(propErrorMap);
            }
        }

        // 属性重复业务项
        if (propErrorList.size() > 0) {
            // Duplicate errors and value errors share the top-level 1098 code; only the per-entry
            // "errorcode" (1085 here) tells them apart.
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1098.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }

        /*
         * 2、业务项属性数据类型 日期、数字长度校验
         */
        for (Map<String, Object> propDataMap : propDataList) {

            // Unlike the earlier stages, this loop does not stop at the first bad property. Every
            // property is checked and all failures are collected before the single verdict at the
            // end. Data types other than the three handled branches get no check.
            Long bizitempropid = (Long) propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);

            // The type id chooses the branch: 1030 for text, 1050 for date and 1010 for number, as
            // the branch comments label them.
            long dataTypeId = bizItemPropObj.getLong("datatype.id");

            // 属性值
            String propValue = MapUtils.getString(propDataMap, "propvalue");
            // 若属性类型为文本类型
            if (dataTypeId == 1030L) {
                // 限制长度
                int dataLength = bizItemPropObj.getInt("datalength");
                // Length is counted in Java chars: with datalength 5, "abcdef" fails with 1090
                // while "abcde" passes.
                if (propValue.length() > dataLength) {
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1090.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1090.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                }
            } else if (dataTypeId == 1050L) {
                // 若属性类型为日期类型
                boolean checkResult;

                Date dateValue = null;
                try {
                    // The value is parsed with the "yyyy-MM-dd" pattern only after
                    // validDateEffecitive accepts it. A rejection and a ParseException both map to
                    // 1091. The continue skips the window check, which needs a parsed date.
                    checkResult = SWCDateTimeUtils.validDateEffecitive(propValue);
                    if (!checkResult) {
                        Map<String, Object> propErrorMap = new HashMap<>(16);
                        propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                        propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                        propErrorMap.put("bizitempropid", bizitempropid);
                        propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                        propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                        propErrorList.add(propErrorMap);
                        continue;
                    } else {
                        dateValue = SWCDateTimeUtils.parseDate(propValue,"yyyy-MM-dd");
                    }
                } catch (ParseException e) {
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                    continue;
                }

                // 最早日期、最迟日期判断
                checkResult = checkDateEarlistAndLastValue(bizItemPropObj, dateValue);

                // Reached only with a parsed dateValue; a date outside the property's
                // earliest/last window is reported as 1093.
                if (!checkResult) {
                    // 不在日期区间之内
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1093.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1093.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                }
            } else if (dataTypeId == 1010L) {
                // 若属性类型为数字类型
                boolean checkResult;

                // 数字类型
                BigDecimal decimalValue;
                try {
                    // Any exception from the constructor, such as for "12a" or a null value, is
                    // reported as 1091, the same code used for an invalid date.
                    decimalValue = new BigDecimal(propValue);
                } catch (Exception e) {
                    // 不是合法的数字
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                    continue;
                }
                // 2.1、校验长度
                checkResult = checkNumScaleLimit(bizItemPropObj, propValue);
                // The range is tested only when the scale limit passes, so each numeric property
                // gets at most one error: 1096 for a scale failure, 1092 for an out-of-range
                // value.
                if (checkResult) {
                    //2.2、校验是否在区间内
                    checkResult = checkMaxAndMinValue(bizItemPropObj, decimalValue);
                    if (!checkResult) {
                        Map<String, Object> propErrorMap = new HashMap<>(16);
                        propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1092.getCode());
                        propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1092.getDesc());
                        propErrorMap.put("bizitempropid", bizitempropid);
                        propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                        propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                        propErrorList.add(propErrorMap);
                    }
                }else{
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1096.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1096.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                }
            }
        }

        // 属性错误
        if (propErrorList.size() > 0) {
            // Only value-stage errors reach this block, because both earlier stages return on
            // their own. If the list is empty, the map keeps its initial TRUE.
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1098.getDesc());
            retMap.put("propErrorInfo", propErrorList);
        }

        return retMap;
    }

    /**
     * Returns the incoming checkResult untouched when the currency id is not in useCurrencyMap;
     * otherwise it can only turn that result false, never true. The decimal count is the length of
     * the text after the first '.': "12.345" against amtprecision 2 gives precision 3 and fails,
     * while "12.34" passes. A value without a dot, or one starting with '.', counts as 0 decimals
     * because of the indexOf > 0 test.
     */
    private boolean checkCurrencyPrecision(String value, boolean checkResult, Long usedCurrencyId,
                                           Map<Long, DynamicObject> useCurrencyMap) {
        // 金额精度 默认10
        int amtPrecision = 10;
        // 校验该币别精度
        DynamicObject useCurrency = useCurrencyMap.get(usedCurrencyId);
        if (SWCObjectUtils.isEmpty(useCurrency)) {
            return checkResult;
        }
        amtPrecision = useCurrency.getInt("amtprecision");
        int indexOf = value.indexOf('.');
        int precision = 0;
        if (indexOf > 0) {
            precision = value.substring(indexOf + 1, value.length()).length();
        }
        if (amtPrecision < precision) {
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * An empty currencyMap means no restriction and always passes; otherwise the used currency id
     * must be one of its keys.
     */
    private boolean checkCurrencyRange(Long usedCurrencyId,
                                       Map<Long, DynamicObject> currencyMap) {
        boolean checkResult = true;
        if (currencyMap.size() > 0) {
            boolean isMatch = currencyMap.containsKey(usedCurrencyId);
            if (!isMatch) {
                checkResult = false;
            }
        }
        return checkResult;
    }

    /**
     * Passes unless SWCObjectUtils.isEmpty reports the id as empty.
     */
    private boolean checkCurrencyMustInput(Long usedCurrencyId) {
        boolean checkResult = true;
        if (SWCObjectUtils.isEmpty(usedCurrencyId)) {
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * Bounds are inclusive at both ends: a date equal to earliestdate or lastdate passes because
     * the tests use !after and !before. A null bound leaves that side open, and with both bounds
     * null any date passes.
     */
    private boolean checkDateEarlistAndLastValue(DynamicObject bizItemObj, Date dateValue) {
        boolean checkResult;
        Date earliestDate = bizItemObj.getDate("earliestdate");
        Date lastDate = bizItemObj.getDate("lastdate");

        if (earliestDate == null && lastDate == null) {// 没有限制
            checkResult = true;
        } else if (earliestDate == null) {// 最早日期为空
            // 填入的值不能大于最迟日期
            checkResult = !lastDate.before(dateValue);
        } else if (lastDate == null) {// 最迟日期为空
            // 填入的值不能小于最早日期
            checkResult = !earliestDate.after(dateValue);
        } else {// 都不为空
            checkResult = !lastDate.before(dateValue) && !earliestDate.after(dateValue);
        }

        return checkResult;
    }

    /**
     * Whether a bound applies is decided by the isminvalnull and ismaxvalnull flags, not by
     * whether the BigDecimal values are null. Bounds are inclusive: with min 0 and max 100, a
     * value of 100 passes (compareTo returns 0) and 100.01 fails. Because compareTo ignores scale,
     * 100.00 also passes.
     */
    private boolean checkMaxAndMinValue(DynamicObject bizItemObj, BigDecimal decimalValue) {
        boolean checkResult;
        BigDecimal minValue = bizItemObj.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItemObj.getBigDecimal("maxvalue");

        // 判断是否为空
        Boolean isMinValNull = bizItemObj.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItemObj.getBoolean("ismaxvalnull");

        if (isMinValNull && isMaxValNull) {// 都为空 无范围限制
            checkResult = true;
        } else if (isMinValNull) {// 最小值为空
            // 填入值不能大于最大值
            checkResult = maxValue.compareTo(decimalValue) >= 0;
        } else if (isMaxValNull) {// 最大值为空
            // 填入值不能小于最小值
            checkResult = minValue.compareTo(decimalValue) <= 0;
        } else { // 都不为空
            checkResult = minValue.compareTo(decimalValue) <= 0 && maxValue.compareTo(decimalValue) >= 0;
        }
        return checkResult;
    }

    /**
     *  <br>数字格式要求（可带负号）：</br>
     *  <br>•	整数位最长13位，小数位最长10位</br>
     *  <br>•	例：1234567890.123456789</br>
     */
    private static boolean checkValueFormate(String dataValue) {

        // Null or empty input is rejected before any splitting. A single leading minus is then
        // stripped, so the sign does not count toward the 13-character integer limit.
        if (dataValue == null || dataValue.isEmpty()) {
            return false;
        }

        // 去掉可能存在的负号
        String str = dataValue.startsWith("-") ? dataValue.substring(1) : dataValue;

        // 分割整数部分和小数部分
        String[] parts = str.split("\\.", -1);

        // 校验分割结果是否符合要求
        if (parts.length > 2) {
            // The -1 limit keeps trailing empty strings, so "12." splits into "12" and "" and
            // passes, while "1.2.3" gives three parts and is rejected here.
            return false;
        }

        // 整数部分
        String intPart = parts[0];
        // 小数部分（如不存在则为空）
        String decPart = parts.length == 2 ? parts[1] : "";

        // 校验整数部分的长度
        if (intPart.length() > 13) {
            // A 14-character integer part such as "12345678901234" fails here. Only lengths are
            // compared; this method does not inspect the characters themselves.
            return false;
        }

        // 校验小数部分的长度
        if (decPart.length() > 10) {
            return false;
        }

        // For the header example "1234567890.123456789", the integer part has 10 characters and
        // the decimal part 9, both within 13 and 10, so it passes.
        return true;
    }
}
