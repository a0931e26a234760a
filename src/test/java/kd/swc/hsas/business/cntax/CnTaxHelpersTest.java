/*
 * Exercises static cntax helpers that form and list code calls, using seeded tax groups,
 * categories, a salary item, a calc rule, a payroll task and employee tax files. Each test calls
 * one helper and checks either its return value or what it wrote to the store. The areas covered
 * are tax-file lookup and the history list parameter, tax categories per task, list sort order,
 * saving tax office records, and the request context an import batch runs under.
 */
package kd.swc.hsas.business.cntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.FormView;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.business.cntax.entity.TaxOfficesEntity;
import kd.swc.hsas.business.cntax.taxdeduct.TaxDeductImportTask;
import kd.swc.hsas.business.cntax.taxemployee.EmployeeTaxCNHelper;

/** The cntax helpers that form and list plugins call. */
class CnTaxHelpersTest extends StandInTest {

    @BeforeEach
    void seedTaxData() {
        // Category 0101 reaches the rule through trdtaxcalcategories, and 0102 through salary item
        // SAL01 in calruleitementry. Employee 501 has an old and a current file in unit 401 and a
        // current one in unit 402; employee 502 has one current file in unit 401.
        seed("{'store':{"
                + "'hsbs_taxgroup':[{'id':3000000801,'number':'1010_S','name':'综合所得'}],"
                + "'hsbs_taxcategory':[{'id':3000000811,'number':'0101','name':'工资','taxgroup':3000000801},"
                + "{'id':3000000812,'number':'0102','name':'劳务','taxgroup':3000000801}],"
                + "'hsbs_salaryitem':[{'id':3000000821,'number':'SAL01','taxcategory':3000000812}],"
                + "'hsas_calrule':[{'id':3000000861,'number':'R01','istrdtaxcal':true,"
                + "'trdtaxcalcategories':[{'fbasedataid':3000000811}],'calruleitementry':[{'salaryitem':3000000821}]}],"
                + "'hsas_calpayrolltask':[{'id':3000000701,'number':'CT01','name':'五月','calrulev':3000000861}],"
                + "'hrpi_employeetaxcn':[{'id':3000000871,'employee':3000000501,'taxunit':3000000401,'iscurrentdata':'0','startdate':'2023-01-01'},"
                + "{'id':3000000872,'employee':3000000501,'taxunit':3000000401,'iscurrentdata':'1','startdate':'2024-01-01'},"
                + "{'id':3000000873,'employee':3000000502,'taxunit':3000000401,'iscurrentdata':'1','startdate':'2024-01-01'},"
                + "{'id':3000000874,'employee':3000000501,'taxunit':3000000402,'iscurrentdata':'1','startdate':'2024-01-01'}]}}");
    }

