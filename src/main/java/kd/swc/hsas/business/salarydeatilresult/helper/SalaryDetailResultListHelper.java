/*
 * Lookups of the calc-result detail list: the task with its payroll group currency, the select
 * list of the person bill, its fixed person columns, and the template columns that get a total.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryDetailResultListHelper {

    public DynamicObject getTaskInfo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne("id,name,number,payrollgroupv.currency",
                new QFilter[]{new QFilter("id", "=", calTaskId)});
    }

    public String buildCalPersonSql(Map<String, String> calPersonInfo) {
        Map<String, Object> fields = new LinkedHashMap<>(16);
        fields.put("id", null);
        for (String field : getFixedCloum().keySet()) {
            fields.put(field, null);
        }
        for (String field : calPersonInfo.keySet()) {
            fields.put(field, null);
        }
        fields.put("salaryfilev.id", null);
        fields.put("empgroup.name", null);
        fields.put("adminorg.name", null);
        return String.join(",", fields.keySet());
    }

    /** The fixed person columns (field -> caption); the set is chosen: file number, name, employee number. */
    public Map<String, String> getFixedCloum() {
        Map<String, String> fixed = new LinkedHashMap<>(8);
        fixed.put("filenumber", ResManager.loadKDString("档案编号", "SalaryDetailResultListHelper_0", "swc-hsas-business"));
        fixed.put("name", ResManager.loadKDString("姓名", "SalaryDetailResultListHelper_1", "swc-hsas-business"));
        fixed.put("empnumber", ResManager.loadKDString("工号", "SalaryDetailResultListHelper_2", "swc-hsas-business"));
        return fixed;
    }

    /** 筛选出总计字段或货币字段: the amount and number columns. */
    public static Map<String, Map<String, Object>> filterSumFields(Map<String, Map<String, Object>> tplMap) {
        Map<String, Map<String, Object>> sumFields = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : tplMap.entrySet()) {
            Object dataType = entry.getValue().get("dataType");
            if ("amount".equals(dataType) || "num".equals(dataType)) {
                sumFields.put(entry.getKey(), entry.getValue());
            }
        }
        return sumFields;
    }
}
