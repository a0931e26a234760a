/*
 * Stand-in for the payroll base module's EmployeeHelper: employee facts from the HR person data in
 * the store. Contacts are hrpi_percontact rows (employee, phone, peremail); an employee's user is
 * the user field of its hrpi_employee row; the primary position is the employee's
 * hrpi_empposorgrel row with isprimary "1" that started last. A valid position has no end date or
 * one not before today.
 */
package kd.swc.hsbp.business.employee;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class EmployeeHelper {

    public static DynamicObject[] getPerContact(Collection<Long> employeeIds, String fields, QFilter filter) {
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter[] filters = filter == null ? new QFilter[] {employeeFilter} : new QFilter[] {employeeFilter, filter};
        return new SWCDataServiceHelper("hrpi_percontact").query(fields, filters);
    }

    public static Map<Long, Long> getUserIdMapByEmployeeIds(Collection<Long> employeeIds) {
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject employee : new SWCDataServiceHelper("hrpi_employee").queryOriginalArray("id,user",
                new QFilter[] {new QFilter("id", "in", employeeIds), new QFilter("user", "!=", 0L)})) {
            result.put(employee.getLong("id"), employee.getLong("user"));
        }
        return result;
    }

    public static Map<Long, Long> getEmployeeIdMapByUserIds(Collection<Long> userIds) {
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject employee : new SWCDataServiceHelper("hrpi_employee").queryOriginalArray("id,user",
                new QFilter[] {new QFilter("user", "in", userIds)})) {
            result.put(employee.getLong("user"), employee.getLong("id"));
        }
        return result;
    }

    public static DynamicObject getPrimaryEmpposorgrel(Long employeeId) {
        DynamicObject[] rels = new SWCDataServiceHelper("hrpi_empposorgrel").query("id,employee,adminorg,startdate",
                new QFilter[] {new QFilter("employee", "=", employeeId), new QFilter("isprimary", "=", "1")},
                "startdate desc");
        return rels.length == 0 ? null : rels[0];
    }

    /** The positions still valid: not ended (no end date, or ending today or later). */
    public static QFilter getEmpposValidateFilter() {
        QFilter filter = QFilter.isNull("enddate");
        return filter.or(new QFilter("enddate", ">=", kd.swc.hsbp.common.util.SWCDateTimeUtils.getTodayDateWithoutTime()));
    }
}
