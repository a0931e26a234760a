/*
 * Raises retro-calculation events (hsas_retroevent) and finds the business data behind business
 * data records. An event says that a salary file must be calculated again from its retro date on
 * because business data of a business item changed; it carries the item's retro reason and the
 * type of task that consumes it. checkAndCreateRetroEvent raises one event per union id
 * (file_reason_date_item): requests sharing a union id raise one event, and a union id that
 * already has an event raises none. Each request is answered in the result list. The event entity,
 * its fields and the meaning of the three trailing arguments (the event source, whether the audit
 * of a calculation raised it, the calculation task that raised it, 0 for none) are not revealed by
 * any caller; they were chosen.
 */
package kd.swc.hsas.business.cal.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.entity.CreateRetroEventRequest;
import kd.swc.hsas.business.cal.entity.CreateRetroEventResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class RetroCalService {

    private static final Log log = LogFactory.getLog(RetroCalService.class);

    private static final String RETRO_EVENT = "hsas_retroevent";

    private static final String CAL_TIME_RECORD = "hsas_filecaltimerecord";

    /**
     * @param eventSource    who raised the events ("1": a change of business data)
     * @param createdByAudit whether the audit of a calculation raised them
     * @param calTaskId      the calculation task that raised them, 0 for none
     */
    public void checkAndCreateRetroEvent(List<CreateRetroEventRequest> requestList,
        List<CreateRetroEventResult> resultList, String eventSource, boolean createdByAudit, long calTaskId) {
        Map<String, CreateRetroEventRequest> requestMap = new LinkedHashMap<>(requestList.size());
        for (CreateRetroEventRequest request : requestList) {
            requestMap.putIfAbsent(request.getUnionId(), request);
        }
        if (requestMap.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(RETRO_EVENT);
        Map<String, Long> existMap = new HashMap<>(requestMap.size());
        for (DynamicObject event : helper.queryOriginalArray("id,unionid",
            new QFilter[] {new QFilter("unionid", "in", requestMap.keySet())})) {
            existMap.put(event.getString("unionid"), event.getLong("id"));
        }
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> events = new ArrayList<>(requestMap.size());
        for (CreateRetroEventRequest request : requestMap.values()) {
            if (existMap.containsKey(request.getUnionId())) {
                continue;
            }
            DynamicObject event = helper.generateEmptyDynamicObject();
            event.set("unionid", request.getUnionId());
            event.set("salaryfile_id", request.getSalaryFileId());
            event.set("bizitem_id", request.getBizItemId());
            event.set("retroreason_id", request.getRetroReasonId());
            event.set("retrodate", parseDate(request.getRetroDate()));
            event.set("consumetasktype", request.getConsumeTaskType());
            event.set("eventsource", eventSource);
            event.set("createdbyaudit", createdByAudit);
            event.set("caltask_id", calTaskId);
            event.set("creator_id", userId);
            event.set("createtime", now);
            events.add(event);
        }
        Set<String> createdSet = new HashSet<>(events.size());
        if (!events.isEmpty()) {
            helper.save(events.toArray(new DynamicObject[0]));
            for (DynamicObject event : events) {
                existMap.put(event.getString("unionid"), event.getLong("id"));
                createdSet.add(event.getString("unionid"));
            }
        }
        // the first request of a union id raised its event, the others share it
        for (CreateRetroEventRequest request : requestList) {
            String unionId = request.getUnionId();
            resultList.add(new CreateRetroEventResult(unionId, existMap.get(unionId), createdSet.remove(unionId)));
        }
        log.info("checkAndCreateRetroEvent: {} requests, {} events created", requestList.size(), events.size());
    }

    /**
     * The business data (hsas_nonrecurbizdata) of the given business data records that starts on one
     * of the given dates.
     */
    public List<DynamicObject> getBizDataByRecordIdList(List<Long> recordIdList, Set<Date> recordStartDateSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("bizdatarecord", "in", recordIdList);
        filter.and(new QFilter("startdate", "in", recordStartDateSet));
        List<DynamicObject> bizDataList = new ArrayList<>(recordIdList.size());
        for (DynamicObject bizData : helper.loadDynamicObjectArray(new QFilter[] {filter})) {
            bizDataList.add(bizData);
        }
        return bizDataList;
    }

    /**
     * The salary files (id -> number) of the given calc persons of the task that were audited in
     * the task's scene and period before and un-audited since (their calc time record's audit flag
     * is "2"), so an audit may change their results. The record entity
     * hsas_filecaltimerecord and its fields are chosen.
     */
    public Map<Long, String> checkPersonHasCalRecordChange(Long taskId, List<Long> calPersonIdList) {
        Map<Long, String> fileMap = new HashMap<>(16);
        if (calPersonIdList == null || calPersonIdList.isEmpty()) {
            return fileMap;
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("payrollscene.id,period.id", taskId);
        Map<Long, String> personFiles = new HashMap<>(calPersonIdList.size());
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalArray(
            "salaryfile.id,salaryfile.number", new QFilter[] {new QFilter("id", "in", calPersonIdList)})) {
            personFiles.put(person.getLong("salaryfile.id"), person.getString("salaryfile.number"));
        }
        QFilter filter = new QFilter("salaryfile", "in", personFiles.keySet());
        filter.and(new QFilter("payrollscene", "=", task.getLong("payrollscene.id")));
        filter.and(new QFilter("period", "=", task.getLong("period.id")));
        filter.and(new QFilter("auditflag", "=", "2"));
        for (DynamicObject rcd : new SWCDataServiceHelper(CAL_TIME_RECORD).queryOriginalArray("salaryfile",
            new QFilter[] {filter})) {
            fileMap.put(rcd.getLong("salaryfile"), personFiles.get(rcd.getLong("salaryfile")));
        }
        return fileMap;
    }

    /** One retro event per salary file from the task's start date, raised by the audit of the task. */
    public void createRetroEventForAudit(Set<Long> salaryFileIds, Long taskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("startdate,tasktype", taskId);
        String retroDate = SWCDateTimeUtils.format(task.getDate("startdate"), "yyyy-MM-dd");
        List<CreateRetroEventRequest> requests = new ArrayList<>(salaryFileIds.size());
        for (Long fileId : salaryFileIds) {
            CreateRetroEventRequest request = new CreateRetroEventRequest();
            request.setSalaryFileId(fileId);
            request.setBizItemId(0L);
            request.setRetroReasonId(0L);
            request.setRetroDate(retroDate);
            request.setConsumeTaskType(task.getString("tasktype"));
            request.setUnionId(fileId + "_audit_" + retroDate + "_" + taskId);
            requests.add(request);
        }
        checkAndCreateRetroEvent(requests, new ArrayList<>(requests.size()), "2", true, taskId);
    }

    /** Marks the files' calc time record of the scene and period audited ("1") or un-audited ("2"). */
    public void updateSalaryFileCalTimeRecordForAudit(List<Long> salaryFileIds, Long sceneId, Long periodId,
        String auditFlag) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CAL_TIME_RECORD);
        QFilter filter = new QFilter("salaryfile", "in", salaryFileIds);
        filter.and(new QFilter("payrollscene", "=", sceneId));
        filter.and(new QFilter("period", "=", periodId));
        Map<Long, DynamicObject> rcdMap = new HashMap<>(salaryFileIds.size());
        for (DynamicObject rcd : helper.query("id,salaryfile,payrollscene,period,auditflag,modifytime",
            new QFilter[] {filter})) {
            rcdMap.put(rcd.getLong("salaryfile"), rcd);
        }
        Date now = new Date();
        List<DynamicObject> rcds = new ArrayList<>(salaryFileIds.size());
        for (Long fileId : new HashSet<>(salaryFileIds)) {
            DynamicObject rcd = rcdMap.get(fileId);
            if (rcd == null) {
                rcd = helper.generateEmptyDynamicObject();
                rcd.set("salaryfile", fileId);
                rcd.set("payrollscene", sceneId);
                rcd.set("period", periodId);
            }
            rcd.set("auditflag", auditFlag);
            rcd.set("modifytime", now);
            rcds.add(rcd);
        }
        helper.save(rcds.toArray(new DynamicObject[0]));
    }

    /** Removes the retro events the audit of a task of the scene raised for the files from the date. */
    public void deleteRetroEventCreatedByAudit(List<Long> salaryFileIds, Long sceneId, Date startDate) {
        QFilter filter = new QFilter("salaryfile", "in", salaryFileIds);
        filter.and(new QFilter("createdbyaudit", "=", Boolean.TRUE));
        filter.and(new QFilter("retrodate", "=", startDate));
        filter.and(new QFilter("caltask.payrollscene.id", "=", sceneId));
        new SWCDataServiceHelper(RETRO_EVENT).deleteByFilter(new QFilter[] {filter});
    }

    private static Date parseDate(String date) {
        try {
            return SWCDateTimeUtils.parseDate(date, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** True when the task is a retro (back-calculation) task: its isretrotask flag. */
    public boolean checkTaskIsRetroType(Long taskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("isretrotask", taskId);
        return task != null && task.getBoolean("isretrotask");
    }
}