    @Test
    void employeeTaxFilesAreFoundByEmployeeAndUnitAndTheirHistoryListShowsEveryVersion() {
        // Of employee 501's two files in unit 401, the one with iscurrentdata '1' (3000000872) is
        // returned rather than the older 3000000871. No file pairs employee 502 with unit 402, so
        // the result is null.
        assertEquals(Long.valueOf(3000000872L), EmployeeTaxCNHelper.existedEmployeeTaxCnForEmployeeAndTaxUnit(3000000501L, 3000000401L));
        assertNull(EmployeeTaxCNHelper.existedEmployeeTaxCnForEmployeeAndTaxUnit(3000000502L, 3000000402L));

        ListShowParameter list = EmployeeTaxCNHelper.getEmployeeTaxCNHisListShowParameter(Arrays.asList(3000000872L, 3000000873L));

        assertEquals("hsas_employeetaxcnhislist", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        assertEquals("true", list.getCustomParam("isShowHistory"));
        // Loads rows with the list's own filter to see exactly what the history list would show.
        DynamicObject[] shown = Store.get().load("hrpi_employeetaxcn", "id",
                new QFilter[] {list.getListFilterParameter().getFilter()}, "id asc", 0, -1);
        // Given current files 872 and 873, the filter also brings in 871, the earlier version of
        // 872. It leaves out 874, which belongs to unit 402.
        assertEquals(Arrays.asList(3000000871L, 3000000872L, 3000000873L),
                Arrays.asList(shown[0].getLong("id"), shown[1].getLong("id"), shown[2].getLong("id")));
    }

    @Test
    void theTaxCategoriesOfATaskComeFromThePageCacheOrElseFromItsRuleByScene() {
        CalPayRollTaskEntity task = PayRollTaskTaxHelper.loadTaxTaskEntity(3000000701L);

        // Scene "3" yields 811, the category listed on the rule, while scene "2" yields 812, the
        // category of the rule's salary item.
        assertEquals(Collections.singleton(3000000811L), PayRollTaskTaxHelper.collectTaxCategoryIds(task, "3", null));
        assertEquals(Collections.singleton(3000000812L), PayRollTaskTaxHelper.collectTaxCategoryIds(task, "2", null));
        FormView view = new FormView(null, null);
        // A Base64-serialized set under "taxCategoryIds" in the view's page cache is returned
        // instead of the rule's category for the same scene.
        view.getPageCache().put("taxCategoryIds", SerializationUtils.serializeToBase64(new HashSet<>(Arrays.asList(7L, 8L))));
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), PayRollTaskTaxHelper.collectTaxCategoryIds(task, "3", view));
        // Id 0 loads no task and yields null.
        assertNull(PayRollTaskTaxHelper.loadTaxTaskEntity(0L));
    }

    @Test
    void theListIsOrderedByTheUsersOrderOrElseByItsSortableColumns() {
        FormView view = new FormView(null, null);
        BillList billList = new BillList();
        ListGridView grid = new ListGridView();
        view.addControl(billList.getListGridViewKey(), grid);
        // One column of each case: sortable descending, an operation column, one marked
        // "NotOrder", and sortable ascending.
        grid.getItems().add(column("belongperiod", "desc"));
        grid.getItems().add(new ListOperationColumn());
        grid.getItems().add(column("remark", "NotOrder"));
        grid.getItems().add(column("employee.number", "asc"));

        // With no order on the list, the order comes from the grid columns, in column order and
        // comma-joined. The operation column and the "NotOrder" column are skipped.
        assertEquals("belongperiod desc,employee.number asc", TaxDeclareDataHelper.getBillListOrderBy(view, billList));
        // Once the list's general filter parameter carries an order, that string is returned
        // unchanged instead.
        billList.generalFilterParameter().setOrderBy("id asc");
        assertEquals("id asc", TaxDeclareDataHelper.getBillListOrderBy(view, billList));
    }

    /**
     * Builds a grid column that reports only a field key and a sort order, captured from the
     * arguments by the local class.
     */
    private static Control column(String key, String order) {
        class Column extends Control implements IListColumn {
            @Override
            public String getListFieldKey() {
                return key;
            }

            @Override
            public String getOrder() {
                return order;
            }
        }
        return new Column();
    }

    @Test
    void taxOfficeRecordsAreSavedWithTheCurrentUser() {
        TaxOfficesEntity office = new TaxOfficesEntity();
        office.setOfficesname("海淀税务所");
        office.setRegistnumber("10111010800000000009");

        // The entity sets no creator, yet the saved row carries the current user's id.
        TaxOfficesHelper.saveTaxOfficesRecord(Collections.singletonList(office));

        List<DynamicObject> saved = Store.get().all("hbss_taxoffices");
        assertEquals(1, saved.size());
        assertEquals("10111010800000000009", saved.get(0).getString("registnumber"));
        assertEquals(RequestContext.get().getCurrUserId(), saved.get(0).getLong("creator"));
    }

    @Test
    void aTaxDeductImportBatchRunsInTheSubmittersContext() throws Exception {
        // A copy of the current context is what the task receives to apply on its worker thread.
        RequestContext submitter = RequestContext.get().copy();
        TaxDeductImportTask task = new TaxDeductImportTask(new CountDownLatch(1), Collections.emptyList(),
                Collections.emptyList(), 0, submitter, "trace-1");

        // Runs the task on a new thread and compares that thread's trace id after call() with the
        // submitter's. A match shows the task installed the submitter's context there, and maps to
        // 1.
        long userInWorker = Executors.newSingleThreadExecutor().submit(() -> {
            task.call();
            return RequestContext.get().getTraceId();
        }).get().equals(submitter.getTraceId()) ? 1 : 0;

        assertEquals(1, userInWorker);
    }
}
