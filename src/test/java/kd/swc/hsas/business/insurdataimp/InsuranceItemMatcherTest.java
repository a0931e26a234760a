/*
 * Checks the horizontal and vertical insurance item matchers, which take ledgers and their import
 * bills and leave on each ledger only entries holding a value of a known insurance item, rounded
 * by that item's settings, while bad cells become parse errors on the bill. seedItems supplies the
 * currency, welfare types, properties and items; ledger and entry build in-memory ledgers; each
 * bill's entry raw value mappings tie an entry id to the cells it was read from. errors flattens a
 * bill's errors into TYPE@row strings so that whole sets can be compared without regard to order.
 */
package kd.swc.hsas.business.insurdataimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.StandInTest;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.EntryRawValueMapping;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsas.business.insurdataimp.matcher.HorizontalInsuranceItemMatcher;
import kd.swc.hsas.business.insurdataimp.matcher.VerticalInsuranceItemMatcher;

class InsuranceItemMatcherTest extends StandInTest {

    private static final long W1 = 3000004001L;
    private static final long W2 = 3000004002L;
    private static final long P1 = 3000007001L;
    private static final long P2 = 3000007002L;

    /**
     * Welfare type W1 in a currency of 2 decimals: item 3001 (property P1) is an amount kept to 2
     * decimals rounding down, item 3002 (property P2) a number kept to 3 decimals rounding half up.
     */
    private static void seedItems() {
        // Both items belong to W1, so W2 shares the currency but has no items at all.
        seed("{'store':{'bd_currency':[{'id':3000005001,'amtprecision':2}],"
                + "'sitbs_welfaretype':[{'id':3000004001,'currency':3000005001},{'id':3000004002,'currency':3000005001}],"
                + "'sitbs_insurancetypeattr':[{'id':3000007001},{'id':3000007002}],"
                + "'sitbs_insuranceitem':["
                + "{'id':3000003001,'group':3000004001,'insurancetypeattr':3000007001,'datatype':1020,'dataprecision':1030,'dataround':1020},"
                + "{'id':3000003002,'group':3000004001,'insurancetypeattr':3000007002,'datatype':1010,'dataprecision':1040,'dataround':1010}]}}");
    }

    private static DynamicObject ledger(long id) {
        // Building the ledger from the hsas_insurancedata metadata is what gives it the
        // entryentity collection that entry adds to.
        DynamicObject ledger = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_insurancedata"));
        ledger.set("id", id);
        return ledger;
    }

    /**
     * The value goes into whichever field is named, and item may be null so that the vertical
     * matcher has to resolve it.
     */
    private static DynamicObject entry(DynamicObject ledger, long id, Long item, Object value, String valueField) {
        DynamicObject entry = ledger.getDynamicObjectCollection("entryentity").addNew();
        entry.set("id", id);
        entry.set("insuranceitem", item);
        entry.set(valueField, value);
        return entry;
    }

