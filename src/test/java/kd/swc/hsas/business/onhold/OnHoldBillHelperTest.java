/*
 * Checks the on-hold bill helper, which reads the settings the on-hold page keeps in the
 * personinfo_appcache application cache. These sit under the page id and then the employee id, as
 * one list of salary file rows and one of calculation person rows. Saving turns each row into an
 * hsas_onholdbill with status 0, writes the bill id back into the cached row and leaves the
 * calculation person untouched. Submitting gives a bill status 2 and puts the person, its pay
 * details and its allot details on hold, writes a hold record and shows a result summary; the
 * tests call Threads.awaitIdle before checking. Release by date and abandoning pay details are
 * covered separately.
 */
package kd.swc.hsas.business.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Threads;
import kd.bos.stub.form.DataModel;
import kd.bos.stub.form.FormView;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

class OnHoldBillHelperTest extends StandInTest {

    /**
     * The cache key under which the employee's rows are kept, as a string.
     */
    private static final String EMP = "3000007001";

    /** Task 1 runs in March 2026; calc person 1 is unpaid with a pay and an allot detail, calc person 2 is paid. */
    private static void seedData() {
        // The pay detail links to calc person 3000001001 through calpersonid, and the allot detail
        // through caltableid. Both start at onholdstatus 1, while both persons have a blank
        // status.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000002001,'startdate':'2026-03-01','enddate':'2026-03-31'}],"
                + "'hsas_calperson':[{'id':3000001001,'caltask':3000002001,'salaryfile':3000003001,'paystatus':'1','onholdstatus':' ','calresultid':3000004001},"
                + "{'id':3000001002,'caltask':3000002001,'salaryfile':3000003002,'paystatus':'4','onholdstatus':' ','calresultid':3000004002}],"
                + "'hsas_paydetail':[{'id':3000005001,'calpersonid':3000001001,'caltableid':3000004001,'onholdstatus':'1'}],"
                + "'pcs_allotdetail':[{'id':3000006001,'caltableid':3000001001,'onholdstatus':'1'}]}}");
    }

    private static JSONObject calRow(long calPersonId, long fileId, int index) {
        // One cached calculation row for task 3000002001 in March 2026. caltableonholdstatus true
        // asks for a hold, and caltableIsPass starts false.
        return JSON.parseObject("{'caltable':'" + calPersonId + "','employee':'" + EMP + "','salaryfile':'" + fileId
                + "','caltask':'3000002001','caltableonholdstatus':true,'caltableonholdreason':'0',"
                + "'caltableStartdate':'2026-03-01','caltableEnddate':'2026-03-31','caltableStatus':'00','caltableIsPass':false,"
                + "'caltableIndex':" + index + ",'caltableSalaryfileNumber':'F" + index + "','caltablecalamount':'5000.00'}");
    }

    /**
     * One cached salary file row asking for a hold from startDate. salaryisallowcal true ends up
     * as isallowcal on the hold file.
     */
    private static JSONObject fileRow(long fileId, String startDate) {
        return JSON.parseObject("{'salaryfile':'" + fileId + "','employee':'" + EMP + "','salaryonholdstatus':true,"
                + "'salaryonholdreason':'0','salaryonholdstartdate':'" + startDate + "','salaryisallowcal':true,"
                + "'salaryNumber':'F9','salaryIsPass':false,'salaryIndex':1,'salaryfileStatus':'00'}");
    }

    /**
     * Puts the rows under EMP in the cache entry keyed by a fresh page's id, which is where the
     * helper reads them.
     */
    private static FormView pageWith(List<JSONObject> fileRows, List<JSONObject> calRows) {
        JSONObject node = new JSONObject();
        node.put("salaryfileList", fileRows);
        node.put("caltableList", calRows);
        JSONObject cache = new JSONObject();
        cache.put(EMP, node);
        FormView view = new FormView(new FormShowParameter(), new DataModel("hsas_onholdbill"));
        SWCAppCache.get("personinfo_appcache").put(view.getPageId(), cache);
        return view;
    }

    /**
     * Reads the node back so that tests see what the helper wrote into the cached rows.
     */
    private static JSONObject cachedNode(FormView view) {
        return ((JSONObject) SWCAppCache.get("personinfo_appcache").get(view.getPageId(), JSONObject.class))
                .getJSONObject(EMP);
    }

    /**
     * Sorted by caltableid, so a bill made from a salary file row (caltableid 0) comes before one
     * made from a calculation row.
     */
    private static DynamicObject[] bills() {
        return new SWCDataServiceHelper("hsas_onholdbill").query("id,status,caltableid,salaryfile,caltask,startdate",
                new QFilter[0], "caltableid asc");
    }

    private static String status(String entity, long id) {
        // Reads onholdstatus of one record by id.
        return new SWCDataServiceHelper(entity).queryOne("onholdstatus", id).getString("onholdstatus");
    }

    @Test
    void savingTheCachedSettingsMakesDraftBillsAndSavingAgainUpdatesThem() {
        seedData();
        FormView view = pageWith(Collections.singletonList(fileRow(3000003009L, "2026-04-01")),
                Collections.singletonList(calRow(3000001001L, 3000003001L, 1)));

        OnHoldBillHelper.saveOrSubmitOnHoldInfo(view, Collections.singletonList(EMP), true);
        // Saving twice still leaves two bills, one per row, so the second save updates the bills
        // made by the first.
        OnHoldBillHelper.saveOrSubmitOnHoldInfo(view, Collections.singletonList(EMP), true);

        DynamicObject[] bills = bills();
        assertEquals(2, bills.length);
        assertEquals(0L, bills[0].getLong("caltableid"));
        assertEquals(3000003009L, bills[0].getLong("salaryfile.id"));
        assertEquals(3000001001L, bills[1].getLong("caltableid"));
        assertEquals(3000002001L, bills[1].getLong("caltask.id"));
        assertEquals("0", bills[1].getString("status"));
        JSONObject calCached = cachedNode(view).getJSONArray("caltableList").getJSONObject(0);
        // The calculation row now holds the id of its bill and is marked as passed.
        assertEquals(bills[1].getLong("id"), calCached.getLong("onholdid"));
        assertEquals(Boolean.TRUE, calCached.getBoolean("caltableIsPass"));
        // Saving alone leaves the calc person with its blank status.
        assertEquals(" ", status("hsas_calperson", 3000001001L));
        // Each save shows its own success notification.
        assertEquals(Arrays.asList("success: 保存成功", "success: 保存成功"), view.getNotifications());
    }

    @Test
    void submitHoldsTheTaskLevelPersonWithItsPayAndAllotDetailsAndRefusesThePaidOne() throws Exception {
        seedData();
        FormView view = pageWith(Collections.emptyList(),
                Arrays.asList(calRow(3000001001L, 3000003001L, 1), calRow(3000001002L, 3000003002L, 2)));

        OnHoldBillHelper.saveOrSubmitOnHoldInfo(view, Collections.singletonList(EMP), false);
        // Part of the submit runs on other threads, so the test waits for them before reading.
        Threads.awaitIdle();

        DynamicObject[] bills = bills();
        // Only the first person's row produces a bill, and the paid person is refused.
        assertEquals(1, bills.length);
        assertEquals("2", bills[0].getString("status"));
        // Hold status 2 spreads from the person to its pay detail and its allot detail.
        assertEquals("2", status("hsas_calperson", 3000001001L));
        assertEquals("2", status("hsas_paydetail", 3000005001L));
        assertEquals("2", status("pcs_allotdetail", 3000006001L));
        DynamicObject rcd = new SWCDataServiceHelper("hsas_calpersononholdrcd").queryOne("calpersonid,afterstatus,onholdtype",
                new QFilter[0]);
        // One hold record is written for the held person, with onholdtype 2.
        assertEquals(3000001001L, rcd.getLong("calpersonid"));
        assertEquals("2", rcd.getString("onholdtype"));
        // The refused row stays unpassed in the cache.
        assertEquals(Boolean.FALSE, cachedNode(view).getJSONArray("caltableList").getJSONObject(1).getBoolean("caltableIsPass"));
        FormShowParameter result = view.getShownForms().get(0);
        assertEquals("hsbp_operationresult", result.getFormId());
        // The summary counts one person and two records, one successful and one failed, and is
        // shown in the hsbp_operationresult form.
        assertEquals("共选择1人(2条停缓发记录)，1条成功，1条失败。", result.getCustomParam("errorMsg"));
    }

    @Test
    void submitOnTheSalaryFileWritesTheOnHoldFileAndClearsTasksEndingBeforeTheHold() throws Exception {
        seedData();
        // Adds a May task with calc person 3000001003 on salary file 3000003001, the same file as
        // the March person.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000002002,'startdate':'2026-05-01','enddate':'2026-05-31'}],"
                + "'hsas_salaryfile':[{'id':3000003001,'number':'F9'}],"
                + "'hsas_calperson':[{'id':3000001003,'caltask':3000002002,'salaryfile':3000003001,'paystatus':'1','onholdstatus':' '}],"
                + "'hsas_paydetail':[{'id':3000005003,'calpersonid':3000001003,'onholdstatus':'1'}]}}");
        // The hold starts on 2026-04-15, after the March task ends and before the May task begins.
        FormView view = pageWith(Collections.singletonList(fileRow(3000003001L, "2026-04-15")), Collections.emptyList());

        OnHoldBillHelper.saveOrSubmitOnHoldInfo(view, Collections.singletonList(EMP), false);
        Threads.awaitIdle();

        DynamicObject file = new SWCDataServiceHelper("hsas_onholdfile").queryOne("status,salaryfile,startdate,isallowcal",
                new QFilter[0]);
        assertEquals(3000003001L, file.getLong("salaryfile.id"));
        // The hold file takes the STATUS_ONHOLD code as its status.
        assertEquals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), file.getString("status"));
        assertTrue(file.getBoolean("isallowcal"));
        // the March task ended before the hold starts, the May task is held
        assertEquals(" ", status("hsas_calperson", 3000001001L));
        assertEquals(" ", status("hsas_paydetail", 3000005001L));
        // Worked dates: the March task ends 2026-03-31 and the May task starts 2026-05-01, against
        // a hold start of 2026-04-15.
        assertEquals("2", status("hsas_calperson", 3000001003L));
        assertEquals("2", status("hsas_paydetail", 3000005003L));
    }

    @Test
    void releaseWithADateBlanksTasksStartingFromItAndReleasesEarlierOnes() throws Exception {
        seedData();
        // Two bills with status 2: one for the March person 3000001001 and one for the May person
        // 3000001003, whose status and pay detail are already 2.
        seed("{'store':{'hsas_onholdbill':[{'id':3000008001,'status':'2','caltableid':3000001001,'salaryfile':3000003001,'caltask':3000002001},"
                + "{'id':3000008002,'status':'2','caltableid':3000001003,'salaryfile':3000003001,'caltask':3000002002}],"
                + "'hsas_calpayrolltask':[{'id':3000002002,'startdate':'2026-05-01','enddate':'2026-05-31'}],"
                + "'hsas_calperson':[{'id':3000001003,'caltask':3000002002,'salaryfile':3000003001,'onholdstatus':'2'}],"
                + "'hsas_paydetail':[{'id':3000005003,'calpersonid':3000001003,'onholdstatus':'2'}]}}");
        // Loads the bills by id in the form that updateOnHoldReleaseStatus takes.
        DynamicObject[] bills = OnHoldBillHelper.queryOnHoldByDataByIdSet(new HashSet<>(Arrays.asList(3000008001L, 3000008002L)));

        // Release date 2026-04-20. The March task started 2026-03-01, before it, so its person and
        // pay detail get status 1. The May task starts 2026-05-01, after it, so its person and pay
        // detail go back to blank.
        OnHoldBillHelper.updateOnHoldReleaseStatus(bills, OnHoldStatusEnum.STATUS_RELEASE.getCode(),
                new SimpleDateFormat("yyyy-MM-dd").parse("2026-04-20"));

        assertEquals("1", status("hsas_calperson", 3000001001L));
        assertEquals("1", status("hsas_paydetail", 3000005001L));
        assertEquals(" ", status("hsas_calperson", 3000001003L));
        assertEquals(" ", status("hsas_paydetail", 3000005003L));
        // The March bill itself also takes status 1.
        assertEquals("1", new SWCDataServiceHelper("hsas_onholdbill").queryOne("status", 3000008001L).getString("status"));
    }

    @Test
    void abandoningPayDetailsMarksThemAbandonedWithTheReasonAndLeavesAbandonedOnesAlone() {
        // Both pay details belong to person 3000001001. One is on hold (2); the other is already
        // at 5 with the reason old.
        seed("{'store':{'hsas_paydetail':[{'id':3000005001,'calpersonid':3000001001,'onholdstatus':'2'},"
                + "{'id':3000005002,'calpersonid':3000001001,'onholdstatus':'5','abandonedres':'old'}]}}");

        // Pay details are selected by calc person id.
        OnHoldBillHelper.updatePayDetailStatus(Collections.singleton(3000001001L), new java.util.Date(), 1L,
                OnHoldStatusEnum.ABANDON.getCode());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject abandoned = helper.queryOne("onholdstatus,abandonedstatus,abandonedres", 3000005001L);
        // The held detail becomes 5, with abandonedstatus true and a non-empty reason.
        assertEquals("5", abandoned.getString("onholdstatus"));
        assertTrue(abandoned.getBoolean("abandonedstatus"));
        assertTrue(!abandoned.getString("abandonedres").isEmpty());
        // The detail already at 5 keeps its reason old.
        assertEquals("old", helper.queryOne("abandonedres", 3000005002L).getString("abandonedres"));
    }
}
