/*
 * Creates retro-calculation events for business data whose business item listens for the given
 * operation type, and holds helpers for loading business data, items and position relations.
 * checkAndCreateRetroEvent loads the items of the incoming records and keeps those passing
 * checkValidBizItem. It then builds one request per record and salary file through
 * assembleCreateRetroEventRequest, and hands the whole batch to RetroCalService in a single call.
 * The remaining private helpers query the data services by id sets and return plain maps or
 * arrays. No state is shared between calls beyond the static logger.
 */
package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.cal.entity.CreateRetroEventRequest;
import kd.swc.hsas.business.cal.entity.CreateRetroEventResult;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance fields, so one instance can be reused across calls.
 */
public class BizDataNewServiceHelper {

    public static final Log log = LogFactory.getLog(BizDataNewServiceHelper.class);

    /**
     * 检查业务事项，创建溯及事件
     */
    public void checkAndCreateRetroEvent(List<DynamicObject> bizDataList, String opType) {
        // Item ids are gathered as a set so each item is queried once, however many records share
        // it.
        Set<Long> bizItemIdSet = bizDataList.stream().map(single -> single.getLong("bizitem_id")).collect(Collectors.toSet());
        SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "in", bizItemIdSet);
        DynamicObjectCollection bizItemObjs = bizItemHelper.queryOriginalCollection("id,ischangelisten,listenoptype,retroreason.id,consumetasktype", new QFilter[]{filter});
        // No matching items means no record can qualify, so the method stops before building any
        // map or service.
        if (SWCListUtils.isEmpty(bizItemObjs)) {
            return;
        }

        List<DynamicObject> validItemObjList = checkValidBizItem(bizItemObjs, opType);
        if (SWCListUtils.isEmpty(validItemObjList)) {
            return;

        }
        // Keys come from the queried item ids, which are unique, so toMap does not hit a
        // duplicate-key clash here.
        Map<Long, DynamicObject> bizItemObjMap = validItemObjList.stream().collect(Collectors.toMap(v1 -> v1.getLong("id"), Function.identity()));
        List<CreateRetroEventRequest> requestList = new ArrayList<>(validItemObjList.size());
        List<CreateRetroEventResult> resultList = new ArrayList<>(validItemObjList.size());
        RetroCalService retroCalService = new RetroCalService();
        Map<Long, List<Long>> bizDataSalaryFileMap = assembleBizDataSalaryFileMap(bizDataList);
        for (DynamicObject bizDataObj : bizDataList) {
            Long bizItemId;
            // Both branches read the same item id; only operation types other than "1" also
            // require a positive usage count, so used-up records are skipped.
            if (SWCStringUtils.equals(opType, "1")) {
                bizItemId = bizDataObj.getLong("bizitem_id");
            } else {
                bizItemId = bizDataObj.getLong("bizitem_id");
                int usageCount = bizDataObj.getInt("usagecount");
                if (usageCount <= 0) {
                    continue;
                }
            }
            DynamicObject bizItemObj = bizItemObjMap.get(bizItemId);
            // Records whose item failed the listen check are absent from the map and produce no
            // request.
            if (bizItemObj == null) {
                continue;
            }
            Long bizDataId = bizDataObj.getLong("id");
            List<Long> salaryFileIdList = bizDataSalaryFileMap.get(bizDataId);
            log.info("bizDataId:{},salaryFileIdList:{}", bizDataId, salaryFileIdList);
            // A record with no salary files yields no request, since requests are built one per
            // salary file.
            if (SWCListUtils.isEmpty(salaryFileIdList)) {
                continue;
            }
            assembleCreateRetroEventRequest(salaryFileIdList, bizDataObj, bizItemObj, bizItemId, requestList);
        }// end for