    private static Set<Long> entryIds(DynamicObject ledger) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject entry : ledger.getDynamicObjectCollection("entryentity")) {
            ids.add(entry.getLong("id"));
        }
        return ids;
    }

    private static Set<String> errors(SWCImportBillData bill) {
        Set<String> errors = new HashSet<>();
        for (ParseError error : bill.getParseErrors()) {
            errors.add(error.getErrorType() + "@" + error.getRowIndex());
        }
        return errors;
    }

    @Test
    void horizontalKeepsFilledEntriesOfKnownItemsScaledAndFlagsABillLeftWithoutAny() {
        seedItems();
        DynamicObject filled = ledger(3000001001L);
        // 12.349 kept to 2 decimals rounding down gives 12.34, and 2.1235 kept to 3 decimals
        // rounding half up gives 2.124, as the asserts below expect.
        entry(filled, 3000006001L, 3000003001L, new BigDecimal("12.349"), "amountvalue");
        entry(filled, 3000006002L, 3000003002L, new BigDecimal("2.1235"), "numvalue");
        // This entry has no value and its cell text is blank, so it is expected to be dropped
        // without any error.
        entry(filled, 3000006003L, 3000003001L, null, "amountvalue");
        DynamicObject empty = ledger(3000001002L);
        // The empty ledger's bill gives this entry no raw-value mapping; the entry is expected to
        // be removed and the bill, left with none, flagged at its row 3.
        entry(empty, 3000006005L, 3000003001L, new BigDecimal("1"), "amountvalue");
        SWCImportBillData filledBill = new SWCImportBillData(3000001001L, 2);
        // The fourth mapping argument is the row that errors report; here it equals the bill's own
        // row index, 2.
        filledBill.getEntryRawValueMappings().put(3000006001L, Collections.singletonList(
                new EntryRawValueMapping("amountvalue", new BigDecimal("12.349"), "12.349", 2, 4)));
        filledBill.getEntryRawValueMappings().put(3000006002L, Collections.singletonList(
                new EntryRawValueMapping("numvalue", new BigDecimal("2.1235"), "2.1235", 2, 5)));
        filledBill.getEntryRawValueMappings().put(3000006003L, Collections.singletonList(
                new EntryRawValueMapping("amountvalue", null, "  ", 2, 4)));
        SWCImportBillData emptyBill = new SWCImportBillData(3000001002L, 3);

        new HorizontalInsuranceItemMatcher().matchEntries(Arrays.asList(filled, empty), Arrays.asList(filledBill, emptyBill));

        assertEquals(new HashSet<>(Arrays.asList(3000006001L, 3000006002L)), entryIds(filled));
        // Removing the blank entry keeps the order of the rest, so index 0 is the amount entry and
        // index 1 the number entry.
        DynamicObject amount = filled.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(new BigDecimal("12.34"), amount.getBigDecimal("amountvalue"));
        // Besides the rounded value the matcher records the storage kind, the welfare type's
        // currency and the item in siitem.
        assertEquals("amount", amount.getString("storagetype"));
        assertEquals(3000005001L, amount.getLong("currency"));
        assertEquals(3000003001L, amount.getLong("siitem"));
        DynamicObject number = filled.getDynamicObjectCollection("entryentity").get(1);
        assertEquals(new BigDecimal("2.124"), number.getBigDecimal("numvalue"));
        assertEquals("number", number.getString("storagetype"));
        assertTrue(filledBill.getParseErrors().isEmpty());
        assertTrue(empty.getDynamicObjectCollection("entryentity").isEmpty());
        assertEquals(Collections.singleton("INSUR_ITEM_ROW_ALL_EMPTY@3"), errors(emptyBill));
    }

    /**
     * A null welfareType leaves that cell out, as when the column is empty; the property cell is
     * always added with the raw text.
     */
    private static void cell(SWCImportBillData bill, long entryId, Long welfareType, Long prop, String text, int row) {
        List<EntryRawValueMapping> cells = new ArrayList<>();
        if (welfareType != null) {
            cells.add(new EntryRawValueMapping("welfaretype", welfareType, "W", row, 2));
        }
        cells.add(new EntryRawValueMapping("insuranceprop", prop, text, row, 3));
        bill.getEntryRawValueMappings().put(entryId, cells);
    }

    @Test
    void verticalResolvesItemsByWelfareTypeAndPropertyAndReportsEachBadCell() {
        seedItems();
        DynamicObject ledger = ledger(3000001001L);
        SWCImportBillData bill = new SWCImportBillData(3000001001L, 5);
        // Entries start without items, so each must be resolved from its welfare type and property
        // cells.
        for (long id = 3000006001L; id <= 3000006006L; id++) {
            entry(ledger, id, null, null, "numvalue");
        }
        // The thousands separator is accepted: 1,234.567 as an amount of P1's item kept to 2
        // decimals rounding down becomes 1234.56, stored in amountvalue although entry created the
        // row with numvalue.
        cell(bill, 3000006001L, W1, P1, "1,234.567", 5);
        // A percent sign divides by 100: 12.5% gives 0.125, within the 3 decimals of P2's item.
        cell(bill, 3000006002L, W1, P2, "12.5%", 6);
        // Rows 7 to 10 each fail once: no welfare type, a property with no item, unreadable text,
        // and blank text under W2; the entries of rows 7 and 10 are expected to be gone.
        cell(bill, 3000006003L, null, P1, "5", 7);
        cell(bill, 3000006004L, W1, 3000007009L, "5", 8);
        cell(bill, 3000006005L, W1, P1, "abc", 9);
        cell(bill, 3000006006L, W2, P1, " ", 10);

        VerticalInsuranceItemMatcher matcher = new VerticalInsuranceItemMatcher();
        matcher.setHasImportResultCol(true);
        matcher.matchEntries(Collections.singletonList(ledger), Collections.singletonList(bill));

        DynamicObjectCollection entries = ledger.getDynamicObjectCollection("entryentity");
        assertEquals(new BigDecimal("1234.56"), entries.get(0).getBigDecimal("amountvalue"));
        assertEquals(3000003001L, entries.get(0).getLong("insuranceitem"));
        assertEquals(3000005001L, entries.get(0).getLong("currency"));
        assertEquals(new BigDecimal("0.125"), entries.get(1).getBigDecimal("numvalue"));
        assertEquals("number", entries.get(1).getString("storagetype"));
        assertTrue(!entryIds(ledger).contains(3000006003L) && !entryIds(ledger).contains(3000006006L));
        assertEquals(new HashSet<>(Arrays.asList("REQUIRED_FIELD_EMPTY@7", "INSUR_ITEM_NOT_FOUND@8",
                "INSUR_ITEM_VALUE_ERROR@9", "INSUR_PROP_ROW_ALL_EMPTY@10")), errors(bill));
    }
}
