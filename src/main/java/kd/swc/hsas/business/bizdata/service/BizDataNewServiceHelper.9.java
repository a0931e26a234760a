/*
 * Validates a batch of imported business-data rows and returns a per-row pass/fail report without
 * throwing for bad rows. The method first collects every referenced business item, currency and
 * payroll-group id, then runs one bulk query per entity so the row loop only does map lookups.
 * Each row is decrypted if flagged, then checked by the branch matching its item's data type, then
 * checked against its property rows. Only the first failing rule is recorded. A failure ends that
 * row's checks, and the loop moves on to the next row.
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
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Holds no fields, so each call works only on its arguments and the data it queries.
 */
public class BizDataNewServiceHelper {

    /**
     * 根据导入数据，返回相应的导入执行结果
     *
     * @param params 导入数据，单条或多条
     * @build_params 字段类型
     * (基础字段)bizdatacode 业务编码
     * (基础字段)bizitemid 业务项Id
     * (基础字段)value 业务数据值
     * (基础字段)currencyid 币别Id
     * (基础字段)calpayrollid 算薪方案Id
     * (基础字段)isencrypted 是否加密
     * (基础字段)propdatalist 业务项属性数据集合
     * @param bizItemPropMap 业务项属性Map<业务项属性ID,DynaminObject>
     * @build_return Map<String,Object>{
     * (基础字段)success 是否成功
     * (基础字段)message 错误提示
     * (基础字段)result 操作结果例如：
     * [bizdatacode : xxxx,bizitemid : xxxx,status : xx,errorcode : xxxx,errormsg : xxxx]
     * status,0：失败；1：成功
     * }
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> validateDataValue(List<Map<String, Object>> params,
        Map<Long, DynamicObject> bizItemPropMap) {
        // These id sets exist so that each entity is queried once for the whole batch rather than
        // once per row; duplicate ids collapse here.
        Set<Long> bizItemIdSet = new HashSet<>(16);
        Set<Long> usedCurrencySet = new HashSet<>(16);
        Set<Long> calPayRollIdSet = new HashSet<>(16);

        // 收集业务项、币别、算薪方案ID，统一查询
        for (Map<String, Object> param : params) {
            // A row without a currency still adds null to usedCurrencySet, because the currency id
            // is added without a null check, unlike the payroll id below.
            Long bizItemId = MapUtils.getLong(param, "bizitemid");
            bizItemIdSet.add(bizItemId);

            Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
            usedCurrencySet.add(usedCurrencyId);

            Long calPayRollId = MapUtils.getLong(param, "calpayrollid");
            // Only positive payroll ids are collected; a row with 0 or no id skips the existence
            // check later, because that check also ignores null and 0.
            if (calPayRollId != null && calPayRollId > 0) {
                calPayRollIdSet.add(MapUtils.getLong(param, "calpayrollid"));
            }
        }

        // 根据BizItemId,取出BizItem的字段
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        // The item's data type, length, min/max bounds, scale limit, allowed currencies and
        // property entries are all loaded here, so the later checks need no further queries.
        String selectField =
            "id, datatype,datatype.id, datalength, minvalue, isminvalnull, maxvalue, ismaxvalnull, " + "earliestdate, lastdate, scalelimit, currency,bizitempropentry.bizitemprop";
        // Items that are not in status C, not enabled or outside the classification filter are
        // left out of bizItemMap, so their rows fail below with code 1021.
        QFilter filter = new QFilter("id", "in", bizItemIdSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and(BizDataHelper.getClassificationFilter());
        DynamicObject[] bizItemColl = helper.query(selectField, new QFilter[] {filter});
        // Keyed by item id so that each row can look up its item in constant time; sized to the
        // query result.
        Map<Long, DynamicObject> bizItemMap = new HashMap<>(bizItemColl.length);
        for (DynamicObject bizItemObj : bizItemColl) {
            bizItemMap.put(bizItemObj.getLong("id"), bizItemObj);
        }

        // 根据币别ID，取出币别的保留小数位
        helper.setEntityName("bd_currency");
        // Only id and amtprecision are read; useCurrencyMap is later passed to the currency
        // precision check in the currency-required branch.
        String selectFields = "id,amtprecision";
        DynamicObject[] currencyColl =
            helper.queryOriginalArray(selectFields, new QFilter[] {new QFilter("id", "in", usedCurrencySet)});
        Map<Long, DynamicObject> useCurrencyMap = new HashMap<>(currencyColl.length);
        for (DynamicObject currency : currencyColl) {
            useCurrencyMap.put(currency.getLong("id"), currency);
        }

        // 查询算薪方案是否存在
        Set<Long> existCalPayRollIdSet = new HashSet<>(16);
        // The payroll-group query is skipped when no row carries a positive id, leaving
        // existCalPayRollIdSet empty.
        if (calPayRollIdSet.size() > 0) {
            SWCDataServiceHelper payRollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
            QFilter payRollGrpfilter = new QFilter("id", "in", calPayRollIdSet);
            payRollGrpfilter.and("status", "=", "C");
            payRollGrpfilter.and("enable", "=", "1");
            // A payroll id counts as existing only if its record is in status C, enabled and the
            // current version; any other id fails its row with 1043.
            payRollGrpfilter.and("iscurrentversion", "=", "1");
            DynamicObject[] payRollGrpColl =
                payRollGrpHelper.queryOriginalArray("id", new QFilter[] {payRollGrpfilter});
            if (payRollGrpColl != null && payRollGrpColl.length > 0) {
                for (DynamicObject payRollGrp : payRollGrpColl) {
                    existCalPayRollIdSet.add(payRollGrp.getLong("id"));
                }
            }
        }

        // 逐条校验导入数据
        List<Map<String, Object>> resultList = new ArrayList<>(params.size());
        Map<String, Object> resultMap = null;
        for (Map<String, Object> param : params) {
            String bizDataCode = MapUtils.getString(param, "bizdatacode");
            Long bizItemId = MapUtils.getLong(param, "bizitemid");
            // On success the row map keeps status 1 and errorcode null and never gets an errormsg
            // key; on failure status becomes 0 and all three are set.
            resultMap = new HashMap<>(4);
            resultMap.put("bizdatacode", bizDataCode);
            resultMap.put("bizitemid", bizItemId);
            resultMap.put("status", 1);
            resultMap.put("errorcode", null);
            DynamicObject bizItemObj = bizItemMap.get(bizItemId);
            // 业务项不存在，不可导入
            if (SWCObjectUtils.isEmpty(bizItemObj)) {
                resultMap.put("status", 0);
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
                resultList.add(resultMap);
                continue;
            }
            // 算薪方案不存在，不可导入
            Long calPayRollId = MapUtils.getLong(param, "calpayrollid");
            // Checked before any value parsing, so a row with a missing item or a missing payroll
            // group is reported with that code even if its value is also malformed.
            if (calPayRollId != null && calPayRollId != 0 && !existCalPayRollIdSet.contains(calPayRollId)) {
                resultMap.put("status", 0);
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1043.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1043.getDesc());
                resultList.add(resultMap);
                continue;
            }

            // The data-type id chooses one of four branches; an item whose type matches none of
            // them skips value checks and goes straight to the property check.
            long dataTypeId = bizItemObj.getLong("datatype.id");
            String value = MapUtils.getString(param, "value");
            String errorCode = null;
            String errorMsg = null;
            List<Map<String, Object>> propErrorInfo = null;
            // 检验成功标识
            boolean checkResult = true;
            // Rebuilds the row map with the same defaults as above, so the failure paths below
            // write into a fresh map.
            resultMap = new HashMap<>(4);
            resultMap.put("bizdatacode", bizDataCode);
            resultMap.put("bizitemid", bizItemId);
            resultMap.put("status", 1);
            resultMap.put("errorcode", null);
            // Every check below works on dataValue, so for encrypted rows the length, number and
            // date checks apply to the decrypted text, not the stored one.
            String dataValue = value;
            // 解密需要解密的内容
            if (null != param.get("isencrypted") && MapUtils.getBoolean(param, "isencrypted")) {
                try {
                    dataValue = Encrypters.decode(value);
                } catch (Exception e) {
                    resultMap.put("status", 0);
                    resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                    resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                    resultList.add(resultMap);
                    continue;
                }
            }
            // In this branch and the next two, any non-null currencyid fails the row with 1088
            // before the value itself is looked at.
            if (dataTypeId == 1030L) {
                // 字符类型，币别字段必须为空
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    // 币别必须为空
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }

                if (checkResult) {
                    int dataLength = bizItemObj.getInt("datalength");
                    // Length is counted in chars of the decrypted value; for example, with
                    // datalength 10 an 11-character value fails with 1090, and a 10-character one
                    // passes.
                    if (dataValue.length() > dataLength) {
                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1090.getCode();
                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1090.getDesc();
                        checkResult = false;
                    }
                }

            } else if (dataTypeId == 1010L) {
                // 数字类型，币别字段必须为空
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    // 币别必须为空
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }

                if (checkResult) {
                    BigDecimal decimalValue = null;
                    boolean flag = true;
                    // The catch only clears the flag and the finally block does all the real work,
                    // so both outcomes run through it; for example, "12.5" parses and goes on to
                    // the checks, while "12a" throws and ends with 1091.
                    try {
                        decimalValue = new BigDecimal(dataValue);
                    } catch (Exception e) {
                        flag = false;
                    } finally {
                        if (flag) {
                            // 数字位数检验
                            checkResult = checkNumScaleLimit(bizItemObj, dataValue);
                            if (checkResult) {
                                // 最大、最小值检验
                                checkResult = checkMaxAndMinValue(bizItemObj, decimalValue);
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1092.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1092.getDesc();
                                }

                                // 值格式合法性检验
                                if (checkResult) {
                                    // Only the raw string is passed here, so this check runs on
                                    // the text rather than on the parsed BigDecimal.
                                    checkResult = checkValueFormate(dataValue);
                                    if (!checkResult) {
                                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1104.getCode();
                                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1104.getDesc();
                                    }
                                }

                            } else {
                                // 小数位数超出业务项设置值
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1096.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1096.getDesc();
                            }

                        } else {
                            // 数字格式合法性校验
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                            checkResult = false;
                        }
                    }
                }

            } else if (dataTypeId == 1050L) {
                // 日期类型，币别字段必须为空
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    // 币别必须为空
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }

                if (checkResult) {
                    Date dateValue = null;
                    boolean flag = true;
                    try {
                        // The string is first screened by validDateEffecitive and only then parsed
                        // with the yyyy-MM-dd pattern; a failed screen and a ParseException both
                        // end in 1091.
                        if (!SWCDateTimeUtils.validDateEffecitive(dataValue)) {
                            flag = false;
                        } else {
                            dateValue = SWCDateTimeUtils.parseDate(dataValue, "yyyy-MM-dd");
                        }
                    } catch (ParseException e) {
                        flag = false;
                    } finally {
                        if (!flag) {
                            checkResult = false;
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                        } else {
                            // Reached only with a parsed dateValue, so the earliest/latest bound
                            // check never receives null from this path; failing it gives 1093.
                            checkResult = checkDateEarlistAndLastValue(bizItemObj, dateValue);
                            if (!checkResult) {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1093.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1093.getDesc();
                            }
                        }
                    }
                }

            } else if (dataTypeId == 1020L) {
                // 币别类型，币别字段必填
                BigDecimal decimalValue = null;
                // Unlike the other typed branches, this one parses the value before looking at the
                // currency, so a non-numeric value reports 1091 even when currencyid is also
                // missing.
                boolean flag = true;
                try {
                    decimalValue = new BigDecimal(dataValue);
                } catch (Exception e) {
                    flag = false;
                } finally {
                    // 数字格式合法性校验
                    if (flag) {
                        // 币别字段必填校验
                        Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
                        // A failed required-currency check gives 1094 and skips both the range and
                        // the precision checks.
                        checkResult = checkCurrencyMustInput(usedCurrencyId);
                        if (!checkResult) {
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1094.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1094.getDesc();
                        } else {
                            // The item's allowed currencies are re-keyed by the id of each entry's
                            // fbasedataid, so the range check can test membership of the row's
                            // currency id directly.
                            DynamicObjectCollection currencys = bizItemObj.getDynamicObjectCollection("currency");
                            Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
                            for (DynamicObject currencyObj : currencys) {
                                currencyMap.put(currencyObj.getDynamicObject("fbasedataid").getLong("id"),
                                    currencyObj);
                            }
                            // 币别使用范围检验
                            checkResult = checkCurrencyRange(usedCurrencyId, currencyMap);
                            if (!checkResult) {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1095.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1095.getDesc();
                            } else {
                                // 币别设置的小数位数检验
                                checkResult =
                                    checkCurrencyPrecision(dataValue, checkResult, usedCurrencyId, useCurrencyMap);
                                // The precision check receives useCurrencyMap, built from the
                                // bd_currency amtprecision values, so it relies on the currency
                                // query done before the loop; failing it gives 1097.
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1097.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1097.getDesc();
                                }
                            }
                            // 值格式合法性检验
                            if (checkResult) {
                                // Runs only after the currency range and precision checks pass, so
                                // 1104 here means the value passed every currency rule but still
                                // failed the format check.
                                checkResult = checkValueFormate(dataValue);
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1104.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1104.getDesc();
                                }
                            }
                        }
                    } else {
                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                        checkResult = false;
                    }
                }
            }

            // 已完成校验，进行属性校验
            if (checkResult) {
                // Property rows are checked only when every value check passed, so a row never
                // reports a property error together with a value error.
                List<Map<String, Object>> propDataList = (List<Map<String, Object>>)param.get("propdatalist");
                if (propDataList != null && propDataList.size() > 0) {
                    // The returned map carries the pass flag under checkResult and, on failure,
                    // errorCode, errorMsg and the per-property details under propErrorInfo.
                    Map<String, Object> retMap = checkPropDataValue(propDataList, bizItemObj, bizItemPropMap);
                    checkResult = (Boolean)retMap.get("checkResult");
                    if (!checkResult) {
                        errorCode = (String)retMap.get("errorCode");
                        errorMsg = (String)retMap.get("errorMsg");
                        propErrorInfo = (List<Map<String, Object>>)retMap.get("propErrorInfo");
                    }
                }
            }

            // 添加返回信息
            if (!checkResult) {
                // errorCode and errorMsg come from whichever check failed first; propErrorInfo is
                // attached only when the property check failed and returned a non-empty list.
                resultMap.put("status", 0);
                resultMap.put("errorcode", errorCode);
                resultMap.put("errormsg", errorMsg);
                // 添加属性错误信息
                if (propErrorInfo != null && propErrorInfo.size() > 0) {
                    resultMap.put("propErrorInfo", propErrorInfo);
                }
            }
            // Every row adds exactly one entry, so resultList keeps the order and length of params
            // and callers can match results to rows by position.
            resultList.add(resultMap);
        }

        Map<String, Object> result = new HashMap<>(3);
        // success is always TRUE and message always null here; a failed row shows only through its
        // own status 0, so callers must read each entry of result.
        result.put("success", Boolean.TRUE);
        result.put("message", null);
        result.put("result", resultList);
        return result;
    }

}
