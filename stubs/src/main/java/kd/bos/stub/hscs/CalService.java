/*
 * Stand-in for the calculation entry of the payroll calculation service (hscs ICalService), the
 * calculation engine, a host that is not rebuilt; it computes no item. cal records the call and
 * runs the record's batches at once, as the engine reports them back: it reads the batch ids
 * (calBatchIdList) and each batch (calbatch_<id>: persons and calculation type) from the app cache
 * SWC_CAL_<recordId>, sets the persons calculated (PARTIAL_CALED for "onlyPreTaxCal", pre-tax only;
 * ALL_CALED otherwise), the batch done (calstatus "2", chosen), adds them to the record's success
 * count and to the progress calrecord_progress_<recordId>. A record whose successes and failures
 * reach its total is finished (calstatus "2", end time): its request is FINISHED, a trans task is
 * queued, the run's cache is cleared through the module's CalHelper.clearCache and the task's
 * status follows its persons.
 */
package kd.bos.stub.hscs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class CalService {

    private final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

    /** The calls so far: method name, then the arguments. */
    public List<List<Object>> getCalls() {
        return calls;
    }

    public void cal(Long calTaskId, Long calRecordId, Map<String, Object> calParam) {
        calls.add(new ArrayList<>(Arrays.asList("cal", calTaskId, calRecordId, calParam)));
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        List<?> batchIds = appCache.get("calBatchIdList", List.class);
        if (batchIds == null) {
            throw new IllegalStateException("no batches of calculation record " + calRecordId);
        }
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        SWCDataServiceHelper batchHelper = new SWCDataServiceHelper("hsas_calbatch");
        ISWCAppCache progress = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
        int done = 0;
        for (Object batchId : batchIds) {
            String batchKey = String.format(Locale.ROOT, "calbatch_%s", batchId);
            Map<?, ?> batch = appCache.get(batchKey, Map.class);
            List<Long> personIds = new ArrayList<>();
            for (Object id : (List<?>) batch.get("calPersonIdList")) {
                personIds.add(Long.valueOf(String.valueOf(id)));
            }
            String status = "onlyPreTaxCal".equals(batch.get("calType")) ? CalStateEnum.PARTIAL_CALED.getCode()
                    : CalStateEnum.ALL_CALED.getCode();
            DynamicObject[] persons = personHelper.query("id,calstatus,modifytime",
                    new QFilter[] {new QFilter("id", "in", personIds)});
            for (DynamicObject person : persons) {
                person.set("calstatus", status);
                person.set("modifytime", new Date());
            }
            personHelper.update(persons);
            DynamicObject batchRow = batchHelper.queryOne("id,calstatus,modifytime", Long.valueOf(String.valueOf(batchId)));
            if (batchRow != null) {
                batchRow.set("calstatus", "2");
                batchRow.set("modifytime", new Date());
                batchHelper.updateOne(batchRow);
            }
            appCache.remove(batchKey);
            FormulaCacheUtils.updateProgress(progress, 0, 0, personIds.size(),
                    String.format(Locale.ROOT, "calrecord_progress_%s", calRecordId));
            done += personIds.size();
        }
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject record = recordHelper.queryOne("id,totalcount,sucesscount,failcount,calstatus,endtime,modifytime",
                calRecordId);
        int success = record.getInt("sucesscount") + done;
        record.set("sucesscount", success);
        record.set("modifytime", new Date());
        boolean finished = success + record.getInt("failcount") == record.getInt("totalcount");
        if (finished) {
            record.set("calstatus", "2");
            record.set("endtime", new Date());
        }
        recordHelper.updateOne(record);
        if (finished) {
            CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.FINISHED.getCode());
            TransCaltableCommonHelper.addTransTask(calTaskId, "cal");
            CalHelper.clearCache(calRecordId, appCache);
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        }
    }
}
