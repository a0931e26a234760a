/*
 * Tests UpdatePaySettingService, which rebuilds a salary file's pay setting from the pay rule of
 * the file's payroll region. The setting draws on the payroll group for the currency and default
 * pay subject. It draws on the calculation rules of the group's payroll scenes to check that each
 * salary item is a payout item, and on the employee's bank cards for the rule's card purpose. Each
 * file counts as a success or a failure with an error enum and reason; card problems are only
 * warnings. Further tests cover special rules chosen by condition, the employee API entry point,
 * and a background run that reports progress through the app cache.
 */
package kd.swc.hsas.business.paysalarysetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Threads;
import kd.bos.stub.form.FormView;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Salary-file pay settings recomputed from the pay rule of the file's org and region. */
class UpdatePaySettingServiceTest extends StandInTest {

    /**
     * FILE is the audited file seeded for the first employee in country 301, and RULE is that
     * country's only pay rule.
     */
    private static final long FILE = 3000001101L;
    private static final long RULE = 3000001501L;

    @BeforeEach
    void seedFileRuleAndCards() {
        // The chain runs from file to payroll group, then through payrollsceneentry to scene and
        // calrule, where item 601 is a payout item and 602 is not. The rule row uses item 601,
        // currency and subject mark '0', pay type 701 and card purpose 1401. The first employee
        // holds one current card with purpose 1401.
        seed("{'store':{'hsbs_employee':[{'id':3000000101,'name':'张三','empnumber':'E001'},"
                + "{'id':3000000102,'name':'李四','empnumber':'E002'}],"
                + "'bos_org':[{'id':3000000201,'name':'总部'}],"
                + "'bd_country':[{'id':3000000301,'name':'中国'},{'id':3000000302,'name':'新加坡'}],"
                + "'bd_currency':[{'id':3000000401,'name':'人民币','amtprecision':2}],"
                + "'hsbs_paysubject':[{'id':3000000501,'name':'总部支付'}],"
                + "'hsbs_salaryitem':[{'id':3000000601,'name':'实发工资'},{'id':3000000602,'name':'奖金'}],"
                + "'hsbs_paytype':[{'id':3000000701,'name':'银行卡','paycategory':1010},"
                + "{'id':3000000702,'name':'现金','paycategory':3000000799}],"
                + "'hsas_calrule':[{'id':3000000801,'boid':3000000801,'calruleitementry':["
                + "{'salaryitem':3000000601,'ispayoutitem':'1'},{'salaryitem':3000000602,'ispayoutitem':'0'}]}],"
                + "'hsas_payrollscene':[{'id':3000000901,'calrule':3000000801}],"
                + "'hsas_payrollgrp':[{'id':3000001001,'name':'月薪组','currency':3000000401,'defaultpaysubject':3000000501,"
                + "'iscurrentversion':'1','payrollsceneentry':[{'payrollscene':3000000901}]}],"
                + "'hsas_salaryfile':[" + file(FILE, "SF01", "C", 3000000101L, 3000000301L) + "],"
                + "'hbss_bankpurpose':[{'id':3000001401}],"
                + "'hsbs_perbankcard':[{'id':3000001201,'employee':3000000101,'accountrelation':3000001301,"
                + "'cardpurpose':[{'fbasedataid':3000001401}],'sourcevid':3000001201,'isdelete':false,'iscurrentversion':'1'}],"
                + "'hsas_payaccountcfg':[{'id':3000001501,'sourcevid':3000001501,'status':'C','enable':'1',"
                + "'iscurrentversion':'1','country':3000000301,'opentryentity':[{'opsalaryitem':'1',"
                + "'opsalaryitemdata':3000000601,'oppaycurrency':'0','oppaymentway':'0','oppayscale':100,"
                + "'oppaysubject':'0','oppaytype':3000000701,'opbankpurpose':'1','opbankpurposedata':3000001401,"
                + "'oppayrollacrelation':'0'}]}]}}");
    }

    /**
     * Builds the seed text for a current-version file whose boid equals its id, placed in org 201
     * and payroll group 1001. Status and country vary per test.
     */
    private static String file(long id, String number, String status, long employee, long country) {
        return "{'id':" + id + ",'boid':" + id + ",'number':'" + number + "','status':'" + status
                + "','iscurrentversion':'1','employee':" + employee + ",'org':3000000201,'payrollregion':" + country
                + ",'payrollgroup':3000001001}";
    }

