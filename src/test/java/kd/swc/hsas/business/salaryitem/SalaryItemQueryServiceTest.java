/*
 * Seeds item, tag, function and data grade records, calls one static SalaryItemQueryService query
 * per check and compares one column of the returned row maps, read through values. Each test seeds
 * its own records, so no state is shared between tests. The seeded rows are chosen so that each
 * expected list shows a filter at work, such as country, enable flag, calc block, fetch
 * configuration, data type, classification or current version. The asserted order shows how rows
 * are sorted.
 */
package kd.swc.hsas.business.salaryitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;
import kd.swc.hsbp.common.constants.ProrationConstants;

/** Item lists for formula editing and the API: which items are offered, in which order and shape. */
class SalaryItemQueryServiceTest extends StandInTest {

    @Test
    void offersTheUsableSalaryItemsOfTheCountryByTag() {
        // S1 is of country 3000000001 with tag T1 (index 2, parent TP). S2 has no country but area
        // type 1 and tag T2 (index 1). S3 is of the other country, S4 is disabled and S5 is in
        // calc block 1, so only S1 and S2 should pass.
        seed("{'store':{'bd_country':[{'id':3000000001},{'id':3000000002}],"
                + "'hsbs_statisticstag':[{'id':3000000011,'number':'T1','index':2,'parent':3000000013},"
                + "{'id':3000000012,'number':'T2','index':1},{'id':3000000013,'number':'TP','name':'Top'}],"
                + "'hsbs_salaryitem':["
                + "{'id':3000001001,'number':'S1','name':'a','status':'C','enable':'1','calblock':'0','country':3000000001,'statisticstag':3000000011,'datatype':1010},"
                + "{'id':3000001002,'number':'S2','name':'b','status':'C','enable':'1','calblock':'0','statisticstag':3000000012,'areatype':'1'},"
                + "{'id':3000001003,'number':'S3','name':'c','status':'C','enable':'1','calblock':'0','country':3000000002},"
                + "{'id':3000001004,'number':'S4','name':'d','status':'C','enable':'0','calblock':'0','country':3000000001},"
                + "{'id':3000001005,'number':'S5','name':'e','status':'C','enable':'1','calblock':'1','country':3000000001}]}}");

        // The second argument is the country id and the third the calc block that S5's '1' fails.
        List<Map<String, Object>> items = SalaryItemQueryService.querySalaryItemList(100000L, 3000000001L, "0");

        // S2 comes first although its id and number are the larger ones; the only seeded field
        // that ranks it ahead is its tag index 1 against S1's 2.
        assertEquals(Arrays.asList("S2", "S1"), values(items, "number"));
        // Index 1 is S1, the only item whose tag has a parent.
        Map<String, Object> first = items.get(1);
        // The parent number and name are copied from the parent tag record TP into the item's row.
        assertEquals("TP", first.get("statisticstag_parent_number"));
        assertEquals("Top", first.get("statisticstag_parent_name"));
        // S1's datatype 1010 comes back as showtype "num".
        assertEquals("num", first.get("showtype"));
        // without a country only the items of area type "1"; another calc block than "0" is not filtered
        assertEquals(Arrays.asList("S2"), values(SalaryItemQueryService.querySalaryItemList(0L, null, "1"), "number"));
    }

    @Test
    void offersOnlyConfiguredFetchItemsThatAreNotLongs() {
        // F1 is enabled and has an enabled config row. F2 is configured but has datatype 1040, and
        // F3's config row is disabled, so only F1 is expected.
        seed("{'store':{'hsbs_fetchitem':["
                + "{'id':3000001001,'number':'F1','status':'C','enable':'1','areatype':'1','datatype':1010},"
                + "{'id':3000001002,'number':'F2','status':'C','enable':'1','areatype':'1','datatype':1040},"
                + "{'id':3000001003,'number':'F3','status':'C','enable':'1','areatype':'1','datatype':1010}],"
                + "'hsbs_fetchconfigitem':[{'fetchitem':3000001001,'enable':'1'},{'fetchitem':3000001002,'enable':'1'},"
                + "{'fetchitem':3000001003,'enable':'0'}]}}");

        assertEquals(Collections.singletonList("F1"), values(SalaryItemQueryService.queryFetchItemList(null), "number"));
    }

