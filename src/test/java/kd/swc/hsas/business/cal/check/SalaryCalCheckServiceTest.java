/*
 * Drives SalaryCalCheckService.beforeCalCheck against seeded stores and reads back its verdict:
 * null for a pass, or a refusal message. seedTask stores task T001, its rule version and four
 * salary items. vo() builds the task value object whose operation parameters the check fills in.
 * check() hands that object to the service with the stored task row and an extension map that also
 * receives output. The tests cover a running calc record or a held cancel lock, rule items that no
 * longer exist, the item kinds and tax item scheme needed when opentaxcal is 1, and persons
 * without a sent tax record when it is 2.
 */
package kd.swc.hsas.business.cal.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/** Checks before calculating: running record, task clash, rule items, tax item scheme, unreported persons. */
class SalaryCalCheckServiceTest extends StandInTest {

    /**
     * Id of the seeded task, shared by the task row, the value object and the cache key read in
     * the last test.
     */
    private static final long TASK = 3000001001L;

    /** Task T001 on rule version 3000000202 ("Rule A") with the given open-tax mode and items (ids 3000000601..). */
    private static void seedTask(String openTaxCal, String items) {
        // The task's enddate is the date the scheme version is matched on in a later test. The
        // four items differ in taxtag and calblock, so that together they cover the four kinds the
        // pre-tax check names.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001001,'number':'T001','calrulev':3000000202,"
                + "'org':3000000101,'country':3000000301,'enddate':'2024-05-31','taxstartdate':'2024-05-01'}],"
                + "'hsas_calrule':[{'id':3000000202,'name':'Rule A','opentaxcal':'" + openTaxCal + "','trdtaxcalmethod':'2',"
                + "'calruleitementry':[" + items + "]}],"
                + "'hsbs_salaryitem':[{'id':3000000601,'number':'S1','name':'Base','calblock':'0'},"
                + "{'id':3000000602,'number':'S2','name':'Taxable','taxtag':'1','calblock':'0'},"
                + "{'id':3000000603,'number':'S3','name':'Tax','taxtag':'2','calblock':'1'},"
                + "{'id':3000000604,'number':'S4','name':'Net','calblock':'1'}]}}");
    }

    /**
     * All four items in seq order, so the rule passes the item-kind check; the number of these
     * entries is what salaryItemCount records.
     */
    private static final String ALL_ITEMS = "{'seq':1,'salaryitem':3000000601},{'seq':2,'salaryitem':3000000602},"
            + "{'seq':3,'salaryitem':3000000603},{'seq':4,'salaryitem':3000000604}";

    /**
     * Two versions of one scheme share boid 3000000701: 701 is the current version, with the
     * task's org and country, and 702 is a non-current version with its own effective date. Both
     * map S2 as a pre-salary item and S4 as an after-salary item, so S3 stays unmapped until a
     * test swaps 3000000604 for 3000000603.
     */
    private static final String SCHEME = "{'store':{'hsbs_taxprojscheme':["
                + "{'id':3000000701,'boid':3000000701,'iscurrentversion':'1','name':'Scheme A','org':3000000101,"
                + "'country':3000000301,'status':'C','enable':'1','bsed':'2024-01-01','datastatus':'1',"
                + "'salarymapentry':[{'presalaryitem':3000000602}],'taxmapentry':[{'aftersalaryitem':3000000604}]},"
                + "{'id':3000000702,'boid':3000000701,'iscurrentversion':'0','name':'Scheme A','bsed':'2024-01-01',"
                + "'datastatus':'1','salarymapentry':[{'presalaryitem':3000000602}],'taxmapentry':[{'aftersalaryitem':3000000604}]}]}}";

    /**
     * The operation params map is mutable because the check writes salaryItemCount, calRuleHisId
     * and TAXITEMSCHEMEVID into it.
     */
    private static CalPayRollTask vo(String openTaxCal, Long... persons) {
        CalPayRollTask vo = new CalPayRollTask();
        vo.setCalPayRollTaskId(TASK);
        vo.setNumber("T001");
        vo.setOpenTaxCal(openTaxCal);
        vo.setOperationParam(new HashMap<>());
        vo.setCalPersons(new ArrayList<>(Arrays.asList(persons)));
        return vo;
    }

    private static DynamicObject task() {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(TASK);
    }

    /**
     * Returns null when the checks pass and a refusal message otherwise; ext both steers the
     * check, as with invokeType, and collects extra output such as isShowForm and failList.
     */
    private static String check(CalPayRollTask vo, Map<String, Object> ext) {
        return new SalaryCalCheckService().beforeCalCheck(vo, task(), ext);
    }

    @Test
    void aValidTaskPassesAndKeepsItsRuleInTheOperationParams() {
        seedTask("0", ALL_ITEMS);
        CalPayRollTask vo = vo("0");

        assertNull(check(vo, new HashMap<>()));
        // salaryItemCount is the rule's entry count as a string, 4 here, and calRuleHisId is the
        // task's calrulev id.
        assertEquals("4", vo.getOperationParam().get("salaryItemCount"));
        assertEquals("3000000202", vo.getOperationParam().get("calRuleHisId"));
    }

    @Test
    void aRunningRecordOrAnotherOperationRefusesTheCalculation() {
        seedTask("0", ALL_ITEMS);
        // A calc record of this task with calstatus 1 and optype 1 counts as a calculation in
        // progress, and the message names the task number.
        seed("{'store':{'hsas_calrecord':[{'id':3000004001,'caltask':3000001001,'calstatus':'1','optype':'1'}]}}");
        assertEquals("T001正在计算中，请稍候。", check(vo("0"), new HashMap<>()));

        // With the record removed, the refusal can only come from the cancel-calc lock taken under
        // the task's id as a string.
        new SWCDataServiceHelper("hsas_calrecord").delete(new Object[] {3000004001L});
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
        assertEquals("当前核算任务正在取消计算中，无法进行计算操作。", check(vo("0"), new HashMap<>()));
        // the calculation interface is not stopped by other operations
        Map<String, Object> ext = new HashMap<>();
        ext.put("invokeType", "calInterface");
        assertNull(check(vo("0"), ext));
    }

    @Test
    void aRuleItemThatNoLongerExistsIsNamedByItsRow() {
        seedTask("0", "{'seq':1,'salaryitem':3000000601},{'seq':2,'salaryitem':3000000699}");

        // Item 3000000699 is not seeded, so the message names the rule and the seq of the missing
        // entry, 2.
        assertEquals("计算规则“Rule A”的第2行分录的薪酬项目不存在或已删除，请重新维护计算规则。", check(vo("0"), new HashMap<>()));
    }

    @Test
    void preTaxCalculationNeedsAllFourItemKindsAndAMatchingTaxItemScheme() {
        // With opentaxcal 1, a rule holding only S1 and S2 fails the four-kind check.
        seedTask("1", "{'seq':1,'salaryitem':3000000601},{'seq':2,'salaryitem':3000000602}");
        assertEquals("计算规则“Rule A”中，至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。",
                check(vo("1"), new HashMap<>()));

        // The rule is deleted before reseeding so that the task's rule version carries all four
        // items; no scheme is stored yet.
        new SWCDataServiceHelper("hsas_calrule").delete(new Object[] {3000000202L});
        seedTask("1", ALL_ITEMS);
        assertEquals("当前核算任务无对应个税项目映射方案。", check(vo("1"), new HashMap<>()));

        // the scheme maps the taxable item but not the tax result item
        seed(SCHEME);
        Map<String, Object> ext = new HashMap<>();
        // Only items the scheme leaves unmapped are listed, as number：name, here S3：Tax; ext then
        // tells the caller to show a form and holds the same list.
        assertEquals("核算任务（T001）对应的个税项目映射方案“Scheme A”未包含以下个税源项目/个税结果项目:S3：Tax。", check(vo("1"), ext));
        assertEquals(Boolean.TRUE, ext.get("isShowForm"));
        assertEquals(Arrays.asList("S3：Tax"), ext.get("failList"));

        new SWCDataServiceHelper("hsbs_taxprojscheme").delete(new Object[] {3000000701L, 3000000702L});
        seed(SCHEME.replace("3000000604", "3000000603"));
        // After S4 is swapped for S3 in both versions, the scheme covers S2 and S3 and the check
        // passes. The version id written back is 702, the non-current version, not the current
        // 701.
        CalPayRollTask vo = vo("1");
        assertNull(check(vo, new HashMap<>()));
        assertEquals("3000000702", vo.getOperationParam().get("TAXITEMSCHEMEVID"));
    }

    @Test
    void aSchemeVersionTakingEffectOnTheTaskEndDateIsMatched() {
        seedTask("1", ALL_ITEMS);
        // Moving the non-current version's effective date to 2024-05-31, the task's enddate, still
        // matches it, so a version taking effect on the end date itself counts.
        seed(SCHEME.replace("3000000604", "3000000603").replace("'iscurrentversion':'0','name':'Scheme A','bsed':'2024-01-01'",
                "'iscurrentversion':'0','name':'Scheme A','bsed':'2024-05-31'"));
        CalPayRollTask vo = vo("1");

        assertNull(check(vo, new HashMap<>()));
        assertEquals("3000000702", vo.getOperationParam().get("TAXITEMSCHEMEVID"));
    }

    @Test
    void directTaxCalculationKeepsThePersonsNotReportedForTax() {
        seedTask("2", ALL_ITEMS);
        // Both persons share tax unit 3000006001; employee 3000005001 has a sent tax record for
        // 2024-05, while 3000005002 has one only for 2024-04.
        seed("{'store':{'hsas_calperson':[{'id':3000002001,'employee':3000005001,'taxunit':3000006001},"
                + "{'id':3000002002,'employee':3000005002,'taxunit':3000006001}],"
                + "'hsas_taxpersonrecord':[{'id':3000007001,'employee':3000005001,'taxunit':3000006001,"
                + "'belongperiod':'2024-05','sendstatus':'sended'},"
                + "{'id':3000007002,'employee':3000005002,'taxunit':3000006001,'belongperiod':'2024-04','sendstatus':'sended'}]}}");

        // Unreported persons do not refuse the calculation. Their calc person ids go to the app
        // cache keyed caltask_notaxfile_ plus the task id, here only 3000002002.
        assertNull(check(vo("2", 3000002001L, 3000002002L), new HashMap<>()));
        List<?> notReported = SWCAppCache.get("caltask_notaxfile_" + TASK).get("notReportedCalPersonIds", List.class);
        assertEquals(Arrays.asList(3000002002L), notReported);
    }
}
