/*
 * Checks that CalPersonAddItemServiceHelper builds a tree of person-field categories, objects and
 * field leaves, and writes the fields' data into the page cache under "cal_person_data". Before
 * each test, two user fields are seeded on the employee object. Each test then reads the returned
 * tree and the cached map. Whether category 10003 and the tax field appear depends on the
 * "isShowTaxBaseInfo" cache entry.
 */
package kd.swc.hsas.business.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.calresulttpl.helper.CalPersonAddItemServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/** The person-field tree of calc-result templates: categories, objects and their fields, with the fields' data cached. */
class CalPersonAddItemServiceHelperTest extends StandInTest {

    /**
     * Id of the seeded tax field. Its leaf id is the employee object id, an underscore and this
     * id, and it appears only when tax basics are shown.
     */
    private static final long TAX_FIELD = 2387944482453597184L;
    /** The shipped employee object under the person category 10000. */
    private static final long EMPLOYEE = 1000000000101L;

    /** A page of its own per test: page caches outlive the store. */
    private final SWCPageCache cache = new SWCPageCache(UUID.randomUUID().toString());

    @BeforeEach
    void seedFields() {
        // the user's own fields on the shipped employee object: one left out always, one a tax field
        seed("{'store':{'hsbs_callistfieldcfg':[{'id':3000001002,'name':'Mark','perruleobj':" + EMPLOYEE + ",'field':'calpersonmark'},"
                + "{'id':" + TAX_FIELD + ",'name':'TaxNo','perruleobj':" + EMPLOYEE + ",'field':'taxno','type':'string'}]}}");
    }

    @Test
    @SuppressWarnings("unchecked")
    void buildsTheFieldTreeAndCachesTheFieldsData() {
        TreeNode root = new CalPersonAddItemServiceHelper().queryAndBuildTreeNode(cache);

        // No "isShowTaxBaseInfo" entry has been put in the cache here, and three categories come
        // back, so tax category 10003 is shown when the flag is absent.
        assertEquals(Arrays.asList("10000", "10001", "10003"), ids(root.getChildren()));
        TreeNode employee = root.getChildren().get(0).getChildren().get(0);
        assertEquals(EMPLOYEE + "", employee.getId());
        // Leaf ids join the object id and the field id with an underscore. Seeded field 3000001002
        // is not among them, leaving the two listed fields plus the tax field, in that order.
        assertEquals(Arrays.asList(EMPLOYEE + "_1000000000201", EMPLOYEE + "_1000000000202", EMPLOYEE + "_" + TAX_FIELD),
                ids(employee.getChildren()));
        Map<String, Map<String, Object>> data = cache.get("cal_person_data", Map.class);
        // Keys follow the same object_field format as the leaves, as the org lookup below shows;
        // this map holds five entries here against four when tax basics are hidden.
        assertEquals(5, data.size());
        Map<String, Object> org = data.get("1000000000102_1000000000204");
        assertEquals("dynamicobject", org.get("type"));
        assertEquals(1000000000102L, org.get("perruleobjId"));
        assertEquals("salaryfilev.adminorg.name", org.get("alias"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void leavesOutTheTaxBasicsWhenTheyAreNotShown() {
        // The flag is stored as the string "false", not a boolean.
        cache.put("isShowTaxBaseInfo", "false");

        TreeNode root = new CalPersonAddItemServiceHelper().queryAndBuildTreeNode(cache);

        assertEquals(Arrays.asList("10000", "10001"), ids(root.getChildren()));
        assertEquals(Arrays.asList(EMPLOYEE + "_1000000000201", EMPLOYEE + "_1000000000202"),
                ids(root.getChildren().get(0).getChildren().get(0).getChildren()));
        // One entry fewer than in the first test: hiding tax basics removes the tax field's data
        // as well as its leaf.
        assertEquals(4, cache.get("cal_person_data", Map.class).size());
    }

    /**
     * Keeps node ids in the order of the child list, so the asserts also check ordering.
     */
    private static List<String> ids(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        return ids;
    }
}
