/*
 * Exercises AgencyPayGenerator. generateWith turns a class name into a BaseResult holding a
 * generator. getSplitProperty reports the fields that bills are split on, and pushFinance copies
 * an agency-pay bill into a cas_agentpaybill. Each test starts from the same seeded bill, whose
 * two entries lead through pay detail and salary file to an employee and then to that employee's
 * user, who becomes the payee. pushFinance reports the outcome for each bill in an
 * OperationResult, and in both refusals shown no new finance bill is left behind.
 * StarrySkyAgencyPay depends on the HRXKUtils.SETTING system property, which one test sets and
 * then clears.
 */
package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.hr.hbp.common.util.HRXKUtils;
import kd.swc.hsas.business.agencypay.dealdata.StarryExpanseAgencyPay;
import kd.swc.hsas.business.agencypay.dealdata.StarrySkyAgencyPay;
import kd.swc.hsas.common.utils.BaseResult;

/** Agency-pay bill generators named in data, and the push of their bills to finance. */
class AgencyPayGeneratorTest extends StandInTest {

    /**
     * Id of the seeded hsas_agencypaybill. The other test classes in this package reuse it and
     * seedBill, so changing the seed changes them too.
     */
    static final long BILL = 3000000601L;

    /** One salary agency-pay bill with two entries (employees with users), both waiting. */
    static void seedBill() {
        // This is the chain the push follows for entry 3000000612. Pay detail 3000000402 gives
        // amount 200.00 and currency 3000000501, salary file 3000000202 gives employee 3000000102,
        // and that employee's user 3000000902 becomes the payee. Entry paystate '0' and bill
        // status 'B' are the waiting states that the write-back tests start from.
        seed("{'store':{'hrpi_employee':[{'id':3000000101,'user':3000000901},{'id':3000000102,'user':3000000902}],"
                + "'hsbs_employee':[{'id':3000000101},{'id':3000000102}],"
                + "'hsas_salaryfile':[{'id':3000000201,'employee':3000000101},{'id':3000000202,'employee':3000000102}],"
                + "'bd_currency':[{'id':3000000501,'name':'人民币'}],"
                + "'hsas_calperson':[{'id':3000000301,'paystatus':'1'},{'id':3000000302,'paystatus':'1'}],"
                + "'hsas_paydetail':[{'id':3000000401,'calpersonid':3000000301,'salaryfilehis':3000000201,"
                + "'payamount':100.00,'paycurrency':3000000501,'paystate':'1','abandonedstatus':false},"
                + "{'id':3000000402,'calpersonid':3000000302,'salaryfilehis':3000000202,"
                + "'payamount':200.00,'paycurrency':3000000501,'paystate':'1','abandonedstatus':false}],"
                + "'hsas_agencypaybill':[{'id':3000000601,'billno':'DF-20240131-0001','agencypaystatus':'B',"
                + "'entryentity':[{'id':3000000611,'paydetail':3000000401,'salaryfilehis':3000000201,'paystate':'0'},"
                + "{'id':3000000612,'paydetail':3000000402,'salaryfilehis':3000000202,'paystate':'0'}]}]}}");
    }

    static OperationResult push(AgencyPayGenerator generator) {
        // Reloads the bill from the store on every call, so a second push sees whatever the first
        // one saved. The last argument is passed as null.
        return generator.pushFinance(OperateOption.create(),
                new DynamicObject[] {Store.get().findById("hsas_agencypaybill", BILL)}, null);
    }

    @BeforeEach
    void seedTheBill() {
        seedBill();
    }

