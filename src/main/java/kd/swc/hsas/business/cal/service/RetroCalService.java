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

    private static Date parseDate(String date) {
        try {
            return SWCDateTimeUtils.parseDate(date, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
