/*
 * Saves change records in one batch and turns changes to business data into retroactive
 * calculation events. saveBizDataModifyRec maps entity objects onto hsas_bizdatamodifyrecord
 * dynamic objects and saves them with a single call. The event builders share one path: keep
 * business data whose item listens for an operation type, look up salary file ids per business
 * data id through FilterSalaryFileService, build one CreateRetroEventRequest per pair of business
 * data and salary file with a computed retro date, then send the whole list to
 * RetroCalService.checkAndCreateRetroEvent once. The entry points that start from change records
 * first resolve the records to business data through getBizDataObjsByRecordIds. Any exception is
 * logged and rethrown as a KDBizException holding the full stack trace.
 */
package kd.swc.hsas.business.bizdata.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.cal.entity.CreateRetroEventRequest;
import kd.swc.hsas.business.cal.entity.CreateRetroEventResult;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BizDataModifyRecHelper {

    private static final Log log =LogFactory.getLog(BizDataModifyRecHelper.class);

    /**
     * 新增异动修改记录
     * @param dataModifyRecEntitys
     */
    public static void saveBizDataModifyRec(List<BizDataModifyRecEntity> dataModifyRecEntitys) {

        // The helper saves to the same entity type whose metadata creates the instances below, so
        // the two names must stay equal.
        SWCDataServiceHelper bizDataRecHelper = new SWCDataServiceHelper("hsas_bizdatamodifyrecord");
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("hsas_bizdatamodifyrecord");

        // User and time are read once, so every record in the batch gets the same creator and
        // modifier and identical create and modify timestamps.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();

        // 组装异动修改记录
        List<DynamicObject> recordList = new ArrayList<>(dataModifyRecEntitys.size());
        // A null list throws at size() above; an empty list skips the loop and passes a
        // zero-length array to save.
        for (BizDataModifyRecEntity data : dataModifyRecEntitys) {
            DynamicObject dyn = (DynamicObject) objType.createInstance();
            dyn.set("assignment_id", data.getAssignmentId());
            dyn.set("adminorg_id",data.getAdminOrgId());
            dyn.set("bizitemgroup",data.getBizItemGroupId());
            dyn.set("bizdatanum", data.getBizDataNum());
            dyn.set("opbizdatanum", data.getOpBizDataNum());
            dyn.set("bizitem", data.getBizItemId());
            dyn.set("updatefield", data.getUpdateField());
            dyn.set("beforeupdate", data.getBeforeUpdate());
            dyn.set("afterupdate", data.getAfterUpdate());
            dyn.set("description",data.getDescription());
            dyn.set("datasources", data.getDataSources());
            dyn.set("operate", data.getOperate());
            dyn.set("dataid", data.getDataId());
            dyn.set("modeltype", data.getModelType());
            dyn.set("creator", userId);
            dyn.set("createtime", date);
            dyn.set("modifier", userId);
            dyn.set("modifytime", date);
            recordList.add(dyn);
        }
        // All records go in one save call rather than one call per entity.
        bizDataRecHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
    }

    /**
     * 循环异动之重算基准起始日期改变创建追溯事件
     * @param validDyList
     * @param oldBsedMap
     */
    public static void checkAndCreateRetroEventByRecurUpdateBsed(List<DynamicObject> validDyList, Map<Long,Map<String,Date>> oldBsedMap) {
        // Returns before any lookup or service call when SWCListUtils reports the list empty.
        if(SWCListUtils.isEmpty(validDyList)){
            return;
        }
        // Built once for all rows and keyed by business data id; ids missing from it yield no
        // requests.
        Map<Long, List<Long>> bizDataSalaryFileMap = FilterSalaryFileService.assembleBizDataSalaryFileMap(validDyList);
        List<CreateRetroEventRequest> requestList = new ArrayList<>(validDyList.size());
        List<CreateRetroEventResult> resultList = new ArrayList<>(validDyList.size());
        RetroCalService retroCalService = new RetroCalService();
        try {
            for (DynamicObject bizDataObj : validDyList) {
                Long bizDataId = bizDataObj.getLong("id");
                List<Long> salaryFileIdList = bizDataSalaryFileMap.get(bizDataId);
                log.info("bizDataId:{},salaryFileIdList:{}", bizDataId, salaryFileIdList);
                if (SWCListUtils.isEmpty(salaryFileIdList)) {
                    continue;
                }
                // oldBsedMap must hold an entry with key "oldbsed" for every business data id that
                // has salary files; a missing entry or a null date throws, which the catch turns
                // into a KDBizException.
                Date oldbsed = oldBsedMap.get(bizDataId).get("oldbsed");
                for (Long salaryFileId : salaryFileIdList) {
                    // Reason, item and new start date depend only on bizDataObj, so each salary
                    // file of the same row gets the same values.
                    Long retroReasonId = bizDataObj.getLong("bizitem.retroreason.id");
                    Date newBsed = bizDataObj.getDate("startdate");
                    // 取旧重算基准起始日期和新重算基准起始日期较早者
                    String retroDateStr =newBsed.after(oldbsed)?SWCDateTimeUtils.format(oldbsed,"yyyy-MM-dd"):SWCDateTimeUtils.format(newBsed,"yyyy-MM-dd");
                    CreateRetroEventRequest request = new CreateRetroEventRequest();
                    Long itemId = bizDataObj.getLong("bizitem.id");
                    request.setBizItemId(itemId);
                    request.setSalaryFileId(salaryFileId);
                    request.setRetroReasonId(retroReasonId);
                    request.setRetroDate(retroDateStr);
                    request.setConsumeTaskType(bizDataObj.getString("bizitem.consumetasktype"));
                    // Key joined as salaryFile_reason_date_item, for example file 101, reason 7
                    // and item 9 give 101_7_<date>_9; a null id is written as the text null.
                    request.setUnionId(String.join("_", salaryFileId + "", retroReasonId + "", retroDateStr, itemId + ""));
                    requestList.add(request);
                }
            }
            // Called once with every request, even when no row had salary files and the list is
            // empty.
            retroCalService.checkAndCreateRetroEvent(requestList, resultList, "1", false, 0L);
        } catch (Exception exception) {
            log.error("BizDataUpdateBsledOp_checkAndCreateRetroEventByUpdateBsed_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    /**
     * 人员业务数据变更记录入库场景改重算基准起始日期——依据变更记录id
     * @param dataEntities
     * @param updatebsedStr
     */
    public static void checkAndCreateRetroEventByRecordUpdateBsed(DynamicObject[] dataEntities, String updatebsedStr) {
        // Record-based entry point: records become business data first, then the non-recurring
        // path applies its own filter for listen type "4".
        try {
            List<DynamicObject> bizDataByRecordIdList = getBizDataObjsByRecordIds(dataEntities);
            // Only null, from empty input, stops here; an empty result goes on and is stopped by
            // the checks in the called method.
            if (bizDataByRecordIdList == null) {
                return;
            }
            BizDataModifyRecHelper.checkAndCreateRetroEventByNonRecurUpdateBsed(bizDataByRecordIdList.toArray(new DynamicObject[bizDataByRecordIdList.size()]), updatebsedStr);
        } catch (Exception exception) {
            log.error("checkAndCreateRetroEventByRecordUpdateBsed error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    /**
     * Collects the record ids and their distinct start dates (the set drops repeated dates) and
     * passes both to RetroCalService.getBizDataByRecordIdList. Returns null for null or empty
     * input, otherwise whatever that service returns.
     */
    @Nullable
    public static List<DynamicObject> getBizDataObjsByRecordIds(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return null;
        }
        List<Long> recordIdList = Lists.newArrayListWithCapacity(dataEntities.length);
        Set<Date> recordStartDateSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            recordIdList.add(dataEntity.getLong("id"));
            recordStartDateSet.add(dataEntity.getDate("startdate"));
        }
        RetroCalService retroCalService = new RetroCalService();
        List<DynamicObject> bizDataByRecordIdList = retroCalService.getBizDataByRecordIdList(recordIdList, recordStartDateSet);
        return bizDataByRecordIdList;
    }

    /**
     * 非循环异动之重算基准起始日期改变创建追溯事件
     * @param dataEntities
     * @param updatebsedStr
     */
    public static void checkAndCreateRetroEventByNonRecurUpdateBsed(DynamicObject[] dataEntities, String updatebsedStr) {
        // A missing new date string returns silently and creates no events.
        if(dataEntities==null||dataEntities.length==0||updatebsedStr==null){
            return;
        }
        // Because "4" is one of the date-change types in getValidDyList, only business data with
        // usagecount above zero remain.
        List<DynamicObject> validDyList = getValidDyList(dataEntities, "4");
        if (SWCListUtils.isEmpty(validDyList)) {
            return;
        }
        Map<Long, List<Long>> bizDataSalaryFileMap = FilterSalaryFileService.assembleBizDataSalaryFileMap(validDyList);
        List<CreateRetroEventRequest> requestList = new ArrayList<>(validDyList.size());
        List<CreateRetroEventResult> resultList = new ArrayList<>(validDyList.size());
        RetroCalService retroCalService = new RetroCalService();
        try {
            // Parsed once for all rows; here the new date comes from the argument and the old one
            // from the row's startdate, the reverse of the recurring method. A parse failure is
            // caught and rethrown below.
            Date newBsed = SWCDateTimeUtils.parseDate(updatebsedStr, "yyyy-MM-dd");
            for (DynamicObject bizDataObj : validDyList) {
                Long bizDataId = bizDataObj.getLong("id");
                List<Long> salaryFileIdList = bizDataSalaryFileMap.get(bizDataId);
                log.info("bizDataId:{},salaryFileIdList:{}", bizDataId, salaryFileIdList);
                if (SWCListUtils.isEmpty(salaryFileIdList)) {
                    continue;
                }
                for (Long salaryFileId : salaryFileIdList) {
                    Long retroReasonId = bizDataObj.getLong("bizitem.retroreason.id");
                    // A null startdate makes after() throw, which ends in a KDBizException.
                    Date oldbsed = bizDataObj.getDate("startdate");
                    // 取旧重算基准起始日期和新重算基准起始日期较早者
                    String retroDateStr =newBsed.after(oldbsed)? SWCDateTimeUtils.format(oldbsed,"yyyy-MM-dd"): SWCDateTimeUtils.format(newBsed,"yyyy-MM-dd");
                    CreateRetroEventRequest request = new CreateRetroEventRequest();
                    Long itemId = bizDataObj.getLong("bizitem.id");
                    request.setBizItemId(itemId);
                    request.setSalaryFileId(salaryFileId);
                    request.setRetroReasonId(retroReasonId);
                    request.setRetroDate(retroDateStr);
                    request.setConsumeTaskType(bizDataObj.getString("bizitem.consumetasktype"));
                    request.setUnionId(String.join("_", salaryFileId + "", retroReasonId + "", retroDateStr, itemId + ""));
                    requestList.add(request);
                }
            }
            retroCalService.checkAndCreateRetroEvent(requestList, resultList, "1", false, 0L);
        } catch (Exception exception) {
            log.error("BizDataUpdateBsledOp_checkAndCreateRetroEventByUpdateBsed_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    @NotNull
    public static List<DynamicObject> getValidDyList(DynamicObject[] dataEntities, String listenOpType) {
        List<DynamicObject> validDyList = new ArrayList<>(10);
        List<String> updateBsedBsledOpTypeList = Arrays.asList("4", "2");
        for (DynamicObject dataEntity : dataEntities) {
            boolean isChangeListen = dataEntity.getBoolean("bizitem.ischangelisten");
            int usageCount =dataEntity.getInt("usagecount");
            if (isChangeListen) {
                String listenOpTypeStr = dataEntity.getString("bizitem.listenoptype");
                if(SWCStringUtils.isEmpty(listenOpTypeStr)){
                    continue;
                }
                // The first character is dropped before splitting on commas, so ",2,4" becomes
                // ["2","4"]; matching is exact string equality on each code.
                String[] split = listenOpTypeStr.substring(1).split(",");
                List<String> opType = Arrays.asList(split);
                if(opType.contains(listenOpType)){
                    // 修改重算基准日期的异动仅在已有人引用时触发追溯
                    if(updateBsedBsledOpTypeList.contains(listenOpType)&&usageCount>0){
                        validDyList.add(dataEntity);
                    }
                    // 其它异动则无论是否有人引用都触发追溯
                    if(!updateBsedBsledOpTypeList.contains(listenOpType)){
                        validDyList.add(dataEntity);
                    }
                }
            }
        }
        return validDyList;
    }

    /**
     * 循环异动之重算基准结束日期改变创建追溯事件
     * @param validDyList
     * @param oldBsledMap
     */
    public static void checkAndCreateRetroEventByRecurUpdateBsled(List<DynamicObject> validDyList, Map<Long,Map<String,Date>> oldBsledMap) {
        if(SWCListUtils.isEmpty(validDyList)){
            return;
        }
        Map<Long, List<Long>> bizDataSalaryFileMap = FilterSalaryFileService.assembleBizDataSalaryFileMap(validDyList);
        List<CreateRetroEventRequest> requestList = new ArrayList<>(validDyList.size());
        List<CreateRetroEventResult> resultList = new ArrayList<>(validDyList.size());
        RetroCalService retroCalService = new RetroCalService();
        try {
            for (DynamicObject bizDataObj : validDyList) {
                Long bizDataId = bizDataObj.getLong("id");
                List<Long> salaryFileIdList = bizDataSalaryFileMap.get(bizDataId);
                log.info("bizDataId:{},salaryFileIdList:{}", bizDataId, salaryFileIdList);
                if (SWCListUtils.isEmpty(salaryFileIdList)) {
                    continue;
                }
                // Here a null "oldbsled" is allowed and means the old end date was open; the map
                // entry itself must still exist.
                Date oldbsled = oldBsledMap.get(bizDataId).get("oldbsled");
                for (Long salaryFileId : salaryFileIdList) {
                    Long retroReasonId = bizDataObj.getLong("bizitem.retroreason.id");
                    // enddate holds the new end date; a null value throws in the branches below
                    // and ends in a KDBizException.
                    Date newBsled = bizDataObj.getDate("enddate");
                    String retroDateStr;
                    if(oldbsled==null){
                        // 原来是无限迟，变为有限迟，则追溯起始时间为基准结束日期的下一天
                        retroDateStr =SWCDateTimeUtils.format(SWCDateTimeUtils.addDay(newBsled,1L),"yyyy-MM-dd");
                    }else{ // 原来不是无限迟，则追溯时间为新旧值较小值+1天
                        // The day after the earlier end: old end on the 30th and new end on the
                        // 20th gives the 21st, and swapping them gives the same result.
                        retroDateStr =newBsled.after(oldbsled)?SWCDateTimeUtils.format(SWCDateTimeUtils.addDay(oldbsled,1L),"yyyy-MM-dd"):SWCDateTimeUtils.format(SWCDateTimeUtils.addDay(newBsled,1L),"yyyy-MM-dd");
                    }
                    CreateRetroEventRequest request = new CreateRetroEventRequest();
                    Long itemId = bizDataObj.getLong("bizitem.id");
                    request.setBizItemId(itemId);
                    request.setSalaryFileId(salaryFileId);
                    request.setRetroReasonId(retroReasonId);
                    request.setRetroDate(retroDateStr);
                    request.setConsumeTaskType(bizDataObj.getString("bizitem.consumetasktype"));
                    request.setUnionId(String.join("_", salaryFileId + "", retroReasonId + "", retroDateStr, itemId + ""));
                    requestList.add(request);
                }
            }
            // One call for all requests; the error key logged below names the end-date path.
            retroCalService.checkAndCreateRetroEvent(requestList, resultList, "1", false, 0L);
        } catch (Exception exception) {
            log.error("BizDataUpdateBsledOp_checkAndCreateRetroEventByUpdateBsled_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    /**
     * 人员异动变更作废—数据记录
     * @param dataEntities
     */
    public static void bizDataRecordAbandon(DynamicObject[] dataEntities) {
        // Resolves records to business data first; null or empty input ends here with nothing
        // done.
        List<DynamicObject> bizDataByRecordIdList = getBizDataObjsByRecordIds(dataEntities);
        if (bizDataByRecordIdList == null) {
            return;
        }
        bizDataRecordAbandonCore(bizDataByRecordIdList);
    }

    /**
     * Keeps only rows whose item listens to type "3" and whose usagecount is above zero, then
     * builds one request per salary file with the business data's own start date as the retro
     * date, without comparing dates. An empty filtered list returns before the salary file lookup.
     */
    public static void bizDataRecordAbandonCore(List<DynamicObject> bizDataByRecordIdList) {
        List<DynamicObject> validDyList = new ArrayList<>(10);
        for (DynamicObject dataEntity : bizDataByRecordIdList) {
            boolean isChangeListen = dataEntity.getBoolean("bizitem.ischangelisten");
            int usageCount =dataEntity.getInt("usagecount");
            if (isChangeListen) {
                String listenOpTypeStr = dataEntity.getString("bizitem.listenoptype");
                if(SWCStringUtils.isEmpty(listenOpTypeStr)){
                    continue;
                }
                // Same parsing as getValidDyList: the first character is dropped, then the rest is
                // split on commas.
                String[] split = listenOpTypeStr.substring(1).split(",");
                List<String> opType = Arrays.asList(split);
                if(opType.contains("3")&&usageCount>0){
                    validDyList.add(dataEntity);
                }
            }
        }
        if (SWCListUtils.isEmpty(validDyList)) {
            return;
        }
        Map<Long, List<Long>> bizDataSalaryFileMap = FilterSalaryFileService.assembleBizDataSalaryFileMap(validDyList);
        List<CreateRetroEventRequest> requestList = new ArrayList<>(validDyList.size());
        List<CreateRetroEventResult> resultList = new ArrayList<>(validDyList.size());
        try {
            for (DynamicObject bizDataObj : validDyList) {
                Long bizDataId = bizDataObj.getLong("id");
                List<Long> salaryFileIdList = bizDataSalaryFileMap.get(bizDataId);
                log.info("bizDataId:{},salaryFileIdList:{}", bizDataId, salaryFileIdList);
                if (SWCListUtils.isEmpty(salaryFileIdList)) {
                    continue;
                }
                for (Long salaryFileId : salaryFileIdList) {
                    Long retroReasonId = bizDataObj.getLong("bizitem.retroreason.id");
                    // A null startdate is passed to the formatter as it is; what it returns is
                    // decided by SWCDateTimeUtils.
                    String retroDateStr = SWCDateTimeUtils.format(bizDataObj.getDate("startdate"),"yyyy-MM-dd");
                    CreateRetroEventRequest request = new CreateRetroEventRequest();
                    Long itemId = bizDataObj.getLong("bizitem.id");
                    request.setBizItemId(itemId);
                    request.setSalaryFileId(salaryFileId);
                    request.setRetroReasonId(retroReasonId);
                    request.setRetroDate(retroDateStr);
                    request.setConsumeTaskType(bizDataObj.getString("bizitem.consumetasktype"));
                    request.setUnionId(String.join("_", salaryFileId + "", retroReasonId + "", retroDateStr, itemId + ""));
                    requestList.add(request);
                }
            }
            // Created only after every request is built, unlike the other builders, which create
            // it before the loop.
            RetroCalService retroCalService = new RetroCalService();
            retroCalService.checkAndCreateRetroEvent(requestList, resultList, "1", false, 0L);
        } catch (Exception exception) {
            log.error("BizDataRecordAbandonOp_checkAndCreateRetroEvent_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

}
