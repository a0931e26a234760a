/*
 * Checks BankAccountModifyHelper.modifyPayDetailBankCard, which takes one map per pay detail,
 * validates each item and then creates account change bills, abandons and copies pay details,
 * sends notices and writes operation logs. The call returns an ApiResult whose data holds a
 * resultList of ModifySdkResultDTO; results asserts overall success and indexes them by pay detail
 * id. seedDetails runs before every test, so each starts with details 3000000401 and 3000000402
 * unpaid and 3000000403 at paystate 4, and the seed helpers are shared with the form test.
 */
package kd.swc.hsas.business.modifybankaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.modifybankaccount.entity.ModifySdkResultDTO;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;

/** Bank cards of pay details changed through the API batch. */
class BankAccountModifyApiTest extends StandInTest {

    /** An unpaid detail of employee 3000000101, paid to version 3000001211 of card 3000001201. */
    static String detail(long id, String overrides) {
        // overrides is spliced in just before the closing brace, so it must be empty or start with
        // a comma.
        return "{'id':" + id + ",'number':'PD" + id + "','salaryfilehis':3000000201,'caltask':3000000601,'perbankcard':3000001211,"
                + "'bank':3000001601,'calpersonid':3000000301,'paystate':'1','bankofferstatus':'1','agencypaystate':'0',"
                + "'onholdstatus':'1','ismustbankcard':'1','abandonedstatus':false" + overrides + "}";
    }

    /** A card record of employee 3000000101 with its version in effect (id + 10). */
    static String card(long id, long bank) {
        // Each card yields two records: the current one, id, pointing through sourcevid to its
        // version id + 10, which is the record pay details refer to; for card 3000001201 that
        // version is 3000001211, the one every detail pays to.
        String common = "'boid':" + id + ",'employee':3000000101,'bankdeposit':" + bank
                + ",'status':'C','enable':'1','isdelete':'0'";
        return "{'id':" + id + ",'iscurrentversion':'1','sourcevid':" + (id + 10) + "," + common + "},"
                + "{'id':" + (id + 10) + ",'iscurrentversion':'0','datastatus':'1'," + common + "}";
    }

    /** Employee 3000000101 (user 3000000902, a contact), two cards, an active reason, a notice template of user 1. */
    static void seedPeopleAndCards() {
        // User 3000000901 serves as an explicit handler; reason 3000000502 is disabled; both cards
        // belong to employee 3000000101.
        seed("{'store':{'bos_user':[{'id':3000000901,'status':'C','enable':'1'},"
                + "{'id':3000000902,'status':'C','enable':'1'}],"
                + "'hrpi_employee':[{'id':3000000101,'user':3000000902}],'hsbs_employee':[{'id':3000000101}],"
                + "'hrpi_percontact':[{'id':3000000111,'employee':3000000101,'phone':'13800000000','peremail':'e@x.cn'}],"
                + "'hsas_salaryfile':[{'id':3000000201,'employee':3000000101}],"
                + "'hsas_calpayrolltask':[{'id':3000000601}],'hsas_calperson':[{'id':3000000301}],"
                + "'hsbs_acctmodifyreason':[{'id':3000000501,'status':'C','enable':'1'},{'id':3000000502,'status':'C','enable':'0'}],"
                + "'bd_finorginfo':[{'id':3000001601},{'id':3000001602}],"
                + "'hsbs_perbankcard':[" + card(3000001201L, 3000001601L) + "," + card(3000001202L, 3000001602L) + "],"
                + "'msg_template':[{'id':3000000701,'msgchannel':'email','msgscene':'bankcard'}],"
                + "'hsas_acctmodifymsg':[{'id':3000000711,'creator':1,'msgtpl':3000000701}]}}");
    }

    @BeforeEach
    void seedDetails() {
        seedPeopleAndCards();
        seed("{'store':{'hsas_paydetail':[" + detail(3000000401L, "") + "," + detail(3000000402L, "") + ","
                + detail(3000000403L, ",'paystate':'4'") + "]}}");
    }

