/*
 * Matches each bill's insurance-item entries against insurance items that are loaded once per run.
 * It keeps only entries whose item is known and whose value cell was filled in. initBeforeMatch
 * builds the item-id index that the other methods read, so it must run first. Until it does, every
 * lookup misses and every entry is dropped. processEntryCollection passes each entry to
 * processOneEntry, removes the ones it rejects and raises a row error when none remain.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.EntryRawValueMapping;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public class HorizontalInsuranceItemMatcher extends AbstractEntryMatcher {

    private static final String RES_MODULE = "swc-hsas-business";

    /**
     * Keyed by item id. It stays the shared empty map when loadInsurItems returns null, so every
     * lookup then fails and all entries are rejected.
     */
    private Map<Long, InsurItemInfo> insurItemInfoMap = Collections.emptyMap();

    @Override
    public String getEntryEntityKey() {
        return "entryentity";
    }

    @Override
    protected void initBeforeMatch(List<DynamicObject> dynamicObjects, List<SWCImportBillData> billDataList) {
        DynamicObject[] items = loadInsurItems();
        if (items != null) {
            // If an item id appears twice, the later item's info overwrites the earlier one.
            insurItemInfoMap = new HashMap<>(items.length);
            for (DynamicObject item : items) {
                InsurItemInfo info = buildInsurItemInfo(item);
                insurItemInfoMap.put(info.itemId, info);
            }
        }
    }

    @Override
    protected void processEntryCollection(DynamicObjectCollection entryCollection, SWCImportBillData billData,
                                           Map<Long, Map<String, EntryRawValueMapping>> entryIndex) {
        boolean hasValidEntry = false;
        // Rejected entries are removed through the iterator, which keeps the walk valid while the
        // collection shrinks.
        Iterator<DynamicObject> iterator = entryCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject entryDy = iterator.next();
            boolean filled = processOneEntry(entryDy, billData, entryIndex);
            if (filled) {
                hasValidEntry = true;
            } else {
                iterator.remove();
            }
        }
        // This also fires when the collection arrives empty, giving one error at the bill's start
        // row with column -1 for the whole row.
        if (!hasValidEntry) {
            onEmptyEntryCollection(billData);
        }
    }

    @Override
    protected boolean processOneEntry(DynamicObject entryDy, SWCImportBillData billData,
                                       Map<Long, Map<String, EntryRawValueMapping>> entryIndex) {
        // Each failed check returns false, and the caller then removes the entry. An id of 0 or
        // below counts as no item.
        long insurItemId = entryDy.getLong("insuranceitem");
        if (insurItemId <= 0) {
            return false;
        }

        InsurItemInfo info = insurItemInfoMap.get(insurItemId);
        if (info == null) {
            return false;
        }

        long entryPkId = entryDy.getLong("id");
        Map<String, EntryRawValueMapping> fieldMap = entryIndex.get(entryPkId);
        if (fieldMap == null) {
            return false;
        }

        // 数据类型 1020 为金额类型，其余按数值处理
        String numFieldKey = (1020L == info.dataTypeId.longValue()) ? "amountvalue" : "numvalue";
        EntryRawValueMapping valueMapping = fieldMap.get(numFieldKey);
        // The raw cell text is tested before the converted value. For example, an amount-type item
        // whose amountvalue cell holds only spaces returns false here, and the entry's stored
        // number is never read.
        if (valueMapping == null || valueMapping.getBizValue() == null || valueMapping.getBizValue().trim().isEmpty()) {
            return false;
        }

        BigDecimal rawValue = readEntryNumericValue(entryDy, info);
        if (rawValue == null) {
            return false;
        }

        BigDecimal scaledValue = applyScale(rawValue, info);
        fillEntryFields(entryDy, info, scaledValue);
        return true;
    }

    private BigDecimal readEntryNumericValue(DynamicObject entryDy, InsurItemInfo info) {
        if (1020L == info.dataTypeId.longValue()) {
            return entryDy.getBigDecimal("amountvalue");
        } else {
            return entryDy.getBigDecimal("numvalue");
        }
    }

    @Override
    protected void onEmptyEntryCollection(SWCImportBillData billData) {
        billData.addParseError(new ParseError(billData.getStartIndex(), -1, null, null, null,
                "INSUR_ITEM_ROW_ALL_EMPTY",
                ResManager.loadKDString("必须有一个险种项目有值。", "HorizontalInsuranceItemMatcher_3", RES_MODULE)));
    }

    /**
     * Writes the same id to both insuranceitem and siitem_id. Only the amount branch sets
     * currency_id.
     */
    private void fillEntryFields(DynamicObject entryDy, InsurItemInfo info, BigDecimal numValue) {
        entryDy.set("insuranceitem", info.itemId);
        entryDy.set("siitem_id", info.itemId);
        entryDy.set("isnull", false);
        if (1020L == info.dataTypeId.longValue()) {
            entryDy.set("storagetype", "amount");
            entryDy.set("currency_id", info.currencyId);
            entryDy.set("amountvalue", numValue);
        } else {
            entryDy.set("storagetype", "number");
            entryDy.set("numvalue", numValue);
        }
    }
}
