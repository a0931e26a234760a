/*
 * Checks the page-side parts of account changes on a FormView: generateBankAccountModifyBill
 * builds bills from grid rows grouped first by change way and then by an auditor key,
 * queryValidPkIdList filters detail ids through a filter event, the notice template can be
 * removed, and SetCommonViewProperties opens F7 popups and colours a row. Before each test the
 * store gets the API test's people and cards plus details 3000000401 to 3000000403 unpaid and
 * 3000000404 at paystate 5.
 */
package kd.swc.hsas.business.modifybankaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.ClientViewProxy;
import kd.bos.stub.form.FormView;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEventArgs;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.business.modifybankaccount.view.SetCommonViewProperties;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Bank account change bills made from the rows chosen on the pay-detail page, and the page's lookups. */
class BankAccountModifyFormTest extends StandInTest {

    /**
     * Each test gets a fresh view, whose page cache, shown forms and client calls the asserts read
     * back.
     */
    private final FormView view = new FormView(null, null);

    @BeforeEach
    void seedDetails() {
        BankAccountModifyApiTest.seedPeopleAndCards();
        seed("{'store':{'hsas_paydetail':[" + BankAccountModifyApiTest.detail(3000000401L, "") + ","
                + BankAccountModifyApiTest.detail(3000000402L, "") + "," + BankAccountModifyApiTest.detail(3000000403L, "")
                + "," + BankAccountModifyApiTest.detail(3000000404L, ",'paystate':'5'") + "]}}");
    }

    /** A row of the change grid: a pay detail, its change way and the user who handles it. */
    private static DynamicObject row(long payDetailId, String way, long auditor) {
        // The row is built from the bill's entry metadata, and auditor is stored as a user record
        // from the store rather than an id.
        DynamicObject row = new SWCDataServiceHelper("hsas_acctmodifybill").generateEmptyEntryDynamicObject("entryentity");
        row.set("paydetail", payDetailId);
        row.set("salaryfilehis", 3000000201L);
        row.set("acctmodifyreason", 3000000501L);
        row.set("acctmodifyway", way);
        row.set("auditor", Store.get().findById("bos_user", auditor));
        row.set("receivername", "Li");
        row.set("bankaccount", "6222");
        return row;
    }

    @Test
    void billsAreSubmittedOrAppliedByTheirGroup() {
        IPageCache pageCache = view.getPageCache();
        // The page cache keeps the card chosen on the page under last plus the detail id; only
        // 3000000403 has one, version 3000001212.
        pageCache.put("last3000000403", "{'perbankcard':3000001212}");
        Map<String, Map<String, List<DynamicObject>>> groups = new LinkedHashMap<>();
        Map<String, List<DynamicObject>> submitted = new HashMap<>();
        // Way 2 rows are grouped under their auditor's id, both under 3000000901.
        submitted.put("3000000901", Arrays.asList(row(3000000401L, "2", 3000000901L), row(3000000402L, "2", 3000000901L)));
        groups.put("2", submitted);
        Map<String, List<DynamicObject>> applied = new HashMap<>();
        // Way 3 rows go under key 1; 3000000404 has no cached card.
        applied.put("1", Arrays.asList(row(3000000403L, "3", 1L), row(3000000404L, "3", 1L)));
        groups.put("3", applied);

        assertNull(BankAccountModifyHelper.generateBankAccountModifyBill(groups, pageCache));

        // Ordering by billstatus puts the submitted B bill before the applied C bill.
        DynamicObject[] bills = new SWCDataServiceHelper("hsas_acctmodifybill").query("id,billstatus,entryentity.paydetail",
                null, "billstatus");
        assertEquals("B", bills[0].getString("billstatus"));
        assertEquals(2, bills[0].getDynamicObjectCollection("entryentity").size());
        assertEquals("C", bills[1].getString("billstatus"));
        // the row without a card chosen on the page (3000000404) is left out
        assertEquals(1, bills[1].getDynamicObjectCollection("entryentity").size());
        // Only the applied row's detail is abandoned; the skipped 3000000404 stays as it was.
        assertTrue(Store.get().findById("hsas_paydetail", 3000000403L).getBoolean("abandonedstatus"));
        assertFalse(Store.get().findById("hsas_paydetail", 3000000404L).getBoolean("abandonedstatus"));
        // one notice per employee, auditor and account: the two submitted rows share one
        assertEquals(2, Store.get().all("msg_message").size());
    }

