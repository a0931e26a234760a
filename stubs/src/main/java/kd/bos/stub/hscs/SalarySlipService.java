/*
 * Stand-in for the salary-slip service of the payroll calculation app (hscs ISalarySlipService), a
 * host that is not rebuilt. For an operation record it reads the batches the caller left in the
 * app cache SWC_CAL_SALARY_<recordId> (calBatchIdList; calbatch_<id>: calPersonIdList, operation
 * type "1"/"3" publish, "2" withdraw) and the slip caption (calSalarySlipView). Publishing keeps one
 * slip per calculation person as a row of the stand-in entity "hscs_salaryslip" (calperson, caltask,
 * record, caption, status RELEASED, releasetime); withdrawing sets that row RECOVERED. The persons'
 * salarystatus follows, the batch entries are removed and the tasks' slip mutexes are released.
 * The synchronous calls answer one result per person handled: calPersonId, success true.
 */
package kd.bos.stub.hscs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

/**
 * Both public pairs funnel into handle, which walks the cached batches in turn. For each batch it
 * loads the persons' existing slips keyed by calperson alone, and creates a slip only when
 * publishing and none exists; withdrawing skips such persons. It stamps record, status and time on
 * each slip and saves them, then sets salarystatus and a result for each person found in
 * hsas_calperson, and drops the batch key. Task mutexes from calTaskIdList are released only after
 * every batch, and the two void methods discard the result map.
 */
public class SalarySlipService {

    private static final String SLIP = "hscs_salaryslip";

    public void calSalarySlipRelease(Long recordId) {
        handle(recordId, true);
    }

    public void calSalarySlipRecover(Long recordId) {
        handle(recordId, false);
    }

    public Map<Long, Map<String, Object>> releaseSalarySlipForSync(Long recordId) {
        return handle(recordId, true);
    }

    public Map<Long, Map<String, Object>> recoverSalarySlipForSync(Long recordId) {
        return handle(recordId, false);
    }

    private Map<Long, Map<String, Object>> handle(Long recordId, boolean release) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        List<?> batchIds = appCache.get("calBatchIdList", List.class);
        if (batchIds == null) {
            throw new IllegalStateException("no batches of salary slip record " + recordId);
        }
        CalSalarySlipViewDTO view = release ? appCache.get("calSalarySlipView", CalSalarySlipViewDTO.class) : null;
        String status = release ? ReleaseStateEnum.RELEASED.getCode() : ReleaseStateEnum.RECOVERED.getCode();
        SWCDataServiceHelper slipHelper = new SWCDataServiceHelper(SLIP);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        Map<Long, Map<String, Object>> results = new HashMap<>(16);
        for (Object batchId : batchIds) {
            String batchKey = String.format(Locale.ROOT, "calbatch_%s", batchId);
            Map<?, ?> batch = appCache.get(batchKey, Map.class);
            List<Long> personIds = new ArrayList<>();
            for (Object id : (List<?>) batch.get("calPersonIdList")) {
                personIds.add(Long.valueOf(String.valueOf(id)));
            }
            Long taskId = Long.valueOf(String.valueOf(batch.get("calTaskId")));
            Map<Long, DynamicObject> slips = new HashMap<>(personIds.size());
            for (DynamicObject slip : slipHelper.query("id,calperson,caltask,record,caption,status,releasetime,recovertime",
                    new QFilter[] {new QFilter("calperson", "in", personIds)})) {
                slips.put(slip.getLong("calperson"), slip);
            }
            List<DynamicObject> toSave = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                DynamicObject slip = slips.get(personId);
                if (slip == null) {
                    if (!release) {
                        continue;
                    }
                    slip = slipHelper.generateEmptyDynamicObject();
                    slip.set("calperson", personId);
                    slip.set("caltask", taskId);
                }
                slip.set("record", recordId);
                slip.set("status", status);
                if (release) {
                    slip.set("caption", view == null ? null : view.getCaption());
                    slip.set("releasetime", new Date());
                } else {
                    slip.set("recovertime", new Date());
                }
                toSave.add(slip);
            }
            slipHelper.save(toSave.toArray(new DynamicObject[0]));
            DynamicObject[] persons = personHelper.query("id,salarystatus",
                    new QFilter[] {new QFilter("id", "in", personIds)});
            for (DynamicObject person : persons) {
                person.set("salarystatus", status);
                Map<String, Object> result = new HashMap<>(4);
                result.put("calPersonId", person.getLong("id"));
                result.put("success", Boolean.TRUE);
                results.put(person.getLong("id"), result);
            }
            personHelper.update(persons);
            appCache.remove(batchKey);
        }
        List<?> taskIds = appCache.get("calTaskIdList", List.class);
        String key = release ? CalPersonOperationEnum.OP_CREATESALARY.getOperationKey()
                : CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey();
        if (taskIds != null) {
            for (Object taskId : taskIds) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), key);
            }
        }
        return results;
    }
}
