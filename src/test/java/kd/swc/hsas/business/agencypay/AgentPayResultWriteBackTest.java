/*
 * Exercises the return path from finance. Handlers read a 'bills' payload of cas_agentpaybill rows
 * and answer a map with code and errorInfo, '0' for success and '500' for failure. Each test first
 * pushes the seeded bill with the expanse generator, then edits the loaded finance bill without
 * saving it, to play finance's answer. SaveValidateResultHandler only checks the results against
 * the agency-pay bill. The writing handler updates the bill's entries, status and counts, the pay
 * details and the calc persons. updateAgentPayBillStatus is also driven directly, on bills seeded
 * with fixed entry states.
 */
package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.agencypay.dealdata.StarryExpanseAgencyPay;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackHelper;
import kd.swc.hsas.business.agencypay.payresult.handler.AgentPayResultForDynParamHandler;
import kd.swc.hsas.business.agencypay.payresult.handler.IAgentPayResultHandler;
import kd.swc.hsas.business.agencypay.payresult.handler.SaveValidateResultHandler;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;
import kd.swc.hsbp.common.enums.PayStateEnum;

/** Finance's pay results handed back onto agency-pay bills, their pay details and the calc list. */
class AgentPayResultWriteBackTest extends StandInTest {

    /** A handler that writes what finance answers (the validating one stops before writing). */
    private static final AgentPayResultForDynParamHandler WRITER = new AgentPayResultForDynParamHandler() {
        // Leaves fillAgentPayResult empty; this is the handler whose writes the tests check.
        @Override
        protected void fillAgentPayResult(AgentPayResult agentPayResult) {
        }
    };

    /**
     * The single cas_agentpaybill created by the push in setup. Tests change it and hand it to a
     * handler without saving it.
     */
    private DynamicObject finBill;

    @BeforeEach
    void pushTheBillToFinance() {
        AgencyPayGeneratorTest.seedBill();
        // The generator is created directly here, not through generateWith.
        AgencyPayGeneratorTest.push(new StarryExpanseAgencyPay());
        finBill = Store.get().all("cas_agentpaybill").get(0);
    }

    /**
     * entry is the finance entry index: 0 for source entry 3000000611 and 1 for 3000000612, since
     * the push keeps order.
     */
    private void financePays(int entry, String payStatus, String failReason) {
        DynamicObject row = finBill.getDynamicObjectCollection("entryentity").get(entry);
        row.set("paystatus", payStatus);
        row.set("failreason", failReason);
    }

    private static Map<?, ?> handle(IAgentPayResultHandler handler, Object bills) {
        // The payload goes in under the key 'bills'. The tests pass a single object, an array, a
        // list and a plain string.
        return (Map<?, ?>) handler.handPayResult(Collections.singletonMap("bills", bills));
    }

    private static DynamicObject row(String entity, long id) {
        return Store.get().findById(entity, id);
    }

    @Test
    void theValidatingHandlerAcceptsResultsThatAgreeWithTheBillAndWritesNothing() {
        financePays(0, "1", null);
        DynamicObject paid = finBill.getDynamicObjectCollection("entryentity").get(0);
        // Rescaling 100.00 to 100.000 must still count as agreeing, so amounts are compared by
        // value, not by scale.
        paid.set("amount", paid.getBigDecimal("amount").setScale(3));

        Map<?, ?> answer = handle(new SaveValidateResultHandler(), finBill);

        assertEquals("0", answer.get("code"));
        // Success gives an empty errorInfo, not null.
        assertEquals("", answer.get("errorInfo"));
        DynamicObject bill = row("hsas_agencypaybill", AgencyPayGeneratorTest.BILL);
        // The bill entry keeps paystate '0' and the pay detail keeps its seeded '1', so validation
        // wrote nothing.
        assertEquals("0", bill.getDynamicObjectCollection("entryentity").get(0).getString("paystate"));
        assertEquals("1", row("hsas_paydetail", 3000000401L).getString("paystate"));
    }

    @Test
    void resultsThatDisagreeWithTheBillAreRefusedEachWithItsReason() {
        DynamicObjectCollection entries = finBill.getDynamicObjectCollection("entryentity");
        // Payee changed to the other employee's user, so this entry no longer matches the bill.
        entries.get(0).set("payee", 3000000902L);
        DynamicObject bill = row("hsas_agencypaybill", AgencyPayGeneratorTest.BILL);
        // Marks the second bill entry as already paid and saves it, so finance's result for that
        // entry is a repeat.
        bill.getDynamicObjectCollection("entryentity").get(1).set("paystate", "1");
        Store.get().save(new DynamicObject[] {bill});
        DynamicObject stray = entries.addNew();
        // A finance entry citing source entry 3000000699, which the bill does not have.
        stray.set("sourcebillid", AgencyPayGeneratorTest.BILL);
        stray.set("sourceentryid", 3000000699L);

        Map<?, ?> answer = handle(new SaveValidateResultHandler(), new DynamicObject[] {finBill});

        assertEquals("500", answer.get("code"));
        // Each problem gives one message, joined with ';' in finance-entry order: payee mismatch,
        // then repeat, then missing entry.
        assertEquals(String.join(";", AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_ERROR.getErrorMsg(),
                AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_REPEAT.getErrorMsg(),
                AgentPayResultWriteBackErrorEnum.COMMON_DATANOTEXIST.getErrorMsg()), answer.get("errorInfo"));
    }

