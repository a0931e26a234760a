/*
 * Stand-in for the payroll SDK's HSASPayrollServiceHelper: calculation results of calculation
 * persons, read from the store. An item kind's definitions are its item entity (hsbs_salaryitem,
 * hsbs_bizitem, hsbs_supportitem, hsbs_fetchitem); a person's results are the rows of the kind's
 * entry (SalaryItemTypeEnum) in the hsas_caltable row its calresultid names, the whole-period rows
 * (proration index 0) only. A value is read from the column of the item's storage type: the
 * calculated amount, number (as BigDecimal), text or date (salary rows: calamountvalue, numvalue...;
 * the other kinds' columns carry their prefix: bscalamountvalue, spamountvalue, bcnumvalue...).
 */
package kd.sdk.swc.hsas.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HSASPayrollServiceHelper {

    private static final Map<String, String> ITEM_ENTITY = new HashMap<>();
    private static final Map<String, String> COLUMN_PREFIX = new HashMap<>();

    static {
        ITEM_ENTITY.put("SL", "hsbs_salaryitem");
        ITEM_ENTITY.put("BS", "hsbs_bizitem");
        ITEM_ENTITY.put("SP", "hsbs_supportitem");
        ITEM_ENTITY.put("FT", "hsbs_fetchitem");
        COLUMN_PREFIX.put("SL", "");
        COLUMN_PREFIX.put("BS", "bs");
        COLUMN_PREFIX.put("SP", "sp");
        COLUMN_PREFIX.put("FT", "bc");
    }

    /** The definitions of the items (all items of the kind when the list is empty), by item id. */
    public static Map<Long, Map<String, Object>> getCalItemMap(String itemType, List<Long> itemIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        String entity = ITEM_ENTITY.get(itemType);
        if (entity == null) {
            return result;
        }
        QFilter filter = itemIds == null || itemIds.isEmpty() ? new QFilter("1", "=", 1) : new QFilter("id", "in", itemIds);
        DynamicObject[] items = new SWCDataServiceHelper(entity).query("id,name,number,uniquecode,datalength,scalelimit,"
                + "datatype.storagetype,datatype.showtype,dataprecision.scale,dataround.id,dataround.number,dataround.name",
                new QFilter[] {filter});
        for (DynamicObject item : items) {
            Map<String, Object> info = new HashMap<>();
            info.put("name", item.getString("name"));
            info.put("number", item.getString("number"));
            info.put("storageType", item.getString("datatype.storagetype"));
            info.put("showType", item.getString("datatype.showtype"));
            info.put("uniqueCode", item.getString("uniquecode"));
            Object scaleLimit = item.get("scalelimit");
            info.put("scale", scaleLimit == null || scaleLimit.toString().isEmpty()
                    ? item.getInt("dataprecision.scale") : Integer.parseInt(scaleLimit.toString()));
            info.put("datalength", item.getInt("datalength"));
            info.put("dataround", item.getLong("dataround.id"));
            info.put("dataroundNumber", item.getString("dataround.number"));
            info.put("dataroundName", item.getString("dataround.name"));
            result.put(item.getLong("id"), info);
        }
        return result;
    }

    /** Salary item results per person: rows {itemId, itemValue, currency (output currency id)}. */
    public static Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrency(List<Long> calPersonIds,
            List<Long> itemIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (Map.Entry<Long, DynamicObject> entry : calTables(calPersonIds).entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : wholeRows(entry.getValue(), SalaryItemTypeEnum.ITEMSL)) {
                long itemId = row.getLong("salaryitem.id");
                if (itemIds != null && !itemIds.isEmpty() && !itemIds.contains(itemId)) {
                    continue;
                }
                Map<String, Object> one = new HashMap<>();
                one.put("itemId", itemId);
                one.put("itemValue", value(row, "", row.getString("salaryitem.datatype.storagetype")));
                one.put("currency", row.getLong("outputcurrency.id"));
                rows.add(one);
            }
            result.put(entry.getKey(), rows);
        }
        return result;
    }

    /** Results of the items of calItemMap per person: item id to value. */
    public static Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIds, String itemType,
            Map<Long, Map<String, Object>> calItemMap) {
        Map<Long, Map<Long, Object>> result = new HashMap<>();
        SalaryItemTypeEnum type = SalaryItemTypeEnum.getEnumByCode(itemType);
        for (Map.Entry<Long, DynamicObject> entry : calTables(calPersonIds).entrySet()) {
            Map<Long, Object> values = new HashMap<>();
            for (DynamicObject row : wholeRows(entry.getValue(), type)) {
                long itemId = row.getLong(type.getItemFieldCode() + ".id");
                Map<String, Object> info = calItemMap.get(itemId);
                if (info != null) {
                    values.put(itemId, value(row, COLUMN_PREFIX.get(itemType), (String) info.get("storageType")));
                }
            }
            result.put(entry.getKey(), values);
        }
        return result;
    }

    /** The result row (hsas_caltable) of each person that has one. */
    private static Map<Long, DynamicObject> calTables(List<Long> calPersonIds) {
        Map<Long, Long> personByTable = new HashMap<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,calresultid",
                new QFilter[] {new QFilter("id", "in", calPersonIds)})) {
            if (person.getLong("calresultid") != 0L) {
                personByTable.put(person.getLong("calresultid"), person.getLong("id"));
            }
        }
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject table : new SWCDataServiceHelper("hsas_caltable")
                .loadDynamicObjectArray(personByTable.keySet().toArray())) {
            result.put(personByTable.get(table.getLong("id")), table);
        }
        return result;
    }

    private static List<DynamicObject> wholeRows(DynamicObject calTable, SalaryItemTypeEnum type) {
        String indexField = type.getEntryCode().equals("hsas_caltableentry") ? "slprorationindex"
                : type == SalaryItemTypeEnum.ITEMFT ? "ftprorationindex" : COLUMN_PREFIX.get(type.getCode()) + "prorationindex";
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : calTable.getDynamicObjectCollection(type.getEntryCode())) {
            if (row.getInt(indexField) == 0) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Object value(DynamicObject row, String prefix, String storageType) {
        if ("amount".equals(storageType)) {
            return row.getBigDecimal(prefix.isEmpty() ? "calamountvalue" : prefix.equals("bs") ? "bscalamountvalue" : prefix + "amountvalue");
        }
        if ("date".equals(storageType)) {
            return row.getDate(prefix + "datevalue");
        }
        if ("text".equals(storageType)) {
            return row.getString(prefix + "textvalue");
        }
        return row.getBigDecimal(prefix + "numvalue");
    }
}
