/*
 * Tests ApproveSettingHelper's approval bill overview, template sharing, designer helpers and the
 * text form of special rule conditions. The overview is built in two ways: from values stored on
 * an approval bill, and live from calculation results. For the live overview,
 * ApproveBillService.packageOverViewBeforeCalData first fills the task data, task person and
 * select field maps, and calOverViewAndConvertToDTOList then reads them, so the two calls run in
 * that order on the same maps. TASK supplies the shared currency, payroll group, task and salary
 * items, and cards renders the resulting DTOs as one comparable string.
 */
package kd.swc.hsas.business.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.FormView;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsas.common.dto.ApproveBillOverViewDTO;
import kd.swc.hsas.common.dto.ApproveSettingDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Overview of approval bills (stored and live), template designer rules and template sharing. */
class ApproveSettingHelperTest extends StandInTest {

    /**
     * Currency 3000009501 has sign $ and two amount decimals and reaches task 3000009001 through
     * payroll group 3000009401. Item 3000001102 is enabled and named Hours, and 3000001103 is
     * disabled.
     */
    private static final String TASK = "'bd_currency':[{'id':3000009501,'sign':'$','amtprecision':2}],"
        + "'hsas_payrollgrp':[{'id':3000009401,'currency':3000009501}],"
        + "'hsas_calpayrolltask':[{'id':3000009001,'payrollgroupv':3000009401}],"
        + "'hsbs_salaryitem':[{'id':3000001102,'dataprecision':1020,'name':'Hours','enable':'1','status':'C','datatype':1010},"
        + "{'id':3000001103,'name':'Old','enable':'0','status':'C','datatype':1010}]";

    /**
     * Each DTO becomes "index:displayName=labelValue", joined with semicolons, so one assertion
     * checks order, names and formatted values together.
     */
    private static String cards(List<ApproveBillOverViewDTO> dtos) {
        return dtos.stream().map(d -> d.getIndex() + ":" + d.getDisplayName() + "=" + d.getLabelValue()).collect(Collectors.joining(";"));
    }

    @Test
    void theStoredOverviewIsShownInEachColumnsFormat() {
        // Each template overview row has a value type and a field type, and the bill's rows point
        // back to them by tploverviewid. The fourth bill row points at 3000008999, which the
        // template does not have.
        seed("{'store':{" + TASK + ",'hsas_approvebilltpl':[{'id':3000007001,'overviewentryentity':["
            + "{'id':3000008001,'selectfield':'salaryfile.employee.empnumber','valuetype':'1','fieldtype':'int','displayname':'Persons'},"
            + "{'id':3000008002,'selectfield':'','valuetype':'2','fieldtype':'amount','displayname':'Total'},"
            + "{'id':3000008003,'selectfield':'item_3000001102_3','valuetype':'3','fieldtype':'num','displayname':'Hours'}]}],"
            + "'hsas_approvebill':[{'id':3000002001,'approvebilltplv':3000007001,'caltasks':[{'fbasedataid':3000009001}],'overviewentryentity':["
            + "{'seq':1,'tploverviewid':3000008001,'overviewvalue':1200,'currency':3000009501},"
            + "{'seq':2,'tploverviewid':3000008002,'overviewvalue':12345.678,'currency':3000009501},"
            + "{'seq':3,'tploverviewid':3000008003,'overviewvalue':2.25,'currency':3000009501},"
            + "{'seq':4,'tploverviewid':3000008999,'overviewvalue':7,'currency':3000009501}]}]}}");
        DynamicObject bill = new SWCDataServiceHelper("hsas_approvebill").loadSingle(3000002001L);

        // The template passed in is the bill's own approvebilltplv, loaded together with the bill.
        List<ApproveBillOverViewDTO> dtos = ApproveSettingHelper.getOverViewDtoListByApproveBillAndTplDy(bill, bill.getDynamicObject("approvebilltplv"));

        // Only three cards come out, so the bill row with no matching template row is dropped.
        // 1200 as int gets a thousands separator. 12345.678 as amount takes the currency sign and
        // two decimals, giving $12,345.68. 2.25 for Hours shows as 2.3.
        assertEquals("1:Persons=1,200;2:Total=$12,345.68;3:Hours=2.3", cards(dtos));
    }

