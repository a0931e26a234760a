/*
 * Checks that applying bank account change bills rewrites pay details. Each live detail named in a
 * bill's entries is abandoned and linked to the bill, and an unpaid copy on the new card is saved
 * and recorded in the entry's modifypaydetail. Every test seeds a salary file, a calculation
 * person and two cards on different banks, then adds its own details and bills, loads the bills
 * through bills, and reads rows back from the store after the call.
 */
package kd.swc.hsas.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** A bank account change bill applied to its pay details: the old detail abandoned, a copy paid to the new card. */
class BankAccountModifyServiceHelperTest extends StandInTest {

    /**
     * Builds one pay detail as seed text with fixed defaults. Overrides must start with a comma
     * and are appended after the defaults, and the tests expect a repeated key such as paystate to
     * take the appended value.
     */
    private static String detail(long id, String overrides) {
        return "{'id':" + id + ",'salaryfilehis':3000000201,'perbankcard':3000001211,'bank':3000001601,"
                + "'calpersonid':3000000301,'payamount':100,'paystate':'1','abandonedstatus':false" + overrides + "}";
    }

    @BeforeEach
    void seedCards() {
        seed("{'store':{'hsas_salaryfile':[{'id':3000000201}],'hsas_calperson':[{'id':3000000301,'paystatus':'5'}],"
                + "'bd_finorginfo':[{'id':3000001601},{'id':3000001602}],"
                + "'hsbs_perbankcard':[{'id':3000001211,'bankdeposit':3000001601},{'id':3000001212,'bankdeposit':3000001602}]}}");
    }

    /**
     * Boxes the primitive ids into a key array and loads the bills through the data service
     * helper, so the call receives them as stored.
     */
    private static DynamicObject[] bills(long... ids) {
        Long[] pks = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pks[i] = ids[i];
        }
        return new SWCDataServiceHelper("hsas_acctmodifybill").loadDynamicObjectArray(pks);
    }

    /**
     * Reads a row from the store after the call, so assertions see what was saved rather than the
     * objects that were passed in.
     */
    private static DynamicObject row(String entity, long id) {
        return Store.get().findById(entity, id);
    }

    @Test
    void failedDetailIsReplacedByAnUnpaidCopyOnTheNewCard() {
        // The old detail failed payment with state '5' and still carries agency-pay, bank-offer
        // and lock values that the copy must not inherit.
        seed("{'store':{'hsas_paydetail':[" + detail(3000000401L, ",'paystate':'5','agencypaystate':'1',"
                + "'agencypaybill':3000000971,'bankofferstatus':'3','bankoffertimes':2,'lockuuid':'run-1','operate':'bankoffer'") + "],"
                + "'hsas_acctmodifybill':[{'id':3000000951,'billstatus':'B','entryentity':[{'id':3000000961,"
                + "'paydetail':3000000401,'modifyperbankcard':3000001212}]}]}}");

        BankAccountModifyServiceHelper.bankAccountModify(bills(3000000951L));

        DynamicObject bill = row("hsas_acctmodifybill", 3000000951L);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("S", bill.getString("updatestatus"));
        DynamicObject copy = row("hsas_paydetail",
                bill.getDynamicObjectCollection("entryentity").get(0).getLong("modifypaydetail.id"));
        // The copy resets payment to '1', agency pay to '0' and bank offer to '1', and clears the
        // agency bill, the offer count and the lock.
        assertEquals("1", copy.getString("paystate"));
        assertEquals("0", copy.getString("agencypaystate"));
        assertEquals("1", copy.getString("bankofferstatus"));
        assertEquals(0L, copy.getLong("agencypaybill.id"));
        assertNull(copy.get("bankoffertimes"));
        assertNull(copy.getString("lockuuid"));
        assertEquals(3000001212L, copy.getLong("perbankcard.id"));
        // The bank is taken from the new card's bankdeposit, so card 3000001212 gives bank
        // 3000001602.
        assertEquals(3000001602L, copy.getLong("bank.id"));
        // compareTo ignores scale, so 100 matches however many decimals the stored amount has.
        assertEquals(0, copy.getBigDecimal("payamount").compareTo(new java.math.BigDecimal(100)));
        // The copy has no bill link; only the old detail is linked to the bill.
        assertEquals(0L, copy.getLong("acctmodifybill.id"));
        DynamicObject old = row("hsas_paydetail", 3000000401L);
        assertTrue(old.getBoolean("abandonedstatus"));
        assertEquals("银行账号变更", old.getString("abandonedres"));
        assertEquals(3000000951L, old.getLong("acctmodifybill.id"));
        // The calculation person's pay status moves from the seeded '5' to '1'.
        assertEquals("1", row("hsas_calperson", 3000000301L).getString("paystatus"));
    }

    @Test
    void abandonedDetailsAreSkippedAndEarlierLinksKept() {
        // Detail 402 is already linked to the earlier bill 3000000950, and detail 406 is already
        // abandoned.
        seed("{'store':{'hsas_paydetail':[" + detail(3000000402L, ",'paystate':'3','acctmodifybill':3000000950") + ","
                + detail(3000000406L, ",'abandonedstatus':true") + "],"
                + "'hsas_acctmodifybill':[{'id':3000000950,'billstatus':'C'},{'id':3000000952,'billstatus':'B','entryentity':["
                + "{'id':3000000962,'paydetail':3000000402,'modifyperbankcard':3000001212},"
                + "{'id':3000000963,'paydetail':3000000406,'modifyperbankcard':3000001212}]}]}}");

        BankAccountModifyServiceHelper.bankAccountModify(bills(3000000952L));

        DynamicObject bill = row("hsas_acctmodifybill", 3000000952L);
        assertEquals("C", bill.getString("billstatus"));
        DynamicObject copy = row("hsas_paydetail",
                bill.getDynamicObjectCollection("entryentity").get(0).getLong("modifypaydetail.id"));
        // Here the copy keeps the old detail's state '3', so the reset to '1' seen in the first
        // test is not applied to every state.
        assertEquals("3", copy.getString("paystate"));
        // The earlier bill link on detail 402 is kept; this bill does not replace it.
        assertEquals(3000000950L, row("hsas_paydetail", 3000000402L).getLong("acctmodifybill.id"));
        // The already abandoned detail gets no copy, so its entry's modifypaydetail stays 0, and
        // it is given no abandon reason.
        assertEquals(0L, bill.getDynamicObjectCollection("entryentity").get(1).getLong("modifypaydetail.id"));
        assertNull(row("hsas_paydetail", 3000000406L).getString("abandonedres"));
        // Two seeded details plus one copy, because no copy was made for 406.
        assertEquals(3, Store.get().all("hsas_paydetail").size());
    }
}
