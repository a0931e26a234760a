/*
 * Stand-in for the payroll base module's CalPersonHelper: locks on a calculation task's person
 * list, the app cache keys of its progress entries, and the task mutex mode. A list lock is the
 * task's operation mutex (PayrollTaskHelper on hsas_calpayrolltask) for the lock's operation;
 * when another operation holds the task, the answer is the message naming both. The mutex mode is
 * the system parameter SWC_HSAS_CALTASK_MUTEX_TYPE (bos_customparam; the name is chosen): "userTask"
 * (a mutex per task and user) or, when unset, "task". deleteProration removes the proration results
 * of calculation persons: their hsas_calprorationrel and hsas_slprorationrecord rows (by
 * calpersonid); a proration event no relation refers to any more gets referencestatus "1".
 * getSalaryFileHisByRule picks, per salary file, its valid version (boid the file, datastatus
 * valid) of the task's payroll group that is in effect in the task's period (bsed not after the
 * period end, bsled null or not before the period start), the one starting last.
 */
package kd.swc.hsbp.business.calperson;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public class CalPersonHelper {

    private static final String MUTEX_TYPE_PARAM = "SWC_HSAS_CALTASK_MUTEX_TYPE";

    /** Locks the task's list for the lock's operation: null when taken, else why not. */
    public static String tryLock(Long calTaskId, CalPersonLockEnum lock) {
        CalPersonOperationEnum operation = lock.getOperation();
        CalPayRollTaskMutex held = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId),
                operation.getOperationKey());
        if (held == null) {
            return null;
        }
        return ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。", "CalPersonHelper_0", "swc-hsbp-business",
                held.getCalPersonOperationEnum().getOperationName(), operation.getOperationName());
    }

    public static void releaseLock(Long calTaskId, String operationKey) {
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), operationKey);
    }

    public static String getRefreshPersonProgresKey(Long calTaskId) {
        return "refreshperson_" + calTaskId;
    }

    public static String getDelPersonProgresKey(Long calTaskId) {
        return "delperson_" + calTaskId;
    }

    public static String getCalTaskMutexType() {
        CustomParam param = new CustomParam();
        param.getSearchKeySet().add(MUTEX_TYPE_PARAM);
        String type = SystemParamServiceHelper.loadCustomParameterFromCache(param).get(MUTEX_TYPE_PARAM);
        return type == null || type.isEmpty() ? "task" : type;
    }

    public static void deleteProration(List<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        QFilter[] byPerson = new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)};
        SWCDataServiceHelper rels = new SWCDataServiceHelper("hsas_calprorationrel");
        Set<Long> eventIds = new HashSet<>();
        for (DynamicObject rel : rels.queryOriginalArray("id,prorationevent.id", byPerson)) {
            eventIds.add(rel.getLong("prorationevent.id"));
        }
        rels.deleteByFilter(byPerson);
        new SWCDataServiceHelper("hsas_slprorationrecord").deleteByFilter(byPerson);
        if (eventIds.isEmpty()) {
            return;
        }
        for (DynamicObject rel : rels.queryOriginalArray("prorationevent.id",
                new QFilter[] {new QFilter("prorationevent.id", "in", eventIds)})) {
            eventIds.remove(rel.getLong("prorationevent.id"));
        }
        SWCDataServiceHelper events = new SWCDataServiceHelper("hsas_prorationevent");
        DynamicObject[] freed = events.query(eventIds.toArray());
        for (DynamicObject event : freed) {
            event.set("referencestatus", "1");
        }
        events.update(freed);
    }

    /** The salary-file versions the task takes of the given files (see the header). */
    public static List<Long> getSalaryFileHisByRule(Set<Long> fileIds, kd.swc.hsbp.common.vo.CalPayRollTaskVO task) {
        QFilter filter = new QFilter("boid", "in", fileIds);
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("datastatus", "in", kd.swc.hsbp.common.history.model.SWCHisBaseConstants.getValidStatus());
        filter.and("payrollgroup", "=", task.getPayrollgroupId());
        filter.and("bsed", "<=", task.getEnddate());
        filter.and(QFilter.isNull("bsled").or(new QFilter("bsled", ">=", task.getStartdate())));
        java.util.Map<Long, Long> versionByFile = new java.util.LinkedHashMap<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id,boid,bsed",
                new QFilter[] {filter}, "bsed asc")) {
            versionByFile.put(row.getLong("boid"), row.getLong("id"));
        }
        return new java.util.ArrayList<>(versionByFile.values());
    }
}