    /**
     * Returns the file's first stored pay setting, or null when none was saved.
     */
    private static DynamicObject paySetting(long salaryFileId) {
        DynamicObject[] rows = Store.get().load("hsas_paysetting", null,
                new QFilter[] {new QFilter("salaryfile.id", "=", salaryFileId)}, null, 0, -1);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * Copies the ids into an ArrayList before handing them to the service.
     */
    private static UpdatePaySettingResult update(Boolean handUpdateBankCard, Long... salaryFileIds) {
        return new UpdatePaySettingService().synUpdatePaySetting(new ArrayList<>(Arrays.asList(salaryFileIds)),
                handUpdateBankCard);
    }

    /**
     * Loads one record, sets one field and saves it back, so later updates read the change.
     */
    private static void change(String entity, long id, String field, Object value) {
        DynamicObject row = Store.get().findById(entity, id);
        row.set(field, value);
        Store.get().save(new DynamicObject[] {row});
    }

    /**
     * Changes the first default row of RULE, so each failing case can be set up and then undone.
     */
    private static void changeRuleRow(String field, Object value) {
        DynamicObject rule = Store.get().findById("hsas_payaccountcfg", RULE);
        rule.getDynamicObjectCollection("opentryentity").get(0).set(field, value);
        Store.get().save(new DynamicObject[] {rule});
    }

    @Test
    void theFilesPaySettingIsRebuiltFromTheDefaultRuleRows() {
        UpdatePaySettingResult result = update(false, FILE);

        assertEquals(1, result.getSuccessNum());
        assertEquals(Collections.singletonList(FILE), result.getSuccessSalaryFileIdList());
        DynamicObject setting = paySetting(FILE);
        assertEquals(Collections.singletonList(setting.getPkValue()), result.getSuccessIdList());
        assertEquals("C", setting.getString("status"));
        assertEquals(RULE, setting.getLong("payrule.id"));
        assertFalse(setting.getBoolean("ismanuallymodify"));
        DynamicObject entry = setting.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(3000000601L, entry.getLong("salaryitem.id"));
        // The currency 401 and subject 501 come from the payroll group, because the rule row's
        // marks are '0'. Card 1201 is the employee's only card with purpose 1401.
        assertEquals(3000000401L, entry.getLong("currency.id"));
        assertEquals(0, new BigDecimal(100).compareTo(entry.getBigDecimal("payrate")));
        assertEquals(3000000501L, entry.getLong("paysubject.id"));
        assertEquals(3000000701L, entry.getLong("paytype.id"));
        assertEquals(3000001201L, entry.getLong("perbankcard.id"));
    }

    @Test
    void anUnchangedSettingIsNotSavedAgainAndAHandCardUpdateSaysTheCardsDidNotChange() {
        // The first run creates the setting, so both runs below find nothing to change.
        update(false, FILE);

        UpdatePaySettingResult again = update(false, FILE);
        UpdatePaySettingResult byHand = update(true, FILE);

        assertEquals(1, again.getFailNum());
        assertEquals(UpdatePaySettingErrorEnum.NOT_UPDATE_RULE, again.getErrorList().get(0).getErrorEnum());
        assertEquals(UpdatePaySettingErrorEnum.NOT_UPDATE_BANK_CARD, byHand.getErrorList().get(0).getErrorEnum());
        // With the bank-card flag on, the failure reason is about cards, not the rule.
        assertEquals("银行卡无变化，无需更新。", byHand.getErrorList().get(0).getErrorReason());
        // Neither repeat run saved a second setting.
        assertEquals(1, Store.get().load("hsas_paysetting", null, null, null, 0, -1).length);
    }

    @Test
    void abandonedSubmittedMissingAndRulelessFilesAreRefused() {
        // File 102 has status E and file 103 has status B. File 104 is audited but its region,
        // 302, has no rule, and id 3000001199 is not seeded at all.
        seed("{'store':{'hsas_salaryfile':[" + file(3000001102L, "SF02", "E", 3000000101L, 3000000301L) + ","
                + file(3000001103L, "SF03", "B", 3000000101L, 3000000301L) + ","
                + file(3000001104L, "SF04", "C", 3000000101L, 3000000302L) + "]}}");

        UpdatePaySettingResult result = update(false, 3000001102L, 3000001103L, 3000001104L, 3000001199L);

        assertEquals(4, result.getFailNum());
        // Failed files also count as finished, so the finish count equals the fail count of 4.
        assertEquals(4, result.getFinishNum());
        Map<Long, UpdateErrorResult> errors = new HashMap<>();
        result.getErrorList().forEach(error -> errors.put(error.getSalaryFileId(), error));
        assertEquals(UpdatePaySettingErrorEnum.SALARY_FILE_ABANDON, errors.get(3000001102L).getErrorEnum());
        assertEquals(UpdatePaySettingErrorEnum.SALARY_FILE_SUBMIT, errors.get(3000001103L).getErrorEnum());
        // The reason names the file's org and its region's country.
        assertEquals("总部：不存在“国家/地区”为“新加坡”的，已审核、可用的发放规则，生成发放设置失败。",
                errors.get(3000001104L).getErrorReason());
        assertEquals("E001", errors.get(3000001104L).getEmployeeNumber());
        assertEquals(UpdatePaySettingErrorEnum.ERROR_ENUM, errors.get(3000001199L).getErrorEnum());
        assertNull(paySetting(3000001104L));
    }

    @Test
    void ruleRowsThatDoNotFitThePayrollGroupFail() {
        // Each change fails one run and is undone before the next. Item 602 is not a payout item.
        // Payment way '1' with amount 12.345 needs three decimals, but the currency allows two;
        // 12.50 fits. A group with no default subject fails last.
        changeRuleRow("opsalaryitemdata", 3000000602L);
        String unusableItem = update(false, FILE).getErrorList().get(0).getErrorReason();
        changeRuleRow("opsalaryitemdata", 3000000601L);
        changeRuleRow("oppaymentway", "1");
        changeRuleRow("oppayamount", new BigDecimal("12.345"));
        String tooPrecise = update(false, FILE).getErrorList().get(0).getErrorReason();
        changeRuleRow("oppayamount", new BigDecimal("12.50"));
        change("hsas_payrollgrp", 3000001001L, "defaultpaysubject", null);
        String noSubject = update(false, FILE).getErrorList().get(0).getErrorReason();

        assertEquals("发放规则中的实发薪酬项目：“奖金”，在薪资核算组包含的计算规则中，均未设置为“实发项目”，生成发放设置失败。", unusableItem);
        assertEquals("生成发放设置失败：发放规则中设置的“发放金额”与人民币金额精度要求（2位小数）不匹配。", tooPrecise);
        assertEquals("薪资核算组“月薪组”未配置默认支付主体，请检查后重试。", noSubject);
        // None of the failing runs saved a setting.
        assertNull(paySetting(FILE));
    }

    @Test
    void aMissingOrAmbiguousBankCardIsAWarningAndLeavesTheCardEmpty() {
        // The second card gives the first employee two cards with purpose 1401. The new file's
        // employee has no card at all.
        seed("{'store':{'hsas_salaryfile':[" + file(3000001102L, "SF02", "C", 3000000102L, 3000000301L) + "],"
                + "'hsbs_perbankcard':[{'id':3000001202,'employee':3000000101,'accountrelation':3000001302,"
                + "'cardpurpose':[{'fbasedataid':3000001401}],'sourcevid':3000001202,'isdelete':false,"
                + "'iscurrentversion':'1'}]}}");

        UpdatePaySettingResult result = update(false, FILE, 3000001102L);

        // Both files still succeed, because card problems are only warnings.
        assertEquals(2, result.getSuccessNum());
        Map<Long, UpdateErrorResult> warnings = new HashMap<>();
        result.getErrorList().forEach(error -> warnings.put(error.getSalaryFileId(), error));
        assertEquals(UpdatePaySettingErrorEnum.MORE_BANK_CARD, warnings.get(FILE).getErrorEnum());
        assertEquals(ErrorLevel.Warning, warnings.get(FILE).getErrorLevel());
        assertEquals(UpdatePaySettingErrorEnum.NOT_BANK_CARD, warnings.get(3000001102L).getErrorEnum());
        // With more than one matching card, none is picked, and the card id reads as 0.
        assertEquals(0L, paySetting(FILE).getDynamicObjectCollection("entryentity").get(0).getLong("perbankcard.id"));
    }

    @Test
    void aSpecialRuleAppliesToThePersonsItsConditionMatches() {
        seed("{'store':{'hsas_salaryfile':[" + file(3000001102L, "SF02", "C", 3000000102L, 3000000301L) + "]}}");
        // Only FILE matches the special rule's condition isescrowstaff = '1'.
        change("hsas_salaryfile", FILE, "isescrowstaff", "1");
        change("hsas_salaryfile", 3000001102L, "isescrowstaff", "0");
        DynamicObject rule = Store.get().findById("hsas_payaccountcfg", RULE);
        DynamicObject special = rule.getDynamicObjectCollection("specialentryentity").addNew();
        // The condition is written with single quotes for readability and turned into JSON by
        // replacing them with double quotes.
        special.set("rulecontent", "{'filterRow':[{'fieldName':'isescrowstaff','compareType':'=','value':[{'value':'1'}]}]}"
                .replace('\'', '"'));
        DynamicObject row = special.getDynamicObjectCollection("subentryentity").addNew();
        // The sub row uses salary item mark '0', a fixed amount of 500 and the cash pay type 702.
        row.set("salaryitem", "0");
        row.set("paycurrency", "0");
        row.set("paymentway", "1");
        row.set("payamount", new BigDecimal("500"));
        row.set("paysubject", "0");
        row.set("paytype", 3000000702L);
        row.set("bankpurpose", "0");
        row.set("payrollacrelation", "0");
        Store.get().save(new DynamicObject[] {rule});

        update(false, FILE, 3000001102L);

        DynamicObject escrow = paySetting(FILE).getDynamicObjectCollection("entryentity").get(0);
        // FILE takes its row from the special rule, while file 102 keeps the default row's bank
        // card pay type 701.
        assertEquals("0", escrow.getString("salaryitemmark"));
        assertEquals(3000000702L, escrow.getLong("paytype.id"));
        assertEquals(0, new BigDecimal(500).compareTo(escrow.getBigDecimal("payamount")));
        assertEquals(3000000701L,
                paySetting(3000001102L).getDynamicObjectCollection("entryentity").get(0).getLong("paytype.id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theEmployeeApiAnswersForEveryEmployeeAndTheEmployeeOverloadFindsTheirFiles() {
        Map<String, Object> param = new HashMap<>();
        // The API reads employee ids from the employeeIdList entry of the parameter map.
        param.put("employeeIdList", Arrays.asList(3000000101L, 3000000102L));

        UpdatePaySettingService service = new UpdatePaySettingService();
        ApiResult result = service.synUpdateEmployeePaySetting(param);
        ApiResult empty = service.synUpdateEmployeePaySetting(new HashMap<>());
        // The first flag makes the ids employee ids, which resolve to FILE. FILE was already
        // updated by the API call above, so this call reports NOT_UPDATE_RULE.
        UpdatePaySettingResult byEmployee = service.synUpdatePaySetting(Arrays.asList(3000000101L, 3000000102L),
                true, false, "/UHMBBGZQ65X");

        // The API answers once per employee, in request order, including employees without a file.
        List<JSONObject> answers = (List<JSONObject>) ((Map<String, Object>) result.getData()).get("resultList");
        assertEquals(2, answers.size());
        assertEquals(Boolean.TRUE, answers.get(0).get("updateSuccess"));
        assertEquals(FILE, answers.get(0).getLong("salaryFileId"));
        // The second employee has no salary file, so the answer carries error code 40001 and the
        // employee's name.
        assertEquals("40001", answers.get(1).get("errorCode"));
        assertEquals("李四", answers.get(1).get("employeeName"));
        // A map without employeeIdList is answered with a failure.
        assertFalse(empty.getSuccess());
        assertEquals(FILE, byEmployee.getErrorList().get(0).getSalaryFileId());
        assertEquals(UpdatePaySettingErrorEnum.NOT_UPDATE_RULE, byEmployee.getErrorList().get(0).getErrorEnum());
    }

    @Test
    void anUpdateInTheBackgroundReportsItsProgressToThePage() throws Exception {
        FormView view = new FormView(null, null);
        UpdatePaySettingService service = new UpdatePaySettingService();
        // Opens the progress display for one file before starting the update. The view's page id
        // then keys the progress, job and cache entries read below.
        service.openUpdatePaySettingProgress(1, view, null);

        service.updatePaySetting(new ArrayList<>(Collections.singletonList(FILE)), view.getPageId(), false);
        // The update runs on another thread, so the test waits for it before reading the results.
        Threads.awaitIdle();

        PaySettingUpdateProgressInfo progress = SWCAppCache.get("hsas")
                .get("paySettingUpdateProgress_" + view.getPageId(), PaySettingUpdateProgressInfo.class);
        // Status 2 is what the finished progress shows, with the one file counted as a success.
        assertEquals(2, progress.getStatus());
        assertEquals(1, progress.getSuccess());
        assertEquals(Collections.singletonList(paySetting(FILE).getPkValue()), progress.getSuccessIdList());
        // The lock entry is cleared once the run ends.
        assertNull(SWCAppCache.get("hsas").get("updatepaysettinglock", String.class));
        String taskId = SWCAppCache.get("hsas").get("paySettingUpdateJob_" + view.getPageId(), String.class);
        // The job id cached for the page names a background task record that ends at progress 100.
        assertEquals(100, Store.get().findById("hbp_bgtask", Long.valueOf(taskId)).getInt("progress"));
    }
}
