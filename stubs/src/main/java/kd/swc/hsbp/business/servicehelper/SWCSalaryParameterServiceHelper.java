/*
 * Stand-in for the payroll base module's SWCSalaryParameterServiceHelper: a salary parameter is a
 * row of the store entity "hsbs_salaryparam" (id, number, then one field per parameter value); it
 * is asked for by id or by number, and its values (all fields but id and number) are answered as a
 * map (keys found whatever their case, as the store's field names are), null when no parameter
 * row exists. Whether salary items may share a name, and the separator then put between number
 * and name, are the values allowduplicatename and separator of the parameter numbered
 * "salaryitemname" (number and value names chosen; not allowed when unset, separator "#" when
 * none is given).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class SWCSalaryParameterServiceHelper {

    public static Map<String, Object> getSalaryParam(Long paramId) {
        return values(Store.get().findById("hsbs_salaryparam", paramId));
    }

    public static Map<String, Object> getSalaryParam(String number) {
        DynamicObject[] rows = Store.get().load("hsbs_salaryparam", null,
                new QFilter[] {new QFilter("number", "=", number)}, null, 0, -1);
        return values(rows.length == 0 ? null : rows[0]);
    }

    private static Map<String, Object> values(DynamicObject row) {
        if (row == null) {
            return null;
        }
        Map<String, Object> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Object> e : row.getRawValues().entrySet()) {
            if (!"id".equals(e.getKey()) && !"number".equals(e.getKey())) {
                params.put(e.getKey(), Values.plain(e.getValue()));
            }
        }
        return params;
    }

    public static boolean isAllowSalaryItemDuplicateName() {
        Object allow = value("allowduplicatename");
        return allow != null && ("1".equals(String.valueOf(allow)) || "true".equalsIgnoreCase(String.valueOf(allow)));
    }

    public static String getDuplicateNameSeparator() {
        Object separator = value("separator");
        return separator == null ? "#" : String.valueOf(separator);
    }

    private static Object value(String name) {
        Map<String, Object> params = getSalaryParam("salaryitemname");
        return params == null ? null : params.get(name);
    }
}
