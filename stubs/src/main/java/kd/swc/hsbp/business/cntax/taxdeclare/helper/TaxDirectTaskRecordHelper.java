/*
 * Stand-in for the payroll base module's TaxDirectTaskRecordHelper: the direct-connect task log
 * (hsas_taxdirecttaskrecord). A record is opened UNPROCESSED for a step of a task and closed
 * COMPLETED or FAILED when the step ends.
 */
package kd.swc.hsbp.business.cntax.taxdeclare.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cntax.entity.TaxDirectTaskRecordEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxDirectTaskStatusEnum;

public class TaxDirectTaskRecordHelper {

    private static final String ENTITY = "hsas_taxdirecttaskrecord";

    /** Opens an UNPROCESSED record of the given type for each task. */
    public static void genDirectTaskRecord(List<DynamicObject> tasks, String taskType) {
        List<TaxDirectTaskRecordEntity> records = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            TaxDirectTaskRecordEntity record = new TaxDirectTaskRecordEntity();
            record.setTaskId(task.getLong("id"));
            record.setTaxUnitId(task.getLong("taxunit.id"));
            record.setTaskType(taskType);
            record.setTaskStatus(TaxDirectTaskStatusEnum.UNPROCESSED.getCode());
            Date period = task.getDate("yearmonth");
            record.setBelongPeriod(period == null ? null : new SimpleDateFormat("yyyyMM").format(period));
            record.setReciveId(task.getString("acceptid"));
            record.setStartTime(new Date());
            records.add(record);
        }
        saveTaxDirectTaskRecord(records);
    }

    public static void saveTaxDirectTaskRecord(List<TaxDirectTaskRecordEntity> records) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        List<DynamicObject> rows = new ArrayList<>(records.size());
        for (TaxDirectTaskRecordEntity record : records) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("taxcalapitask", record.getTaskId());
            row.set("taxunit", record.getTaxUnitId());
            row.set("tasktype", record.getTaskType());
            row.set("taskstatus", record.getTaskStatus());
            row.set("description", record.getDescription());
            row.set("belongperiod", record.getBelongPeriod());
            row.set("reciveid", record.getReciveId());
            row.set("starttime", record.getStartTime());
            row.set("endtime", record.getEndTime());
            row.set("createtime", new Date());
            rows.add(row);
        }
        helper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Closes the open records of the succeeded tasks as COMPLETED and of the failed tasks as
     * FAILED, with the task's message as description.
     */
    public static void updateDirectTaskRecords(List<Long> successTaskIds, List<Long> failTaskIds, Map<Long, String> msgMap) {
        close(successTaskIds, TaxDirectTaskStatusEnum.COMPLETED.getCode(), null);
        close(failTaskIds, TaxDirectTaskStatusEnum.FAILED.getCode(), msgMap);
    }

    private static void close(List<Long> taskIds, String status, Map<Long, String> msgMap) {
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject[] records = helper.query("id,taxcalapitask,taskstatus,endtime,description", new QFilter[] {
            new QFilter("taxcalapitask.id", "in", taskIds),
            new QFilter("taskstatus", "=", TaxDirectTaskStatusEnum.UNPROCESSED.getCode())});
        for (DynamicObject record : records) {
            record.set("taskstatus", status);
            record.set("endtime", new Date());
            if (msgMap != null && msgMap.containsKey(record.getLong("taxcalapitask.id"))) {
                record.set("description", msgMap.get(record.getLong("taxcalapitask.id")));
            }
        }
        helper.update(records);
    }
}
