/*
 * Payroll task settings: which base-data entity each reference field of a task or scene points to.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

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

    /**
     * Attendance period (STARTDATE, ENDDATE) of a calc period by the scene's "matchattperiod" rule:
     * "1" takes the period of the same period type just before it, anything else the period itself.
     * The codes are not revealed by any caller; they are chosen here. Null when no period matches.
     */
    public DynamicObject getAttDateRange(DynamicObject payRollSceneVersion, DynamicObject calPeriod,
            DynamicObject periodType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        if (!"1".equals(payRollSceneVersion.getString("matchattperiod"))) {
            return helper.queryOriginalOne("startdate,enddate", calPeriod.getLong("id"));
        }
        long periodTypeId = periodType == null ? calPeriod.getLong("periodtypeid") : periodType.getLong("id");
        QFilter filter = new QFilter("periodtypeid", "=", periodTypeId);
        filter.and("enddate", "<", calPeriod.getDate("startdate"));
        return helper.queryOriginalOne("startdate,enddate", new QFilter[] {filter}, "enddate desc");
    }
}
