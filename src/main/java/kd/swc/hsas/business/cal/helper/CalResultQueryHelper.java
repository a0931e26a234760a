/*
 * Reads calculation results for the calculation-results SDK service (CalResultQueryServiceImpl)
 * and the result list. A calculation person (hsas_calperson) points through calresultid to its
 * result row (hsas_caltable); the row holds one entry per item kind (SalaryItemTypeEnum: salary,
 * business, support and fetch items), each row naming its item, its proration index and its
 * value in the column of the item's storage type. As on the result list, a salary item's value is
 * its whole-period row (proration index 0), and the other kinds take the row with the highest
 * proration index. Item definitions (getCalItemMap) carry the storage type that picks the column.
 * Amount results carry their output currency, or the calculation currency of the person's task
 * (its payroll group's currency) when they have none. Retro results are the salary results of
 * the retro tasks a task raised (hsas_retrotaskref srctask to retrotask), for the same salary
 * files. Values are returned as stored: amounts and numbers as BigDecimal, texts, dates; a salary
 * row flagged isnull has the value null. The request and answer keys of
 * getSalaryItemRelBizItemResult and the shape of getRetroCalResult are not revealed by any
 * caller; they were chosen (see the methods).
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultQueryHelper {

    private static final Log log = LogFactory.getLog(CalResultQueryHelper.class);

    private static final String CAL_PERSON = "hsas_calperson";

    private static final String CAL_TABLE = "hsas_caltable";

    private static final String STORAGE_AMOUNT = "amount";

    /** The item entity of each kind. */
    private static final Map<SalaryItemTypeEnum, String> ITEM_ENTITY = new HashMap<>(4);

    /** The column prefix of each kind's entry (amounts: see valueOf). */
    private static final Map<SalaryItemTypeEnum, String> COLUMN_PREFIX = new HashMap<>(4);

    /** The proration index field of each kind's entry. */
    private static final Map<SalaryItemTypeEnum, String> INDEX_FIELD = new HashMap<>(4);

    static {
        ITEM_ENTITY.put(SalaryItemTypeEnum.ITEMSL, "hsbs_salaryitem");
        ITEM_ENTITY.put(SalaryItemTypeEnum.ITEMBS, "hsbs_bizitem");
        ITEM_ENTITY.put(SalaryItemTypeEnum.ITEMSP, "hsbs_supportitem");
        ITEM_ENTITY.put(SalaryItemTypeEnum.ITEMFT, "hsbs_fetchitem");
        COLUMN_PREFIX.put(SalaryItemTypeEnum.ITEMSL, "");
        COLUMN_PREFIX.put(SalaryItemTypeEnum.ITEMBS, "bs");
        COLUMN_PREFIX.put(SalaryItemTypeEnum.ITEMSP, "sp");
        COLUMN_PREFIX.put(SalaryItemTypeEnum.ITEMFT, "bc");
        INDEX_FIELD.put(SalaryItemTypeEnum.ITEMSL, "slprorationindex");
        INDEX_FIELD.put(SalaryItemTypeEnum.ITEMBS, "bsprorationindex");
        INDEX_FIELD.put(SalaryItemTypeEnum.ITEMSP, "spprorationindex");
        INDEX_FIELD.put(SalaryItemTypeEnum.ITEMFT, "ftprorationindex");
    }

    /**
     * The ids of the matching persons in the given order, from row start (0 first) on, at most
     * limit of them (a limit of 0 or less: all).
     */
    public List<Long> getCalPersonIds(QFilter[] qFilters, String orderBys, int start, int limit) {
        DynamicObjectCollection rows = new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection("id", qFilters,
                orderBys);
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : page(rows, start, limit)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The given fields (flat, keyed by path) of the matching persons, paged as getCalPersonIds. */
    public DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields, QFilter[] qFilters, String orderBys,
            int start, int limit) {
        String fields = calPersonFields == null || calPersonFields.isEmpty() ? "id" : String.join(",", calPersonFields);
        DynamicObjectCollection rows = new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection(fields, qFilters,
                orderBys);
        List<DynamicObject> kept = new ArrayList<>(page(rows, start, limit));
        rows.clear();
        rows.addAll(kept);
        return rows;
    }

    public DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields, List<Long> pkList, String orderBys,
            int start, int limit) {
        return getCalPersonInfos(calPersonFields, new QFilter[] {new QFilter("id", "in", pkList)}, orderBys, start,
                limit);
    }

    /** Person id to (item id to value) for the items of the kind (all of them when itemIdList is empty). */
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String itemType,
            List<Long> itemIdList) {
        return getCalResult(calPersonIdList, itemType, getCalItemMap(itemType, itemIdList));
    }

    /** Person id to (item id to value) for the items of itemInfoMap, read by their "storageType". */
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String itemType,
            Map<Long, Map<String, Object>> itemInfoMap) {
        return readResults(calTablesOfPersons(calPersonIdList), itemType, itemInfoMap);
    }

    /** As getCalResult, keyed by the result rows (hsas_caltable ids) given. */
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String itemType,
            List<Long> itemIdList) {
        return getCalResultByCalTableId(calTableIdList, itemType, getCalItemMap(itemType, itemIdList));
    }

    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String itemType,
            Map<Long, Map<String, Object>> itemInfoMap) {
        Map<Long, Long> keyByTable = new HashMap<>(calTableIdList.size());
        for (Long calTableId : calTableIdList) {
            keyByTable.put(calTableId, calTableId);
        }
        return readResults(keyByTable, itemType, itemInfoMap);
    }

    /**
     * The definitions of the items of the kind (all items of the kind when the list is empty), by
     * item id: name, number, storageType, showType, uniqueCode, scale (the item's scale limit, else
     * its data precision), datalength, dataround (id), dataroundNumber, dataroundName. An unknown
     * kind has none.
     */
    public Map<Long, Map<String, Object>> getCalItemMap(String itemType, List<Long> itemIdList) {
        SalaryItemTypeEnum type = SalaryItemTypeEnum.getEnumByCode(itemType);
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (type == null) {
            return result;
        }
        QFilter filter = itemIdList == null || itemIdList.isEmpty() ? new QFilter("1", "=", 1)
                : new QFilter("id", "in", itemIdList);
        DynamicObject[] items = new SWCDataServiceHelper(ITEM_ENTITY.get(type)).query(
                "id,name,number,uniquecode,datalength,scalelimit,datatype.storagetype,datatype.showtype,"
                        + "dataprecision.scale,dataround.id,dataround.number,dataround.name",
                new QFilter[] {filter});
        for (DynamicObject item : items) {
            Map<String, Object> info = new HashMap<>(16);
            info.put("name", item.getString("name"));
            info.put("number", item.getString("number"));
            info.put("storageType", item.getString("datatype.storagetype"));
            info.put("showType", item.getString("datatype.showtype"));
            info.put("uniqueCode", item.getString("uniquecode"));
            String scaleLimit = item.getString("scalelimit");
            info.put("scale", scaleLimit == null || scaleLimit.trim().isEmpty() ? item.getInt("dataprecision.scale")
                    : Integer.parseInt(scaleLimit.trim()));
            info.put("datalength", item.getInt("datalength"));
            info.put("dataround", item.getLong("dataround.id"));
            info.put("dataroundNumber", item.getString("dataround.number"));
            info.put("dataroundName", item.getString("dataround.name"));
            result.put(item.getLong("id"), info);
        }
        return result;
    }

    /**
     * The results of the business items that salary items depend on. Request: "calPersonIds" and
     * "salaryItemIds" (lists of ids). A salary item depends on the business items its formula in
     * the calculation rule of the person's task names (hsas_formula.dependonbsitem, unique codes
     * separated by commas). Answer: "data", person id to (salary item id to (business item id to
     * value)); a salary item without such business items is left out.
     */
    public Map<String, Object> getSalaryItemRelBizItemResult(Map<String, Object> requestMap) {
        List<Long> calPersonIds = toIds(requestMap.get("calPersonIds"));
        Set<Long> salaryItemIds = new HashSet<>(toIds(requestMap.get("salaryItemIds")));
        Map<Long, Map<Long, Map<Long, Object>>> data = new HashMap<>(calPersonIds.size());
        Map<String, Object> result = new HashMap<>(1);
        result.put("data", data);
        if (calPersonIds.isEmpty() || salaryItemIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection persons = new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection(
                "id,caltask.calrulev.id", new QFilter[] {new QFilter("id", "in", calPersonIds)});
        Map<Long, Long> ruleByPerson = new HashMap<>(persons.size());
        for (DynamicObject person : persons) {
            ruleByPerson.put(person.getLong("id"), person.getLong("caltask.calrulev.id"));
        }
        // calculation rule version -> salary item -> the business item codes of its formula
        Map<Long, Map<Long, Set<String>>> codesByRule = new HashMap<>(4);
        Set<String> allCodes = new HashSet<>(16);
        QFilter ruleFilter = new QFilter("id", "in", new HashSet<>(ruleByPerson.values()));
        ruleFilter.and(new QFilter("calruleitementry.salaryitem.id", "in", salaryItemIds));
        for (DynamicObject entry : new SWCDataServiceHelper("hsas_calrule").queryOriginalCollection(
                "id,calruleitementry.salaryitem.id,calruleitementry.formula.dependonbsitem", new QFilter[] {ruleFilter})) {
            long salaryItemId = entry.getLong("calruleitementry.salaryitem.id");
            String codes = entry.getString("calruleitementry.formula.dependonbsitem");
            if (!salaryItemIds.contains(salaryItemId) || codes == null || codes.trim().isEmpty()) {
                continue;
            }
            Set<String> itemCodes = codesByRule.computeIfAbsent(entry.getLong("id"), key -> new HashMap<>(16))
                    .computeIfAbsent(salaryItemId, key -> new HashSet<>(4));
            for (String code : codes.split(",")) {
                itemCodes.add(code.trim());
                allCodes.add(code.trim());
            }
        }
        if (allCodes.isEmpty()) {
            return result;
        }
        Map<String, Long> bizItemByCode = new HashMap<>(allCodes.size());
        for (DynamicObject bizItem : new SWCDataServiceHelper("hsbs_bizitem").queryOriginalCollection("id,uniquecode",
                new QFilter[] {new QFilter("uniquecode", "in", allCodes)})) {
            bizItemByCode.put(bizItem.getString("uniquecode"), bizItem.getLong("id"));
        }
        Map<Long, Map<Long, Object>> bizResults = getCalResult(calPersonIds, SalaryItemTypeEnum.ITEMBS.getCode(),
                new ArrayList<>(bizItemByCode.values()));
        for (Map.Entry<Long, Map<Long, Object>> personResult : bizResults.entrySet()) {
            Map<Long, Set<String>> codesByItem = codesByRule.get(ruleByPerson.get(personResult.getKey()));
            if (codesByItem == null) {
                continue;
            }
            Map<Long, Map<Long, Object>> personData = new HashMap<>(codesByItem.size());
            for (Map.Entry<Long, Set<String>> item : codesByItem.entrySet()) {
                Map<Long, Object> values = new HashMap<>(item.getValue().size());
                for (String code : item.getValue()) {
                    Long bizItemId = bizItemByCode.get(code);
                    if (bizItemId != null && personResult.getValue().containsKey(bizItemId)) {
                        values.put(bizItemId, personResult.getValue().get(bizItemId));
                    }
                }
                personData.put(item.getKey(), values);
            }
            data.put(personResult.getKey(), personData);
        }
        return result;
    }

    /**
     * The salary results of the retro tasks that the current task raised for the given periods,
     * for the salary files of the current persons. By period id: the retro task of the period and
     * one map per retro calculation person: "curPersonId" (the current person of the same salary
     * file), "calPersonId", "salaryFileId" and "calResult" (rows as getSalaryResultWithCurrency).
     */
    public Map<Long, Pair<Long, List<Map<String, Object>>>> getRetroCalResult(Long curTaskId, List<Long> periodIdList,
            List<Long> curPersonIdList) {
        Map<Long, Pair<Long, List<Map<String, Object>>>> result = new HashMap<>(periodIdList.size());
        Set<Long> retroTaskIds = new HashSet<>(16);
        for (DynamicObject ref : new SWCDataServiceHelper("hsas_retrotaskref").queryOriginalCollection(
                "retrotask.id", new QFilter[] {new QFilter("srctask.id", "=", curTaskId)})) {
            retroTaskIds.add(ref.getLong("retrotask.id"));
        }
        QFilter taskFilter = new QFilter("id", "in", retroTaskIds);
        taskFilter.and(new QFilter("period.id", "in", periodIdList));
        Map<Long, Long> periodByTask = new HashMap<>(16);
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalCollection(
                "id,period.id", new QFilter[] {taskFilter})) {
            periodByTask.put(task.getLong("id"), task.getLong("period.id"));
        }
        if (periodByTask.isEmpty()) {
            return result;
        }
        Map<Long, Long> curPersonByFile = new HashMap<>(curPersonIdList.size());
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection("id,salaryfile.id",
                new QFilter[] {new QFilter("id", "in", curPersonIdList)})) {
            curPersonByFile.put(person.getLong("salaryfile.id"), person.getLong("id"));
        }
        QFilter personFilter = new QFilter("caltask.id", "in", periodByTask.keySet());
        personFilter.and(new QFilter("salaryfile.id", "in", curPersonByFile.keySet()));
        DynamicObjectCollection retroPersons = new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection(
                "id,caltask.id,salaryfile.id", new QFilter[] {personFilter}, "id asc");
        List<Long> retroPersonIds = new ArrayList<>(retroPersons.size());
        for (DynamicObject person : retroPersons) {
            retroPersonIds.add(person.getLong("id"));
        }
        Map<Long, List<Map<String, Object>>> retroResults = getSalaryResultWithCurrency(retroPersonIds,
                new ArrayList<Long>(0));
        for (Map.Entry<Long, Long> task : periodByTask.entrySet()) {
            result.put(task.getValue(), new Pair<Long, List<Map<String, Object>>>(task.getKey(), new ArrayList<>(16)));
        }
        for (DynamicObject person : retroPersons) {
            Map<String, Object> one = new HashMap<>(4);
            one.put("curPersonId", curPersonByFile.get(person.getLong("salaryfile.id")));
            one.put("calPersonId", person.getLong("id"));
            one.put("salaryFileId", person.getLong("salaryfile.id"));
            List<Map<String, Object>> rows = retroResults.get(person.getLong("id"));
            one.put("calResult", rows == null ? new ArrayList<Map<String, Object>>(0) : rows);
            result.get(periodByTask.get(person.getLong("caltask.id"))).getValue().add(one);
        }
        return result;
    }

    /**
     * Salary results of the persons as rows {itemId, itemValue, currency}; the currency of an
     * amount is its output currency, else the calculation currency; other items have currency 0.
     */
    public Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrency(List<Long> calPersonIdList,
            List<Long> salaryItemIdList) {
        return resultsWithCurrency(calTablesOfPersons(calPersonIdList), salaryItemIdList, false);
    }

    public Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrencyByCalTableId(List<Long> calTableIdList,
            List<Long> salaryItemIdList) {
        Map<Long, Long> keyByTable = new HashMap<>(calTableIdList.size());
        for (Long calTableId : calTableIdList) {
            keyByTable.put(calTableId, calTableId);
        }
        return resultsWithCurrency(keyByTable, salaryItemIdList, true);
    }

    /** Result row id to person id, for the persons that have a result. */
    private Map<Long, Long> calTablesOfPersons(List<Long> calPersonIdList) {
        Map<Long, Long> personByTable = new HashMap<>(calPersonIdList.size());
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection("id,calresultid",
                new QFilter[] {new QFilter("id", "in", calPersonIdList)})) {
            long calResultId = person.getLong("calresultid");
            if (calResultId != 0L) {
                personByTable.put(calResultId, person.getLong("id"));
            }
        }
        return personByTable;
    }

    /** The values of each result row, under the key keyByTable gives it. */
    private Map<Long, Map<Long, Object>> readResults(Map<Long, Long> keyByTable, String itemType,
            Map<Long, Map<String, Object>> itemInfoMap) {
        Map<Long, Map<Long, Object>> result = new HashMap<>(keyByTable.size());
        SalaryItemTypeEnum type = SalaryItemTypeEnum.getEnumByCode(itemType);
        if (type == null || keyByTable.isEmpty() || itemInfoMap == null || itemInfoMap.isEmpty()) {
            return result;
        }
        for (DynamicObject calTable : new SWCDataServiceHelper(CAL_TABLE).loadDynamicObjectArray(
                keyByTable.keySet().toArray())) {
            Map<Long, Object> values = new HashMap<>(itemInfoMap.size());
            for (Map.Entry<Long, DynamicObject> row : resultRows(calTable, type, itemInfoMap.keySet()).entrySet()) {
                values.put(row.getKey(), valueOf(row.getValue(), type,
                        (String) itemInfoMap.get(row.getKey()).get("storageType")));
            }
            result.put(keyByTable.get(calTable.getLong("id")), values);
        }
        log.info("CalResultQueryHelper.readResults: {} result rows of {} items", result.size(), itemType);
        return result;
    }

    private Map<Long, List<Map<String, Object>>> resultsWithCurrency(Map<Long, Long> keyByTable,
            List<Long> salaryItemIdList, boolean personOnTable) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(keyByTable.size());
        if (keyByTable.isEmpty()) {
            return result;
        }
        Map<Long, Map<String, Object>> itemInfoMap = getCalItemMap(SalaryItemTypeEnum.ITEMSL.getCode(), salaryItemIdList);
        DynamicObject[] calTables = new SWCDataServiceHelper(CAL_TABLE).loadDynamicObjectArray(
                keyByTable.keySet().toArray());
        Map<Long, Long> personByTable = new HashMap<>(calTables.length);
        for (DynamicObject calTable : calTables) {
            long tableId = calTable.getLong("id");
            personByTable.put(tableId, personOnTable ? calTable.getLong("calpersonid") : keyByTable.get(tableId));
        }
        Map<Long, Long> currencyByPerson = calCurrencyOfPersons(personByTable.values());
        for (DynamicObject calTable : calTables) {
            long tableId = calTable.getLong("id");
            Long calCurrencyId = currencyByPerson.get(personByTable.get(tableId));
            List<Map<String, Object>> rows = new ArrayList<>(16);
            for (Map.Entry<Long, DynamicObject> row : resultRows(calTable, SalaryItemTypeEnum.ITEMSL,
                    itemInfoMap.keySet()).entrySet()) {
                String storageType = (String) itemInfoMap.get(row.getKey()).get("storageType");
                Map<String, Object> one = new HashMap<>(4);
                one.put("itemId", row.getKey());
                one.put("itemValue", valueOf(row.getValue(), SalaryItemTypeEnum.ITEMSL, storageType));
                long currencyId = 0L;
                if (STORAGE_AMOUNT.equals(storageType)) {
                    currencyId = row.getValue().getLong("outputcurrency.id");
                    if (currencyId == 0L && calCurrencyId != null) {
                        currencyId = calCurrencyId;
                    }
                }
                one.put("currency", currencyId);
                rows.add(one);
            }
            result.put(keyByTable.get(tableId), rows);
        }
        return result;
    }

    /** The calculation currency (the payroll group's currency of the task) of each person. */
    private Map<Long, Long> calCurrencyOfPersons(Collection<Long> calPersonIds) {
        Map<Long, Long> result = new HashMap<>(calPersonIds.size());
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection(
                "id,caltask.payrollgroupv.currency.id", new QFilter[] {new QFilter("id", "in", calPersonIds)})) {
            result.put(person.getLong("id"), person.getLong("caltask.payrollgroupv.currency.id"));
        }
        return result;
    }

    /**
     * The row holding each item's result: a salary item's whole-period row, for the other kinds
     * the row with the highest proration index (the later one among equal indexes).
     */
    private Map<Long, DynamicObject> resultRows(DynamicObject calTable, SalaryItemTypeEnum type, Set<Long> itemIds) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>(itemIds.size());
        String indexField = INDEX_FIELD.get(type);
        for (DynamicObject row : calTable.getDynamicObjectCollection(type.getEntryCode())) {
            long itemId = row.getLong(type.getItemFieldCode() + ".id");
            if (!itemIds.contains(itemId)) {
                continue;
            }
            int index = row.getInt(indexField);
            DynamicObject used = rows.get(itemId);
            if (type == SalaryItemTypeEnum.ITEMSL ? index != 0 : used != null && used.getInt(indexField) > index) {
                continue;
            }
            rows.put(itemId, row);
        }
        return rows;
    }

    /** The value in the column of the storage type (amount, date, text; otherwise the number). */
    private Object valueOf(DynamicObject row, SalaryItemTypeEnum type, String storageType) {
        if (type == SalaryItemTypeEnum.ITEMSL && row.getBoolean("isnull")) {
            return null;
        }
        String prefix = COLUMN_PREFIX.get(type);
        if (STORAGE_AMOUNT.equals(storageType)) {
            // salary rows: calamountvalue, business rows: bscalamountvalue, others: <prefix>amountvalue
            return row.getBigDecimal(type == SalaryItemTypeEnum.ITEMSL || type == SalaryItemTypeEnum.ITEMBS
                    ? prefix + "calamountvalue" : prefix + "amountvalue");
        }
        if ("date".equals(storageType)) {
            return row.getDate(prefix + "datevalue");
        }
        if ("text".equals(storageType)) {
            return row.getString(prefix + "textvalue");
        }
        return row.getBigDecimal(prefix + "numvalue");
    }

    /** The rows from start (0 first), at most limit of them; a limit of 0 or less keeps all. */
    private static List<DynamicObject> page(List<DynamicObject> rows, int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit <= 0 ? rows.size() : (int) Math.min((long) from + limit, rows.size());
        return rows.subList(from, to);
    }

    private static List<Long> toIds(Object value) {
        List<Long> ids = new ArrayList<>(16);
        if (value instanceof Collection) {
            for (Object id : (Collection<?>) value) {
                ids.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return ids;
    }
}
