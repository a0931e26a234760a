/*
 * Checks a batch of change-data codes for an abandon ("E"), delete ("LD") or delete-else-abandon
 * ("LDE") request, marks the loaded entities in memory, and then passes them to a persistence step
 * for recalculation or non-recalculation mode. Entity rows are loaded once and checked against the
 * caller's cache of codes and items. The rows that pass are grouped by identifynumber and matched
 * one-to-one with record rows that share the same key. Each distinct code adds at most one entry
 * to resultList, though an item mismatch adds extra entries that carry no code.
 * checkBsedUpdateTimes decides whether an unused code has already been updated.
 */
package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 获取异动数据接口服务
 **/
public class BizDataNewServiceHelper {

    
    /**
     * 业务数据作废或删除，单双流
     */
    private void abandonOrDelBizData(SWCDataServiceHelper helper, String operate, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem,
                                     boolean isRecur, Map<String, Set<Long>> cacheBizDataCodeAndBizItem, Map<String, String> cacheOpReasonMap, Set<String> bizDataNumModifyRecordSet) {
        // 处理异动数据,异动数据和记录数据操作
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur, null);
        // Sized to the loaded array, because at most every loaded row can pass the item check
        // below.
        List<DynamicObject> filterBizDataList = new ArrayList<>(bizDataColl.length);
        // 校验异动项目id与异动数据是否匹配
        for (DynamicObject bizDataObj : bizDataColl) {
            String identifyNumber = bizDataObj.getString("identifynumber");
            long bizItemId = bizDataObj.getLong("bizitem.id");
            // The cache maps a code to the bizitem ids the caller sent with it. A row is dropped
            // from all later processing if its item id is not in that set, or if its code has no
            // cache entry.
            Set<Long> cacheBizItemIdSet = cacheBizDataCodeAndBizItem.get(identifyNumber);
            // 校验传入的异动数据编码中的异动项目和数据中包含的异动项目是否一致，不一致则返回错误信息
            if (null == cacheBizItemIdSet || !cacheBizItemIdSet.contains(bizItemId)) {
                // This error has no bizdatacode key, so it is not tied to a code. One entry is
                // added for each mismatching row, so a single code can produce several of these
                // entries.
                Map<String, Object> errorInfMap = new HashMap<>(2);
                errorInfMap.put("status", "0");
                errorInfMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
                errorInfMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
                resultList.add(errorInfMap);
            } else {
                filterBizDataList.add(bizDataObj);
            }
        }
        // Records are loaded from the raw code list, not from the filtered rows. A record whose
        // code lost all its rows in the item check stays unused, because that code fails the 1020
        // check below.
        DynamicObject[] bizDataRecordColl = getBizDataRecordColl(bizDataList, opsystem);
        Map<String, DynamicObject> identifynumBizDataRecordMap = new HashMap<>(16);
        if (null != bizDataRecordColl && bizDataRecordColl.length > 0) {
            // When several records share an identifynumber, the merge function keeps the first
            // one, so each code maps to at most one record. A null or empty array leaves the map
            // empty.
            identifynumBizDataRecordMap = Arrays.stream(bizDataRecordColl)
                    .collect(Collectors.toMap(dy -> dy.getString("identifynumber"),
                            dy -> dy, (k1, k2) -> k1));
        }
        Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(filterBizDataList.size());
        List<DynamicObject> subList = null;
        // Groups the rows that passed by code, since one code can own several rows. For example,
        // code A with rows for item 1 and item 2 becomes A -> [row1, row2].
        for (DynamicObject bizData : filterBizDataList) {
            String identifynum = bizData.getString("identifynumber");
            subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
            subList.add(bizData);
            identifynumBizdataMap.put(identifynum, subList);
        }
        // Duplicate codes in bizDataList are skipped. This way each code produces one result, and
        // its rows enter the operation lists only once.
        Set<String> processedBizData = new HashSet<>(bizDataList.size());
        List<DynamicObject> opBizDataRecordList = new ArrayList<>(identifynumBizDataRecordMap.size());//作废/删除异动数据记录；
        // opBizDataList collects every row that passed its branch's checks, whatever the
        // operation. The del and abandon lists below are filled only in the LDE branch.
        List<DynamicObject> opBizDataList = new ArrayList<>(bizDataList.size());//作废/删除异动数据
        List<DynamicObject> delBizDataList = new ArrayList<>(bizDataList.size());//删除异动数据
        List<DynamicObject> delBizDataRecordList = new ArrayList<>(bizDataList.size());//删除异动数据记录
        List<DynamicObject> abandonBizDataList = new ArrayList<>(bizDataList.size());//作废异动数据
        List<DynamicObject> abandonBizDataRecordList = new ArrayList<>(bizDataList.size());//作废异动数据记录
        for (String bizDataCode : bizDataList) {
            // 异动数据编码是一对多关系,同一编码只处理一次操作.
            if (processedBizData.contains(bizDataCode)) {
                continue;
            }
            processedBizData.add(bizDataCode);
            Map<String, Object> resltMap = new HashMap<>(3);
            // 按异动数据编码返回结果
            resltMap.put("bizdatacode", bizDataCode);
            // 校验异动数据编码是否合法
            if (!identifynumBizdataMap.containsKey(bizDataCode)) {
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
                resultList.add(resltMap);
                continue;
            }
            List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
            // Usage is summed over all rows of the code, and nocounttimes are added to it. For
            // example, usagecount 0 and 1 with nocounttimes 2 and 0 give 0+1+2+0=3, so the code
            // counts as used.
            int usageCount = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("usagecount")).sum();
            // 将未计薪次数算作已使用次数
            int noCountTimes = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("nocounttimes")).sum();
            usageCount += noCountTimes;
            DynamicObject bizDataRecord = identifynumBizDataRecordMap.get(bizDataCode);
            // "E" abandons without checking usage or update count. Every row gets ABANDONED status
            // and opsystem, and so does the record if there is one. opreason is copied only when
            // the cache holds a non-empty reason for that code.
            if (SWCStringUtils.equals(operate, "E")) {
                if (!isAllAvaliableStatus(bizDataObjs)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1077.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1077.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                for (DynamicObject bizDataObj : bizDataObjs) {
                    bizDataObj.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                    bizDataObj.set("opsystem", opsystem);
                    String identifynumber = bizDataObj.getString("identifynumber");
                    String opReason = cacheOpReasonMap.get(identifynumber);
                    if (SWCStringUtils.isNotEmpty(opReason)) {
                        bizDataObj.set("opreason", opReason);
                    }
                    // 重算模式下数据标记为已删除
                    if (isRecur) {
                        bizDataObj.set("isdeleted", Boolean.TRUE);
                    }
                }
                if (Objects.nonNull(bizDataRecord)) {
                    bizDataRecord.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                    bizDataRecord.set("opsystem", opsystem);
                    String identifynumber = bizDataRecord.getString("identifynumber");
                    String opReason = cacheOpReasonMap.get(identifynumber);
                    if (SWCStringUtils.isNotEmpty(opReason)) {
                        bizDataRecord.set("opreason", opReason);
                    }
                }
            } else if (SWCStringUtils.equals(operate, "LD")) {
                // 已被更新
                if (checkBsedUpdateTimes(isRecur, bizDataObjs, bizDataRecord)) {
                    // Only the code is set for 1110; this entry has no errormsg.
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1110.getCode());
                    resultList.add(resltMap);
                    continue;
                }
                // 异动数据已使用
                if (usageCount > 0) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1050.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                // 异动数据编号已调整
                if (bizDataNumModifyRecordSet.contains(bizDataCode)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1052.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1052.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                if (!isAllAvaliableStatus(bizDataObjs)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1077.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1077.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
            } else if (SWCStringUtils.equals(operate, "LDE")) {
                // 存在已使用异动，则走作废逻辑
                if (usageCount > 0) {
                    if (!isAllAvaliableStatus(bizDataObjs)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1077.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1077.getDesc());
                        // 返回实际执行的操作，供调用方判断
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                        continue;
                    }
                    for (DynamicObject bizDataObj : bizDataObjs) {
                        bizDataObj.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                        bizDataObj.set("opsystem", opsystem);
                        String identifynumber = bizDataObj.getString("identifynumber");
                        String opReason = cacheOpReasonMap.get(identifynumber);
                        if (SWCStringUtils.isNotEmpty(opReason)) {
                            bizDataObj.set("opreason", opReason);
                        }
                    }
                    if (Objects.nonNull(bizDataRecord)) {
                        bizDataRecord.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                        bizDataRecord.set("opsystem", opsystem);
                        String identifynumber = bizDataRecord.getString("identifynumber");
                        String opReason = cacheOpReasonMap.get(identifynumber);
                        if (SWCStringUtils.isNotEmpty(opReason)) {
                            bizDataRecord.set("opreason", opReason);
                        }
                    }
                    // A used code goes to the abandon lists. Its record is added only when it
                    // exists.
                    abandonBizDataList.addAll(bizDataObjs);
                    if (Objects.nonNull(bizDataRecord)) {
                        abandonBizDataRecordList.add(bizDataRecord);
                    }
                } else { // 未使用的异动：可删除则删除，已被更新或编号已调整则作废
                    if (!isAllAvaliableStatus(bizDataObjs)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1077.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1077.getDesc());
                        // 返回实际执行的操作，供调用方判断
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                        continue;
                    }
                    // An unused code that was already updated (non-recalculation only) or
                    // renumbered is abandoned instead of deleted. Its record is neither marked nor
                    // put in abandonBizDataRecordList on this path, but it still reaches
                    // opBizDataRecordList below.
                    if (checkBsedUpdateTimes(isRecur, bizDataObjs, bizDataRecord) ||
                            bizDataNumModifyRecordSet.contains(bizDataCode)) {
                        for (DynamicObject bizDataObj : bizDataObjs) {
                            bizDataObj.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                            bizDataObj.set("opsystem", opsystem);
                            String identifynumber = bizDataObj.getString("identifynumber");
                            String opReason = cacheOpReasonMap.get(identifynumber);
                            if (SWCStringUtils.isNotEmpty(opReason)) {
                                bizDataObj.set("opreason", opReason);
                            }
                        }
                        abandonBizDataList.addAll(bizDataObjs);
                    } else {
                        // A deletable code's rows and record go to the delete lists without being
                        // modified.
                        delBizDataList.addAll(bizDataObjs);
                        if (Objects.nonNull(bizDataRecord)) {
                            delBizDataRecordList.add(bizDataRecord);
                        }
                    }
                }
            }
            // Every code that passed its branch's checks reaches this point. That includes codes
            // whose operate matched none of the three values, whose rows are collected unchanged.
            opBizDataList.addAll(bizDataObjs);
            if (Objects.nonNull(bizDataRecord)) {
                opBizDataRecordList.add(bizDataRecord);
            }
        }
        // 数据表更新
        if (isRecur) { // 重算模式只更新异动数据
            // The recalculation path receives no record lists, so records are written only in
            // non-recalculation mode.
            recurBizDataDelOrAbandon(opBizDataList, operate, helper, delBizDataList,  abandonBizDataList, resultList);
        } else { // 非重算模式同时更新异动数据及记录
            nonRecurBizDataDelOrAbandon(opBizDataList, operate, helper, opBizDataRecordList, delBizDataList, delBizDataRecordList,
                    abandonBizDataList, abandonBizDataRecordList, resultList);
        }
    }

    /**
     * Returns false whenever isRecur is true. Otherwise it returns true when updatetimes > 0,
     * reading the record's count first and the first row's count only when there is no record. For
     * example, no record and a first row with updatetimes 2 gives true. The callers pass a group
     * from identifynumBizdataMap, which always holds at least one row, so get(0) has a row to
     * read.
     */
    private boolean checkBsedUpdateTimes(boolean isRecur, List<DynamicObject> bizDataObjs, DynamicObject bizDataRecord) {
        if (!isRecur) {
            int updateTimes = 0;
            if (Objects.nonNull(bizDataRecord)) {
                updateTimes = bizDataRecord.getInt("updatetimes");
            } else {
                updateTimes = bizDataObjs.get(0).getInt("updatetimes");
            }
            if (updateTimes > 0) {
                return true;
            }
        }
        return false;
    }
}
