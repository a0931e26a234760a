/*
 * Checks BizDataHelper's queries and rules over recurring business data seeded in
 * hsas_recurbizdata. It covers usage-count filters, loading data and parsing dates for batch
 * modify, and which rows may be rejected. It also covers grouping into tables by salary file or
 * assignment and item, overlap of date spans, item properties and whether a row is editable. The
 * seed reruns before each test. Its four rows, B1 to B4, differ in bill status, status, data
 * source, usage count, salary file, assignment and item, so each rule picks a different subset.
 * Filters are turned into id lists through getBizDataIdList.
 */
package kd.swc.hsas.business.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** The support the business data forms, lists and operations take from BizDataHelper. */
class BizDataHelperTest extends StandInTest {

    /**
     * B1 to B3 use ITEM and B4 uses ITEM2.
     */
    private static final long ITEM = 3000010001L;
    private static final long ITEM2 = 3000010002L;

    @BeforeEach
    void seedData() {
        // Usage counts are 0, 1, 3 and 2 for B1 to B4. B1 and B2 have billstatus C, status C and
        // datasources 3. B3 has billstatus A, status F and datasources 1. B4 has billstatus C,
        // status C and datasources 1. B1 alone has a bsled.
        seed("{'store':{'hsbs_bizitem':[{'id':3000010001},{'id':3000010002}],"
                + "'hsas_salaryfile':[{'id':3000010101,'number':'SF02'},{'id':3000010102,'number':'SF01'}],"
                + "'hsas_recurbizdata':["
                + "{'id':3000010201,'identifynumber':'B1','salaryfile':3000010101,'bizitem':3000010001,'billstatus':'C',"
                + "'bsed':'2024-01-01','bsled':'2024-06-30','assignment':3000010301,'status':'C','startdate':'2024-01-01',"
                + "'enddate':'2024-06-30','datasources':'3','usagecount':0},"
                + "{'id':3000010202,'identifynumber':'B2','salaryfile':3000010102,'bizitem':3000010001,'billstatus':'C',"
                + "'bsed':'2024-02-01','assignment':3000010301,'status':'C','startdate':'2024-07-01','enddate':'2024-12-31',"
                + "'datasources':'3','usagecount':1},"
                + "{'id':3000010203,'identifynumber':'B3','salaryfile':3000010101,'bizitem':3000010001,'billstatus':'A',"
                + "'assignment':3000010301,'status':'F','startdate':'2024-03-01','datasources':'1','usagecount':3},"
                + "{'id':3000010204,'identifynumber':'B4','salaryfile':3000010101,'bizitem':3000010002,'billstatus':'C',"
                + "'assignment':3000010302,'status':'C','startdate':'2024-01-01','datasources':'1','usagecount':2}]}}");
    }

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static List<Long> ids(QFilter filter) {
        return new BizDataHelper().getBizDataIdList(new SWCDataServiceHelper("hsas_recurbizdata"), filter);
    }

    @Test
    void usageCountOptionsAreJoinedIntoOneFilter() {
        BizDataHelper helper = new BizDataHelper();

        // Option 2 selects B2, B3 and B4, whose counts are 1, 3 and 2. Options 0 and 3 together
        // select B1, at count 0, plus B3 and B4.
        assertEquals(Arrays.asList(3000010202L, 3000010203L, 3000010204L), ids(helper.buildUsageCountOptionFilter("2")));
        assertEquals(Arrays.asList(3000010201L, 3000010203L, 3000010204L),
                ids(helper.buildUsageCountOptionFilter(Arrays.asList("0", "3"))));
        // Option 9 selects nothing: next to option 1 it adds no rows, and on its own it gives a
        // null filter rather than an empty one.
        assertEquals(Collections.singletonList(3000010202L), ids(helper.buildUsageCountOptionFilter(Arrays.asList("1", "9"))));
        assertNull(helper.buildUsageCountOptionFilter(Collections.singletonList("9")));
    }

    @Test
    void batchModifyReadsTheSelectedDataAndItsDates() throws Exception {
        BizDataHelper helper = new BizDataHelper();

        DynamicObject[] data = helper.getBizDataColl(new SWCDataServiceHelper("hsas_recurbizdata"),
                new QFilter("identifynumber", "=", "B1"));
        // The salary file comes back as a reference, read here through salaryfile.id.
        assertEquals(3000010101L, data[0].getLong("salaryfile.id"));
        assertEquals(day("2024-06-30"), data[0].getDate("bsled"));
        assertEquals(day("2024-03-05"), helper.getDateValue("2024-03-05"));
        // Only yyyy-MM-dd text parses; a day.month.year string raises KDBizException.
        assertThrows(KDBizException.class, () -> helper.getDateValue("05.03.2024"));
    }

