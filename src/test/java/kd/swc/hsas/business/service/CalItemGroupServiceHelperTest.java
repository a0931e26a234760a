/*
 * Checks how formulas and salary items are picked while editing a calculation rule. Selected
 * formulas are grouped by salary item: items with more than one formula are refused with a
 * message, and a formula without an item reports that the item was deleted. Other tests read
 * items, their first effective dates, their types' indexes, and the employee groups the payroll
 * app may use.
 */
package kd.swc.hsas.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** Formulas and salary items chosen while editing a calculation rule. */
class CalItemGroupServiceHelperTest extends StandInTest {

    /** Item 3000000161 has three formulas (F01-F03), item 3000000162 one (F04); F05 has no item. */
    @BeforeEach
    void seedItemsAndFormulas() {
        seed("{'store':{'hsbs_salaryitemtype':[{'id':3000000151,'index':2},{'id':3000000152,'index':1}],"
                + "'hsbs_salaryitem':[{'id':3000000161,'number':'S02','salaryitemtype':3000000151,'status':'C',"
                + "'iscurrentversion':'1','bsed':'2024-01-01'},{'id':3000000162,'number':'S01','salaryitemtype':3000000152,"
                + "'status':'C','iscurrentversion':'1','bsed':'2024-06-01'},{'id':3000000163,'number':'S03',"
                + "'status':'A','iscurrentversion':'1','bsed':'2023-01-01'}],"
                + "'hsas_formula':[{'id':3000000171,'number':'F01','name':'甲','salaryitem':3000000161},"
                + "{'id':3000000172,'number':'F02','name':'乙','salaryitem':3000000161},"
                + "{'id':3000000173,'number':'F03','name':'丙','salaryitem':3000000161},"
                + "{'id':3000000174,'number':'F04','salaryitem':3000000162},{'id':3000000175,'number':'F05','name':'戊'}]}}");
    }

    /**
     * Reduces loaded rows to their ids so that whole lists can be compared in order.
     */
    private static List<Long> ids(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void chosenFormulasAreKeptOnlyForItemsWithOneFormula() {
        // Selects all five formulas, F01 through F05.
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (long id = 3000000171L; id <= 3000000175L; id++) {
            selected.add(new ListSelectedRow(id));
        }
        List<String> errors = new ArrayList<>();

        Map<String, DynamicObject> chosen = CalItemGroupServiceHelper.getSelectFormulaMap(selected, errors);

        // The map is keyed by the salary item id as a string, and it keeps only item 3000000162,
        // whose single formula is F04.
        assertEquals(Collections.singletonList("3000000162"), new ArrayList<>(chosen.keySet()));
        assertEquals(3000000174L, chosen.get("3000000162").getLong("id"));
        // The messages are compared in order. Two of item 3000000161's three formulas, 甲 and 丙,
        // are named for having several formulas, and 戊 is named for having a deleted item.
        assertEquals(3, errors.size());
        assertEquals(Arrays.asList("甲：无法添加薪酬项目，因为存在多个对应的公式。", "丙：无法添加薪酬项目，因为存在多个对应的公式。",
                "戊：公式基本信息中的薪酬项目已被删除，无法添加。"), errors);
    }

    @Test
    void itemChoiceDropsItemsWithSeveralFormulas() {
        CalItemGroupServiceHelper helper = new CalItemGroupServiceHelper();

        // F05 has no item and fails the filter. The three formulas of item 3000000161 are dropped
        // because they share one item.
        List<DynamicObject> formulas = helper.selectSalaryItem(new QFilter("salaryitem", "!=", 0L));

        assertEquals(Collections.singletonList(3000000174L), ids(formulas));
    }

    @Test
    void itemsAndTypesAreReadInTheirOrder() throws Exception {
        CalItemGroupServiceHelper helper = new CalItemGroupServiceHelper();

        // With no filters, all three items come back in the order S01, S02, S03.
        assertEquals(Arrays.asList(3000000162L, 3000000161L, 3000000163L),
                ids(Arrays.asList(CalItemGroupServiceHelper.getDataByFids(new QFilter[0]))));
        // Only item 3000000161 is expected: 3000000162 starts after the given day, and 3000000163
        // has status A.
        assertEquals(Collections.singletonList(3000000161L), helper.checkOrGetMultiEntityFirstBsed(
                SWCDateTimeUtils.parseDate("2024-03-01"), null, "hsbs_salaryitem"));
        // Type ids come back sorted by index: 3000000152 at index 1 comes before 3000000151 at
        // index 2.
        assertEquals(Arrays.asList(3000000152L, 3000000151L),
                helper.getSalaryItemTypeIndex(new HashSet<>(Arrays.asList(3000000151L, 3000000152L))));
        Map<Long, Long> indexes = new HashMap<>();
        indexes.put(3000000151L, 2L);
        indexes.put(3000000152L, 1L);
        assertEquals(indexes, helper.getSalaryItemTypeIndexMap(new HashSet<>(Arrays.asList(3000000151L, 3000000152L))));
    }

    @Test
    void theEmployeeGroupsOfThePayrollAppAreThoseTheUserMayUse() {
        // The seeded group is expected after the preset one.
        seed("{'store':{'hbss_empgroup':[{'id':3000000181}]}}");

        // The preset default group ships with the data.
        assertEquals(Arrays.asList(1010L, 3000000181L), HSASPermissionServiceHelper.getEmpgroupByAppNumber());
    }
}
