/*
 * Scheduled job that walks every hsas_insurancedata row in batches of 1000. For each row it copies
 * the credential type, credential number, welfare payer and social-insurance task number from the
 * hcsi_calperson row with the same id, and sets datasource to "0". For every entry row it fills
 * siitem from insuranceitem, whether or not a matching person exists. After the full pass the task
 * disables its own job and schedule, so it runs to completion only once.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.business.upgrade.IDataHandelPartitionService;

public class InsuranceDataCredUpdateTask extends AbstractTask {

    Log log = LogFactory.getLog(InsuranceDataCredUpdateTask.class);

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("InsuranceDataCredUpdateTask.execute start...");
        Map<String, Object> resultMap = new HashMap(4);
        resultMap.put("customBatchSize", 1000);
        // Matching every non-null id selects the whole table. The partition service then feeds it
        // to the callback in chunks sized by customBatchSize.
        QFilter qFilter = new QFilter("id", QCP.is_notnull, "");
        IDataHandelPartitionService.queryBigDataAndHandelBiz("hsas_insurancedata", qFilter, "id", resultMap,
                (innerDataSet, size, extMap) -> {
                    Set<Long> insDataIds = new HashSet<>();
                    for (Row waitDealRow : innerDataSet) {
                        insDataIds.add(waitDealRow.getLong("id"));
                    }
                    if (insDataIds.isEmpty()) {
                        log.info("InsuranceDataCredUpdateTask.execute insDataIds is null...");
                        return;
                    }
                    QFilter calPersonFilter = new QFilter("id", QCP.in, insDataIds);
                    // Persons are looked up by the insurance-data ids themselves, so a field copy
                    // happens only where the two ids are equal.
                    DynamicObject[] calPersonArr = BusinessDataServiceHelper.load("hcsi_calperson", "id,credentialstype,percrenum,welfarepayer,sinsurtask.number",
                            new QFilter[]{calPersonFilter});
                    Map<Long, DynamicObject> calPersonDynMap = new HashMap<>(calPersonArr.length);
                    for (DynamicObject calPerson : calPersonArr) {
                        calPersonDynMap.put(calPerson.getLong("id"), calPerson);
                    }
                    QFilter insDataFilter = new QFilter("id", QCP.in, insDataIds);
                    DynamicObject[] insDataDynArr = BusinessDataServiceHelper.load("hsas_insurancedata", "id,credentialstype,percrenum,welfarepayer,datasource,sinsurtasknumber,siitem.id,entryentity.insuranceitem",
                            new QFilter[]{insDataFilter});
                    // Every loaded row is saved, including rows without a matching person, because
                    // their entry siitem values are still rewritten.
                    List<DynamicObject> toSaveList = Lists.newArrayListWithCapacity(insDataDynArr.length);
                    for (DynamicObject insDyn : insDataDynArr) {
                        Long insId = insDyn.getLong("id");
                        DynamicObject calPerson = calPersonDynMap.get(insId);
                        if (calPerson != null) {
                            insDyn.set("credentialstype", calPerson.get("credentialstype"));
                            insDyn.set("percrenum", calPerson.get("percrenum"));
                            insDyn.set("welfarepayer", calPerson.get("welfarepayer"));
                            insDyn.set("datasource", "0");
                            insDyn.set("sinsurtasknumber", calPerson.get("sinsurtask.number"));
                        }
                        DynamicObjectCollection entityEntry = insDyn.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entityEntry) {
                            entry.set("siitem", entry.getLong("insuranceitem"));
                        }
                        toSaveList.add(insDyn);
                    }
                    log.info("InsuranceDataCredUpdateTask.execute toSaveList.size={}", toSaveList.size());
                    if (!toSaveList.isEmpty()) {
                        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_insurancedata");
                        helper.save(toSaveList.toArray(new DynamicObject[0]));
                    }
                });
        log.info("InsuranceDataCredUpdateTask.execute end...");
        // taskId is the running task's id held by AbstractTask. Disabling both the job and the
        // schedule stops any further triggering after this run.
        ScheduleManager serviceManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        serviceManager.disableJob(taskInfo.getJobId());
        serviceManager.disableSchedule(taskInfo.getScheduleId());
    }

}
