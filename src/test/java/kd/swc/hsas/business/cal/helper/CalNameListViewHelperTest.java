package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

    private final CalNameListViewHelper helper = new CalNameListViewHelper();

    /** Three fixed fields given out of order, a calc-person field, a tax field and one not shown. */
    @BeforeEach
    void seedFieldConfigs() {
        seed("{'store':{'hsbs_perruleobj':[{'id':3000001101,'number':'hsas_salaryfile','name':'A'},"
                + "{'id':3000001102,'number':'hsbs_employee','name':'B'},{'id':3000001103,'number':'hsas_calperson','name':'C'},"
                + "{'id':3000001104,'number':'hsbs_employeetaxcn','name':'D'}],"
                + "'hsbs_callistfieldcfg':["
                + "{'id':3000001201,'name':'工号','number':'empnumber','perruleobj':3000001102,'index':2,'field':'employee.empnumber','isusedbyviewsch':'1'},"
                + "{'id':3000001202,'name':'姓名','number':'name','perruleobj':3000001102,'index':1,'field':'employee.name','isusedbyviewsch':'1'},"
                + "{'id':3000001203,'name':'档案编码','number':'number','perruleobj':3000001101,'index':1,'field':'salaryfile.number','isusedbyviewsch':'1'},"
                + "{'id':3000001204,'name':'核算状态','number':'calstatus','perruleobj':3000001103,'index':1,'field':'calstatus','isusedbyviewsch':'1'},"
                + "{'id':3000001205,'name':'纳税人识别号','number':'taxno','perruleobj':3000001104,'index':1,'field':'taxcn.taxno','isusedbyviewsch':'1'},"
                + "{'id':3000001206,'name':'部门','number':'dept','perruleobj':3000001102,'index':3,'field':'employee.dept','isusedbyviewsch':'0'}],"
                + "'hsas_calcolor':[{'id':3000001301,'number':'#333333'}]}}");
    }

    private static List<String> fields(List<CalNameListViewEntryInfo> infos) {
        return infos.stream().map(CalNameListViewEntryInfo::getCalPersonField).collect(Collectors.toList());
    }

    @Test
    void columnsStartWithTheFixedFieldsThenCalPersonFieldsThenTheRest() {
        List<CalNameListViewEntryInfo> infos = helper.getEntryList(Boolean.TRUE);

        assertEquals(Arrays.asList("salaryfile.number", "employee.name", "employee.empnumber", "calstatus", "taxcn.taxno"),
                fields(infos));
        CalNameListViewEntryInfo first = infos.get(0);
        assertEquals("档案编码", first.getFieldName().getLocaleValue());
        assertEquals("A", first.getSource().getLocaleValue());
        assertEquals("1", first.getSort());
        assertEquals("1", first.getSortPriority());
        assertEquals("0", infos.get(1).getSort());
        assertEquals(3000001301L, infos.get(4).getCalColor());
        assertEquals(Arrays.asList("salaryfile.number", "employee.name", "employee.empnumber", "calstatus"),
                fields(helper.getEntryList(Boolean.FALSE)));
    }

    @Test
    void synEntryCountsTheChangesAndAppliesThemOnlyOnChange() {
        DataModel model = new DataModel("hsas_callistview");
        DynamicObjectCollection entry = model.getEntryEntity("columnentryentity");
        entry.addNew().set("field", "employee.dept");
        entry.addNew().set("field", "employee.name");

        assertEquals(4, helper.synEntry("check", model, Boolean.FALSE));
        assertEquals(2, entry.size());

        assertEquals(4, helper.synEntry("change", model, Boolean.FALSE));
        List<String> fields = entry.stream().map(r -> r.getString("field")).collect(Collectors.toList());
        assertEquals(4, fields.size());
        assertEquals("employee.name", fields.get(0));
        DynamicObject added = entry.get(1);
        assertEquals("1", String.valueOf(added.get("isdisplay")));
        assertEquals(3000001301L, added.getLong("calcolor.id"));
    }

    @Test
    void synEntryForListOpAppendsMissingConfigsAndReportsStaleRows() {
        DynamicObjectCollection entry = new DataModel("hsas_callistview").getEntryEntity("columnentryentity");
        entry.addNew().set("field", "employee.dept");
        entry.addNew().set("field", "calstatus");
        DynamicObject[] cfgs = new SWCDataServiceHelper("hsbs_callistfieldcfg").query("name,number,perruleobj.number,perruleobj.name,field",
                new QFilter[] {new QFilter("number", "in", Arrays.asList("calstatus", "taxno"))});

        Map<String, List<DynamicObject>> result = helper.synEntryForListOp("change", entry, cfgs, 3000001301L);

        assertEquals("employee.dept", result.get("del").get(0).getString("field"));
        assertEquals(1, result.get("del").size());
        assertEquals(3, entry.size());
        DynamicObject added = entry.get(2);
        assertEquals("taxcn.taxno", added.getString("field"));
        assertEquals("hsbs_employeetaxcn", added.getString("sourcekey"));
        assertEquals("D", added.getString("source"));
    }
}
