/*
 * Drives the employee-side bank card edit bill service against seeded data: an approval process
 * definition for hsas_perbceditbill, an employee with contact and primary position rows, a card
 * with two versions and five earlier bills. The main test submits a new bill. The employee's bills
 * with status D are set to F, other bills keep their status, and the new bill is stored with
 * status B, its admin org and phone filled from the employee's data, the card version id, the card
 * purposes and a copied attachment. When the process definition is removed, the call fails before
 * any bill is touched. The last test checks which bills the query methods return and in what
 * order.
 */
package kd.swc.hsas.business.modifybankaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.stub.Resources;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.modifybankaccount.service.PerBankcardEditBillService;

/** Employees' own requests to change a personal bank card (hsas_perbceditbill). */
class PerBankcardEditBillServiceTest extends StandInTest {

    /**
     * JUnit 5 builds a new test object for each test method by default, so each test gets its own
     * service instance.
     */
    private final PerBankcardEditBillService service = new PerBankcardEditBillService();

    /**
     * Builds one bill for employee 3000000101 whose single entry, with id equal to the bill id
     * plus 100, points at card version 3000001211. Status and createtime vary per bill so that the
     * discard and ordering rules can be checked.
     */
    private static String bill(long id, String status, String createtime) {
        return "{'id':" + id + ",'employee':3000000101,'billstatus':'" + status + "','createtime':'" + createtime + "',"
                + "'entryentity':[{'id':" + (id + 100) + ",'perbankcard':3000001211}]}";
    }

    @BeforeEach
    void seedEmployeeCardAndBills() {
        // The wf_procdef row gives hsas_perbceditbill a process, which the submit requires. The
        // hrpi_empposorgrel row with isprimary 1 supplies the admin org, and hrpi_percontact
        // supplies the phone copied onto the new bill.
        seed("{'store':{'wf_procdef':[{'id':3000000991,'entitynumber':'hsas_perbceditbill'}],"
                + "'hrpi_employee':[{'id':3000000101},{'id':3000000102}],'haos_adminorghr':[{'id':3000000121}],"
                + "'hrpi_percontact':[{'id':3000000111,'employee':3000000101,'phone':'13800000000','peremail':'e@x.cn'}],"
                + "'hrpi_empposorgrel':[{'id':3000000131,'employee':3000000101,'isprimary':'1','adminorg':3000000121,"
                + "'startdate':'2024-01-01'}],'hbss_bankpurpose':[{'id':3000001401},{'id':3000001402}],"
                + "'hsbs_perbankcard':[{'id':3000001201,'boid':3000001201,'iscurrentversion':'1'},"
                + "{'id':3000001211,'boid':3000001201,'iscurrentversion':'0'}],"
                + "'hsas_perbceditbill':[" + bill(3000002001L, "D", "2024-05-01 08:00:00") + ","
                + bill(3000002002L, "C", "2024-05-01 09:00:00") + "," + bill(3000002003L, "D", "2024-05-01 10:00:00") + ","
                + bill(3000002004L, "E", "2024-04-01 10:00:00") + "," + bill(3000002005L, "A", "2024-05-02 10:00:00") + "]}}");
    }

    /**
     * The card is given both as record id (perbankcard.id) and version id (perbankcard.vid).
     * cardpurpose.id is a list, and the stored entry holds one multi-value row per id.
     */
    private static Map<String, Object> request(String attachmentUrl) {
        Map<String, Object> card = new HashMap<>();
        card.put("perbankcard.id", 3000001201L);
        card.put("perbankcard.vid", 3000001211L);
        card.put("bankcardnum", "6222000011112222");
        card.put("bankdeposit.id", 3000001602L);
        card.put("username", "Li");
        card.put("accountrelation.id", 3000001301L);
        card.put("cardpurpose.id", Arrays.asList(3000001401L, 3000001402L));
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", attachmentUrl);
        attachment.put("name", "card.png");
        card.put("attachment", Collections.singletonList(attachment));
        Map<String, Object> param = new HashMap<>();
        param.put("id", 3000002010L);
        param.put("employee", 3000000101L);
        param.put("edittype", "1");
        param.put("bankcard", card);
        return param;
    }

