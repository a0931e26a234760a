/*
 * Stand-in for the payroll base module's EmployeeMatchHelper: matches imported rows to employees
 * on the store. A row is a map keyed by the preset template field ids (name, employee number,
 * credential number, employee system id). By credential: the hrpi_percre rows with that number
 * whose employee has that name; by employee number: the hrpi_employee rows with that number and
 * name; a given system id must be the employee's id. One employee is a match, with its primary
 * position relation (hrpi_empposorgrel) in effect on the key's date; none or several is an error.
 * writeBackMatchResults puts each bill's result on it, or a parse error when it did not match.
 */
package kd.swc.hsbp.business.customimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.model.EmployeeMatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class EmployeeMatchHelper {

    private static final String FIELD_EMP_NUMBER = "2393645085708316672";
    private static final String FIELD_EMP_NAME = "2393645145863025664";
    private static final String FIELD_CREDENTIAL_NO = "2467572010793159680";
    private static final String FIELD_EMP_SYS_ID = "2467565359616871424";

    public static String buildCredentialKey(String name, String credentialNo) {
        return name + "|" + credentialNo;
    }

    public static String buildEmpNumberKey(String empNumber, String name) {
        return empNumber + "|" + name;
    }

    public static Map<String, EmployeeMatchResult> matchByCredential(List<Map<String, String>> params,
            Map<String, Date> keyToDate, String appId, String targetEntity) {
        Map<String, EmployeeMatchResult> results = new HashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_percre");
        for (Map<String, String> param : params) {
            String name = param.get(FIELD_EMP_NAME);
            String credentialNo = param.get(FIELD_CREDENTIAL_NO);
            QFilter filter = new QFilter("number", "=", credentialNo);
            filter.and("employee.name", "=", name);
            List<Long> employeeIds = new ArrayList<>();
            for (DynamicObject row : helper.queryOriginalCollection("employee.id", new QFilter[] {filter})) {
                employeeIds.add(row.getLong("employee.id"));
            }
            String key = buildCredentialKey(name, credentialNo);
            results.put(key, result(employeeIds, param.get(FIELD_EMP_SYS_ID), keyToDate.get(key)));
        }
        return results;
    }

    public static Map<String, EmployeeMatchResult> matchByEmpNumber(List<Map<String, String>> params,
            Map<String, Date> keyToDate, String appId, String targetEntity) {
        Map<String, EmployeeMatchResult> results = new HashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_employee");
        for (Map<String, String> param : params) {
            String empNumber = param.get(FIELD_EMP_NUMBER);
            String name = param.get(FIELD_EMP_NAME);
            QFilter filter = new QFilter("empnumber", "=", empNumber);
            filter.and("name", "=", name);
            List<Long> employeeIds = new ArrayList<>();
            for (DynamicObject row : helper.queryOriginalCollection("id", new QFilter[] {filter})) {
                employeeIds.add(row.getLong("id"));
            }
            String key = buildEmpNumberKey(empNumber, name);
            results.put(key, result(employeeIds, param.get(FIELD_EMP_SYS_ID), keyToDate.get(key)));
        }
        return results;
    }

    public static void writeBackMatchResults(List<SWCImportBillData> billDataList,
            Map<String, EmployeeMatchResult> results, Function<SWCImportBillData, String> keyFunction) {
        for (SWCImportBillData billData : billDataList) {
            EmployeeMatchResult result = results.get(keyFunction.apply(billData));
            if (result != null && result.isSuccess()) {
                billData.setEmployeeMatchResult(result);
            } else {
                String message = result == null
                        ? ResManager.loadKDString("人员信息不完整，无法匹配人员。", "EmployeeMatchHelper_0", "swc-hsbp-business")
                        : result.getErrorMessage();
                billData.addParseError(new ParseError(billData.getStartIndex(), -1, null, null, null,
                        "EMPLOYEE_NOT_MATCH", message));
            }
        }
    }

    private static EmployeeMatchResult result(List<Long> employeeIds, String sysId, Date date) {
        Set<Long> ids = new LinkedHashSet<>(employeeIds);
        if (sysId != null && !sysId.trim().isEmpty()) {
            ids.retainAll(Collections.singleton(Long.valueOf(sysId.trim())));
        }
        if (ids.isEmpty()) {
            return new EmployeeMatchResult(null, null,
                    ResManager.loadKDString("未匹配到人员。", "EmployeeMatchHelper_1", "swc-hsbp-business"));
        }
        if (ids.size() > 1) {
            return new EmployeeMatchResult(null, null,
                    ResManager.loadKDString("匹配到多个人员。", "EmployeeMatchHelper_2", "swc-hsbp-business"));
        }
        Long employeeId = ids.iterator().next();
        Long relId = null;
        if (date != null) {
            QFilter filter = new QFilter("employee.id", "=", employeeId);
            filter.and("startdate", "<=", date);
            filter.and("enddate", ">=", date);
            DynamicObject rel = new SWCDataServiceHelper("hrpi_empposorgrel").queryOriginalOne("id",
                    new QFilter[] {filter, new QFilter("assignment.isprimary", "=", "1")});
            relId = rel == null ? null : rel.getLong("id");
        }
        return new EmployeeMatchResult(employeeId, relId, null);
    }
}