    @Test
    void theGeneratorNamedInDataPushesTheBillToFinance() {
        // generateWith builds the generator from the named class; a real AgencyPayGenerator
        // subclass must give success and usable data.
        BaseResult<AgencyPayGenerator> result = AgencyPayGenerator.generateWith(StarryExpanseAgencyPay.class.getName());
        AgencyPayGenerator generator = result.getData();

        assertTrue(result.isSuccess());
        // The expanse generator splits bills by org and then by the pay subject's cash integration
        // system; the list compared is what it returns for an empty input list.
        assertEquals(Arrays.asList("org.id", "paysubjecthis.cashintergrationsys.id"),
                generator.getSplitProperty(new ArrayList<>()));
        OperationResult pushed = push(generator);
        assertTrue(pushed.isSuccess());
        // getSuccessPkIds holds the source bill id, not the id of the new finance bill.
        assertEquals(Collections.singletonList(BILL), pushed.getSuccessPkIds());
        List<DynamicObject> finBills = Store.get().all("cas_agentpaybill");
        assertEquals(1, finBills.size());
        assertEquals(BILL, finBills.get(0).getLong("sourcebillid"));
        // Index 1 of the finance entries maps back to the second source entry, so the push keeps
        // entry order.
        DynamicObject entry = finBills.get(0).getDynamicObjectCollection("entryentity").get(1);
        assertEquals(3000000612L, entry.getLong("sourceentryid"));
        assertEquals(3000000902L, entry.getLong("payee"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 200 would not equal a stored 200.00.
        assertEquals(0, new BigDecimal(200).compareTo(entry.getBigDecimal("amount")));
        assertEquals(3000000501L, entry.getLong("currency.id"));
    }

    @Test
    void aBillFinanceHoldsAlreadyIsRefused() {
        AgencyPayGenerator generator = AgencyPayGenerator.generateWith(StarryExpanseAgencyPay.class.getName()).getData();
        push(generator);

        // Second push of the same bill: the first push already left a finance bill that cites it,
        // so this one must be refused.
        OperationResult again = push(generator);

        assertFalse(again.isSuccess());
        // The error is reported against the bill's pk, and no second cas_agentpaybill is created.
        assertEquals(BILL, again.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals(1, Store.get().all("cas_agentpaybill").size());
    }

    @Test
    void aNameThatGivesNoGeneratorFails() {
        // An empty name fails softly with a message instead of throwing; the two calls below throw
        // KDBizException instead.
        BaseResult<AgencyPayGenerator> noName = AgencyPayGenerator.generateWith("");

        assertFalse(noName.isSuccess());
        // The message is the reasons as a JSON array text, not the bare reason.
        assertEquals("[\"Name Null\"]", noName.getMessage());
        assertThrows(KDBizException.class, () -> AgencyPayGenerator.generateWith("kd.swc.hsas.NoSuchGenerator"));
        // java.lang.Object exists and can be created but is no AgencyPayGenerator, so being able
        // to load a class is not enough.
        assertThrows(KDBizException.class, () -> AgencyPayGenerator.generateWith("java.lang.Object"));
    }

    @Test
    void outsideTheEditionTheSkyGeneratorSplitsFinerAndPushesNothing() {
        AgencyPayGenerator generator = AgencyPayGenerator.generateWith(StarrySkyAgencyPay.class.getName()).getData();

        // Without the edition setting, the sky generator adds three more split fields after the
        // two it shares with the expanse generator.
        assertEquals(Arrays.asList("org.id", "paysubjecthis.cashintergrationsys.id", "agentpayorg.id", "paycurrency.id",
                "ismustbankcard"), generator.getSplitProperty(new ArrayList<>()));
        OperationResult pushed = push(generator);
        assertFalse(pushed.isSuccess());
        // The refusal message starts with the bill number and ' : ', and nothing reaches
        // cas_agentpaybill.
        assertEquals("DF-20240131-0001 : 非星空环境暂不支持代发。", pushed.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(Store.get().all("cas_agentpaybill").isEmpty());
    }

    @Test
    void inTheEditionTheSkyGeneratorPushesTheBill() {
        // Set before generateWith so that every call below runs with the setting on.
        System.setProperty(HRXKUtils.SETTING, "true");
        try {
            AgencyPayGenerator generator = AgencyPayGenerator.generateWith(StarrySkyAgencyPay.class.getName()).getData();

            // With the setting on, the split list shrinks to the two fields the expanse generator
            // uses.
            assertEquals(2, generator.getSplitProperty(new ArrayList<>()).size());
            assertTrue(push(generator).isSuccess());
            assertEquals(1, Store.get().all("cas_agentpaybill").size());
        } finally {
            // Cleared in finally so that a failing assertion cannot leave the setting on for later
            // tests in the same JVM.
            System.clearProperty(HRXKUtils.SETTING);
        }
    }
}