    @Test
    void pendingBillsAreDiscardedAndTheNewOneSubmitted() throws Exception {
        byte[] image = "png".getBytes(StandardCharsets.UTF_8);
        // The attachment url points into the temporary file cache, so the service has real bytes
        // to move into the attachment file service.
        String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("card.png", image, image.length);

        OperationResult result = service.abandonAndSubmitNewEditBill(request(tempUrl));

        assertTrue(result.isSuccess());
        // Both D bills of the employee become F, while the C bill keeps its status.
        assertEquals("F", Store.get().findById("hsas_perbceditbill", 3000002001L).getString("billstatus"));
        assertEquals("F", Store.get().findById("hsas_perbceditbill", 3000002003L).getString("billstatus"));
        assertEquals("C", Store.get().findById("hsas_perbceditbill", 3000002002L).getString("billstatus"));
        DynamicObject bill = Store.get().findById("hsas_perbceditbill", 3000002010L);
        assertEquals("B", bill.getString("billstatus"));
        // Admin org and phone are not in the request. They come from the seeded primary position
        // and contact rows.
        assertEquals(3000000121L, bill.getLong("adminorg.id"));
        assertEquals("13800000000", bill.getString("phone"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        // The entry keeps version id 3000001211, not record id 3000001201.
        assertEquals(3000001211L, entry.getLong("perbankcard.id"));
        assertEquals("6222000011112222", entry.getString("modifybankaccount"));
        // The purposes keep the order of the request list.
        assertEquals(Arrays.asList(3000001401L, 3000001402L), entry.getDynamicObjectCollection("modifycardpurposemul")
                .stream().map(purpose -> purpose.getLong("fbasedataid.id")).collect(Collectors.toList()));

        // The stored attachment is bound to the new bill through its id written as a string. Its
        // file reads back with the uploaded bytes.
        DynamicObject attachment = Store.get().all("bd_attachment").get(0);
        assertEquals("3000002010", attachment.getString("pkid"));
        assertEquals("success", attachment.getString("status"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attachment.getString("url"))) {
            assertEquals("png", Resources.read(in));
        }
    }

    @Test
    void withoutAnApprovalProcessNothingIsDiscardedOrSubmitted() {
        // With the only process definition gone, the service has no approval process to use.
        Store.get().delete("wf_procdef", Collections.singletonList(3000000991L));

        OperationResult result = service.abandonAndSubmitNewEditBill(request("https://files/card.png"));

        assertFalse(result.isSuccess());
        assertEquals("无可用审批流程，操作失败，请联系管理员。", result.getMessage());
        // The earlier D bill keeps its status and the new bill is not stored, so bills are
        // discarded only after the process check passes.
        assertEquals("D", Store.get().findById("hsas_perbceditbill", 3000002001L).getString("billstatus"));
        assertNull(Store.get().findById("hsas_perbceditbill", 3000002010L));
    }

    @Test
    void billsOfAnEmployeeListPendingFirstThenNewest() {
        List<Long> ids = service.getPerBankCardEditBillByEmployeeId(3000000101L).stream()
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());

        // Expected order: the two D bills, the 10:00 one before the 08:00 one, then the E bill,
        // then the C bill. The A bill of 2024-05-02 is not listed.
        assertEquals(Arrays.asList(3000002003L, 3000002001L, 3000002004L, 3000002002L), ids);
        assertTrue(service.havePerBankCardEditBillByEmployeeId(3000000101L));
        // Employee 3000000102 was seeded without any bills.
        assertFalse(service.havePerBankCardEditBillByEmployeeId(3000000102L));
        // All five seeded bills name card version 3000001211, yet only two are returned when
        // querying by record id 3000001201.
        assertEquals(2, service.getPerBankCardEditBillByPerBankCardId(3000001201L).length);
    }
}