    @Test
    void onlyUnusedAvailableGeneratedDataMayBeRejected() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : new long[] {3000010201L, 3000010202L, 3000010203L, 3000010204L}) {
            rows.add(new ListSelectedRow(id));
        }

        List<Long> rejectable = new BizDataHelper().filterRejectIdList(rows, new SWCDataServiceHelper("hsas_recurbizdata"));

        // Of the four rows only B1 is returned. B2 and B4 have usage counts above 0, and B3 has
        // billstatus A, status F and datasources 1.
        assertEquals(Collections.singletonList(3000010201L), rejectable);
    }

    @Test
    void recurringDataIsGroupedBySalaryFileOrAssignmentAndItem() {
        // The table's row key is the salary file and its column key the item; each cell holds the
        // rows of that pair.
        Table<Long, Long, List<DynamicObject>> byFile = new BizDataHelper().getRecurBizData(
                new HashSet<>(Arrays.asList(3000010101L, 3000010102L)), new HashSet<>(Arrays.asList(ITEM, ITEM2)));
        // audited data only
        assertEquals(1, byFile.get(3000010101L, ITEM).size());
        assertEquals("B2", byFile.get(3000010102L, ITEM).get(0).getString("identifynumber"));
        assertEquals("B4", byFile.get(3000010101L, ITEM2).get(0).getString("identifynumber"));

        // Here the key is the assignment and the item. B1, B2 and B3 share assignment 3000010301
        // and ITEM, and startdate desc puts B2, starting in July, before B1, starting in January.
        Table<Long, Long, List<DynamicObject>> byAssignment = BizDataHelper.getTimeLineRecurBizDataAndOrderBy(
                Collections.singleton(3000010301L), Collections.singleton(ITEM), "startdate desc");
        List<String> codes = new ArrayList<>();
        for (DynamicObject row : byAssignment.get(3000010301L, ITEM)) {
            codes.add(row.getString("identifynumber"));
        }
        // available data only, in the order asked
        assertEquals(Arrays.asList("B2", "B1"), codes);
        Table<Long, Long, List<DynamicObject>> loaded = BizDataHelper.getTimeLineRecurBizData(
                Collections.singleton(3000010301L), Collections.singleton(ITEM));
        assertEquals(2, loaded.get(3000010301L, ITEM).size());
        // The loaded rows carry bizitem as a reference object, read here by its id.
        assertEquals(ITEM, loaded.get(3000010301L, ITEM).get(0).getDynamicObject("bizitem").getLong("id"));
    }

    @Test
    void aNewSpanMayNotOverlapTheSpansOfOtherData() throws Exception {
        BizDataHelper helper = new BizDataHelper();
        // B1 and B2 are loaded with their spans, ordered by identify number.
        List<DynamicObject> existing = Arrays.asList(new SWCDataServiceHelper("hsas_recurbizdata").query(
                "identifynumber,bsed,bsled", new QFilter[] {new QFilter("identifynumber", "in", Arrays.asList("B1", "B2"))},
                "identifynumber asc"));

        // B1 runs 2024-01-01..06-30, B2 from 2024-02-01 on
        assertEquals(Arrays.asList("B1", "B2"), helper.getUpdateBsledErrorList(day("2024-01-15"), day("2024-03-31"), existing, "B9"));
        // The last argument names the data being checked. With B1 named, B1 is absent from the
        // result, while B2 is reported against a span that has no end.
        assertEquals(Collections.singletonList("B2"), helper.getUpdateBsledErrorList(day("2024-01-15"), null, existing, "B1"));
        assertEquals(Collections.emptyList(), helper.getUpdateBsledErrorList(day("2023-10-01"), day("2023-12-31"), existing, "B9"));
        assertEquals(Collections.singletonList("B1"), helper.getUpdateBsledErrorList(day("2023-12-01"), null, existing, "B2"));
        assertEquals(Collections.emptyList(), helper.getUpdateBsledErrorList(day("2024-03-01"), day("2024-07-31"),
                existing.subList(0, 1), "B9"));
    }

    @Test
    void itemPropertiesAndTheEditableStateOfData() {
        // Item 3000010003 has one property entry pointing at P1, with status C and enable 1.
        seed("{'store':{'hsbs_bizitemprop':[{'id':3000010401,'number':'P1'}],'hsbs_bizitem':[{'id':3000010003,"
                + "'bizitempropentry':[{'bizitemprop':3000010401,'status':'C','enable':'1'}]}]}}");
        BizDataHelper helper = new BizDataHelper();

        DynamicObjectCollection props = helper.getBizItemPropInfo(3000010003L);
        assertEquals("P1", props.get(0).getDynamicObject("bizitemprop").getString("number"));
        // An id with no stored item gives null.
        assertNull(helper.getBizItemPropInfo(3000010999L));

        // Loading every row by id ascending makes indexes 0 to 3 the rows B1 to B4.
        DynamicObject[] data = Store.get().load("hsas_recurbizdata", null, new QFilter[0], "id asc", 0, -1);
        DynamicObject unsaved = new DynamicObject(data[0].getDataEntityType());
        // An unsaved object of the same type counts as editable.
        assertTrue(BizDataHelper.isEnableModifyOrDelete(unsaved));
        // entered by hand, available and unused
        assertFalse(BizDataHelper.isEnableModifyOrDelete(data[0]));
        // B3, with billstatus A and a usage count of 3, is not editable either.
        assertFalse(BizDataHelper.isEnableModifyOrDelete(data[2]));
        // With its usage count set to 0, B4 becomes editable, while B1, also at 0 but with
        // datasources 3, is not.
        data[3].set("usagecount", 0);
        assertTrue(BizDataHelper.isEnableModifyOrDelete(data[3]));
    }
}
