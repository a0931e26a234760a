/*
 * Tests the payroll-scene service methods that back the scene pages. One group checks the records
 * a scene links to: income rows whose linked styles or business items are not audited and enabled,
 * and linked fields that fail the same test. Another builds base-data filters, where detail rules
 * are also limited to the scene's org. Others follow tasks to their scene's post-calculation
 * scheme and business data config, lock shared fields on non-current versions, and open popup
 * forms. Each test seeds its own records and reloads scenes through SWCDataServiceHelper.
 */
package kd.swc.hsas.business.payrollscene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.DataModel;
import kd.bos.stub.form.FormView;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Payroll scene pages: checks of the records a scene links to, base-data filters and post-calculation scheme lookups. */
class SWCPayRollSceneServiceTest extends StandInTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own service from
     * createInstance.
     */
    private final SWCPayRollSceneService service = SWCPayRollSceneService.createInstance();

    /**
     * Loads the seeded scene with its entry rows, so the service reads the same data a page would.
     */
    private static DynamicObject scene(long id) {
        return new SWCDataServiceHelper("hsas_payrollscene").loadSingle(id);
    }

    @Test
    void reportsTheIncomeRowsThatLinkUnusableRecords() {
        // Rows 1 and 4 have attachcondition '1' but no calbordermulbd records, so their seqs are
        // reported as "1、4". Rows 2 and 3 both link Daily, which has status B, yet Daily is named
        // only once. Gift is reported because its enable is '0'. Row 3 has attachcondition '0' and
        // adds no multi-record error.
        seed("{'store':{'hsas_salarycalcstyle':[{'id':3000001001,'name':'Monthly','status':'C','enable':'1'},"
                + "{'id':3000001002,'name':'Daily','status':'B','enable':'1'}],"
                + "'hsbs_bizitem':[{'id':3000002001,'name':'Rent','status':'C','enable':'1'},"
                + "{'id':3000002002,'name':'Gift','status':'C','enable':'0'}],"
                + "'hsas_payrollscene':[{'id':3000003001,'calborderentry':["
                + "{'seq':1,'attachcondition':'1','salarycalcstyle':3000001001},"
                + "{'seq':2,'attachcondition':'1','salarycalcstyle':3000001002,"
                + "'calbordermulbd':[{'fbasedataid':3000002001},{'fbasedataid':3000002002}]},"
                + "{'seq':3,'attachcondition':'0','salarycalcstyle':3000001002},"
                + "{'seq':4,'attachcondition':'1','salarycalcstyle':3000001001}]}]}}");

        Map<String, String> errors = service.getErrMarkAndInfoMap(scene(3000003001L).getDynamicObjectCollection("calborderentry"));

        Map<String, String> expected = new HashMap<>();
        expected.put("calbordermulbd", "1、4");
        expected.put("salarycalcstyle.id", "Daily");
        expected.put("errMulBd", "Gift");
        assertEquals(expected, errors);
    }

    @Test
    void namesTheLinkedFieldsWhoseRecordsAreNotAuditedAndEnabled() {
        // Scene 1 reports only calrule, whose enable is '0'. Its slip view has status A but is not
        // reported, because lssuepayslip is false. Scene 2 turns lssuepayslip on, so the same slip
        // view is reported. periodtype is audited and enabled in both scenes.
        seed("{'store':{'hsbs_calperiodtype':[{'id':3000001001,'status':'C','enable':'1'}],"
                + "'hsas_calrule':[{'id':3000001002,'status':'C','enable':'0'}],"
                + "'hsbs_salaryslipview':[{'id':3000001003,'status':'A','enable':'1'}],"
                + "'hsas_payrollscene':[{'id':3000003001,'periodtype':3000001001,'calrule':3000001002,'salaryslipview':3000001003,'lssuepayslip':false},"
                + "{'id':3000003002,'periodtype':3000001001,'salaryslipview':3000001003,'lssuepayslip':true}]}}");

        assertEquals(Collections.singletonList("calrule.id"), service.checkFieldsAuditAndEnable(scene(3000003001L)));
        assertEquals(Collections.singletonList("salaryslipview.id"), service.checkFieldsAuditAndEnable(scene(3000003002L)));
    }

    @Test
    void filtersBaseDataByStateAndForDetailRulesByTheOrg() {
        // Rule 001 is enabled in the scene's org, 002 is enabled in another org, and 003 is
        // disabled.
        seed("{'store':{'bos_org':[{'id':3000000001},{'id':3000000002}],"
                + "'hsas_callistrule':[{'id':3000001001,'enable':'1','status':'C','org':3000000001},"
                + "{'id':3000001002,'enable':'1','status':'C','org':3000000002},"
                + "{'id':3000001003,'enable':'0','status':'C','org':3000000001}],"
                + "'hsas_payrollscene':[{'id':3000003001,'org':3000000001}]}}");
        DynamicObject scene = scene(3000003001L);
        SWCDataServiceHelper rules = new SWCDataServiceHelper("hsas_callistrule");

        // The key "callistrule" also limits rules to the scene's org, which leaves only 001. An
        // unknown key applies only the state checks, which keep 001 and 002 in either org.
        QFilter ofOrg = service.getCommonQFilter(scene, "org", null, "callistrule");
        QFilter anyOrg = service.getCommonQFilter(scene, "org", null, "unknown");

        assertEquals(Collections.singletonList(3000001001L), ids(rules.query("id", new QFilter[] {ofOrg})));
        assertEquals(Arrays.asList(3000001001L, 3000001002L), ids(rules.query("id", new QFilter[] {anyOrg})));
    }

    @Test
    void findsThePostCalculationSchemeOfTasksThroughTheirScenes() {
        // Tasks 001 and 002 share scene 3001 and its scheme S1. Task 003 points at a scene that is
        // not seeded and is left out of the map. Task 004's scene names a scheme that is not
        // seeded, so the task is kept as a key with a null value.
        seed("{'store':{'hsas_schemeaftercal':[{'id':3000001001,'number':'S1','costallot':true}],"
                + "'hsas_genbizdata':[{'id':3000002001,'month':'2','datetype':'1'}],"
                + "'hsas_payrollscene':[{'id':3000003001,'schemeaftercal':3000001001,'genbizdata':3000002001},"
                + "{'id':3000003003,'schemeaftercal':3000009999}],"
                + "'hsas_calpayrolltask':[{'id':3000004001,'payrollscenev':3000003001},{'id':3000004002,'payrollscenev':3000003001},"
                + "{'id':3000004003,'payrollscenev':3000003009},{'id':3000004004,'payrollscenev':3000003003}]}}");

        Map<Long, DynamicObject> schemes = service.queryAfterCalObjByTask(
                new HashSet<>(Arrays.asList(3000004001L, 3000004002L, 3000004003L, 3000004004L)));

        assertEquals(new HashSet<>(Arrays.asList(3000004001L, 3000004002L, 3000004004L)), schemes.keySet());
        assertEquals("S1", schemes.get(3000004002L).getString("number"));
        assertNull(schemes.get(3000004004L));
        // The single-task lookups give the same answers as the map: a scheme for task 001 and null
        // for task 004.
        assertTrue(service.getAfterCalObjByTask(3000004001L).getBoolean("costallot"));
        assertNull(service.getAfterCalObjByTask(3000004004L));
        assertEquals("2", service.getGenBizDataConfByTaskId(3000004001L).getString("month"));
        // A task id that was never seeded gives null rather than failing.
        assertNull(service.getGenBizDataConfByTaskId(3000009999L));
    }

    @Test
    void locksTheCommonFieldsOnlyOnAHistoryPage() {
        // Both records share boid 3000003001, and only 3000003002 has iscurrentversion '0', so its
        // page counts as a history page.
        seed("{'store':{'hsas_payrollscene':[{'id':3000003001,'boid':3000003001,'iscurrentversion':'1'},"
                + "{'id':3000003002,'boid':3000003001,'iscurrentversion':'0'}]}}");
        FormView history = page("p-3000003002", scene(3000003002L));
        FormView current = page("p-3000003001", scene(3000003001L));

        service.lockCommonFields(history);
        service.lockCommonFields(current);

        for (String field : new String[] {"org", "number", "country"}) {
            assertFalse(history.<FieldEdit>getControl(field).isEnable(), field);
            assertTrue(current.<FieldEdit>getControl(field).isEnable(), field);
        }
    }

    @Test
    void opensAModalPopupThatReportsBackUnderItsName() {
        // The plugin is attached to the view so that the popups it opens are recorded on that
        // view.
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        FormView view = new FormView(UUID.randomUUID().toString(), new FormShowParameter(), null);
        plugin.setView(view);

        // The last argument asks for a close callback: true for the rule form, false for the list
        // view.
        service.openPopupOfF7Name("hsas_calrule", plugin, Collections.<String, Object>singletonMap("org", 1L), true);
        service.openPopupOfF7Name("hsas_callistview", plugin, Collections.<String, Object>emptyMap(), false);

        FormShowParameter rule = view.getShownForms().get(0);
        assertEquals("hsas_calrule", rule.getFormId());
        assertEquals(ShowType.Modal, rule.getOpenStyle().getShowType());
        assertEquals("hsas_calrule", rule.getCloseCallBack().getActionId());
        assertEquals(1L, rule.getCustomParams().get("org"));
        // With a callback, the popup's page id is cached under form id plus parent page id.
        // Without one, nothing is cached, as the asserts below confirm.
        assertEquals(rule.getPageId(), plugin.getPageCache().get("hsas_calrule" + view.getPageId()));
        FormShowParameter listView = view.getShownForms().get(1);
        assertNull(listView.getCloseCallBack());
        assertNull(plugin.getPageCache().get("hsas_callistview" + view.getPageId()));
    }

    /**
     * Builds a page for the given record and registers the three controls that lockCommonFields
     * enables or disables.
     */
    private static FormView page(String pageId, DynamicObject data) {
        FormView view = new FormView(pageId, new FormShowParameter(), new DataModel(data));
        view.addControl("org", new MainOrgEdit());
        view.addControl("number", new TextEdit());
        view.addControl("country", new BasedataEdit());
        return view;
    }

    /**
     * Collects the id of each row in query order, so lists can be compared directly.
     */
    private static List<Long> ids(DynamicObject[] rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
