/*
 * Part of the platform stand-in: the tax service's task dispatcher (hscs ITaxApiTaskExecService),
 * a host that is not rebuilt. dispatchByTaxUnit sends every new task of a tax unit to the tax
 * bureau stand-in: it gives the task its secret key, logs the create request (task record type
 * "1"), hands the accept id to this module's accept callback, logs the query (type "2") and hands
 * the answer, encrypted with the task's key, to the query-result callback. It answers how many
 * tasks it sent. callBackQueryByAcceptId queries a task's answer again.
 */
package kd.bos.stub.hscs;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cntax.apitask.TaxApiTaskServiceHelper;
import kd.swc.hsbp.business.cntax.entity.TaxDirectTaskRecordEntity;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDirectTaskRecordHelper;
import kd.swc.hsbp.business.encrypt.util.AESGCMUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxCalApiTaskStatusEnum;
import kd.swc.hsbp.common.enums.TaxDirectTaskStatusEnum;

public class TaxApiTaskExecService {

    private static final String TASK_FIELDS = "id,taxunit,tasktype,yearmonth,status,createreqparams,secretkey,acceptid";

    private final TaxBureau bureau = new TaxBureau();

    private final Map<Long, Object> unitLocks = new ConcurrentHashMap<>();

    /** One dispatch at a time per tax unit, so no task is sent twice. */
    public int dispatchByTaxUnit(Long taxUnitId) {
        synchronized (unitLocks.computeIfAbsent(taxUnitId, id -> new Object())) {
            return dispatch(taxUnitId);
        }
    }

    private int dispatch(Long taxUnitId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        DynamicObject[] tasks = helper.query(TASK_FIELDS, new QFilter[] {new QFilter("taxunit.id", "=", taxUnitId),
            new QFilter("status", "=", TaxCalApiTaskStatusEnum.CREATE.getCode())}, "createtime asc");
        for (DynamicObject task : tasks) {
            task.set("secretkey", AESGCMUtils.generateKey());
            helper.updateOne(task);
            String taskId = task.getString("id");
            log(task, "1", null);
            String acceptId = bureau.accept(taskId, JSON.parseObject(task.getString("createreqparams")));
            TaxApiTaskServiceHelper.handleAcceptIdCallback(taskId, acceptId);
            if (acceptId != null) {
                log(task, "2", acceptId);
                callBackQueryByAcceptId(taskId, acceptId);
            }
        }
        return tasks.length;
    }

    public void callBackQueryByAcceptId(String taskId, String acceptId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_taxcalapitask").queryOne(TASK_FIELDS, Long.parseLong(taskId));
        JSONObject answer = bureau.query(task.getString("tasktype.number"), acceptId,
                JSON.parseObject(task.getString("createreqparams")));
        TaxApiTaskServiceHelper.handleQueryResultCallback(taskId, AESGCMUtils.encrypt(answer.toJSONString(), task.getString("secretkey")));
    }

    private static void log(DynamicObject task, String type, String acceptId) {
        TaxDirectTaskRecordEntity record = new TaxDirectTaskRecordEntity();
        record.setTaskId(task.getLong("id"));
        record.setTaxUnitId(task.getLong("taxunit.id"));
        record.setTaskType(type);
        record.setTaskStatus(TaxDirectTaskStatusEnum.UNPROCESSED.getCode());
        record.setReciveId(acceptId);
        record.setStartTime(new Date());
        Date period = task.getDate("yearmonth");
        record.setBelongPeriod(period == null ? null : new java.text.SimpleDateFormat("yyyyMM").format(period));
        TaxDirectTaskRecordHelper.saveTaxDirectTaskRecord(java.util.Collections.singletonList(record));
    }
}
