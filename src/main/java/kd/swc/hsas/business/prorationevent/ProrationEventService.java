/*
 * Generates and abandons the proration events (hsas_prorationevent) of person changes.
 * autoGenrateEvent makes, for one person change, an event for every audited and enabled proration
 * generation rule whose change reasons hold the change's reason. The event carries the salary
 * file, the change date as proration date, the reason, the rule and the rule's salary items. An
 * event that already exists with the same salary file, rule, reason and day is not made again.
 * Each person change is answered with code 200 (generated), 400 (no rule applies, nothing
 * generated) or 300 (generation failed) and a message. abandonProrationEvent sets the valid events
 * of each person change to abandoned (status "E"), unless a payroll task in progress uses one of
 * them: that person change is answered with code 300 and the tasks' names, and its events stay.
 * The rule entity and its fields (hsas_prorationgenrule: changereason and salaryitem
 * multi-references, status, enable), the event status values ("C" valid, "E" abandoned) and the
 * failure code of the abandon are not revealed by any caller; they were chosen.
 */
package kd.swc.hsas.business.prorationevent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.MapUtils;

public class ProrationEventService {

    private static final Log logger = LogFactory.getLog(ProrationEventService.class);

    private static final int CODE_SUCCESS = 200;
    private static final int CODE_FAIL = 300;
    private static final int CODE_NOT_GENERATE = 400;

    private static final String STATUS_VALID = "C";
    private static final String STATUS_ABANDON = "E";

    public List<Map<String, Object>> autoGenrateEvent(List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>(params.size());
        if (params.isEmpty()) {
            return result;
        }
        List<DynamicObject> rules = getGenRules();
        Set<Long> salaryFileIds = params.stream().map(param -> MapUtils.getLong(param, "salaryFile"))
            .collect(Collectors.toSet());
        QFilter eventFilter = new QFilter("salaryfile.id", "in", salaryFileIds);
        eventFilter.and("status", "=", STATUS_VALID);
        Map<String, DynamicObject> eventMap = ProrationEventUtils.getProrationEventMap(eventFilter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationevent");
        for (Map<String, Object> param : params) {
            Long personChangeId = MapUtils.getLong(param, "personChange");
            Long changeReasonId = MapUtils.getLong(param, "changeReason");
            List<DynamicObject> matchRules = rules.stream().filter(rule -> hasReason(rule, changeReasonId))
                .collect(Collectors.toList());
            if (matchRules.isEmpty()) {
                result.add(answer(personChangeId, CODE_NOT_GENERATE, ResManager.loadKDString(
                    "变动原因未配置折算事件生成规则，不生成折算事件。", "ProrationEventService_0", "swc-hsas-business")));
                continue;
            }
            List<DynamicObject> events = new ArrayList<>(matchRules.size());
            for (DynamicObject rule : matchRules) {
                DynamicObject event = newEvent(helper, param, rule);
                String key = ProrationEventUtils.getMapKey(event);
                if (!eventMap.containsKey(key)) {
                    eventMap.put(key, event);
                    events.add(event);
                }
            }
            result.add(saveEvents(helper, personChangeId, events));
        }
        return result;
    }

    public List<Map<String, Object>> abandonProrationEvent(List<Map<String, Long>> params) {
        Set<Long> personChangeIds = params.stream().map(param -> param.get("personChange"))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        List<Map<String, Object>> result = new ArrayList<>(personChangeIds.size());
        if (personChangeIds.isEmpty()) {
            return result;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationevent");
        QFilter filter = new QFilter("personchange.id", "in", personChangeIds);
        filter.and("status", "=", STATUS_VALID);
        DynamicObject[] events = helper.query("id,personchange.id,status", new QFilter[] {filter});
        Map<Long, List<DynamicObject>> eventsByChange = new HashMap<>(personChangeIds.size());
        for (DynamicObject event : events) {
            eventsByChange.computeIfAbsent(event.getLong("personchange.id"), key -> new ArrayList<>(4)).add(event);
        }
        Map<Long, List<DynamicObject>> relMap = events.length == 0 ? new HashMap<>(0)
            : ProrationEventUtils.getProrationEventRelMap(
                Arrays.stream(events).map(event -> event.getLong("id")).collect(Collectors.toSet()));
        List<DynamicObject> abandonEvents = new ArrayList<>(events.length);
        for (Long personChangeId : personChangeIds) {
            List<DynamicObject> changeEvents = eventsByChange.getOrDefault(personChangeId, new ArrayList<>(0));
            List<DynamicObject> rels = new ArrayList<>(4);
            changeEvents.forEach(event -> rels.addAll(relMap.getOrDefault(event.getLong("id"), new ArrayList<>(0))));
            if (!rels.isEmpty()) {
                String msg = ResManager.loadKDString("折算事件已被算薪任务“{0}”引用，无法废弃。",
                    "ProrationEventService_1", "swc-hsas-business");
                result.add(answer(personChangeId, CODE_FAIL,
                    MessageFormat.format(msg, ProrationEventUtils.getCalTaskName(rels))));
                continue;
            }
            changeEvents.forEach(event -> event.set("status", STATUS_ABANDON));
            abandonEvents.addAll(changeEvents);
            result.add(answer(personChangeId, CODE_SUCCESS, null));
        }
        if (!abandonEvents.isEmpty()) {
            helper.update(abandonEvents.toArray(new DynamicObject[0]));
        }
        return result;
    }

    private List<DynamicObject> getGenRules() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationgenrule");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObject[] rules = helper.loadDynamicObjectArray(new QFilter[] {filter});
        List<DynamicObject> list = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            list.add(rule);
        }
        return list;
    }

