/*
 * Checks CalNameListViewHelper, which builds and synchronises the column list of the calculation
 * name-list view from hsbs_callistfieldcfg. getEntryList orders the fixed fields first, then
 * calc-person fields, then the rest, and its flag decides whether tax fields appear. synEntry
 * compares that list with a model's column entry, returns the number of changes and applies them
 * only for the change operation. synEntryForListOp matches an entry against given configs and
 * returns the added and stale rows.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.DataModel;
import kd.swc.hsas.business.cal.vo.CalNameListViewEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CalNameListViewHelperTest extends StandInTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own helper after the seed
     * below.
     */
    private final CalNameListViewHelper helper = new CalNameListViewHelper();

    /** Beside the shipped fields (three of them fixed): a calc-person field, a tax field and one not shown. */
    @BeforeEach
    void seedFieldConfigs() {
        // The dept config is marked as not used by the view scheme, so it never becomes a column.
        seed("{'store':{'hsbs_perruleobj':[{'id':3000001103,'number':'hsas_calperson','name':'C'},"
                + "{'id':3000001104,'number':'hsbs_employeetaxcn','name':'D'}],"
                + "'hsbs_callistfieldcfg':["
                + "{'id':3000001204,'name':'核算状态','number':'calstatus','perruleobj':3000001103,'index':1,'field':'calstatus','isusedbyviewsch':'1'},"
                + "{'id':3000001205,'name':'纳税人识别号','number':'taxno','perruleobj':3000001104,'index':1,'field':'taxcn.taxno','isusedbyviewsch':'1'},"
                + "{'id':3000001206,'name':'部门','number':'dept','perruleobj':1000000000101,'index':3,'field':'employee.dept','isusedbyviewsch':'0'}]}}");
    }

    private static List<String> fields(List<CalNameListViewEntryInfo> infos) {
        return infos.stream().map(CalNameListViewEntryInfo::getCalPersonField).collect(Collectors.toList());
    }

    @Test
    void columnsStartWithTheFixedFieldsThenCalPersonFieldsThenTheRest() {
        // TRUE includes the tax-source field taxcn.taxno; with FALSE, further down, that field is
        // dropped and the other five keep their order.
        List<CalNameListViewEntryInfo> infos = helper.getEntryList(Boolean.TRUE);

        assertEquals(Arrays.asList("filenumber", "name", "empnumber", "calstatus", "taxcn.taxno", "salaryfilev.adminorg.name"),
                fields(infos));
        CalNameListViewEntryInfo first = infos.get(0);
        assertEquals("档案编号", first.getFieldName().getLocaleValue());
        assertEquals("薪资档案", first.getSource().getLocaleValue());
        // The first column is sorted with priority 1; the second is not sorted.
        assertEquals("1", first.getSort());
        assertEquals("1", first.getSortPriority());
        assertEquals("0", infos.get(1).getSort());
        assertEquals(1000000000001L, infos.get(4).getCalColor());
        assertEquals(Arrays.asList("filenumber", "name", "empnumber", "calstatus", "salaryfilev.adminorg.name"),
                fields(helper.getEntryList(Boolean.FALSE)));
    }

    @Test
    void synEntryCountsTheChangesAndAppliesThemOnlyOnChange() {
        DataModel model = new DataModel("hsas_callistview");
        DynamicObjectCollection entry = model.getEntryEntity("columnentryentity");
        entry.addNew().set("field", "employee.dept");
        entry.addNew().set("field", "name");

        // The model holds the stale employee.dept and the wanted name against five target fields.
        // One removal plus four missing fields makes 5. The check operation only counts, so the
        // entry keeps its two rows.
        assertEquals(5, helper.synEntry("check", model, Boolean.FALSE));
        assertEquals(2, entry.size());

        // The change operation returns the same count and applies it: name keeps first place, and
        // the four missing fields follow, each displayed with calcolor 1000000000001.
        assertEquals(5, helper.synEntry("change", model, Boolean.FALSE));
        List<String> fields = entry.stream().map(r -> r.getString("field")).collect(Collectors.toList());
        assertEquals(5, fields.size());
        assertEquals("name", fields.get(0));
        DynamicObject added = entry.get(1);
        assertEquals("1", String.valueOf(added.get("isdisplay")));
        assertEquals(1000000000001L, added.getLong("calcolor.id"));
    }

    @Test
    void synEntryForListOpAppendsMissingConfigsAndReportsStaleRows() {
        DynamicObjectCollection entry = new DataModel("hsas_callistview").getEntryEntity("columnentryentity");
        entry.addNew().set("field", "employee.dept");
        entry.addNew().set("field", "calstatus");
        DynamicObject[] cfgs = new SWCDataServiceHelper("hsbs_callistfieldcfg").query("name,number,perruleobj.number,perruleobj.name,field",
                new QFilter[] {new QFilter("number", "in", Arrays.asList("calstatus", "taxno"))});

        // Against the calstatus and taxno configs, the existing calstatus row matches,
        // employee.dept is stale and taxno is missing.
        Map<String, List<DynamicObject>> result = helper.synEntryForListOp("change", entry, cfgs, 3000001301L);

        assertEquals("employee.dept", result.get("del").get(0).getString("field"));
        assertEquals(1, result.get("del").size());
        // Stale rows are only reported under del and not removed, so the entry grows from two rows
        // to three.
        assertEquals(3, entry.size());
        DynamicObject added = entry.get(2);
        assertEquals("taxcn.taxno", added.getString("field"));
        // The new row takes its source key and source name from the config's perruleobj number and
        // name, and takes seq 3 as the next position.
        assertEquals("hsbs_employeetaxcn", added.getString("sourcekey"));
        assertEquals("D", added.getString("source"));
        assertEquals(3, added.getInt("seq"));
        // The add list holds the same row object that was appended to the entry.
        assertSame(added, result.get("add").get(0));
    }
}
