/*
 * Tests bank card assignment for pay details. The flow finds the details that may take a card,
 * fills one AssignBankCardDTO per detail, matches through MatchBankCardByRuleService, and writes
 * the chosen card and bank back. assign chains the helper fill calls in a fixed order before
 * matching and saves only when something matched. Each test starts from the shared two files, four
 * cards and one rule, and steers the match by changing single rows.
 */
package kd.swc.hsas.business.assignbankcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;

/** Bank cards chosen for pay details by the pay rule of their pay setting. */
class AssignBankCardTest extends StandInTest {

    /**
     * Passed as the second argument of every findDetailAbleToAssign call.
     */
    private static final String APP = "/UHMBBGZQ65X";

    /** A detail waiting for a card, paid from entry 3000001711 (seq 1) of pay setting 3000001701. */
    private static String detail(long id, long salaryFile, long calPerson, String overrides) {
        // Overrides are appended after the defaults, so a repeated key such as ismustbankcard
        // replaces the default value; the eligibility test depends on this.
        return "{'id':" + id + ",'salaryfilehis':" + salaryFile + ",'calpersonid':" + calPerson
                + ",'paysettinghis':3000001701,'paysettingentryid':3000001711,'ismustbankcard':true,"
                + "'abandonedstatus':false" + overrides + "}";
    }

    private static String card(long id, long employee, long purpose, long bank) {
        // Each card is current, not deleted and its own source version, with one purpose and one
        // bank.
        return "{'id':" + id + ",'employee':" + employee + ",'accountrelation':3000001301,'cardpurpose':[{'fbasedataid':"
                + purpose + "}],'sourcevid':" + id + ",'bankdeposit':" + bank + ",'isdelete':false,'iscurrentversion':'1'}";
    }

    /**
     * Two files: an escrow staff member (special rule: salary purpose 3000001402) and one who is not
     * (default rule: purpose 3000001401). The rule's rows pay by bank card (category 1010).
     */
    @BeforeEach
    void seedRuleFilesAndCards() {
        seed("{'store':{'hsbs_employee':[{'id':3000000101},{'id':3000000102}],"
                + "'hsas_salaryfile':[{'id':3000000201,'boid':3000000201,'iscurrentversion':'1','employee':3000000101,"
                + "'isescrowstaff':'0'},{'id':3000000202,'boid':3000000202,'iscurrentversion':'1','employee':3000000102,"
                + "'isescrowstaff':'1'}],"
                + "'hsbs_paytype':[{'id':3000000701,'paycategory':1010},{'id':3000000702,'paycategory':3000000799}],"
                + "'hbss_bankpurpose':[{'id':3000001401},{'id':3000001402}],'bd_finorginfo':[{'id':3000001601},{'id':3000001602}],"
                + "'hsbs_perbankcard':[" + String.join(",", card(3000001201L, 3000000101L, 3000001401L, 3000001601L),
                card(3000001202L, 3000000101L, 3000001402L, 3000001602L), card(3000001203L, 3000000102L, 3000001402L, 3000001602L),
                card(3000001204L, 3000000102L, 3000001401L, 3000001601L)) + "],"
                + "'hsas_payaccountcfg':[{'id':3000001501,'opentryentity':[{'opsalaryitem':'0','oppaytype':3000000701,"
                + "'opbankpurpose':'1','opbankpurposedata':3000001401,'oppayrollacrelation':'0'}],"
                + "'specialentryentity':[{'subentryentity':[{'salaryitem':'0','paytype':3000000701,'bankpurpose':'1',"
                + "'bankpurposedata':3000001402,'payrollacrelation':'0'}]}]}],"
                + "'hsas_paysetting':[{'id':3000001701,'entryentity':[{'id':3000001711,'seq':1}]}],"
                + "'hsas_calperson':[{'id':3000000301},{'id':3000000302}],"
                + "'hsas_paydetail':[" + detail(3000000401L, 3000000201L, 3000000301L, "") + ","
                + detail(3000000402L, 3000000202L, 3000000302L, "") + "]}}");
        // The special row's condition is set on the loaded rule and saved. Files with
        // isescrowstaff "1", here 3000000202, follow the special row, and the others fall to the
        // default row.
        DynamicObject rule = Store.get().findById("hsas_payaccountcfg", 3000001501L);
        rule.getDynamicObjectCollection("specialentryentity").get(0).set("rulecontent",
                "{'filterRow':[{'fieldName':'isescrowstaff','compareType':'=','value':[{'value':'1'}]}]}");
        Store.get().save(new DynamicObject[] {rule});
    }

    /** What the assignment operation does: eligible details to DTOs, filled, matched, and the matched saved. */
    private static AssignBankCardType assign(Long... payDetailIds) {
        List<AssignBankCardDTO> dtos = new ArrayList<>();
        DynamicObject rule = Store.get().findById("hsas_payaccountcfg", 3000001501L);
        for (DynamicObject payDetail : AssignBankCardHelper.findDetailAbleToAssign(Arrays.asList(payDetailIds), APP)) {
            AssignBankCardDTO dto = new AssignBankCardDTO();
            dto.setPayDetail(payDetail);
            dto.setPayRule(rule);
            dtos.add(dto);
        }
        // The fill steps run in this order on every DTO, and the match then reads what they set.
        AssignBankCardHelper.setPaySettingEntryIdForBatchDTO(dtos);
        AssignBankCardHelper.setPaySettingForBatchDTO(dtos);
        AssignBankCardHelper.setSeqForBatchDTO(dtos);
        AssignBankCardHelper.setSalaryFileForBatchDTO(dtos);
        AssignBankCardHelper.setEableBankCardSetForBatchDTO(dtos);
        AssignBankCardHelper.setPersonRangeForBatchDTO(dtos);
        AssignBankCardType type = new MatchBankCardByRuleService(new AssignBankCardType(dtos)).matchBankCardByRule();
        // Nothing is written when no detail matched.
        if (!type.getMatchedList().isEmpty()) {
            AssignBankCardHelper.setBankCardForBatchDetail(type.getMatchedList());
        }
        return type;
    }