    private static boolean hasReason(DynamicObject rule, Long changeReasonId) {
        return rule.getDynamicObjectCollection("changereason").stream()
            .anyMatch(reason -> changeReasonId != null && reason.getLong("fbasedataid_id") == changeReasonId.longValue());
    }

    private static DynamicObject newEvent(SWCDataServiceHelper helper, Map<String, Object> param, DynamicObject rule) {
        DynamicObject event = helper.generateEmptyDynamicObject();
        event.set("salaryfile_id", MapUtils.getLong(param, "salaryFile"));
        event.set("prorationdate", param.get("prorationDate"));
        event.set("changereason_id", MapUtils.getLong(param, "changeReason"));
        event.set("prorationgenrule_id", rule.getLong("id"));
        event.set("personchange_id", MapUtils.getLong(param, "personChange"));
        ProrationEventUtils.setMulBaseDataFieldValue(rule.getDynamicObjectCollection("salaryitem"), event);
        // "1": no calculation uses the event yet, as DeleteCalPersonTask sets it when the last use goes.
        event.set("referencestatus", "1");
        event.set("status", STATUS_VALID);
        event.set("creator_id", MapUtils.getLong(param, "operator"));
        event.set("createtime", new Date());
        return event;
    }

    private Map<String, Object> saveEvents(SWCDataServiceHelper helper, Long personChangeId, List<DynamicObject> events) {
        if (events.isEmpty()) {
            return answer(personChangeId, CODE_SUCCESS, null);
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                helper.save(events.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                logger.error("ProrationEventService save error, personChange: " + personChangeId, e);
                String msg = ResManager.loadKDString("折算事件生成失败：{0}", "ProrationEventService_2",
                    "swc-hsas-business");
                return answer(personChangeId, CODE_FAIL, MessageFormat.format(msg, e.getMessage()));
            }
        }
        return answer(personChangeId, CODE_SUCCESS, null);
    }

    private static Map<String, Object> answer(Long personChangeId, int code, String message) {
        Map<String, Object> map = new LinkedHashMap<>(4);
        map.put("personChange", personChangeId);
        map.put("code", code);
        map.put("message", message);
        return map;
    }
}
