/*
 * Checks the two lookups of CalResultTplAddItemServiceHelper. getAllItemData groups usable items
 * by a kind key, then by item name, each with its attribute map. getCalResultTpl returns the
 * templates of one payroll group. Each test seeds its own rows, pairing kept and dropped items, so
 * the expected results show which status, enable, data type, classification and date values decide
 * what is offered.
 */
package kd.swc.hsas.business.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;

/** The item picker of calc-result templates: the usable items of each kind, and the templates of a payroll group. */
class CalResultTplAddItemServiceHelperTest extends StandInTest {

    private final CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();

    @Test
    void offersTheUsableItemsOfEachKind() {
        // Each kind pairs a row that should be kept with one that should not: salary item "Off" is
        // disabled, fetch item "Count" has datatype 1040, business item "Leave" has classification
        // '1', attendance item "Other" has classification '0', and the only support item has
        // status 'A'.
        seed("{'store':{'hsbs_salaryitem':[{'id':3000001001,'name':'Base','status':'C','enable':'1','datatype':1010},"
                + "{'id':3000001002,'name':'Off','status':'C','enable':'0'}],"
                + "'hsbs_fetchitem':[{'id':3000002001,'name':'Age','status':'C','enable':'1','datatype':1010},"
                + "{'id':3000002002,'name':'Count','status':'C','enable':'1','datatype':1040}],"
                + "'hsbs_bizitem':[{'id':3000003001,'name':'Bonus','status':'C','enable':'1','classification':'0'},"
                + "{'id':3000003002,'name':'Leave','status':'C','enable':'1','classification':'1'}],"
                + "'hsbs_attbizitem':[{'id':3000004001,'name':'Absence','status':'C','enable':'1','classification':'1','attitemtype':'0'},"
                + "{'id':3000004002,'name':'Other','status':'C','enable':'1','classification':'0'}],"
                + "'hsbs_supportitem':[{'id':3000005001,'name':'Rate','status':'A','enable':'1'}],"
                + "'hsas_accumulator':[{'id':3000006001,'name':'Year','number':'A1','status':'C','enable':'1','datatype':1010}]}}");

        // Passing true for the second argument includes accumulators under "ackey"; the second
        // call below passes false and that key is missing.
        Map<String, Map<String, Map<String, Object>>> items = helper.getAllItemData(100000L, true, null);

        assertEquals(new HashSet<>(Arrays.asList("salaryitemkey", "ftitemkey", "bsitemkey", "bsattitemkey", "spitemkey", "ackey")),
                items.keySet());
        assertEquals(Collections.singleton("Base"), items.get("salaryitemkey").keySet());
        // For fetch items the data type stays the seeded id 1010 as a long, whereas the
        // accumulator below reports "num" for the same id.
        assertEquals(1010L, items.get("ftitemkey").get("Age").get("datatype"));
        assertEquals(Collections.singleton("Age"), items.get("ftitemkey").keySet());
        // Business items keep classification '0' ("Bonus"), while attendance items keep
        // classification '1' ("Absence"), the reverse selection.
        assertEquals(Collections.singleton("Bonus"), items.get("bsitemkey").keySet());
        assertEquals("明细", items.get("bsattitemkey").get("Absence").get("bizTypeName"));
        assertEquals(Collections.singleton("Absence"), items.get("bsattitemkey").keySet());
        // The kind key is still present with an empty map, not left out, when its only item has
        // status 'A'.
        assertEquals(Collections.emptySet(), items.get("spitemkey").keySet());
        assertEquals("num", items.get("ackey").get("Year").get("datatype"));

        // without accumulators, and only what the country filter lets through
        items = helper.getAllItemData(0L, false, new QFilter("id", "=", 3000001001L));
        assertEquals(Collections.singleton("Base"), items.get("salaryitemkey").keySet());
        assertEquals(Collections.emptySet(), items.get("bsattitemkey").keySet());
        assertEquals(false, items.containsKey("ackey"));
    }

    @Test
    void listsTheTemplatesOfAPayrollGroupInEffectToday() {
        // Only T1 fits group 3000000001: T2 takes effect in 2999, T3 has enable '0', and T4
        // belongs only to group 3000000002. T1 lists the group second among its two groups.
        seed("{'store':{'hsas_payrollgrp':[{'id':3000000001},{'id':3000000002}],"
                + "'hsas_calresulttpl':[{'id':3000001001,'number':'T1','status':'C','enable':'1','bsed':'2020-01-01',"
                + "'payrollgroups':[{'fbasedataid':3000000002},{'fbasedataid':3000000001}]},"
                + "{'id':3000001002,'number':'T2','status':'C','enable':'1','bsed':'2999-01-01','payrollgroups':[{'fbasedataid':3000000001}]},"
                + "{'id':3000001003,'number':'T3','status':'C','enable':'0','bsed':'2020-01-01','payrollgroups':[{'fbasedataid':3000000001}]},"
                + "{'id':3000001004,'number':'T4','status':'C','enable':'1','bsed':'2020-01-01','payrollgroups':[{'fbasedataid':3000000002}]}]}}");

        List<Object> numbers = new ArrayList<>();
        // Collects template numbers in the order the helper returns them.
        for (DynamicObject tpl : helper.getCalResultTpl(3000000001L)) {
            numbers.add(tpl.getString("number"));
        }

        assertEquals(Collections.singletonList("T1"), numbers);
    }
}
