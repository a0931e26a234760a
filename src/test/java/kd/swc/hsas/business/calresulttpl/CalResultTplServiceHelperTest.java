/*
 * Checks CalResultTplServiceHelper in two ways. The first test finds the default templates sharing
 * payroll groups with a given template and saves them back. The second reads the static list of
 * default person fields. The first test follows the order a caller uses to move the default: query
 * the other defaults, clear their flag, then update them.
 */
package kd.swc.hsas.business.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;

/** Calc-result templates: moving the default of payroll groups, and the default person fields. */
class CalResultTplServiceHelperTest extends StandInTest {

    private final CalResultTplServiceHelper helper = new CalResultTplServiceHelper();

    @Test
    void takesTheDefaultFromTheOtherTemplatesOfTheGroups() {
        // Four defaults: 1001 in group 1, 1002 in groups 1 and 2, 1003 in group 2, 1004 only in
        // group 3. 1005 sits in group 1 but is not a default.
        seed("{'store':{'hsas_payrollgrp':[{'id':3000000001},{'id':3000000002},{'id':3000000003}],"
                + "'hsas_calresulttpl':[{'id':3000001001,'isdefault':'1','payrollgroups':[{'fbasedataid':3000000001}]},"
                + "{'id':3000001002,'isdefault':'1','payrollgroups':[{'fbasedataid':3000000001},{'fbasedataid':3000000002}]},"
                + "{'id':3000001003,'isdefault':'1','payrollgroups':[{'fbasedataid':3000000002}]},"
                + "{'id':3000001004,'isdefault':'1','payrollgroups':[{'fbasedataid':3000000003}]},"
                + "{'id':3000001005,'isdefault':'0','payrollgroups':[{'fbasedataid':3000000001}]}]}}");
        List<Long> groups = Arrays.asList(3000000001L, 3000000002L);
        // With 0 as the excluded id, the count is 3 (1001, 1002 and 1003). 1002 counts once
        // despite being in both groups, while 1004 (other group) and 1005 (not default) are left
        // out.
        assertEquals(3, helper.getCalResultTplIsDefaultInfo(groups, 0L).length);

        // Excluding 1001 leaves 1002 and 1003 to clear.
        DynamicObject[] others = helper.getCalResultTplIsDefaultInfo(groups, 3000001001L);
        for (DynamicObject other : others) {
            other.set("isdefault", "0");
        }
        // Only the returned objects are cleared and saved, so 1004 in the untouched group 3
        // remains a default alongside 1001.
        helper.updateCalResultDefaultInfo(others);

        List<Long> defaults = new ArrayList<>();
        for (DynamicObject tpl : Store.get().all("hsas_calresulttpl")) {
            if ("1".equals(tpl.getString("isdefault"))) {
                defaults.add(tpl.getLong("id"));
            }
        }
        assertEquals(Arrays.asList(3000001001L, 3000001004L), defaults);
    }

    @Test
    void describesTheFourDefaultPersonFields() {
        List<Map<String, Object>> fields = CalResultTplServiceHelper.getDefaultPersonFieldList();

        List<Object> names = new ArrayList<>();
        for (Map<String, Object> field : fields) {
            names.add(field.get("fieldname") + "/" + field.get("fieldsource") + "/" + field.get("fieldnumber"));
        }
        // the shipped rows: sources are the categories 10000 and 10001, numbers the tree's leaf ids
        assertEquals(Arrays.asList("工号/人员信息/1000000000101_1000000000202", "姓名/人员信息/1000000000101_1000000000201",
                "档案编号/薪资档案信息/1000000000102_1000000000203", "行政组织/薪资档案信息/1000000000102_1000000000204"), names);
        // The fourth row's perruleobj is a loaded object whose id matches the object part of its
        // fieldnumber.
        assertEquals(1000000000102L, ((DynamicObject) fields.get(3).get("perruleobj")).getLong("id"));
    }
}