    @Test
    void eligibilityFollowsTheFilterEvent() {
        // 3000000405 is already tied to a bill at status B and 3000000406 is abandoned; neither is
        // expected to pass either filter.
        seed("{'store':{'hsas_acctmodifybill':[{'id':3000000951,'billstatus':'B'}],"
                + "'hsas_paydetail':[" + BankAccountModifyApiTest.detail(3000000405L, ",'acctmodifybill':3000000951") + ","
                + BankAccountModifyApiTest.detail(3000000406L, ",'abandonedstatus':true") + "]}}");
        HashSet<Long> ids = new HashSet<>(Arrays.asList(3000000401L, 3000000404L, 3000000405L, 3000000406L));

        BankAccountModifyFilterEventArgs event = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        // Of the four ids only 3000000401 passes by default; 3000000404 at paystate 5 is held back
        // until the event allows failed payments.
        assertEquals(Arrays.asList(3000000401L), ids(BankAccountModifyHelper.queryValidPkIdList(ids, event)));

        // a failed payment may be changed when the event lets it
        event = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        event.setPayFailEffect(true);
        assertEquals(Arrays.asList(3000000401L, 3000000404L), ids(BankAccountModifyHelper.queryValidPkIdList(ids, event)));
    }

    /**
     * Sorting makes the result independent of the order the query returns rows in.
     */
    private static List<Long> ids(DynamicObject[] rows) {
        Long[] ids = Arrays.stream(rows).map(row -> row.getLong("id")).sorted().toArray(Long[]::new);
        return Arrays.asList(ids);
    }

    @Test
    void noticesStopWhenTheUserRemovesTheTemplate() {
        // The seed holds a single template, created by user 1.
        assertEquals(1, BankAccountModifyHelper.queryMsgTmplCount());
        BankAccountModifyHelper.deleteNoticeMsgTmpl();
        assertEquals(0, BankAccountModifyHelper.queryMsgTmplCount());

        Map<String, List<DynamicObject>> submitted = new HashMap<>();
        submitted.put("3000000901", Arrays.asList(row(3000000401L, "2", 3000000901L)));
        Map<String, Map<String, List<DynamicObject>>> groups = new HashMap<>();
        groups.put("2", submitted);
        // The bill path still runs, but with no template left no message is written.
        BankAccountModifyHelper.generateBankAccountModifyBill(groups, view.getPageCache());
        assertTrue(Store.get().all("msg_message").isEmpty());
    }

    @Test
    void popupsOfThePageAndAChangedRowColoured() {
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        // Binding the plugin to the view is what makes popups appear in the view's shown forms.
        plugin.setView(view);
        SetCommonViewProperties page = new SetCommonViewProperties() {
        };

        page.openPopupListOfF7Name(plugin, "hsbs_perbankcard_f7add");
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("hsbs_perbankcard_f7add", shown.getBillFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("hsbs_perbankcard_f7add", shown.getCloseCallBack().getActionId());
        // Running the popup list's own filters as a query lists both seeded cards of the employee,
        // the current records 3000001201 and 3000001202 rather than their versions.
        List<DynamicObject> listed = Arrays.asList(new SWCDataServiceHelper("hsbs_perbankcard").query("id",
                shown.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0])));
        assertEquals(Arrays.asList(3000001201L, 3000001202L), ids(listed.toArray(new DynamicObject[0])));

        // a popup opened for a callback is noted in the page cache under its form and this page
        page.openPopupOfF7Name("hsas_acctmodifymsg", plugin, null, true);
        assertEquals(view.getShownForms().get(1).getPageId(), view.getPageCache().get("hsas_acctmodifymsg" + view.getPageId()));

        // Colouring index 2 is recorded by ClientViewProxy as four client calls, of which only the
        // first is checked by name.
        page.setCurrIndexValColor(view, 2);
        List<Object[]> calls = view.getService(ClientViewProxy.class).getCalls();
        assertEquals(4, calls.size());
        assertEquals("setCellStyle", calls.get(0)[1]);
    }
}