    private static DynamicObject payDetail(long id) {
        return Store.get().findById("hsas_paydetail", id);
    }

    private static void change(String entity, long id, String field, Object value) {
        DynamicObject row = Store.get().findById(entity, id);
        row.set(field, value);
        Store.get().save(new DynamicObject[] {row});
    }

    @Test
    void eachDetailGetsTheOneCardItsRuleRowAsksFor() {
        AssignBankCardType type = assign(3000000401L, 3000000402L);

        assertEquals(2, type.getMatchedList().size());
        DynamicObject byDefault = payDetail(3000000401L);
        // Detail 3000000401 belongs to employee 3000000101, whose file is not escrow, so the
        // default row's purpose 3000001401 picks card 3000001201 at bank 3000001601.
        assertEquals(3000001201L, byDefault.getLong("perbankcard.id"));
        assertEquals(3000001601L, byDefault.getLong("bank.id"));
        DynamicObject bySpecialRule = payDetail(3000000402L);
        // Detail 3000000402's file is escrow, so the special row's purpose 3000001402 picks
        // employee 3000000102's card 3000001203 over 3000001204, which has the other purpose.
        assertEquals(3000001203L, bySpecialRule.getLong("perbankcard.id"));
        assertEquals(3000001602L, bySpecialRule.getLong("bank.id"));
        DynamicObject calPerson = Store.get().findById("hsas_calperson", 3000000301L);
        // Saving also stamps the cal person with modifier 1 and a modify time.
        assertEquals(1L, calPerson.getLong("modifier"));
        assertNotNull(calPerson.getDate("modifytime"));
    }

    @Test
    void onlyDetailsThatMustBePaidByCardAndAreFreeAreAssigned() {
        // Each extra detail breaks one condition: not card-paid, abandoned, on hold "2", already
        // holding a card, or tied to an account change bill in status B. 3000000416 instead has a
        // bill in status E and on hold "1".
        seed("{'store':{'hsas_acctmodifybill':[{'id':3000001801,'billstatus':'B'},{'id':3000001802,'billstatus':'E'}],"
                + "'hsas_paydetail':[" + String.join(",", detail(3000000411L, 3000000201L, 3000000301L, ",'ismustbankcard':false"),
                detail(3000000412L, 3000000201L, 3000000301L, ",'abandonedstatus':true"),
                detail(3000000413L, 3000000201L, 3000000301L, ",'onholdstatus':'2'"),
                detail(3000000414L, 3000000201L, 3000000301L, ",'perbankcard':3000001202"),
                detail(3000000415L, 3000000201L, 3000000301L, ",'acctmodifybill':3000001801"),
                detail(3000000416L, 3000000201L, 3000000301L, ",'acctmodifybill':3000001802,'onholdstatus':'1'")) + "]}}");

        Set<Long> found = new TreeSet<>();
        for (DynamicObject row : AssignBankCardHelper.findDetailAbleToAssign(Arrays.asList(3000000401L, 3000000411L,
                3000000412L, 3000000413L, 3000000414L, 3000000415L, 3000000416L), APP)) {
            found.add(row.getLong("id"));
        }

        // Only the base detail and 3000000416 come back, so an account change bill in status E
        // with hold "1" does not block assignment.
        assertEquals(new TreeSet<>(Arrays.asList(3000000401L, 3000000416L)), found);
    }

    @Test
    void noCardOrTwoFittingCardsLeaveTheDetailWithoutACard() {
        // With card 3000001201 deleted, employee 3000000101 has no card of purpose 3000001401.
        change("hsbs_perbankcard", 3000001201L, "isdelete", true);
        // Reseeding 3000001204 with purpose 3000001402 gives employee 3000000102 two cards for the
        // special row's purpose, so neither is chosen.
        seed("{'store':{'hsbs_perbankcard':[" + card(3000001204L, 3000000102L, 3000001402L, 3000001601L) + "]}}");

        AssignBankCardType type = assign(3000000401L, 3000000402L);

        assertTrue(type.getMatchedList().isEmpty());
        assertEquals(2, type.getUnmatchedList().size());
        // Unmatched details keep no card, which reads back as id 0.
        assertEquals(0L, payDetail(3000000401L).getLong("perbankcard.id"));
        assertEquals(0L, payDetail(3000000402L).getLong("perbankcard.id"));
    }

    @Test
    void aRuleRowThatNeedsNoCardChoosesNone() {
        DynamicObject rule = Store.get().findById("hsas_payaccountcfg", 3000001501L);
        // Pay type 3000000702 has a pay category other than 1010, so the default row no longer
        // asks for a card.
        rule.getDynamicObjectCollection("opentryentity").get(0).set("oppaytype", 3000000702L);
        Store.get().save(new DynamicObject[] {rule});
        // The detail still counts as matched even though no card is wanted.
        AssignBankCardDTO dto = assign(3000000401L).getMatchedList().get(0);

        // A match without a card leaves both the chosen card and the chosen bank at 0.
        assertEquals(0L, (long) dto.getChosenPerBankCard());
        assertEquals(0L, (long) dto.getChosenBankId());
        // A DTO with nothing set does not match.
        assertFalse(new MatchBankCardByRuleStrategy().matchBankCard(new AssignBankCardDTO()));
    }
}
