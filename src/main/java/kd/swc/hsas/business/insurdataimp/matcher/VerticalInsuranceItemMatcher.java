/*
 * Matches insurance entries, each naming a welfare type and an insurance property, to insurance
 * items through a two-level index. initBeforeMatch builds that index and must run before matching.
 * processEntryCollection groups entries by welfare type and reports a required-field error for
 * entries that have none. It runs processOneEntry on each grouped entry and reports a row error
 * for any group where nothing was filled. It then removes the untyped and unfilled entries and
 * drops duplicate errors. processOneEntry reports an unknown welfare-type and property pair and
 * hands value parsing and scaling to parseAndApplyScale.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.EntryRawValueMapping;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.FieldErrorCollector;
import kd.swc.hsbp.common.enums.HSBPErrInfoEnum;

public class VerticalInsuranceItemMatcher extends AbstractEntryMatcher {

    private static final String RES_MODULE = "swc-hsas-business";

    // ── 实例变量 ───────────────────────────────────────────────────────────

    /** welfaretypeId → (insurancepropId → InsurItemInfo) 两级索引 */
    private Map<Long, Map<Long, InsurItemInfo>> insurItemTable = Collections.emptyMap();

    // ── 模板方法 Hook 实现 ────────────────────────────────────────────────

    @Override
    public String getEntryEntityKey() {
        return "entryentity";
    }

    @Override
    protected void initBeforeMatch(List<DynamicObject> dynamicObjects, List<SWCImportBillData> billDataList) {
        // When loadInsurItems returns null, the table stays empty. Every pair then misses, so each
        // typed entry gets an item-not-found error.
        DynamicObject[] items = loadInsurItems();
        if (items != null) {
            insurItemTable = new HashMap<>();
            for (DynamicObject item : items) {
                InsurItemInfo info = buildInsurItemInfo(item);
                // Two items with the same welfare type and property leave the later one in the
                // table.
                insurItemTable
                        .computeIfAbsent(info.welfareTypeId, k -> new HashMap<>())
                        .put(info.insurancePropId, info);
            }
        }
    }

    @Override
    protected void processEntryCollection(DynamicObjectCollection entryCollection, SWCImportBillData billData,
                                           Map<Long, Map<String, EntryRawValueMapping>> entryIndex) {
        // ── Phase 1：按 welfaretypeId 分组，无险种类型的分录单独收集 ────────────
        Map<Long, List<DynamicObject>> welfareGroupMap = new LinkedHashMap<>(entryCollection.size());
        // The LinkedHashMap keeps groups in first-seen order, so group errors follow the order of
        // the rows. Entries without a field map also land among the untyped entries.
        List<DynamicObject> nullWelfareEntries = new ArrayList<>(entryCollection.size());
        for (DynamicObject entryDy : entryCollection) {
            long entryPkId = entryDy.getLong("id");
            Map<String, EntryRawValueMapping> fieldMap = entryIndex.get(entryPkId);
            Long welfareTypeId = fieldMap != null ? getWelfareTypeId(fieldMap) : null;
            if (welfareTypeId == null) {
                nullWelfareEntries.add(entryDy);
            } else {
                welfareGroupMap.computeIfAbsent(welfareTypeId, k -> new ArrayList<>()).add(entryDy);
            }
        }

        // ── Phase 2：按组遍历，每组含有效属性数列的行至少 1 个，否则报错并标记 ─────────────
        Set<DynamicObject> toRemove = new HashSet<>(welfareGroupMap.size());

        // 为无险种类型的分录生成必填报错
        for (DynamicObject entryDy : nullWelfareEntries) {
            long entryPkId = entryDy.getLong("id");
            Map<String, EntryRawValueMapping> fieldMap = entryIndex.get(entryPkId);
            // Without a field map, the error points at the bill's start row with column -1.
            int welfareRowIndex = resolveEntryRowIndex(fieldMap, billData);
            EntryRawValueMapping welfareMapping = fieldMap != null ? fieldMap.get("welfaretype") : null;
            int welfareColIndex = welfareMapping != null ? welfareMapping.getColIndex() : -1;
            // Without an import result column the index is shifted by one before it becomes a
            // column letter. The interface contract says that with a result column the indices
            // already carry that shift.
            int colOffset = hasImportResultCol ? 0 : 1;
            String colLetter = FieldErrorCollector.convertToExcelColumn(welfareColIndex + colOffset);
            String headerName = getHeaderName(welfareColIndex);
            billData.addParseError(new ParseError(
                    welfareRowIndex,
                    welfareColIndex,
                    null, null, null,
                    "REQUIRED_FIELD_EMPTY",
                    HSBPErrInfoEnum.BIZ_IMPORT_ERR_REQUIRED_EMPTY.getStrFormatDesc(
                            colLetter, headerName)
            ));
        }

        // Untyped entries never reach processOneEntry. They get only the required-field error and
        // are removed in the next phase.
        for (Map.Entry<Long, List<DynamicObject>> groupEntry : welfareGroupMap.entrySet()) {
            List<DynamicObject> groupEntries = groupEntry.getValue();
            // 组内首条分录的行号，用于行级报错定位
            int welfareRowIndex = resolveEntryRowIndex(entryIndex.get(groupEntries.get(0).getLong("id")), billData);
            boolean hasValidProp = false;
            for (DynamicObject entryDy : groupEntries) {
                boolean filled = processOneEntry(entryDy, billData, entryIndex);
                if (filled) {
                    hasValidProp = true;
                } else {
                    toRemove.add(entryDy);
                }
            }
            if (!hasValidProp) {
                billData.addParseError(new ParseError(
                        welfareRowIndex,
                        -1, null, null, null,
                        "INSUR_PROP_ROW_ALL_EMPTY",
                        ResManager.loadKDString("必须有一个险种属性有值。",
                                "VerticalInsuranceItemMatcher_3", RES_MODULE)
                ));
            }
        }

        // Phase 3：删除标记的行（含无险种类型和组内未填充的行）
        for (Iterator<DynamicObject> removeIt = entryCollection.iterator(); removeIt.hasNext(); ) {
            DynamicObject entryDy = removeIt.next();
            // Matching on both sets removes an untyped entry together with every entry that
            // processOneEntry rejected.
            if (nullWelfareEntries.contains(entryDy) || toRemove.contains(entryDy)) {
                removeIt.remove();
            }
        }

        // Phase 4：去重校验收集到的错误（防止相同类型报错重复出现）
        deduplicateParseErrors(billData);
    }

    /**
     * Prefers the welfare-type cell's row, then the row of whatever mapping the map yields first,
     * then the bill's start row.
     */
    private int resolveEntryRowIndex(Map<String, EntryRawValueMapping> fieldMap, SWCImportBillData billData) {
        if (fieldMap != null) {
            EntryRawValueMapping welfareMapping = fieldMap.get("welfaretype");
            if (welfareMapping != null) {
                return welfareMapping.getRowIndex();
            }
            Iterator<EntryRawValueMapping> it = fieldMap.values().iterator();
            if (it.hasNext()) {
                return it.next().getRowIndex();
            }
        }
        return billData.getStartIndex();
    }

    /**
     * Acts on every error the bill holds, including errors added before this matcher ran. It keeps
     * the first error for each type, row and column.
     */
    private void deduplicateParseErrors(SWCImportBillData billData) {
        List<ParseError> errors = billData.getParseErrors();
        if (errors == null || errors.size() <= 1) {
            return;
        }
        Set<String> seen = new HashSet<>(errors.size());
        for (Iterator<ParseError> it = errors.iterator(); it.hasNext(); ) {
            ParseError error = it.next();
            // For example, two REQUIRED_FIELD_EMPTY errors at row 5, column 2 share the key
            // "REQUIRED_FIELD_EMPTY|5|2", so the second one is removed in place.
            String key = error.getErrorType() + "|" + error.getRowIndex() + "|" + error.getColIndex();
            if (!seen.add(key)) {
                it.remove();
            }
        }
    }

    @Override
    protected boolean processOneEntry(DynamicObject entryDy, SWCImportBillData billData,
                                       Map<Long, Map<String, EntryRawValueMapping>> entryIndex) {
        long entryPkId = entryDy.getLong("id");
        Map<String, EntryRawValueMapping> fieldMap = entryIndex.get(entryPkId);
        if (fieldMap == null) {
            return false;
        }

        Long welfareTypeId = getWelfareTypeId(fieldMap);
        EntryRawValueMapping propMapping = fieldMap.get("insuranceprop");
        // A missing or non-positive property id, or a blank property cell, returns false, and the
        // caller removes the entry.
        if (propMapping == null || propMapping.getValue() == null) {
            return false;
        }

        Long insurancePropId = (Long) ObjectConverter.convert(propMapping.getValue(), Long.class, false);
        if (insurancePropId == null || insurancePropId <= 0) {
            return false;
        }

        String bizValue = propMapping.getBizValue();
        if (bizValue == null || bizValue.trim().isEmpty()) {
            return false;
        }

        EntryRawValueMapping welfareMapping = fieldMap.get("welfaretype");
        // 优先取险种类型的行号，否则回退到属性行的 rowIndex
        int welfareRowIndex = welfareMapping != null ? welfareMapping.getRowIndex() : propMapping.getRowIndex();

        // 走到这里说明属性有值，但无险种类型
        if (welfareTypeId == null) {
            parseAndApplyScale(billData, bizValue.trim(), null,
                    propMapping.getColIndex(), getHeaderName(propMapping.getColIndex()), welfareRowIndex);
            return true;
        }

        Map<Long, InsurItemInfo> propToItemMap = insurItemTable.getOrDefault(welfareTypeId, Collections.emptyMap());
        InsurItemInfo itemInfo = propToItemMap.get(insurancePropId);
        // The error names the property column and header. Processing then goes on, so the value is
        // still passed to parseAndApplyScale with a null item.
        if (itemInfo == null) {
            int colOffset = hasImportResultCol ? 0 : 1;
            String colLetter = FieldErrorCollector.convertToExcelColumn(propMapping.getColIndex() + colOffset);
            String headerName = getHeaderName(propMapping.getColIndex());
            billData.addParseError(new ParseError(
                    welfareRowIndex,
                    propMapping.getColIndex(),
                    null, null, null,
                    "INSUR_ITEM_NOT_FOUND",
                    String.format(ResManager.loadKDString(
                            "险种和第%1$s列的险种属性“%2$s”未在系统中匹配到险种项目。",
                            "VerticalInsuranceItemMatcher_4", RES_MODULE),
                            colLetter, headerName)
            ));
        }

        BigDecimal numValue = parseAndApplyScale(billData, bizValue.trim(), itemInfo,
                propMapping.getColIndex(), getHeaderName(propMapping.getColIndex()), welfareRowIndex);

        // Fields are written only when both the item and the parsed value exist. Every path from
        // here returns true, so the entry stays in the collection either way.
        if (itemInfo != null && numValue != null) {
            fillEntryFields(entryDy, itemInfo, numValue);
            return true;
        }
        return true;
    }

    @Override
    protected void onEmptyEntryCollection(SWCImportBillData billData) {
        // 分组报错已在 processEntryCollection 中完成，此处无需额外处理
    }

    /**
     * Unlike the sibling matcher, this sets only insuranceitem. For non-amount types it leaves
     * currency_id unchanged.
     */
    private void fillEntryFields(DynamicObject entryDy, InsurItemInfo info, BigDecimal numValue) {
        entryDy.set("insuranceitem", info.itemId);
        entryDy.set("isnull", false);
        // 数据类型 1020 为金额类型，其余按数值处理
        if (1020L == info.dataTypeId.longValue()) {
            entryDy.set("storagetype", "amount");
            entryDy.set("currency_id", info.currencyId);
            entryDy.set("amountvalue", numValue);
        } else {
            entryDy.set("storagetype", "number");
            entryDy.set("numvalue", numValue);
        }
    }

    /**
     * The raw welfare-type value is converted to Long. Null, or a value of 0 or below, gives null,
     * which puts the entry among the untyped entries.
     */
    private static Long getWelfareTypeId(Map<String, EntryRawValueMapping> fieldMap) {
        if (fieldMap == null) {
            return null;
        }
        EntryRawValueMapping welfareMapping = fieldMap.get("welfaretype");
        if (welfareMapping == null || welfareMapping.getValue() == null) {
            return null;
        }
        Long welfareTypeId = (Long) ObjectConverter.convert(welfareMapping.getValue(), Long.class, false);
        return (welfareTypeId != null && welfareTypeId > 0) ? welfareTypeId : null;
    }
}
