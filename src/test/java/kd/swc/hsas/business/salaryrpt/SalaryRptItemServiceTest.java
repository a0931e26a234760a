/*
 * Checks SalaryRptItemService. queryItemMap, given a report form key and app number, returns per
 * item entity the audited rows that report may show. buildStatisticstagNodes turns the tag rows of
 * that map into nested RptDisplayColumnEntity nodes under a caller-made root registered under the
 * tag entity name. A second queryItemMap overload takes ids grouped by SalaryRptItemTypeEnum code
 * and returns records keyed by id. The keys and ids helpers keep list order, so order is asserted
 * too.
 */
package kd.swc.hsas.business.salaryrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

/** Salary report item columns: the items a report may show, and the column tree of the statistics tags. */
class SalaryRptItemServiceTest extends StandInTest {

    /**
     * Entity name of the tags, used as table name, map key and the root node's field value.
     */
    private static final String TAG = "hsbs_statisticstag";

    @Test
    void buildsTheColumnTreeOfTheTags() {
        // A (level 1) is a top tag. B (level 5) and C (level 2) are children of A. D has status
        // 'A' instead of 'C' and is expected to be dropped.
        seed("{'store':{'hsbs_taglevel':[{'id':3000000001,'level':1},{'id':3000000002,'level':2},{'id':3000000005,'level':5}],"
                + "'" + TAG + "':[{'id':3000001001,'number':'A','name':'Pay','longnumber':'A','status':'C','taglevel':3000000001},"
                + "{'id':3000001002,'number':'B','name':'Base','longnumber':'A!B','status':'C','taglevel':3000000005,'parent':3000001001},"
                + "{'id':3000001003,'number':'C','name':'Bonus','longnumber':'A!C','status':'C','taglevel':3000000002,'parent':3000001001},"
                + "{'id':3000001004,'number':'D','name':'Old','longnumber':'D','status':'A','taglevel':3000000001}]}}");
        // The tree is built from queryItemMap's tag collection, so it only sees the tags that
        // query kept.
        DynamicObjectCollection tags = SalaryRptItemService.queryItemMap("hsas_salaryrpt", "hsas").get(TAG);
        RptDisplayColumnEntity root = new RptDisplayColumnEntity();
        root.setFieldValue(TAG);
        Map<String, RptDisplayColumnEntity> roots = new HashMap<>();
        roots.put(TAG, root);

        // The entry key TAG must match the key under which the root is stored in roots.
        SalaryRptItemService.buildStatisticstagNodes(roots, new AbstractMap.SimpleEntry<>(TAG, tags), 120);

        // Node keys are the ITEMTAG code, an underscore and the tag id. A group node adds the
        // prefix "parent_" to the same key.
        String tag = SalaryRptItemTypeEnum.ITEMTAG.getCode() + "_";
        // Only A is at the top; D never reached the tree.
        assertEquals(Collections.singletonList("parent_" + tag + "3000001001"), keys(root.getChildren()));
        RptDisplayColumnEntity pay = root.getChildren().get(0);
        // A's group holds A's own leaf first, then B as a plain leaf, then a group node for C. C
        // (level 2) gets a group although it has no child tags, while B (level 5) does not.
        assertEquals(Arrays.asList(tag + "3000001001", tag + "3000001002", "parent_" + tag + "3000001003"), keys(pay.getChildren()));
        RptDisplayColumnEntity bonus = pay.getChildren().get(2);
        assertEquals(Collections.singletonList(tag + "3000001003"), keys(bonus.getChildren()));
        // Both C's group node and its leaf carry the parent's name "Pay" as secondary header.
        assertEquals("Pay", bonus.getSecondaryHeader());
        assertEquals("Pay", bonus.getChildren().get(0).getSecondaryHeader());
        // A plain leaf has null children, not an empty list.
        assertNull(pay.getChildren().get(1).getChildren());
    }