    @Test
    void theLiveOverviewAveragesACustomItemOverThePersons() {
        // Both persons of task 3000009001 carry employee number E1 and point at result rows
        // holding 3 and 4.5 for item 3000001102.
        seed("{'store':{" + TASK + ",'hsas_calperson':[{'id':3000005001,'caltask':3000009001,'calresultid':3000001001,'empnumber':'E1'},"
            + "{'id':3000005002,'caltask':3000009001,'calresultid':3000001002,'empnumber':'E1'}],"
            + "'hsas_caltable':[{'id':3000001001,'hsas_caltableentry':[{'salaryitem':3000001102,'numvalue':3}]},"
            + "{'id':3000001002,'hsas_caltableentry':[{'salaryitem':3000001102,'numvalue':4.5}]}],"
            + "'hsas_approvebilltpl':[{'id':3000007001,'overviewentryentity':["
            + "{'id':3000008001,'isenable':true,'datasource':'1','fieldvalue':'工号','valuetype':'1','fieldtype':'int','displayname':'Persons'},"
            + "{'id':3000008003,'isenable':true,'datasource':'2','selectfield':'item_3000001102','valuetype':'3','fieldtype':'num','displayname':'Hours'}]}]}}");
        DynamicObjectCollection tplRows = Store.get().findById("hsas_approvebilltpl", 3000007001L).getDynamicObjectCollection("overviewentryentity");
        // The task collection handed to the preparation step holds only task 3000009001.
        DynamicObjectCollection tasks = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalCollection("id,calrulev.totalsalary.id,calrulev.netsalary.id",
            new kd.bos.orm.query.QFilter("id", "=", 3000009001L).toArray());
        Map<Long, DataSet> taskData = new HashMap<>();
        Map<Long, DynamicObject[]> taskPersons = new HashMap<>();
        Map<Long, Map<String, String>> selectFields = new HashMap<>();
        List<Long> persons = Arrays.asList(3000005001L, 3000005002L);
        FormView parent = new FormView(new FormShowParameter(), null);
        FormView view = new FormView(new FormShowParameter(), null);
        // The currency found during calculation is cached on the parent view's page cache, so the
        // view needs a parent before the call.
        view.setParentView(parent);

        new ApproveBillService().packageOverViewBeforeCalData(taskData, taskPersons, persons, tplRows, tasks, selectFields);
        List<ApproveBillOverViewDTO> dtos = ApproveSettingHelper.calOverViewAndConvertToDTOList(view, tplRows, taskData, selectFields, taskPersons, persons);

        // Persons is 1 because both rows share one employee number. Hours averages 3 and 4.5 to
        // 3.75, shown as 3.8.
        assertEquals("1:Persons=1;2:Hours=3.8", cards(dtos));
        assertEquals(3000008003L, (long) dtos.get(1).getTplOverViewId());
        // The currency comes from the task's payroll group, 3000009501.
        assertEquals(3000009501L, (long) dtos.get(1).getCurrencyId());
        assertNotNull(parent.getPageCache().get("calcurrency"));
    }

    @Test
    void sharingCountsUnchangedTemplatesAndRepublishesPublishedOnes() {
        // 3000007001 is a current status C template that is not yet shared, with a scheme entry
        // referenced by its default rule. 3000007002 is status A and already shared.
        seed("{'store':{'hsas_approvebilltpl':[{'id':3000007001,'boid':3000007001,'iscurrentversion':'1','status':'C','issharescheme':false,"
            + "'bsed':'2026-01-01','schemeentryentity':[{'id':3000007101,'entryboid3':3000007111}],'defaultruleentity':[{'defaultschemeentryboid':3000007111}]},"
            + "{'id':3000007002,'boid':3000007002,'iscurrentversion':'1','status':'A','issharescheme':true}]}}");
        List<Long> ids = Arrays.asList(3000007001L, 3000007002L);

        // Returns 1 for the two ids, one of which was already shared.
        assertEquals(1, ApproveSettingHelper.setHasShareScheme(ids));

        assertTrue(Store.get().findById("hsas_approvebilltpl", 3000007001L).getBoolean("issharescheme"));
        assertNotNull(Store.get().findById("hsas_approvebilltpl", 3000007001L).getDate("modifytime"));
        // Besides the flag and modify time on 3000007001, sharing it creates one more row with the
        // same boid and a new id, also marked shared.
        List<DynamicObject> versions = Store.get().all("hsas_approvebilltpl").stream()
            .filter(r -> r.getLong("boid") == 3000007001L && r.getLong("id") != 3000007001L).collect(Collectors.toList());
        assertEquals(1, versions.size());
        assertTrue(versions.get(0).getBoolean("issharescheme"));

        // Two identical calls return different counts, so the result depends on the state the
        // previous call left; after both, 3000007002 is no longer shared.
        assertEquals(0, ApproveSettingHelper.setShareScheme(ids));
        assertEquals(2, ApproveSettingHelper.setShareScheme(ids));
        assertTrue(!Store.get().findById("hsas_approvebilltpl", 3000007002L).getBoolean("issharescheme"));
    }

