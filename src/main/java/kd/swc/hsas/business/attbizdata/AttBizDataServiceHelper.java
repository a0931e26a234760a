/*
 * Deletes attendance business data by group, builds the text keys used to detect existing records,
 * and queries the business items the user may assign. A group is deleted all-or-nothing: one used
 * row blocks every row in the group, and each blocked row is reported with its identify number and
 * a reason code. getExistAttBizDataInfo and getAttBizDataKey share one key format (start date, end
 * date, position relation id, item id), so callers can match incoming rows against stored ones.
 * queryAttBizItem reuses the organisation permission filter from AttBizDataListHelper.
 */
package kd.swc.hsas.business.attbizdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.AttDataTypeEnum;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 假勤业务数据帮助类
 */
public class AttBizDataServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(AttBizDataServiceHelper.class);
    /**
     * Item type code that selects the detail entity's permission in queryAttBizItem; any other
     * code uses the summary entity.
     */
    private static final String ATTITEMTYPE_DETAIL = "0";

    /**
     * 根据groupId删除
     *
     * @param groupIdList   分组ID
     * @param attDataType   假勤数据类型
     * @param dateFilter    日期过滤条件
     * @param batchnumber   批次号
     * @return 成功identifynumber, 失败原因
     */
    public static Map<String, Object> deleteAttBizDataByGroupId(String batchnumber, List<String> groupIdList, String attDataType, QFilter dateFilter) {
        // An empty group list returns the same three result keys, all empty, without querying, so
        // callers can read the result the same way in every case.
        Map<String, Object> result = new HashMap<>(2);
        if (CollectionUtils.isEmpty(groupIdList)) {
            result.put("successIdentifyNumberList", new ArrayList<>(0));
            result.put("failInfoList", new ArrayList<>(0));
            result.put("identifyNumberToAttBizDataMap", new HashMap<>(0));
            return result;
        }
        List<String> successIdentifyNumberList = new ArrayList<>(groupIdList.size());
        List<Map<String, Object>> failInfoList = new ArrayList<>(groupIdList.size());

        // The SUM data type selects the summary entity; any other type, including null, selects
        // the detail entity.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(AttDataTypeEnum.SUM.getCode().equals(attDataType)
                ? "hsas_attbizdatasummary" : "hsas_attbizdatadetail");
        QFilter filter = new QFilter("groupid", "in", groupIdList);
        if (dateFilter != null) {
            filter.and(dateFilter);
        }
        filter.and(new QFilter("batchnumber", "=", batchnumber));
        DynamicObjectCollection attBizDatas = helper.queryOriginalCollection(
                "id,attstartdate,attenddate,groupid,identifynumber,usagecount,batchnumber,empposorgrel.id,attbizitem.id,textvalue, nocounttimes", new QFilter[]{filter});
        // The rows are grouped by group id so that each group can be judged as a whole. Group ids
        // that have no matching rows produce neither a success nor a failure entry.
        Map<String, List<DynamicObject>> attFileToAttBizDataMap = attBizDatas.stream()
                .collect(Collectors.groupingBy(attBizData -> (String) attBizData.get("groupid")));

        List<Long> successDataIdList = new ArrayList<>(attBizDatas.size());
        for (Map.Entry<String, List<DynamicObject>> entry : attFileToAttBizDataMap.entrySet()) {
            boolean isFail = false;
            // 先判断组内是否有数据已被使用，有则整组不可删除
            for (DynamicObject attBizData : entry.getValue()) {
                int usageCount = attBizData.getInt("usagecount");
                int noCntUsageCount = attBizData.getInt("nocounttimes");
                // A row counts as used when usagecount plus nocounttimes is above zero; uses that
                // are not counted still block deletion.
                int count = usageCount + noCntUsageCount;
                if (count > 0) {
                    isFail = true;
                    break;
                }
            }
            for (DynamicObject attBizData : entry.getValue()) {
                int usageCount = attBizData.getInt("usagecount");
                int noCntUsageCount = attBizData.getInt("nocounttimes");
                int count = usageCount + noCntUsageCount;
                Map<String, Object> failInfo = new HashMap<>(2);
                String identifyNumber = attBizData.getString("identifynumber");
                failInfo.put("identifynumber", identifyNumber);
                // Example: a group holds row B with usagecount 1 and row A with both counts 0. B
                // gets 6013 because it is used itself, A gets 6015 because its group is blocked,
                // and nothing from that group is deleted.
                if (count > 0) {
                    // 存在被其他单据引用
                    failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_6013.getCode());
                    failInfoList.add(failInfo);
                } else if (isFail) {
                    // 同一组下的其他数据已被引用
                    failInfo.put("reasonCode", BizDataFailStatusEnum.FAILSTATUS_6015.getCode());
                    failInfoList.add(failInfo);
                } else {
                    successDataIdList.add(attBizData.getLong("id"));
                    successIdentifyNumberList.add(identifyNumber);
                }
            }
        }
        // This map covers every queried row, whether it was deleted or failed, so callers can look
        // up the old data for either list. If an identify number repeats, the last row wins.
        Map<String, DynamicObject> identifyNumberToAttBizDataMap = new HashMap<>(attBizDatas.size());
        for (DynamicObject attBizData : attBizDatas) {
            identifyNumberToAttBizDataMap.put(attBizData.getString("identifynumber"), attBizData);
        }
        // A single delete call runs after all groups have been judged, and it receives only the
        // ids of unblocked groups.
        helper.delete(successDataIdList.toArray());
        result.put("successIdentifyNumberList", successIdentifyNumberList);
        result.put("failInfoList", failInfoList);
        result.put("identifyNumberToAttBizDataMap", identifyNumberToAttBizDataMap);
        return result;
    }

    /**
     * 获取已存在的假勤业务数据信息MAP
     *
     * @return K-VAL:时间-人员-业务项目 V-VAL：假勤业务数据标识号
     */
    public static Map<String, String> getExistAttBizDataInfo(SWCDataServiceHelper helper, Set<Long> empPosOrgRelIdSet,
                                                             Set<Long> attBizItemIdSet, Set<Date> attStartDateSet, Set<Date> attEndDateSet) {
        // Each field is filtered with its own IN set, so the query can also return rows that mix
        // values from different incoming records. The caller must match exact combinations through
        // the returned keys. Rows with billstatus "F" are left out.
        QFilter filter = new QFilter("empposorgrel", "in", empPosOrgRelIdSet);
        filter.and(new QFilter("attbizitem", "in", attBizItemIdSet));
        filter.and(new QFilter("attstartdate", "in", attStartDateSet));
        filter.and(new QFilter("attenddate", "in", attEndDateSet));
        filter.and(new QFilter("billstatus", "!=", "F"));
        DynamicObjectCollection attBizDatas = helper.queryOriginalCollection(
                "empposorgrel.id,attbizitem.id,attstartdate,attenddate,identifynumber", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(attBizDatas)) {
            return new HashMap<>(16);
        }
        // key: 开始日期_结束日期_任职ID_业务项目ID
        Map<String, String> attBizDataKeyMap = new HashMap<>(attBizDatas.size() * 2);
        for (DynamicObject attBizData : attBizDatas) {
            String attBizDataKey = getAttBizDataKey(attBizData.getDate("attstartdate"),
                    attBizData.getDate("attenddate"),
                    attBizData.getLong("empposorgrel.id"),
                    attBizData.getLong("attbizitem.id"));
            attBizDataKeyMap.put(attBizDataKey, attBizData.getString("identifynumber"));
        }
        return attBizDataKeyMap;
    }

    /**
     * Any null part yields "", so incomplete records all share the empty key. Dates are cut to the
     * day before formatting, so times of day do not affect the match. Example: position relation
     * 101 and item 202 give "<start yyyy-MM-dd>_<end yyyy-MM-dd>_101_202".
     */
    public static String getAttBizDataKey(Date attStartDate, Date attEndDate,
                                          Long empPosOrgRelId, Long attBizItemId) {
        if (attStartDate == null || attEndDate == null || empPosOrgRelId == null || attBizItemId == null) {
            return "";
        }
        StringBuilder keyBuilder = new StringBuilder();
        try {
            attStartDate = SWCDateTimeUtils.formatDateToDate(attStartDate, "yyyy-MM-dd");
            attEndDate = SWCDateTimeUtils.formatDateToDate(attEndDate, "yyyy-MM-dd");
        } catch (Exception exception) {
            LOGGER.error("format date error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
        keyBuilder.append(SWCDateTimeUtils.format(attStartDate, "yyyy-MM-dd"));
        keyBuilder.append('_');
        keyBuilder.append(SWCDateTimeUtils.format(attEndDate, "yyyy-MM-dd"));
        keyBuilder.append('_');
        keyBuilder.append(empPosOrgRelId);
        keyBuilder.append('_');
        keyBuilder.append(attBizItemId);
        return keyBuilder.toString();
    }

    /**
     * 查询有权限的假勤业务项目
     * @param attBizItemIdSet 业务项目ID
     * @param attItemType 假勤项目类型
     * @param appId 应用ID
     * @return 业务项目ID集合
     */
    public static DynamicObjectCollection queryAttBizItem(Set<Long> attBizItemIdSet, String attItemType, String appId) {
        // The result contains only the ids from attBizItemIdSet that have the given item type and
        // pass the user's organisation permission. It holds only the id field, and ids that fail
        // any condition are simply absent.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
        QFilter qFilter = new QFilter("id", "in", attBizItemIdSet);
        qFilter.and("attitemtype", "=", attItemType);
        AttBizDataListHelper attBizDataListHelper = new AttBizDataListHelper();
        QFilter permissionFilter;
        if (attItemType.equals(ATTITEMTYPE_DETAIL)) {
            // 明细假勤业务数据可分配的业务项目权限
            permissionFilter = attBizDataListHelper.getAttBizDataBizItemFilter(appId, "hsas_attbizdatadetail", "4730fc9f000003ae");
        } else {
            // 汇总假勤业务数据可分配的业务项目权限
            permissionFilter = attBizDataListHelper.getAttBizDataBizItemFilter(appId, "hsas_attbizdatasummary", "4730fc9f000003ae");
        }
        // With permission on all organisations, this filter is the always-true 1 = 1, so ANDing it
        // changes nothing.
        if (permissionFilter != null) {
            qFilter.and(permissionFilter);
        }
        return helper.queryOriginalCollection("id", new QFilter[]{qFilter});
    }
}