    @Test
    void offersBusinessItemsWithTheirProperties() {
        // B1 (classification '0') has one property entry pointing at P1. B2 has classification '1'
        // and is expected to be left out.
        seed("{'store':{'hsbs_bizitemprop':[{'id':3000000021,'number':'P1','name':'p','datatype':1010,'propuniquecode':'U1'}],"
                + "'hsbs_bizitem':[{'id':3000001001,'number':'B1','status':'C','enable':'1','areatype':'1','classification':'0',"
                + "'bizitempropentry':[{'bizitemprop':3000000021}]},"
                + "{'id':3000001002,'number':'B2','status':'C','enable':'1','areatype':'1','classification':'1'}]}}");

        List<Map<String, Object>> items = SalaryItemQueryService.queryBizItemList(0L, 0L);

        assertEquals(Collections.singletonList("B1"), values(items, "number"));
        // The property entry is returned as a list of maps filled from the P1 record, with
        // datatype turned into the string "1010".
        Map<?, ?> prop = (Map<?, ?>) ((List<?>) items.get(0).get("bizitempropentry")).get(0);
        assertEquals("P1", prop.get("number"));
        assertEquals("1010", prop.get("datatype"));
        assertEquals("U1", prop.get("propuniquecode"));
    }

    @Test
    void writesTheCallOfEachFunctionForTheApi() {
        // The proration function type id from ProrationConstants becomes the id of a second
        // function type record, so F3 belongs to that type.
        long proration = ProrationConstants.PRORATION_FUNC_TYPE_ID;
        seed("{'store':{'hsbs_functype':[{'id':3000000031,'number':'FT'},{'id':" + proration + "}],"
                + "'hsbs_funcdefine':[{'id':3000001001,'number':'F1','name':'MAX','status':'C','enable':'1','functype':3000000031,"
                + "'entryentity':[{'paramname':'a'},{'paramname':'b'}]},"
                + "{'id':3000001002,'number':'F2','name':'NOW','status':'C','enable':'1','functype':3000000031},"
                + "{'id':3000001003,'number':'F3','name':'DAYS','status':'C','enable':'1','functype':" + proration + "}]}}");

        // With false, F3 of the proration type is absent. Each parameter name is written after a
        // space, joined by commas inside FC[name](...), and a function without parameters gets
        // "()".
        assertEquals(Arrays.asList("FC[MAX]( a, b)", "FC[NOW]()"),
                values(SalaryItemQueryService.queryFuncListForApi(false, null), "funcexp"));
        // With true, the result holds only F3, the one function of the proration type.
        assertEquals(Arrays.asList("F3"), values(SalaryItemQueryService.queryFuncListForApi(true, "AY"), "number"));
    }

    @Test
    void offersOneApiEntryPerResultOfTheCurrentDataGrades() {
        // Only G is the current version; Old is expected to be dropped. G has two condition rows
        // and two result rows.
        seed("{'store':{'hsas_datagrade':[{'id':3000001001,'name':'G','status':'C','enable':'1','areatype':'1','iscurrentversion':'1',"
                + "'conditionentryidentify':[{'conditionitemname':'c1','conditionvaltype':1010},{'conditionitemname':'c2'}],"
                + "'resultentryidentify':[{'resultitemname':'R1','resultvaltype':1010},{'resultitemname':'R2'}]},"
                + "{'id':3000001002,'name':'Old','status':'C','enable':'1','areatype':'1','iscurrentversion':'0',"
                + "'resultentryidentify':[{'resultitemname':'R'}]}]}}");

        List<Map<String, Object>> grades = SalaryItemQueryService.queryDataGradeListForApi(0L, null);

        // One entry per result row of G, each named grade name, underscore, result name.
        assertEquals(Arrays.asList("G_R1", "G_R2"), values(grades, "name"));
        // After G's name the expression has two empty slots, and G has two condition rows,
        // followed by the result name R1.
        assertEquals("BR[G]( , ,R1)", grades.get(0).get("funcexp"));
        // In each entry resultentryidentify is the single map of that entry's result, and the
        // value type gets the suffix "_S".
        assertEquals("1010_S", ((Map<?, ?>) grades.get(0).get("resultentryidentify")).get("resultvaltype"));
        assertEquals(2, ((List<?>) grades.get(1).get("conditionentryidentify")).size());
        // Identity comparison: both entries hold the same condition list object, so a change
        // through one entry shows in the other.
        assertTrue(grades.get(0).get("conditionentryidentify") == grades.get(1).get("conditionentryidentify"));
    }

    /**
     * Collects one key per row in list order, with null where a row lacks the key, so assertions
     * check both content and order.
     */
    private static List<Object> values(List<Map<String, Object>> rows, String key) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            values.add(row.get(key));
        }
        return values;
    }
}