    @Test
    void offersTheAuditedItemsOfEachKindTheReportMayShow() {
        // Business items B1 and B3 have classification '0', with datatypes 1020 and 1030.
        // Attendance item 3000002001 has classification '1'. Fetch item 3000003002 has datatype
        // 1040 and 3000003003 has status 'B'.
        seed("{'store':{'hsbs_bizitem':[{'id':3000001001,'number':'B1','status':'C','classification':'0','datatype':1020},"
                + "{'id':3000001002,'status':'C','classification':'1','datatype':1020},"
                + "{'id':3000001003,'number':'B3','status':'C','classification':'0','datatype':1030}],"
                + "'hsbs_attbizitem':[{'id':3000002001,'status':'C','classification':'1','datatype':1020},"
                + "{'id':3000002002,'status':'C','classification':'0','datatype':1020}],"
                + "'hsbs_fetchitem':[{'id':3000003001,'status':'C','datatype':1020},{'id':3000003002,'status':'C','datatype':1040},"
                + "{'id':3000003003,'status':'B','datatype':1020}],"
                + "'" + TAG + "':[{'id':3000004001,'status':'C'}]}}");

        Map<String, DynamicObjectCollection> items = SalaryRptItemService.queryItemMap("hsas_salaryrpt", "hsas");
        // The key order is asserted, so the map keeps a fixed order; salary and support item keys
        // are present even with nothing seeded for them.
        assertEquals(Arrays.asList(TAG, "hsbs_salaryitem", "hsbs_bizitem", "hsbs_attbizitem", "hsbs_fetchitem", "hsbs_supportitem"),
                new ArrayList<>(items.keySet()));
        // Classification '1' row 3000001002 is dropped, and a missing number does not drop a row.
        assertEquals(Arrays.asList(3000001001L, 3000001003L), ids(items.get("hsbs_bizitem")));
        // For attendance items classification '1' is kept and '0' dropped, the reverse of business
        // items.
        assertEquals(Collections.singletonList(3000002001L), ids(items.get("hsbs_attbizitem")));
        // 3000003002 is dropped for datatype 1040 and 3000003003 for not having status 'C'.
        assertEquals(Collections.singletonList(3000003001L), ids(items.get("hsbs_fetchitem")));

        // the department monthly summary shows only amounts and numbers, but every tag
        items = SalaryRptItemService.queryItemMap("hsas_monthdeptsalsumrptquery", "hsas");
        // B3 with datatype 1030 is dropped for this report form while B1 with 1020 stays.
        assertEquals(Collections.singletonList(3000001001L), ids(items.get("hsbs_bizitem")));
        assertEquals(Collections.singletonList(3000004001L), ids(items.get(TAG)));
    }

    @Test
    void readsItemsByKindAndId() {
        seed("{'store':{'hsbs_salaryitem':[{'id':3000001001,'name':'a'},{'id':3000001002,'name':'b'}]}}");
        Map<String, List<Long>> request = new HashMap<>();
        // 3000009999 has no record and should simply be absent from the result.
        request.put(SalaryRptItemTypeEnum.ITEM.getCode(), Arrays.asList(3000001001L, 3000009999L));
        // The ITEMSP request asks for 3000001002, which exists only as a salary item record; the
        // result has no key for that code.
        request.put(SalaryRptItemTypeEnum.ITEMSP.getCode(), Collections.singletonList(3000001002L));

        Map<String, Map<Long, DynamicObject>> items = SalaryRptItemService.queryItemMap(request);

        assertEquals(Collections.singleton(SalaryRptItemTypeEnum.ITEM.getCode()), items.keySet());
        assertEquals("a", items.get(SalaryRptItemTypeEnum.ITEM.getCode()).get(3000001001L).getString("name"));
        // The unknown id is skipped, leaving one record under the ITEM code.
        assertEquals(1, items.get(SalaryRptItemTypeEnum.ITEM.getCode()).size());
    }

    /**
     * Field values of the nodes in order; a column key in the built tree is its field value.
     */
    private static List<String> keys(List<RptDisplayColumnEntity> nodes) {
        List<String> keys = new ArrayList<>();
        for (RptDisplayColumnEntity node : nodes) {
            keys.add(node.getFieldValue());
        }
        return keys;
    }

    /**
     * Ids of the rows in collection order.
     */
    private static List<Long> ids(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