    /**
     * Keys match what the API reads; reason, handler and card may be null.
     */
    private static Map<String, Object> item(long payDetailId, Object reason, String way, Object handler, Object card) {
        Map<String, Object> item = new HashMap<>();
        item.put("payDetailId", payDetailId);
        item.put("acctModifyReasonId", reason);
        item.put("acctModifyWay", way);
        item.put("handlerId", handler);
        item.put("modifyPerBankCardId", card);
        return item;
    }

    /**
     * The ApiResult must succeed even when every item fails, since each item's outcome lives in
     * its DTO; two items for the same detail collapse to the later DTO in the map.
     */
    @SuppressWarnings("unchecked")
    private static Map<Long, ModifySdkResultDTO> results(ApiResult result) {
        assertTrue(result.getSuccess());
        Map<Long, ModifySdkResultDTO> byId = new HashMap<>();
        for (ModifySdkResultDTO dto : (Collection<ModifySdkResultDTO>) ((JSONObject) result.getData()).get("resultList")) {
            byId.put(dto.getPayDetailId(), dto);
        }
        return byId;
    }

    private static DynamicObject row(String entity, long id) {
        return Store.get().findById(entity, id);
    }

    @Test
    void wayThreeAppliesTheNewCardAtOnce() {
        // Way 3 with no handler, moving detail 3000000401 from card 3000001201 to card 3000001202.
        Map<String, Object> item = item(3000000401L, 3000000501L, "3", null, 3000001202L);
        item.put("attachmentFields", Collections.singletonList(3000000801L));
        ModifySdkResultDTO result = results(BankAccountModifyHelper.modifyPayDetailBankCard(
                Collections.singletonList(item))).get(3000000401L);

        assertTrue(result.getModifySuccess());
        DynamicObject bill = row("hsas_acctmodifybill", result.getAcctModifyBillId());
        assertEquals("000001", bill.getString("billno"));
        // Way 3 is applied at once, status C and update status S, whereas ways 1 and 2 leave the
        // bill at B.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("S", bill.getString("updatestatus"));
        // With no handler given, user 1 is expected as handler.
        assertEquals(1L, bill.getLong("handler.id"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        // Card 3000001202 resolves to its version 3000001212, and the old version 3000001211 is
        // kept beside it.
        assertEquals(3000001212L, entry.getLong("modifyperbankcard.id"));
        assertEquals(3000001211L, entry.getLong("perbankcard.id"));
        // The phone comes from the employee's contact record.
        assertEquals("13800000000", entry.getString("phone"));
        assertEquals(3000000801L, entry.getDynamicObjectCollection("attachmentfield").get(0).getLong("fbasedataid.id"));

        DynamicObject old = row("hsas_paydetail", 3000000401L);
        // The old detail is abandoned, linked to the bill and released: lockuuid is null once the
        // call ends.
        assertTrue(old.getBoolean("abandonedstatus"));
        assertEquals("银行账号变更", old.getString("abandonedres"));
        assertEquals(bill.getLong("id"), old.getLong("acctmodifybill.id"));
        assertNull(old.getString("lockuuid"));
        // The copy, linked from the entry, pays to the new card version and takes the bank of card
        // 3000001202, which is 3000001602.
        DynamicObject copy = row("hsas_paydetail", entry.getLong("modifypaydetail.id"));
        assertEquals(3000001212L, copy.getLong("perbankcard.id"));
        assertEquals(3000001602L, copy.getLong("bank.id"));
        assertFalse(copy.getBoolean("abandonedstatus"));
        assertEquals(bill.getLong("id"), BankAccountModifyHelper.getBankAccountBillPkIdList(
                Collections.singleton(copy.getLong("id"))).get(0).getLong("id"));

        // One notice goes to the employee's user 3000000902 by email, the template's channel,
        // naming the old detail.
        List<DynamicObject> messages = Store.get().all("msg_message");
        assertEquals(1, messages.size());
        assertEquals("3000000902", messages.get(0).getString("userids"));
        assertEquals("email", messages.get(0).getString("notifytype"));
        assertEquals(3000000401L, messages.get(0).getLong("bizdataid"));
        assertEquals("modifyPayDetailBankCard", Store.get().all("bos_operationlog").get(0).getString("opkey"));
        assertEquals("编号PD3000000401，变更银行卡成功。", Store.get().all("bos_operationlog").get(0).getString("opdescription"));
    }

    @Test
    void itemsFailingAChecksAreReportedEachWithItsCode() {
        seed("{'store':{'hsas_paydetail':[" + detail(3000000404L, "") + "," + detail(3000000405L, "") + "]}}");
        // Detail 3000000405 is held under another run's lock id, which the call must leave in
        // place.
        PayDetailLockHelper.lockData("another-run", "bankoffer", Collections.singletonList(3000000405L));
        List<Map<String, Object>> items = new ArrayList<>();
        // Expected failures: the two items for 3000000401 give 40001; 3000000402 has the disabled
        // reason and an unknown handler, 40002; 3000000403 is at paystate 4, 40003; 3000000404
        // targets card 3000001201, whose version the detail already pays to, 40004; 3000000405 is
        // locked, 40005.
        items.add(item(3000000401L, 3000000501L, "1", null, null));
        items.add(item(3000000401L, 3000000501L, "1", null, null));
        items.add(item(3000000402L, 3000000502L, "2", 3000000999L, null));
        items.add(item(3000000403L, 3000000501L, "1", null, null));
        items.add(item(3000000404L, 3000000501L, "3", null, 3000001201L));
        items.add(item(3000000405L, 3000000501L, "1", null, null));

        Map<Long, ModifySdkResultDTO> results = results(BankAccountModifyHelper.modifyPayDetailBankCard(items));

        assertEquals("40001", results.get(3000000401L).getErrorCode());
        assertEquals("“变更原因” 、“处理人”字段为空或不可用，无法变更银行卡。", results.get(3000000402L).getErrorMsg());
        assertEquals("40002", results.get(3000000402L).getErrorCode());
        assertEquals("40003", results.get(3000000403L).getErrorCode());
        assertEquals("40004", results.get(3000000404L).getErrorCode());
        assertEquals("40005", results.get(3000000405L).getErrorCode());
        results.values().forEach(result -> assertFalse(result.getModifySuccess()));
        // No item passes, so no bill is made.
        assertTrue(Store.get().all("hsas_acctmodifybill").isEmpty());
        assertEquals("another-run", row("hsas_paydetail", 3000000405L).getString("lockuuid"));
        // Detail 3000000402 is not left locked after its failure.
        assertNull(row("hsas_paydetail", 3000000402L).getString("lockuuid"));
    }

    @Test
    void waysOneAndTwoSubmitOneBillPerHandler() {
        List<Map<String, Object>> items = new ArrayList<>();
        // Way 1 gives no handler, and the employee's user 3000000902 becomes it; way 2 names
        // 3000000901.
        items.add(item(3000000401L, 3000000501L, "1", null, null));
        items.add(item(3000000402L, 3000000501L, "2", 3000000901L, null));

        Map<Long, ModifySdkResultDTO> results = results(BankAccountModifyHelper.modifyPayDetailBankCard(items));

        DynamicObject byEmployee = row("hsas_acctmodifybill", results.get(3000000401L).getAcctModifyBillId());
        assertEquals("1", byEmployee.getString("acctmodifyway"));
        assertEquals(3000000902L, byEmployee.getLong("handler.id"));
        assertEquals("B", byEmployee.getString("billstatus"));
        DynamicObject byHandler = row("hsas_acctmodifybill", results.get(3000000402L).getAcctModifyBillId());
        assertEquals(3000000901L, byHandler.getLong("handler.id"));
        assertEquals("B", byHandler.getString("billstatus"));
        // Submitting alone, at status B, does not abandon the detail.
        assertFalse(row("hsas_paydetail", 3000000402L).getBoolean("abandonedstatus"));
        // only the way "2" detail is announced to the employee
        assertEquals(1, Store.get().all("msg_message").size());
        assertEquals(3000000402L, Store.get().all("msg_message").get(0).getLong("bizdataid"));
    }
}
