/*
 * Reads salary business-item definitions and related records, and turns them into plain maps and
 * lookup tables for callers that validate or save business data. Business items are fetched by
 * number and flattened into one map each, with nested lists of currencies and properties. Item
 * properties are gathered from incoming data rows, and base-data numbers are mapped to ids.
 * Private helpers check decimal places and collect per-record validation errors. The only state
 * the methods share is the static logger; each method builds its own SWCDataServiceHelper and
 * query, so they can be called in any order.
 */
package kd.swc.hsas.business.bizdata.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections.MapUtils;

public class BizDataNewServiceHelper {

    /**
     * Static so that the static retro-event method can log a failure before turning it into a
     * business exception.
     */
    public static final Log log = LogFactory.getLog(BizDataNewServiceHelper.class);
    /**
     * 检查数字精度
     * 
     * @param bizItemObj
     * @param value
     * @return
     */
    private boolean checkNumScaleLimit(DynamicObject bizItemObj, String value) {
        boolean checkResult = true;
        // Precision is the count of characters after the first dot. For "12.345" indexOf is 2 and
        // the substring is "345", so precision is 3; trailing zeros count, so "1.50" gives 2.
        int indexOf = value.indexOf('.');
        int precision = 0;
        if (indexOf > 0) {
            precision = value.substring(indexOf + 1, value.length()).length();
        }
        String scaleLimit = bizItemObj.getString("scalelimit");
        int scale = 10;// 未设置精度时默认为10位
        if (!SWCStringUtils.isEmpty(scaleLimit)) {
            // A non-numeric scalelimit makes Integer.parseInt throw NumberFormatException instead
            // of returning false.
            scale = Integer.parseInt(scaleLimit);
        }
        // The value fails only when it has more decimals than allowed. With scalelimit "2",
        // "12.345" (precision 3) fails and "12.3" passes.
        if (scale < precision) {
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 逐数据获取校验结果
     * @param validateResult
     * @param propErrorMap
     * @param errorMsgMap
     * @return
     */
    private Map<String, String> fetchErrorCode(Map<String, Object> validateResult, Map<String, Object> propErrorMap,
        Map<String, String> errorMsgMap) {
        // The validation result must hold a "result" list whose entries carry an Integer "status"
        // plus "bizdatacode", "errorcode", "errormsg" and an optional "propErrorInfo" list.
        List<Map<String, Object>> result = (List<Map<String, Object>>)validateResult.get("result");
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(result.size());
        for (Map<String, Object> oneData : result) {
            int status = (int)oneData.get("status");
            if (status == 0) {// 校验未通过
                String bizDataCode = (String)oneData.get("bizdatacode");
                String errorCode = (String)oneData.get("errorcode");
                // putIfAbsent keeps the first failure seen for a code, so a later failed entry
                // with the same code never replaces its error code or message; errorMsgMap is
                // filled in place as a second output.
                resultMap.putIfAbsent(bizDataCode, errorCode);
                errorMsgMap.putIfAbsent(bizDataCode, (String)oneData.get("errormsg"));

                List<Map<String, Object>> propErrorInfo = (List<Map<String, Object>>)oneData.get("propErrorInfo");
                if (propErrorInfo != null && propErrorInfo.size() > 0) {
                    // Unlike the two maps above, put lets a later failed entry with a non-empty
                    // property error list replace an earlier one for the same code.
                    propErrorMap.put(bizDataCode, propErrorInfo);
                }
            }
        }
        // Only codes whose status was 0 appear here; passing records are left out.
        return resultMap;
    }

    /**
     * 根据业务数据编码，直接获取业务数据
     * @param bizDataCodes
     * @return
     */
    private DynamicObject[] getBizDataRecordColl(List<String> bizDataCodes, String opsystem) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
        // Matches on identifynumber, so each business-data code is looked up against that field of
        // hsas_bizdatarecord.
        QFilter filter = new QFilter("identifynumber", QCP.in, bizDataCodes);
        DynamicObject[] qusultColl = helper.loadDynamicObjectArray(new QFilter[] {filter});
        return qusultColl;
    }
    
    /**
    * 批量获取业务项属性信息
    * @param dataList
    * 要校验的业务数据
    * @return
    */
    public Map<Long, DynamicObject> getBizItemProp(List<Map<String, Object>> dataList) {
        // 1.把要校验的业务数据中的业务项属性id，存放到set
        Set<Long> bizItemPropIdSet = new HashSet<Long>(16);
        // Property ids are gathered into a set so that an id used by many rows is queried only
        // once.
        for (Map<String, Object> dataMap : dataList) {
            List<Map<String, Object>> propDataList = (List<Map<String, Object>>)dataMap.get("propdatalist");
            if (propDataList == null || propDataList.size() == 0) {
                continue;
            }
            for (Map<String, Object> propDataMap : propDataList) {
                // MapUtils.getLong accepts a Number or a parsable String and gives null when the
                // key is missing or cannot be converted, so such entries are skipped.
                Long propId = MapUtils.getLong(propDataMap, "bizitempropid");
                if (!(propId == null)) {
                    bizItemPropIdSet.add(propId);
                }
            }
        }
        // Returning early avoids running an IN query with an empty id set.
        if (bizItemPropIdSet.size() == 0) {
            // 业务数据中的业务项没有属性
            return new HashMap<Long, DynamicObject>(16);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemprop");
        String field = "id,name,number,datatype.id,datatype.storagetype,datalength,scalelimit,isminvalnull,minvalue,ismaxvalnull,maxvalue,earliestdate,lastdate";
        QFilter filter = new QFilter("id", QCP.in, bizItemPropIdSet);
        filter.and("enable", QCP.equals, "1");
        // Properties that are disabled or not in status C are left out of the result, so a caller
        // looking up their id gets null.
        filter.and("status", QCP.equals, "C");// 只查询状态为C的可用数据
        DynamicObjectCollection propColl = helper.queryOriginalCollection(field, new QFilter[] {filter});
        if (propColl == null || propColl.size() == 0) {
            // 属性已禁用或者已废弃或者被删除
            return new HashMap<Long, DynamicObject>(16);
        }
        Map<Long, DynamicObject> retMap = new HashMap<Long, DynamicObject>(propColl.size());
        for (DynamicObject propObj : propColl) {
            // Keyed by property id so callers can match each "bizitempropid" in their data to its
            // definition directly.
            retMap.put(propObj.getLong("id"), propObj);
        }
        return retMap;
    }

    /**
     * 根据业务项编码字符串，查询并组装业务项信息
     * @param bizItemNumbers
     * @return
     */
    public List<Map<String, Object>> getBizItemInfoByNumbers(String bizItemNumbers) {
        // Numbers are split on commas without trimming, so "A, B" looks up " B"; trailing empty
        // pieces are dropped by String.split.
        String[] bizItemNumberArray = bizItemNumbers.split(",");
        List<Map<String, Object>> retBizItemImfoList = new ArrayList<Map<String, Object>>(bizItemNumberArray.length);
        // The list is filled in place; its order follows the query result rather than the input,
        // and unknown numbers add no entry.
        batchGetBizItemInfo(Arrays.asList(bizItemNumberArray), retBizItemImfoList);
        return retBizItemImfoList;
    }

    /**
     * 批量查询业务项信息
     * @param bizItemNumberList
     * @param retBizItemImfoList
     */
    private void batchGetBizItemInfo(List<String> bizItemNumberList, List<Map<String, Object>> retBizItemImfoList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        String field = "id,number,name,createorg.id,createorg.number,createorg.name,ctrlstrategy,areatype,country.id,country.number,country.name,"
            + "bizitemcategory.id,bizitemcategory.number,bizitemcategory.name,"
            + "datatype.id,datatype.number,datatype.name,"
            + "cycle,bizitempropentry,bizitempropentry.bizitemprop,bizitempropentry.bizitemprop.id,bizitempropentry.bizitemprop.number,bizitempropentry.bizitemprop.name,"
            + "multipleinput,maxinputtime,datalength,scalelimit,minvalue,maxvalue,earliestdate,lastdate,currency.fbasedataid.id,currency.fbasedataid.number,currency.fbasedataid.name,consumemethod,oneoffconsume,islistgenerate,status,enable";
        QFilter filter = new QFilter("number", QCP.in, bizItemNumberList);
        // No enable or status filter is applied here, so disabled items are returned too and their
        // "status" and "enable" values are copied into the map.
        DynamicObject[] queryBizItemInfos = helper.query(field, new QFilter[] {filter});
        if (queryBizItemInfos == null || queryBizItemInfos.length == 0) {
            return;
        }
        for (DynamicObject bizItemObj : queryBizItemInfos) {
            Map<String, Object> bizItemMap = new HashMap<String, Object>(30);
            bizItemMap.put("bizitemid", bizItemObj.getLong("id"));
            bizItemMap.put("bizitemnumber", bizItemObj.getString("number"));
            bizItemMap.put("bizitemname", bizItemObj.getString("name"));
            bizItemMap.put("createorgid", bizItemObj.getLong("createorg.id"));
            bizItemMap.put("createorgnumber", bizItemObj.getString("createorg.number"));
            bizItemMap.put("createorgname", bizItemObj.getString("createorg.name"));
            bizItemMap.put("ctrlstrategy", bizItemObj.getString("ctrlstrategy"));
            bizItemMap.put("areatype", bizItemObj.getString("areatype"));
            bizItemMap.put("countryid", bizItemObj.getLong("country.id"));
            bizItemMap.put("countrynumber", bizItemObj.getString("country.number"));
            bizItemMap.put("countryname", bizItemObj.getString("country.name"));
            bizItemMap.put("bizitemcategoryid", bizItemObj.getLong("bizitemcategory.id"));
            bizItemMap.put("bizitemcategorynumber", bizItemObj.getString("bizitemcategory.number"));
            bizItemMap.put("bizitemcategoryname", bizItemObj.getString("bizitemcategory.name"));
            bizItemMap.put("datatypeid", bizItemObj.getLong("datatype.id"));
            bizItemMap.put("datatypenumber", bizItemObj.getString("datatype.number"));
            bizItemMap.put("datatypename", bizItemObj.getString("datatype.name"));
            String cycle = bizItemObj.getString("cycle");
            // Only the exact string "0" means non-cyclic; any other value, including null, is
            // mapped to true.
            if (SWCStringUtils.equals(cycle, "0")) {
                bizItemMap.put("cycle", false);// 非循环
            } else {
                bizItemMap.put("cycle", true);// 循环
            }
            bizItemMap.put("multipleinput", bizItemObj.getString("multipleinput"));
            bizItemMap.put("maxinputtime", bizItemObj.getInt("maxinputtime"));
            // 组装无单位属性数值的业务项属性
            bizItemMap.put("datalength", bizItemObj.getInt("datalength"));
            String scalelimit = bizItemObj.getString("scalelimit");
            // The input min and max are written only when the item has a scale limit, so an item
            // with a minvalue but no scalelimit gets no "inputminval" entry.
            if (SWCStringUtils.isNotEmpty(scalelimit)) {
                int scale = Integer.parseInt(scalelimit);
                Object minValObj = bizItemObj.get("minvalue");
                if (minValObj != null) {
                    BigDecimal minVal = (BigDecimal)minValObj;
                    // Rounds half up to the item's scale: with scalelimit 2 a minvalue of 1.005
                    // becomes 1.01 and 3 becomes 3.00.
                    bizItemMap.put("inputminval", minVal.setScale(scale, BigDecimal.ROUND_HALF_UP));
                }
                Object maxValObj = bizItemObj.get("maxvalue");
                if (maxValObj != null) {
                    BigDecimal maxVal = (BigDecimal)maxValObj;
                    bizItemMap.put("inputmaxval", maxVal.setScale(scale, BigDecimal.ROUND_HALF_UP));
                }
            }
            Date earliestdate = bizItemObj.getDate("earliestdate");
            if (earliestdate != null) {
                // Dates are passed on as "yyyy-MM-dd" strings, not Date objects, and the key is
                // absent when no date is set.
                bizItemMap.put("earliestdate", SWCDateTimeUtils.format(earliestdate, "yyyy-MM-dd"));
            }
            Date lastdate = bizItemObj.getDate("lastdate");
            if (lastdate != null) {
                bizItemMap.put("lastdate", SWCDateTimeUtils.format(lastdate, "yyyy-MM-dd"));
            }
            bizItemMap.put("consumemethod", bizItemObj.getString("consumemethod"));
            bizItemMap.put("oneoffconsume", bizItemObj.getString("oneoffconsume"));
            bizItemMap.put("islistgenerate", bizItemObj.getString("islistgenerate"));
            bizItemMap.put("status", bizItemObj.getString("status"));
            bizItemMap.put("enable", bizItemObj.getString("enable"));
            // 获取业务项币别集合
            DynamicObjectCollection currencyColl = bizItemObj.getDynamicObjectCollection("currency");
            if (currencyColl != null && currencyColl.size() > 0) {
                List<Map<String, Object>> currencyList = new ArrayList<Map<String, Object>>(currencyColl.size());
                for (DynamicObject currencyObj : currencyColl) {
                    Map<String, Object> currencyMap = new HashMap<String, Object>(5);
                    currencyMap.put("currencyid", currencyObj.getLong("fbasedataid.id"));
                    currencyMap.put("currencynumber", currencyObj.getString("fbasedataid.number"));
                    currencyMap.put("currencyname", currencyObj.getString("fbasedataid.name"));
                    currencyList.add(currencyMap);
                }
                bizItemMap.put("currencylist", currencyList);
            }
            // 获取业务项关联属性集合
            DynamicObjectCollection propEntryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
            if (propEntryColl != null && propEntryColl.size() > 0) {
                List<Map<String, Object>> propList = new ArrayList<Map<String, Object>>(propEntryColl.size());
                for (DynamicObject propEntryObj : propEntryColl) {
                    DynamicObject bizItemPropObj = propEntryObj.getDynamicObject("bizitemprop");
                    // Entry rows with no linked property are skipped, so "bizitemproplist" can be
                    // shorter than the entry collection or even empty.
                    if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                        continue;
                    }
                    Map<String, Object> propMap = new HashMap<String, Object>(5);
                    propMap.put("bizitempropid", bizItemPropObj.getLong("id"));
                    propMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propList.add(propMap);
                }
                bizItemMap.put("bizitemproplist", propList);
            }
            retBizItemImfoList.add(bizItemMap);
        }
    }

    /**
     * Returns a number-to-id map for any entity with id and number fields; the extra filters are
     * added to the same query beside the number IN filter.
     */
    public Map<String, Long> buildBaseDataIdAndNumberRelation(String entityName,List<String> numberList, List<QFilter> filterList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        String field = "id,number";
        List<QFilter> queryList = new ArrayList<QFilter>(10);
        QFilter filter = new QFilter("number", QCP.in, numberList);
        queryList.add(filter);
        if (filterList != null && filterList.size() > 0) {
            queryList.addAll(filterList);
        }
        Map<String, Long> retMap = new HashMap<String, Long>(16);
        QFilter[] filters = new QFilter[queryList.size()];
        queryList.toArray(filters);
        DynamicObjectCollection dataColl = helper.queryOriginalCollection(field, filters);
        if (dataColl == null || dataColl.size() == 0) {
            // An empty map, never null, is returned when nothing matches.
            return retMap;
        }
        for (DynamicObject dataObj : dataColl) {
            Long id = dataObj.getLong("id");
            String number = dataObj.getString("number");
            // If several rows share a number, the last one read decides the id kept for it.
            retMap.put(number, id);
        }
        return retMap;
    }

    /**
     * Only the entities that BizDataModifyRecHelper.getValidDyList returns for this operation type
     * go on to retro-event creation; if none remain, nothing is done.
     */
    public static void checkAndCreateRetroEventForSaveBizData(DynamicObject[] dataEntities, String opTypeStr) {
        List<DynamicObject> validDyList = BizDataModifyRecHelper.getValidDyList(dataEntities, opTypeStr);
        if(SWCListUtils.isEmpty(validDyList)){
            return;
        }
        try {
            assembleRequestAndCreateRetroEvent(validDyList);
        } catch (Exception exception) {
            log.error("checkAndCreateRetroEventForSaveBizData error",exception);
            throw new KDBizException(
                ResManager.loadKDString("生成回溯事件发生异常，请联系管理员。", "BizDataNewServiceHelper_0", "swc-hsas-business", new Object[0]));
        }
    }

}
