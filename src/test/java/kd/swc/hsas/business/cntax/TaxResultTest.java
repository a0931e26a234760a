/*
 * Checks TaxResultHelper's saving of tax results against the seeded store. Repeated saves for the
 * same employee, tax unit, category, task and period replace the stored row while it is unused.
 * Once a stored row's usestatus is "1", the next save adds instance 2 and sets isnewest to "0" on
 * the earlier row. A save whose key is already held in TaxResultMutexLock is refused and stores
 * nothing. A failing save maps each of its rows to the error message.
 */
package kd.swc.hsas.business.cntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.cntax.taxresult.TaxResultHelper;
import kd.swc.hsbp.business.cal.lock.TaxResultMutexLock;

/** The versioned tax results (one instance per use) and their queries. */
class TaxResultTest extends StandInTest {

    @BeforeEach
    void seedReferencedRows() {
        // Seeds the tax field, employee, tax unit and category rows that result refers to by id,
        // so the saved results point at existing records.
        seed("{'store':{'hsbs_trdtaxfield':[{'id':3000000841,'number':'ynse'}],'hrpi_employee':[{'id':3000000501}],"
                + "'hbss_taxunit':[{'id':3000000401}],'hsbs_taxcategory':[{'id':3000000811}]}}");
    }

    private static DynamicObject result(String value) {
        // Every row built here carries the same employee, unit, category, task, period and tax
        // field. Two calls therefore describe the same result and differ only in the entry's
        // value.
        DynamicObject result = TaxResultHelper.initTaxResultDyn(1L, new Date());
        result.set("employee_id", 3000000501L);
        result.set("taxunit_id", 3000000401L);
        result.set("taxcategory_id", 3000000811L);
        result.set("payrolltask_id", 3000000701L);
        result.set("belongperiod", "202405");
        DynamicObject item = result.getDynamicObjectCollection("entryentity").addNew();
        item.set("trdtaxfield_id", 3000000841L);
        item.set("value", value);
        return result;
    }

    private static List<DynamicObject> list(DynamicObject result) {
        List<DynamicObject> list = new ArrayList<>();
        list.add(result);
        return list;
    }

    private static DynamicObject[] stored() {
        // Sorted by instance ascending, so index 0 is always the first instance and index 1 the
        // successor added after a use.
        return Store.get().load("hsas_taxresult", null, null, "instance asc", 0, -1);
    }

    @Test
    void anUnusedResultIsOverwrittenAndAUsedOneGetsANewInstance() {
        // Neither of the first two saves has been used yet, so the second overwrites the first and
        // only one row remains, holding 150.
        TaxResultHelper.saveTaxResultDyn(list(result("100")), Collections.emptyMap());
        TaxResultHelper.saveTaxResultDyn(list(result("150")), Collections.emptyMap());
        assertEquals(1, stored().length);
        assertEquals("150", stored()[0].getDynamicObjectCollection("entryentity").get(0).getString("value"));

        DynamicObject used = stored()[0];
        // Marking the stored row used is what makes the next save add a new instance instead of
        // overwriting it.
        used.set("usestatus", "1");
        Store.get().save(new DynamicObject[] {used});
        TaxResultHelper.saveTaxResultDyn(list(result("200")), Collections.emptyMap());

        DynamicObject[] results = stored();
        assertEquals(2, results.length);
        assertEquals("0", results[0].getString("isnewest"));
        assertEquals(2, results[1].getInt("instance"));
        assertEquals("1", results[1].getString("isnewest"));
        // The use log for this employee, unit, category, tax field and period returns the used
        // row's value, 150, and its payroll task, not the newer 200.
        List<Map<String, Object>> uses = TaxResultHelper.querySameTrdTaxFieldUseLog(3000000501L, 3000000401L,
                3000000811L, 3000000841L, "202405");
        assertEquals(1, uses.size());
        assertEquals("150", uses.get(0).get("value"));
        assertEquals(3000000701L, uses.get(0).get("payrolltask"));
        // queryTaxResultById returns a map keyed by primary key, so the only key is the new
        // instance's pk.
        assertEquals(results[1].getPkValue(),
                TaxResultHelper.queryTaxResultById(Collections.singleton(results[1].getLong("id"))).keySet().iterator().next());
    }

    @Test
    void aResultWhoseKeyIsLockedByAnotherSaveIsRefused() {
        DynamicObject other = result("1");
        // Holds the same key under another row; the finally releases it so that later tests are
        // not refused.
        TaxResultMutexLock.addTaxResultMutexData(Collections.singletonList(other));
        try {
            DynamicObject mine = result("2");
            Map<DynamicObject, String> refused = TaxResultHelper.saveTaxResultDyn(list(mine), Collections.emptyMap());

            assertTrue(refused.containsKey(mine));
            assertEquals(0, Store.get().count("hsas_taxresult", new QFilter[0]));
        } finally {
            TaxResultMutexLock.releaseTaxResultMutexData(Collections.singletonList(other));
        }
    }

    @Test
    void aSaveThatFailsGivesEveryRowTheMessageAndStoresNothing() {
        DynamicObject mine = result("3");

        // With this non-empty second map the save fails as a whole. The returned map gives the row
        // a message starting with the shown prefix, and nothing reaches the store.
        Map<DynamicObject, String> failed = TaxResultHelper.saveTaxResultDyn(list(mine),
                Collections.singletonMap(3000000999L, Collections.singletonList(3000000998L)));

        assertTrue(failed.get(mine).startsWith("保存数据异常："));
        assertEquals(0, Store.get().count("hsas_taxresult", new QFilter[0]));
    }
}
