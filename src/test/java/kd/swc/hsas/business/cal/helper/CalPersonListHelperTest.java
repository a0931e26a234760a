/*
 * Checks CalPersonListHelper, which serves the calculation-person list of one payroll task. Each
 * test seeds a task with two persons, a person of another task, and salary files of the task's
 * payroll group. Most tests open a list view whose payrolltaskdataid param names the task. The
 * helpers resolve permitted person ids and join the task, filter panel, list and selection into
 * query filters. They also start or resume a refresh against the group's salary files through an
 * app cache, open progress forms, store the person count and report delete results.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalPersonListHelperTest extends StandInTest {

    private static final long TASK = 3000001001L;

    private static final long P1 = 3000002001L;

    private static final long P2 = 3000002002L;

    private static final long P3 = 3000002003L;

    /**
     * Task T1 (group 3000001501, January 2026) with persons P1 (file 3000003001, taken by the list)
     * and P2 (file 3000003002, no longer taken); P3 is of another task; file 3000003003 is new.
     */
    @BeforeEach
    void seedTask() {
        // Version fields shared by the two salary-file version rows, in effect from 2025 onward.
        String v = "'iscurrentversion':'0','paystatus':'1','datastatus':'1','bsed':'2025-01-01','bsled':'2999-12-31'";
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001001,'name':'T1','payrollgroup':3000001501,"
                + "'startdate':'2026-01-01','enddate':'2026-01-31','calpersoncount':0}],"
                + "'hsas_calperson':[{'id':3000002001,'caltask':3000001001,'name':'张三','calstatus':'1','salaryfile':3000003001},"
                + "{'id':3000002002,'caltask':3000001001,'name':'李四','calstatus':'3','salaryfile':3000003002},"
                + "{'id':3000002003,'caltask':3000001002,'name':'张五','calstatus':'1'}],"
                + "'hsas_salaryfile':[{'id':3000003001,'payrollgroup':3000001501,'status':'C','iscurrentversion':'1'},"
                + "{'id':3000003011,'boid':3000003001," + v + "},"
                + "{'id':3000003003,'payrollgroup':3000001501,'status':'C','iscurrentversion':'1'},"
                + "{'id':3000003031,'boid':3000003003," + v + "}]}}");
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Runs the built filters against hsas_calperson, so the tests compare resulting ids rather
     * than filter text.
     */
    private static Set<Long> personIds(QFilter[] filters) {
        return new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id", filters).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Builds one cached filter row from field names, an optional compare operator and the values;
     * Compare is omitted when null, as for the fast filter.
     */
    private static LinkedHashMap<String, List<Object>> row(List<Object> fields, String compare, Object... values) {
        LinkedHashMap<String, List<Object>> row = new LinkedHashMap<>();
        row.put("FieldName", fields);
        if (compare != null) {
            row.put("Compare", Collections.<Object>singletonList(compare));
        }
        row.put("Value", Arrays.asList(values));
        return row;
    }

    private static FormView listView() {
        FormShowParameter show = new FormShowParameter();
        show.setCustomParam("payrolltaskdataid", TASK);
        FormView view = new FormView(show, null);
        view.addControl("billlistap", new BillList());
        return view;
    }

    @Test
    void permittedIdsAreTheExistingOnesGivenElseTheTasksNarrowedByExtraFilters() {
        // Given ids are kept only if they exist, whatever task they belong to, so P3 stays and
        // 3000002999 is dropped.
        assertEquals(ids(P1, P3), CalPersonListHelper.getFitDataRuleIds(1L, "hsas", "hsas_calperson", "perm",
                Arrays.asList(P1, P3, 3000002999L)));
        // With null ids the task's own persons are returned. A non-empty array replaces that set,
        // here with P3 of another task. An empty array falls back to the task and applies the
        // extra filters, leaving only P1 with calstatus 1.
        assertEquals(ids(P1, P2), CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(1L, "hsas", "perm", null, TASK));
        assertEquals(ids(P3), CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(1L, "hsas", "perm",
                new Object[] {P3}, TASK));
        assertEquals(ids(P1), CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(1L, "hsas", "perm",
                new Object[0], TASK, new QFilter[] {new QFilter("calstatus", "=", "1")}));
    }

    @Test
    void listFiltersJoinTheTaskThePanelTheListAndTheSelection() {
        FormView view = listView();
        FilterContainer panel = new FilterContainer();
        view.addControl("filtercontainerap", panel);
        List<Map<String, List<Object>>> fast = new ArrayList<>();
        // The fast filter searches name and filenumber for one value; its match keeps P1 and
        // excludes P2.
        fast.add(row(Arrays.<Object>asList("name", "filenumber"), null, "张"));
        panel.getCachedFilterValues().setFilterValues("fastfilter", fast);
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        custom.add(row(Collections.<Object>singletonList("calstatus"), "in", "1", "3"));
        // A custom row with no values adds no condition, while calstatus in 1 and 3 keeps both
        // task persons.
        custom.add(row(Collections.<Object>singletonList("name"), "="));
        panel.getCachedFilterValues().setFilterValues("customfilter", custom);
        BillList list = view.getControl("billlistap");
        list.generalFilterParameter().getQFilters().add(new QFilter("calstatus", "!=", "9"));

        assertEquals(ids(P1), personIds(CalPersonListHelper.buildCalPersonQueryFilters(view, TASK, null, "perm", "hsas")));
        // Selected ids are joined with the other filters rather than replacing them. P2 was
        // already excluded by the fast filter, so nothing is found.
        assertEquals(ids(), personIds(CalPersonListHelper.buildCalPersonQueryFilters(view, TASK, new long[] {P2}, "perm", "hsas")));
    }

    @Test
    void refreshStartsTheHrComparisonOnceAndReusesARunningRefresh() {
        FormView view = listView();

        // With no refresh cached, the comparison runs. File 3000003003 in the group has no person,
        // so its version 3000003031 is to be added. P2's file 3000003002 has no salary file in the
        // group, so it is to be deleted.
        CalPersonListHelper.showGetRefreshProgress("1", view);

        FormShowParameter form = view.getShownForms().get(0);
        assertEquals("hsas_calgetrefreshprog", form.getFormId());
        assertEquals("T1", form.getCustomParam("calTaskName"));
        assertNull(form.getCustomParam("isHasTask"));
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        // The progress is held in the app cache under a key derived from the task id.
        String key = CalPersonHelper.getRefreshPersonProgresKey(TASK);
        CalPersonRefreshProgressInfo progress = cache.get(key, CalPersonRefreshProgressInfo.class);
        assertEquals(ids(3000003031L), progress.getAddIds());
        assertEquals(ids(3000003002L), progress.getDelIds());

        // Marking the cached progress as running at 50 with a start date makes the next call
        // resume it.
        progress.setProgress(50);
        progress.setStartDate(new Date());
        cache.put(key, progress);
        CalPersonListHelper.showGetRefreshProgress("1", view);

        // The second form opens with isHasTask TRUE and the cached progress still at 50, so no new
        // comparison replaced it.
        assertEquals(Boolean.TRUE, view.getShownForms().get(1).getCustomParam("isHasTask"));
        assertEquals(50, cache.get(key, CalPersonRefreshProgressInfo.class).getProgress());
    }

    @Test
    void addingOpensTheAddProgressOfTheTask() {
        FormView view = listView();

        // The boolean reaches the form as isHasTask, beside the task id taken from the view.
        CalPersonListHelper.showGetAddProgress(view, true);

        FormShowParameter form = view.getShownForms().get(0);
        assertEquals("hsas_getaddperprogress", form.getFormId());
        assertEquals(TASK, form.getCustomParam("payrolltaskdataid"));
        assertEquals(Boolean.TRUE, form.getCustomParam("isHasTask"));
    }

    @Test
    void afterDeletingTheCountIsStoredAndTheResultShown() {
        // The stored count is the task's person rows, 2; P3 of the other task is not counted.
        CalPersonListHelper.updatePersonCount(TASK);
        assertEquals(2, Store.get().findById("hsas_calpayrolltask", TASK).getInt("calpersoncount"));

        FormView some = listView();
        // With more than one person, the list is refreshed and the errors go to a form. Its
        // errorMsg gives the total, the succeeded count (total minus errors) and the failed count,
        // so 3 with one error gives 2 and 1.
        CalPersonListHelper.showDelResult(3, Collections.singletonList("李四：已计算"), some);
        assertEquals(Collections.singletonList("refresh"), some.getInvokedOperations());
        assertEquals("共3人，删除成功2人，失败1人。", some.getShownForms().get(0).getCustomParam("errorMsg"));
        FormView one = listView();
        // With one person the error text is shown as an error notification; with no errors a
        // success notification appears instead.
        CalPersonListHelper.showDelResult(1, Collections.singletonList("李四：已计算"), one);
        assertEquals("error: 李四：已计算", one.getNotifications().get(0));
        FormView none = listView();
        CalPersonListHelper.showDelResult(2, Collections.<String>emptyList(), none);
        assertEquals("success: 删除成功。", none.getNotifications().get(0));
    }

    @Test
    void hrExtensionFieldsAddKeepAndDeleteCalListFieldConfigs() {
        // nickname and joindate already have configs under the hrpi_pernontsprop object.
        seed("{'store':{'hsbs_perruleobj':[{'id':3000004001,'number':'hrpi_pernontsprop'}],"
                + "'hsbs_callistfieldcfg':[{'id':3000004101,'number':'nickname','field':'employee.nickname','perruleobj':3000004001},"
                + "{'id':3000004102,'number':'joindate','field':'employee.joindate','perruleobj':3000004001}]}}");
        Map<String, Object> param = new HashMap<>();
        param.put("bizEntityNumber", "hrpi_pernontsprop");
        param.put("data", Arrays.asList(field("nickname", "TextField", false), field("joindate", "DateField", true),
                field("dept", "BasedataField", false), field("mgr", "BasedataPropField", false),
                field("nofield", "TextField", false)));

        // nickname is kept, and joindate, marked delete, loses its config. dept, a BasedataField,
        // gets a new config. mgr and nofield yield no config.
        Map<String, Object> result = CalPersonListHelper.syncRelExtProp(param);

        assertEquals(Boolean.TRUE, result.get("success"));
        // The ids of the resulting configs come back under data.presetDataMap, keyed by entity,
        // with kept ones before created ones.
        List<Long> ids = (List<Long>) ((Map<String, Object>) ((Map<String, Object>) result.get("data"))
                .get("presetDataMap")).get("hsbs_callistfieldcfg");
        assertEquals(3000004101L, (long) ids.get(0));
        assertNull(Store.get().findById("hsbs_callistfieldcfg", 3000004102L));
        DynamicObject dept = Store.get().findById("hsbs_callistfieldcfg", ids.get(1));
        // A base-data field points at its name field, with type dynamicobject and index 3.
        assertEquals("employee.dept.name", dept.getString("field"));
        assertEquals("dynamicobject", dept.getString("type"));
        assertEquals(3, dept.getInt("index"));
        assertEquals(2, ids.size());
    }

    private static Map<String, Object> field(String number, String type, boolean delete) {
        Map<String, Object> field = new HashMap<>();
        field.put("number", number);
        field.put("type", type);
        field.put("delete", delete);
        return field;
    }
}