        // The service is called only when at least one request exists; the result list is passed
        // in empty.
        if (SWCListUtils.isEmpty(requestList)) {
            log.info("checkAndCreateRetroEvent_requestList is empty");
            return;
        }
        retroCalService.checkAndCreateRetroEvent(requestList, resultList, "1", false, 0L);
    }

    /**
     * Appends to the caller's requestList rather than returning a new list, so requests from every
     * record end up in one batch.
     */
    private static void assembleCreateRetroEventRequest(List<Long> salaryFileIdList, DynamicObject bizDataObj, DynamicObject bizItemObj, Long bizItemId, List<CreateRetroEventRequest> requestList) {
        for (Long salaryFileId : salaryFileIdList) {
            String consumeTaskType = bizItemObj.getString("consumetasktype");
            Long retroReasonId = bizItemObj.getLong("retroreason.id");
            String retroDateStr = SWCDateTimeUtils.format(bizDataObj.getDate("startdate"), "yyyy-MM-dd");
            CreateRetroEventRequest request = new CreateRetroEventRequest();
            request.setBizItemId(bizItemId);
            request.setSalaryFileId(salaryFileId);
            request.setRetroReasonId(retroReasonId);
            request.setRetroDate(retroDateStr);
            request.setConsumeTaskType(consumeTaskType);
            // The union id joins salary file id, retro reason id, start date and item id with
            // underscores. For example, 10, 20 and 30 give 10_20_D_30, where D is the yyyy-MM-dd
            // start date, so requests differing in any of these four get distinct ids.
            request.setUnionId(String.join("_", salaryFileId + "", retroReasonId + "", retroDateStr, bizItemId + ""));
            requestList.add(request);
        }
    }

    /**
     * Returns only items with ischangelisten set whose listen type list contains opType; never
     * returns null, only an empty list when none match.
     */
    @NotNull
    private List<DynamicObject> checkValidBizItem(DynamicObjectCollection bizItemObjs, String opType) {
        List<DynamicObject> validItemObjList = new ArrayList<>(10);
        for (DynamicObject bizDataObj : bizItemObjs) {
            boolean isChangeListen = bizDataObj.getBoolean("ischangelisten");
            if (isChangeListen) {
                String listenOpTypeStr = bizDataObj.getString("listenoptype");
                log.info("checkValidBizItem_listenOpTypeStr:{}", listenOpTypeStr);
                // An item that listens but has no operation types configured is treated as not
                // listening.
                if (SWCStringUtils.isEmpty(listenOpTypeStr)) {
                    continue;
                }
                // The first character is dropped before splitting on commas. For example, ",1,2"
                // becomes "1,2", giving ["1","2"], so opType "2" matches while "12" does not,
                // because the match is exact.
                String[] split = listenOpTypeStr.substring(1).split(",");
                List<String> opTypes = Arrays.asList(split);
                if (opTypes.contains(opType)) {
                    validItemObjList.add(bizDataObj);
                }
            }
        }
        return validItemObjList;
    }

    /**
     * Fills only blank fields of bizDataObj from bizDataMap and never overwrites a value already
     * present.
     */
    private void commSetExtPropValue(DynamicObject bizDataObj, Map<String, Object> bizDataMap) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataObj.getDataEntityType().getName());
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();
        for (Map.Entry<String, IDataEntityProperty> field : fieldTypeMap.entrySet()) {
            String propkey = field.getKey();
            Object bizVal = bizDataObj.get(propkey);
            boolean bizValIsNull = bizVal == null;
            // A numeric zero and an empty string count as blank, the same as null, so they can be
            // replaced from the map.
            if (bizVal instanceof Number && ((Number) bizVal).doubleValue() == 0D) {
                bizValIsNull = true;
            }
            if (bizVal instanceof String && SWCStringUtils.isEmpty((String) bizVal)) {
                bizValIsNull = true;
            }
            // Base-data fields are looked up in the map under the field name plus "id" and written
            // through name plus "_id". For example, field org reads orgid and sets org_id.
            if (field.getValue() instanceof BasedataProp) {
                propkey = field.getKey() + "id";
            }
            Object mapVal = bizDataMap.get(propkey);
            if (bizValIsNull && mapVal != null) {
                if (field.getValue() instanceof BasedataProp) {
                    bizDataObj.set(field.getKey() + "_id", mapVal);
                } else {
                    bizDataObj.set(field.getKey(), mapVal);
                }
            }
        }
    }

    /**
     * Filters by identifying number and operation system, plus any extra filter, then loads the
     * full objects.
     */
    private DynamicObject[] getBizDataColl(SWCDataServiceHelper helper, List<String> bizDataCodes, String opsystem, boolean isRecur, QFilter queryFilter) {
        QFilter filter = new QFilter("identifynumber", "in", bizDataCodes);
        filter.and("opsystem", "=", opsystem);
        if (queryFilter != null) {
            filter.and(queryFilter);
        }
        DynamicObject[] bizDataArray;
        if (isRecur) {
            bizDataArray = helper.loadDynamicObjectArray(new QFilter[]{filter});
        } else {
            // 增加非周期性的分表规则
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata", new HintCondition[]{new HintCondition("fidentifynumber", FilterType.in_range, bizDataCodes)})) {
                bizDataArray = helper.loadDynamicObjectArray(new QFilter[]{filter});
            }
        }
        return bizDataArray;
    }

    private void setEarliestAndLastDate(Date earliestBsed, Date lastBsled, Map<String, Object> paramMap) {
        Date startdate = (Date) paramMap.get("startdate");
        Date enddate = (Date) paramMap.get("enddate");
        if (earliestBsed == null || startdate.before(earliestBsed)) {
            earliestBsed = startdate;
        }
        if (lastBsled == null || enddate.after(lastBsled)) {
            lastBsled = enddate;
        }
    }

    /**
     * Only relations not marked deleted are returned, keyed by id; ids with no live relation are
     * simply missing from the map.
     */
    private Map<Long, DynamicObject> getEmpPosOrgRelMap(Set<Long> empPosOrgIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter filter = new QFilter("id", "in", empPosOrgIdSet);
        filter.and("isdeleted", "=", false);
        DynamicObjectCollection empPosOrgRelColl = helper.queryOriginalCollection("id,assignment.id", new QFilter[]{filter});
        if (empPosOrgRelColl == null || empPosOrgRelColl.size() == 0) {
            // An empty map is returned instead of null, so callers can look up ids without a null
            // check.
            return new HashMap<>(0);
        }
        Map<Long, DynamicObject> empPosOrgRelMap = new HashMap<>(empPosOrgRelColl.size());
        for (DynamicObject empPosOrgRel : empPosOrgRelColl) {
            empPosOrgRelMap.put(empPosOrgRel.getLong("id"), empPosOrgRel);
        }
        return empPosOrgRelMap;
    }

    /**
     * Loads items restricted to the classification filter from BizDataHelper, so items outside it
     * are absent from both maps. It maps each id to its cycle flag, and also records the full item
     * in collectBizItemMap when the caller supplies one.
     */
    private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet, Map<Long, DynamicObject> collectBizItemMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "in", bizItemSet);
        filter.and(BizDataHelper.getClassificationFilter());
        DynamicObject[] bizItemColl = helper.loadDynamicObjectArray(new QFilter[]{filter});
        Map<Long, Boolean> bizItemIsRecurMap = new HashMap<>(bizItemColl.length);
        for (DynamicObject bizItem : bizItemColl) {
            Boolean isRecurItem = bizItem.getBoolean("cycle");
            bizItemIsRecurMap.put(bizItem.getLong("id"), isRecurItem);
            if (collectBizItemMap != null) {
                collectBizItemMap.put(bizItem.getLong("id"), bizItem);
            }
        }
        return bizItemIsRecurMap;
    }

    /**
     * Same lookup without collecting the item objects.
     */
    private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet) {
        return getBizItemMap(bizItemSet, null);
    }
}
