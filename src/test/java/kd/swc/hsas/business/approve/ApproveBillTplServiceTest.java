/*
 * Tests three parts of ApproveBillTplService. sendMsg writes scheme-change notices into
 * hsas_approveschememsg. getSchemeFilters builds the filters for choosing a report scheme.
 * packageFilterForTpl and packageTplFilterForSchemeMsg build the template filters. Each test seeds
 * its own rows and reads results back from Store, and the ids helper runs any returned filter list
 * against the store so the result can be compared as one id string.
 */
package kd.swc.hsas.business.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.FormView;

/** Template check messages when a report scheme changes, and the filters of template lists. */
class ApproveBillTplServiceTest extends StandInTest {

    /**
     * Runs the filters against the given entity, selecting only id, and joins the ids with commas
     * in the order the query returns them; the expected strings list ids ascending.
     */
    private static String ids(String entity, List<QFilter> filters) {
        return Store.get().query(entity, "id", filters.toArray(new QFilter[0]), "id", -1).stream()
            .map(r -> String.valueOf(r.getLong("id"))).collect(Collectors.joining(","));
    }

    @Test
    void aChangedSchemeLeavesOneOpenMessagePerTemplateAndScheme() {
        // Schemes 3000010001 and 3000010002 share source 3000010000, but 3000010003 does not. The
        // current template lists 3000010001 twice, and the older version 3000007002 also uses it.
        // Message 3000012001 is open for 3000010001, and 3000012002 is already solved.
        seed("{'store':{'bos_user':[{'id':3000011001}],'hsas_salaryrptdisplayschm':[{'id':3000010001,'sourceid':3000010000},"
            + "{'id':3000010002,'sourceid':3000010000},{'id':3000010003,'sourceid':3000010099}],"
            + "'hsas_approvebilltpl':[{'id':3000007001,'iscurrentversion':'1','creator':3000011001,'schemeentryentity':[{'reportscheme':3000010001},"
            + "{'reportscheme':3000010002},{'reportscheme':3000010001},{'reportscheme':3000010003}]},"
            + "{'id':3000007002,'iscurrentversion':'0','creator':3000011001,'schemeentryentity':[{'reportscheme':3000010001}]}],"
            + "'hsas_approveschememsg':[{'id':3000012001,'reportscheme':3000010001,'issolved':false},{'id':3000012002,'reportscheme':3000010002,'issolved':true}]}}");

        // Only the current template gets messages, one per distinct scheme of the changed source:
        // the duplicate entry yields one, and 3000010003 yields none.
        ApproveBillTplService.sendMsg(3000010000L, "delete");

        List<DynamicObject> msgs = Store.get().all("hsas_approveschememsg");
        String open = msgs.stream().filter(m -> !m.getBoolean("issolved"))
            .map(m -> m.getLong("approvebilltpl.id") + ":" + m.getLong("reportscheme.id") + ":" + m.getLong("creator.id") + ":" + m.getLong("modifier.id")
                + ":" + m.getString("modifytype"))
            .sorted().collect(Collectors.joining(","));
        // Creator and modifier both come from the template's creator, and modifytype carries the
        // "delete" passed to sendMsg.
        assertEquals("3000007001:3000010001:3000011001:3000011001:delete,3000007001:3000010002:3000011001:3000011001:delete", open);
        // Three rows remain: the two new open ones plus the solved 3000012002, which is kept.
        assertEquals(3, msgs.size());
        // The earlier open message for the same scheme is deleted rather than left beside the new
        // one.
        assertEquals(null, Store.get().findById("hsas_approveschememsg", 3000012001L));
    }

    @Test
    void schemeChoicesNeedADataSourceAndAUsableScheme() {
        // Only 3000010001 is a sum report created by user 1. 3000010003 is the same report type
        // with another creator and sharing off, and 3000010002 is the detail report.
        seed("{'store':{'hsas_salaryrptdisplayschm':[{'id':3000010001,'reportformid':'hsas_salarysumrpt','creator':1},"
            + "{'id':3000010002,'reportformid':'hsas_salarydetailrpt','creator':3000011001,'sharescheme':false},"
            + "{'id':3000010003,'reportformid':'hsas_salarysumrpt','creator':3000011001,'sharescheme':false}]}}");
        FormView view = new FormView(new ListShowParameter(), null);

        // The view collects two notifications over these three calls; a missing data source and
        // source "1" both give null instead of a filter list.
        assertNull(ApproveBillTplService.getSchemeFilters(new ListShowParameter(), view, null, null));
        assertNull(ApproveBillTplService.getSchemeFilters(new ListShowParameter(), view, "1", null));
        List<QFilter> sum = ApproveBillTplService.getSchemeFilters(new ListShowParameter(), view, "2", null);

        assertEquals(2, view.getNotifications().size());
        // Source "2" narrows to sum reports, and 3000010003 dropping out shows that the creator
        // decides when a scheme is not shared.
        assertEquals("3000010001", ids("hsas_salaryrptdisplayschm", sum));
    }

    @Test
    void templateFiltersKeepEffectiveCurrentTemplates() {
        // 3000007001 is effective, current and status C. 3000007002 differs only by not being the
        // current version, and 3000007003 is neither effective nor status C. Message 3000012001
        // points at 3000007001 and 3000012002 at 3000007003.
        seed("{'store':{'hsas_approvebilltpl':[{'id':3000007001,'iseffect':true,'iscurrentversion':'1','status':'C','enable':'1'},"
            + "{'id':3000007002,'iseffect':true,'iscurrentversion':'0','status':'C','enable':'1'},"
            + "{'id':3000007003,'iseffect':false,'iscurrentversion':'1','status':'B','enable':'1'}],"
            + "'hsas_approveschememsg':[{'id':3000012001,'approvebilltpl':3000007001},{'id':3000012002,'approvebilltpl':3000007003}]}}");

        // With true only the current version passes; with false the older 3000007002 joins, while
        // 3000007003 stays out either way.
        assertEquals("3000007001", ids("hsas_approvebilltpl", ApproveBillTplService.packageFilterForTpl(100000L, true, "hsas")));
        assertEquals("3000007001,3000007002", ids("hsas_approvebilltpl", ApproveBillTplService.packageFilterForTpl(100000L, false, "hsas")));
        // The overload without an org id keeps all three rows, so it does not apply the effective
        // and status conditions seen above.
        assertEquals("3000007001,3000007002,3000007003", ids("hsas_approvebilltpl", ApproveBillTplService.packageFilterForTpl(true, "hsas")));
        // Only messages whose template passes are kept, so the one pointing at ineffective
        // 3000007003 drops out.
        assertEquals("3000012001",
            ids("hsas_approveschememsg", java.util.Collections.singletonList(ApproveBillTplService.packageTplFilterForSchemeMsg("hsas"))));
    }
}
