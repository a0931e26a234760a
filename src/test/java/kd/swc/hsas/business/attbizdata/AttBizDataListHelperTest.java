/*
 * Tests AttBizDataListHelper in three parts. It turns the list's Base64-serialized filter map into
 * query filters and builds the usage count filter. It also opens the list pop-up and the history
 * page on a form view. Filters are checked by running them over six seeded attendance detail rows
 * and comparing the ids that come back.
 */
package kd.swc.hsas.business.attbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class AttBizDataListHelperTest extends StandInTest {

    private static final String DETAIL = "hsas_attbizdatadetail";

    private static void seedData() {
        // 3000001001 is the baseline row. Each of 3000001002 to 3000001006 differs from it in one
        // field: usage count 1, status A with usage 2, status F, another position, and the
        // previous month.
        seed("{'store':{'hrpi_empposorgrel':[{'id':3000002001},{'id':3000002002}],'" + DETAIL + "':["
                + "{'id':3000001001,'empposorgrel':3000002001,'billstatus':'C','usagecount':0,'attstartdate':'2024-03-01','attenddate':'2024-03-31'},"
                + "{'id':3000001002,'empposorgrel':3000002001,'billstatus':'C','usagecount':1,'attstartdate':'2024-03-01','attenddate':'2024-03-31'},"
                + "{'id':3000001003,'empposorgrel':3000002001,'billstatus':'A','usagecount':2,'attstartdate':'2024-03-01','attenddate':'2024-03-31'},"
                + "{'id':3000001004,'empposorgrel':3000002001,'billstatus':'F','usagecount':0,'attstartdate':'2024-03-01','attenddate':'2024-03-31'},"
                + "{'id':3000001005,'empposorgrel':3000002002,'billstatus':'C','usagecount':0,'attstartdate':'2024-03-01','attenddate':'2024-03-31'},"
                + "{'id':3000001006,'empposorgrel':3000002001,'billstatus':'C','usagecount':0,'attstartdate':'2024-02-01','attenddate':'2024-02-29'}]}}");
    }

    /**
     * Runs the filters on the detail entity, selecting only id, and collects the ids into a set so
     * that order does not matter.
     */
    private static Set<Long> ids(QFilter... filters) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : new SWCDataServiceHelper(DETAIL).queryOriginalCollection("id", filters)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void theListsSerialisedFilterMapBecomesFiltersOnPositionStatusPeriodAndUsage() throws Exception {
        seedData();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        HashMap<String, Object> params = new HashMap<>();
        params.put("empposorgrel", Arrays.asList(3000002001L));
        params.put("billstatus", "A,C");
        params.put("monthandyearoption", "1");
        params.put("attstartdate", day.parse("2024-03-01"));
        // Option "1" with start and end dates narrows to rows of the start date's month, so
        // 3000001006 of the earlier month drops out.
        params.put("attenddate", day.parse("2024-04-01"));
        params.put("usagecountoption", "0,3");

        List<QFilter> filters = new AttBizDataListHelper().getAttBizdataFilterList(SerializationUtils.serializeToBase64(params));

        // Status "A,C" drops status F, and the other position drops out. Of the rest, option "0"
        // keeps 3000001001 with usage 0, and option "3" keeps 3000001003 with usage 2, while
        // 3000001002 with usage 1 is left out.
        assertEquals(new HashSet<>(Arrays.asList(3000001001L, 3000001003L)), ids(filters.toArray(new QFilter[0])));
    }

    @Test
    void usageCountOptionsAreJoinedWithOr() {
        seedData();

        QFilter used = new AttBizDataListHelper().buildUsageCountOptionFilter(Arrays.asList("1", "3"));

        // Here options "1" and "3" match usage 1 and usage 2 as separate conditions joined by OR,
        // so all four rows with usage 0 fall out.
        assertEquals(new HashSet<>(Arrays.asList(3000001002L, 3000001003L)), ids(used));
    }

    @Test
    void opensTheListPopUpAndTheHistoryPageFromTheView() {
        FormView view = new FormView(new FormShowParameter(), null);
        HashMap<String, Object> params = new HashMap<>();
        params.put("identifynumber", "N1");

        // The returned page id is the one set on the list's show parameter, so the caller can find
        // the page again.
        String pageId = AttBizDataListHelper.openPopPage(DETAIL, "hsas_attbizdatalist", "listpanelap", ShowType.InContainer, view);
        AttBizDataListHelper.openHisAttPop(params, view);

        // Shown forms are kept in call order: the list first, the history page second.
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals(pageId, list.getPageId());
        assertEquals(DETAIL, list.getBillFormId());
        assertEquals("listpanelap", list.getOpenStyle().getTargetKey());
        assertTrue(list.isSendToClient());
        FormShowParameter his = view.getShownForms().get(1);
        assertEquals("hsas_attviewhis", his.getFormId());
        assertEquals(ShowType.Modal, his.getOpenStyle().getShowType());
        // The params map reaches the history page as a Base64 string under "params" and equals the
        // original only after deserialization.
        assertEquals(params, SerializationUtils.deSerializeFromBase64((String) his.getCustomParam("params")));
    }
}
