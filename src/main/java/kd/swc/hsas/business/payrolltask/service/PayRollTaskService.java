/*
 * Payroll task settings: which base-data entity each reference field of a task or scene points to.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.util.HashMap;
import java.util.Map;

public class PayRollTaskService {

    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    /** Field key ("periodtype.id" ...) to the number of the entity the field refers to. */
    public Map<String, String> getFieldAndEntityMap() {
        Map<String, String> fieldAndEntityMap = new HashMap<>(4);
        fieldAndEntityMap.put("periodtype.id", "hsbs_calperiodtype");
        fieldAndEntityMap.put("calrule.id", "hsas_calrule");
        fieldAndEntityMap.put("callistview.id", "hsas_callistview");
        fieldAndEntityMap.put("salaryslipview.id", "hsbs_salaryslipview");
        return fieldAndEntityMap;
    }
}