    @Test
    void aWritingHandlerPutsTheResultsOnTheBillItsPayDetailsAndTheCalcList() {
        financePays(0, "1", null);
        // Entry 0 is paid with status '1'. Entry 1 fails with status '-1' and a reason that must
        // be copied onto the bill entry.
        financePays(1, "-1", "账户已销户");

        Map<?, ?> answer = handle(WRITER, Collections.singletonList(finBill));

        assertEquals("0", answer.get("code"));
        DynamicObject bill = row("hsas_agencypaybill", AgencyPayGeneratorTest.BILL);
        // With one paid and one failed entry nothing waits, so the bill becomes 'K'. paidcount 1
        // and unpaycount 0 show that a failed entry counts as neither.
        assertEquals("K", bill.getString("agencypaystatus"));
        assertEquals(1, bill.getInt("paidcount"));
        assertEquals(0, bill.getInt("unpaycount"));
        assertEquals("账户已销户", bill.getDynamicObjectCollection("entryentity").get(1).getString("failreason"));
        DynamicObject paid = row("hsas_paydetail", 3000000401L);
        assertEquals(PayStateEnum.PAID.getCode(), paid.getString("paystate"));
        // payedtime is set only on the paid detail.
        assertNotNull(paid.getDate("payedtime"));
        DynamicObject failed = row("hsas_paydetail", 3000000402L);
        assertEquals(PayStateEnum.PAYFAIL.getCode(), failed.getString("paystate"));
        assertNull(failed.getDate("payedtime"));
        // The calc persons behind the details take the same paid and failed states.
        assertEquals(PayStateEnum.PAID.getCode(), row("hsas_calperson", 3000000301L).getString("paystatus"));
        assertEquals(PayStateEnum.PAYFAIL.getCode(), row("hsas_calperson", 3000000302L).getString("paystatus"));
    }

    @Test
    void aPayloadThatCannotBeReadIsAnswered500() {
        // A string cannot be read as bills, so the handler answers '500' instead of throwing, with
        // an errorInfo that starts with a fixed prefix.
        Map<?, ?> answer = handle(WRITER, "not a bill");

        assertEquals("500", answer.get("code"));
        assertTrue(answer.get("errorInfo").toString().startsWith("薪酬回写异常："));
    }

    @Test
    void aBillIsDoneWhenNoEntryWaitsWaitingWhenNoneIsDoneAndPartlyPaidOtherwise() {
        // Bill 621 has a paid and a failed entry. 622 has a waiting entry and one with no
        // paystate, 623 one paid and one waiting entry, and 624 two failed entries and one
        // waiting.
        seed("{'store':{'hsas_agencypaybill':["
                + "{'id':3000000621,'entryentity':[{'id':3000000631,'paystate':'1'},{'id':3000000632,'paystate':'-1'}]},"
                + "{'id':3000000622,'entryentity':[{'id':3000000633,'paystate':'0'},{'id':3000000634}]},"
                + "{'id':3000000623,'entryentity':[{'id':3000000635,'paystate':'1'},{'id':3000000636,'paystate':'0'}]},"
                + "{'id':3000000624,'entryentity':[{'id':3000000637,'paystate':'-1'},{'id':3000000638,'paystate':'-1'},"
                + "{'id':3000000639,'paystate':'0'}]}]}}");

        // queryAgentPayBill loads the bills by id, and updateAgentPayBillStatus recomputes each
        // bill's status and counts.
        AgentPayResultWriteBackHelper.updateAgentPayBillStatus(AgentPayResultWriteBackHelper.queryAgentPayBill(
                new HashSet<>(Arrays.asList(3000000621L, 3000000622L, 3000000623L, 3000000624L))));

        assertEquals("K", row("hsas_agencypaybill", 3000000621L).getString("agencypaystatus"));
        // Neither entry of 622 is paid, so it stays 'B'.
        assertEquals("B", row("hsas_agencypaybill", 3000000622L).getString("agencypaystatus"));
        DynamicObject partly = row("hsas_agencypaybill", 3000000623L);
        // One paid and one waiting entry give 'J', with one of each counted.
        assertEquals("J", partly.getString("agencypaystatus"));
        assertEquals(1, partly.getInt("paidcount"));
        assertEquals(1, partly.getInt("unpaycount"));
        // For 624 only the waiting entry counts as unpaid; the two failed ones do not.
        assertEquals(1, row("hsas_agencypaybill", 3000000624L).getInt("unpaycount"));
    }
}
