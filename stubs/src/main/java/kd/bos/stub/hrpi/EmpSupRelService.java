/*
 * Part of the platform stand-in: the employee-superior service of the HR person app (hrpi
 * IHRPIEmpSupRelService), a host that is not rebuilt. Direct superiors are hrpi_empsuprel rows
 * (employee, superior: employee ids, bsed, bsled; names chosen); queryDirectSuperior answers, per
 * employee having superiors in effect on the date, one map per superior with its "employee.id".
 */
package kd.bos.stub.hrpi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class EmpSupRelService {

    public Map<Long, List<Map<String, Object>>> queryDirectSuperior(List<Long> employeeIds, Date date) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        DynamicObject[] rows = new SWCDataServiceHelper("hrpi_empsuprel").queryOriginalArray("employee,superior,bsed,bsled",
                new QFilter[] {new QFilter("employee", "in", employeeIds)});
        for (DynamicObject row : rows) {
            Date bsed = row.getDate("bsed");
            Date bsled = row.getDate("bsled");
            if (bsed != null && bsed.after(date) || bsled != null && bsled.before(date)) {
                continue;
            }
            Map<String, Object> superior = new HashMap<>();
            superior.put("employee.id", row.getLong("superior"));
            result.computeIfAbsent(row.getLong("employee"), k -> new ArrayList<>()).add(superior);
        }
        return result;
    }
}