    @Test
    void theDesignerOffersUsableItemsDefaultColumnsAndMovesRows() {
        seed("{'store':{" + TASK + "}}");

        // The field map for org 100000 is keyed by display name, with values joining a type prefix
        // and the item key. Disabled Old is left out, leaving four entries.
        Map<String, String> fields = ApproveSettingHelper.setFieldMap(100000L);
        ApproveSettingDTO dto = new ApproveSettingDTO();
        ApproveSettingHelper.setDefaultApproveSettingView(dto);

        assertEquals("num-item_3000001102", fields.get("Hours"));
        assertEquals(null, fields.get("Old"));
        assertEquals(4, fields.size());
        // The default view has three rows, and only the first selects a field, the employee
        // number; the other two are blank.
        assertEquals("salaryfile.employee.empnumber,,", dto.getApproveSettingViewDTOList().stream()
            .map(v -> v.getSelectfield()).collect(Collectors.joining(",")));

        // Rows go into the defaultruleentity collection of a fresh, unsaved template object, so
        // nothing is written to the store.
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_approvebilltpl").generateEmptyDynamicObject().getDynamicObjectCollection("defaultruleentity");
        for (String name : new String[] {"A", "B", "C", "D"}) {
            rows.addNew().set("defaultschemename", name);
        }
        // Moving rows 0 and 2 down among four turns A,B,C,D into B,D,A,C; setColumnInfo reorders
        // the collection in place by the index array.
        ApproveSettingHelper.setColumnInfo("hsas_approvebilltpl", rows, "defaultruleentity", new CalSchemeViewHelper().moveIndexDown(new int[] {0, 2}, 4));
        assertEquals("B,D,A,C", rows.stream().map(r -> r.getString("defaultschemename")).collect(Collectors.joining(",")));
        // Moving row 3 (C) up among B,D,A,C brings it to the front: C,B,D,A.
        ApproveSettingHelper.setColumnInfo("hsas_approvebilltpl", rows, "defaultruleentity", new CalSchemeViewHelper().moveIndexUp(new int[] {3}, 4));
        assertEquals("C,B,D,A", rows.stream().map(r -> r.getString("defaultschemename")).collect(Collectors.joining(",")));
    }

    @Test
    void storedSpecialRuleConditionsAreWrittenAsTextInTheQueryEntitiesFieldNames() {
        // The same three rows serve both entities with different field names, and the third has an
        // unknown compare type. Single quotes become backslash-escaped double quotes so the JSON
        // stays a string value inside the single-quoted seed.
        String rows = ("{'filterRow':[{'fieldName':'%s','compareType':'in','value':[{'value':'A'}],'logic':'0','leftBracket':'(','rightBracket':')'},"
            + "{'fieldName':'%s','compareType':'is not null','logic':'1','leftBracket':''},{'fieldName':'%s','compareType':'unknown'}]}").replace("'", "\\\"");
        seed("{'store':{'hsas_approvebilltpl':[{'id':3000007001,'specialentryentity':[{'condition':'"
            + String.format(rows, "caltask.payrollgroup.name", "caltask.org.name", "caltask.org.name") + "'}]}],"
            + "'hsas_payaccountcfg':[{'id':3000001501,'specialentryentity':[{'rulecontent':'"
            + String.format(rows, "payrollgroup.name", "isescrowstaff", "org.name") + "'}]}]}}");
        DynamicObjectCollection specials = Store.get().findById("hsas_approvebilltpl", 3000007001L).getDynamicObjectCollection("specialentryentity");
        String payRule = Store.get().findById("hsas_payaccountcfg", 3000001501L).getDynamicObjectCollection("specialentryentity").get(0).getString("rulecontent");

        // initSpecialEntity writes conditiontxt onto each special row using the template's field
        // labels. The payment setting's rule goes through getConditionTxt with the label map from
        // getPaySalaryAccountSpRuleMap.
        ApproveSettingHelper.initSpecialEntity(new FormView(new FormShowParameter(), null), specials);
        String payText = ApproveSettingHelper.getConditionTxt(SerializationUtils.fromJsonString(payRule, FilterCondition.class).getFilterRow(),
            ApproveSettingHelper.getPaySalaryAccountSpRuleMap());

        // Only the first two rows appear, so the unknown compare type is skipped. Brackets wrap
        // the first row, values sit in angle brackets, and each written row is followed by the
        // word for its logic code, the last one included.
        assertEquals(" ( [薪资核算组] 等于其中之一 <A> ) 并且 [算发薪管理组织] 不为空 或者", specials.get(0).getString("conditiontxt"));
        assertEquals(" ( [薪资核算组] 等于其中之一 <A> ) 并且 [代管人员] 不为空 或者", payText);
    }

    /**
     * Builds one filter row, wrapping each value in a FilterValue in the order given.
     */
    private static SimpleFilterRow row(String field, String compare, String logic, String left, String right, Object... values) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compare);
        row.setLogic(logic);
        row.setLeftBracket(left);
        row.setRightBracket(right);
        row.setValue(Arrays.stream(values).map(FilterValue::new).collect(Collectors.toList()));
        return row;
    }

    @Test
    void specialRuleConditionsAreWrittenAsText() {
        Map<String, String> names = new HashMap<>();
        names.put("name", "Name");
        names.put("age", "Age");

        // The rows are values 1 and 5 under between, a and b under in, and c under an unknown
        // compare type; names maps field keys to the labels shown in square brackets.
        String text = ApproveSettingHelper.getConditionTxt(Arrays.asList(row("name", "between", "0", "(", ")", 1, 5),
            row("age", "in", "1", "", "", "a", "b"), row("age", "unknown", "0", "", "", "c")), names);

        // between is kept as written, with its two values joined by "~", and in joins its values
        // with "、". The unknown row is left out, and logic "0" and "1" follow their rows as in the
        // stored-rule test.
        assertEquals(" ( [Name] between <1~5> ) 并且 [Age] 等于其中之一 <a、b> 或者", text);
    }
}
