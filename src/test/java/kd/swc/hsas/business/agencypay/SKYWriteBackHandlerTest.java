/*
 * Exercises SKYWriteBackHandler. It takes a list of SKYWriteBackParam status reports for one
 * agency-pay bill and returns one SKYWriteBackResultData per report, in the order sent, each with
 * a deal status and an error message. A report names an entry by sourceEntryId; in the first test,
 * a report with a null entry id is applied to the entry that the other report does not name.
 * Successful reports are written onto the bill entries, the bill status, the pay details and the
 * calc persons, and a failed report leaves its entry as it was.
 */
package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.agencypay.skywriteback.handler.SKYWriteBackHandler;
import kd.swc.hsas.business.agencypay.skywriteback.vo.SKYWriteBackParam;
import kd.swc.hsas.business.agencypay.skywriteback.vo.SKYWriteBackResultData;
import kd.swc.hsbp.common.enums.PayStateEnum;

/** Finance's status write-back for one agency-pay bill. */
class SKYWriteBackHandlerTest extends StandInTest {

    @BeforeEach
    void seedTheBill() {
        AgencyPayGeneratorTest.seedBill();
    }

    /**
     * Every report cites the seeded bill. sourceEntryId is null when the report is meant for the
     * bill's other entries.
     */
    private static SKYWriteBackParam param(Long sourceEntryId, String status, String description) {
        SKYWriteBackParam param = new SKYWriteBackParam();
        param.setSourceBillId(AgencyPayGeneratorTest.BILL);
        param.setSourceEntryId(sourceEntryId);
        param.setStatus(status);
        param.setDescription(description);
        return param;
    }

    private static List<SKYWriteBackResultData> handle(SKYWriteBackParam... params) {
        // The bill is reloaded from the store for each call, and getData gives the results, one
        // per report.
        return new SKYWriteBackHandler().handle(Arrays.asList(params),
                Store.get().findById("hsas_agencypaybill", AgencyPayGeneratorTest.BILL)).getData();
    }

    private static DynamicObject row(String entity, long id) {
        return Store.get().findById(entity, id);
    }

    @Test
    void aPaidEntryAndACancelledRestAreWrittenOntoTheBillAndItsPayDetails() {
        // Status '2' marks 611 paid. The report with a null entry and status '3' cancels 612 and
        // carries its description over as the fail reason.
        List<SKYWriteBackResultData> data = handle(param(3000000611L, "2", null), param(null, "3", "退票"));

        assertEquals(2, data.size());
        // Results come back in the order the reports were sent, as the next test's error on the
        // first one confirms.
        assertTrue(data.get(0).getResult().getDealStatus() && data.get(1).getResult().getDealStatus());
        DynamicObject bill = row("hsas_agencypaybill", AgencyPayGeneratorTest.BILL);
        // With one entry paid and the other cancelled nothing waits, so the bill becomes 'K'. The
        // cancelled entry reads '-1', and its pay detail and calc person turn PAYFAIL.
        assertEquals("K", bill.getString("agencypaystatus"));
        assertEquals("1", bill.getDynamicObjectCollection("entryentity").get(0).getString("paystate"));
        DynamicObject cancelled = bill.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("-1", cancelled.getString("paystate"));
        assertEquals("退票", cancelled.getString("failreason"));
        assertEquals(PayStateEnum.PAID.getCode(), row("hsas_paydetail", 3000000401L).getString("paystate"));
        assertEquals(PayStateEnum.PAYFAIL.getCode(), row("hsas_paydetail", 3000000402L).getString("paystate"));
        assertEquals(PayStateEnum.PAYFAIL.getCode(), row("hsas_calperson", 3000000302L).getString("paystatus"));
    }

    @Test
    void anUnknownStatusFailsItsEntryAndLeavesItAsItWas() {
        // Status '4' is not recognised, so its report fails; status '5' is accepted for 612.
        List<SKYWriteBackResultData> data = handle(param(3000000611L, "4", null), param(3000000612L, "5", null));

        assertFalse(data.get(0).getResult().getDealStatus());
        // The error text names the unknown status code.
        assertEquals("unknown status: 4", data.get(0).getResult().getErrorMsg());
        assertTrue(data.get(1).getResult().getDealStatus());
        DynamicObject bill = row("hsas_agencypaybill", AgencyPayGeneratorTest.BILL);
        // Neither report made an entry paid or failed, so the bill stays 'B'. 401 keeps the state
        // compared with UNPAY, and 402 moves to PAYING through the '5' report.
        assertEquals("B", bill.getString("agencypaystatus"));
        assertEquals(PayStateEnum.UNPAY.getCode(), row("hsas_paydetail", 3000000401L).getString("paystate"));
        assertEquals(PayStateEnum.PAYING.getCode(), row("hsas_paydetail", 3000000402L).getString("paystate"));
    }

    @Test
    void noRequestChangesNothingAndABillThatCannotBeReadFailsEveryRequest() {
        // An empty report list gives no data at all, not an empty list.
        assertNull(new SKYWriteBackHandler().handle(Collections.emptyList(),
                row("hsas_agencypaybill", AgencyPayGeneratorTest.BILL)).getData());

        // A null bill makes every report fail, and the stored bill keeps status 'B'.
        List<SKYWriteBackResultData> data = new SKYWriteBackHandler()
                .handle(Arrays.asList(param(3000000611L, "2", null), param(null, "3", null)), null).getData();

        assertEquals(2, data.size());
        assertFalse(data.get(0).getResult().getDealStatus() || data.get(1).getResult().getDealStatus());
        assertEquals("B", row("hsas_agencypaybill", AgencyPayGeneratorTest.BILL).getString("agencypaystatus"));
    }
}
