/*
 * Stand-in for the payroll base module's EmployeeTaxCNApplicationServiceImpl: employee facts for
 * tax work, read from the HR person data in the store. queryEmployeeInfoForTaxCN gives each
 * employee's credential (hrpi_percre: the major one first); queryMainEmpPosOrgRelMap gives the
 * admin org of each assignment's primary position (hrpi_empposorgrel) over the given period.
 */
package kd.swc.hsbp.business.service.employee.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class EmployeeTaxCNApplicationServiceImpl {

    public Map<Long, Map<String, Object>> queryEmployeeInfoForTaxCN(List<Map<String, Object>> params) {
        List<Object> employeeIds = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            employeeIds.add(param.get("employee"));
        }
        DynamicObject[] credentials = new SWCDataServiceHelper("hrpi_percre").query("employee,number,credentialstype,ismajor",
                new QFilter[] {new QFilter("employee", "in", employeeIds)}, "ismajor desc");
        Map<Long, Map<String, Object>> result = new HashMap<>(credentials.length);
        for (DynamicObject credential : credentials) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("percrenumber", credential.getString("number"));
            info.put("credentialstypename", credential.getString("credentialstype.name"));
            result.putIfAbsent(credential.getLong("employee.id"), info);
        }
        return result;
    }

    public Map<Long, Map<String, Object>> queryMainEmpPosOrgRelMap(List<Map<String, Object>> params) {
        Map<Long, Map<String, Object>> result = new HashMap<>(params.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_empposorgrel");
        for (Map<String, Object> param : params) {
            QFilter filter = new QFilter("assignment", "=", param.get("assignment"));
            filter.and(new QFilter("isprimary", "=", "1"));
            if (param.get("enddate") != null) {
                filter.and(new QFilter("startdate", "<=", (Date) param.get("enddate")));
            }
            if (param.get("startdate") != null) {
                filter.and(new QFilter("enddate", ">=", (Date) param.get("startdate")));
            }
            DynamicObject rel = helper.queryOne("assignment,adminorg,startdate", new QFilter[] {filter});
            if (rel != null) {
                Map<String, Object> info = new HashMap<>(4);
                info.put("adminorg", rel.getLong("adminorg.id"));
                result.put(rel.getLong("assignment.id"), info);
            }
        }
        return result;
    }
}
