package kd.swc.hsas.business.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

    private static final long TAX_FIELD = 2387944482453597184L;

    /** A page of its own per test: page caches outlive the store. */
    private final SWCPageCache cache = new SWCPageCache(UUID.randomUUID().toString());

    @BeforeEach
    void seedFields() {
        // 10000 and 10003 (tax basics) are the ids the code knows the categories by
        seed("{'store':{'hsbs_perruleobj':[{'id':10003,'parentid':0,'name':'Tax','index':2},"
                + "{'id':10000,'parentid':0,'name':'Person','index':1},"
                + "{'id':3000000101,'parentid':10000,'name':'File','number':'file','index':3},"
                + "{'id':3000000103,'parentid':10003,'name':'TaxFile','number':'tax','index':4}],"
                + "'hsbs_callistfieldcfg':[{'id':3000001001,'name':'Name','perruleobj':3000000101,'field':'name','type':'text'},"
                + "{'id':3000001002,'name':'Mark','perruleobj':3000000101,'field':'calpersonmark','type':'text'},"
                + "{'id':" + TAX_FIELD + ",'name':'TaxNo','perruleobj':3000000101,'field':'taxno','type':'text'},"
                + "{'id':3000001003,'name':'Unit','perruleobj':3000000103,'field':'taxunit','type':'basedata'}]}}");
    }

    @Test
    @SuppressWarnings("unchecked")
    void buildsTheFieldTreeAndCachesTheFieldsData() {
        TreeNode root = new CalPersonAddItemServiceHelper().queryAndBuildTreeNode(cache);

        assertEquals(Arrays.asList("10000", "10003"), ids(root.getChildren()));
        TreeNode file = root.getChildren().get(0).getChildren().get(0);
        assertEquals("3000000101", file.getId());
        assertEquals(Arrays.asList("3000000101_3000001001", "3000000101_" + TAX_FIELD), ids(file.getChildren()));
        Map<String, Map<String, Object>> data = cache.get("cal_person_data", Map.class);
        assertEquals(3, data.size());
        Map<String, Object> unit = data.get("3000000103_3000001003");
        assertEquals("basedata", unit.get("type"));
        assertEquals(3000000103L, unit.get("perruleobjId"));
        assertEquals("taxunit", unit.get("alias"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void leavesOutTheTaxBasicsWhenTheyAreNotShown() {
        cache.put("isShowTaxBaseInfo", "false");

        TreeNode root = new CalPersonAddItemServiceHelper().queryAndBuildTreeNode(cache);

        assertEquals(Collections.singletonList("10000"), ids(root.getChildren()));
        assertEquals(Collections.singletonList("3000000101_3000001001"),
                ids(root.getChildren().get(0).getChildren().get(0).getChildren()));
        assertEquals(Collections.singleton("3000000101_3000001001"), cache.get("cal_person_data", Map.class).keySet());
    }

    private static List<String> ids(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        return ids;
    }
}
