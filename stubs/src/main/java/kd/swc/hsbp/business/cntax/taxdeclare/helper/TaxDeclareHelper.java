/*
 * Stand-in for the payroll base module's TaxDeclareHelper: what the tax declaration side does when
 * a person report ends. A failed report task marks its person records failed; the send progress of
 * a report run (success, fail, total) is kept in the application cache under
 * "taxpersonsend_<calTaskId>_<personDataGenId>", added up over the run's tasks.
 */
package kd.swc.hsbp.business.cntax.taxdeclare.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.TaxPersonSendStatusEnum;

public class TaxDeclareHelper {

    /** Marks the person records of a failed report task SENDFAIL, with the message. */
    public static void updateTaxPersonRecordForFail(long taskId, String message) {
        DynamicObject task = new SWCDataServiceHelper("hsas_taxcalapitask").queryOne("id,bizdataparams", taskId);
        if (task == null || task.getString("bizdataparams") == null) {
            return;
        }
        List<Object> recordIds = JSON.parseObject(task.getString("bizdataparams")).getJSONArray("taxPersonRecordIdList");
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        DynamicObject[] records = helper.query("id,sendstatus,failreason", new QFilter[] {new QFilter("id", "in", recordIds)});
        for (DynamicObject record : records) {
            record.set("sendstatus", TaxPersonSendStatusEnum.SENDFAIL.getCode());
            record.set("failreason", message);
        }
        helper.update(records);
    }

    @SuppressWarnings("unchecked")
    public static void updateTaxPersonSendProgress(Long calTaskId, String personDataGenId, Integer success, Integer fail,
                                                   Integer total) {
        String key = "taxpersonsend_" + calTaskId + "_" + personDataGenId;
        synchronized (TaxDeclareHelper.class) {
            Map<String, Integer> progress = SWCAppCache.get("hsas").get(key, HashMap.class);
            if (progress == null) {
                progress = new HashMap<>(4);
            }
            progress.merge("success", success == null ? 0 : success, Integer::sum);
            progress.merge("fail", fail == null ? 0 : fail, Integer::sum);
            progress.put("total", total == null ? 0 : total);
            SWCAppCache.get("hsas").put(key, progress);
        }
    }
}
