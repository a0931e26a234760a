/*
 * Exercises the mobile bank card helper against seeded records. A card is created for an employee,
 * found again by its card number and then changed; afterwards the current record must sit beside
 * two non-current versions that share its id as boid and are tied together through sourcevid. A
 * second test writes the chosen card id onto a bill entry with SQL and reads it back. A third test
 * replaces a card's attachment list twice and then clears it. Each test seeds only the records its
 * calls look up, so the ids in the calls must match the seeded ones.
 */
package kd.swc.hsas.business.modifybankaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyMobileHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Personal bank cards kept from the mobile change page: new cards, new versions, attachments. */
class BankAccountModifyMobileHelperTest extends StandInTest {

    @Test
    void aCardIsCreatedAndThenChangedByANewVersion() {
        // Two bank records are seeded because the later change switches the card from the first
        // one to the second.
        seed("{'store':{'hrpi_employee':[{'id':3000000101}],'bd_finorginfo':[{'id':3000001601},{'id':3000001602}]}}");
        Map<String, Object> values = new HashMap<>();
        values.put("bankcardnum", "6222000011110000");
        values.put("bankdeposit", 3000001601L);
        values.put("isdelete", "0");
        // bsed is passed as a yyyy-MM-dd string. The change below uses a later bsed so that the
        // old version can be closed the day before it.
        values.put("bsed", "2024-01-01");

        OperationResult created = BankAccountModifyMobileHelper.createBankCard(3000000101L, values);

        assertTrue(created.isSuccess());
        // The card is read back by employee and card number to get the stored object that
        // changeBankCard works on. Its id is the record id that every version then carries as
        // boid.
        DynamicObject card = BankAccountModifyMobileHelper.queryExistBankCard(3000000101L, "6222000011110000");
        long recordId = card.getLong("id");
        Map<String, Object> change = new HashMap<>();
        change.put("bankdeposit", 3000001602L);
        change.put("bsed", "2024-06-01");
        assertTrue(BankAccountModifyMobileHelper.changeBankCard(card, change).isSuccess());

        DynamicObject current = BankAccountModifyMobileHelper.queryBankCardById(recordId);
        assertEquals(3000001602L, current.getLong("bankdeposit.id"));
        assertEquals("6222000011110000", current.getString("bankcardnum"));
        // Only non-current versions are selected, sorted by bsed, so index 0 is the oldest. The
        // expected count of two means the original data and the version the current record points
        // to through sourcevid.
        DynamicObject[] versions = new SWCDataServiceHelper("hsbs_perbankcard").query("id,bankdeposit,bsled",
                new QFilter[] {new QFilter("boid", "=", recordId), new QFilter("iscurrentversion", "=", "0")}, "bsed");
        assertEquals(2, versions.length);
        assertEquals(3000001601L, versions[0].getLong("bankdeposit.id"));
        // Worked example: the change starts on 2024-06-01, so the first version's bsled is set one
        // day earlier, to 2024-05-31.
        assertEquals("2024-05-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(versions[0].getDate("bsled")));
        assertEquals(current.getLong("sourcevid"), versions[1].getLong("id"));
    }

    @Test
    void theChosenCardIsKeptOnTheBillEntryBySql() {
        seed("{'tables':{'t_hsas_acctmodifybillent':[{'fentryid':3000000961}]}}");

        // The entry id matches the row seeded in t_hsas_acctmodifybillent.
        BankAccountModifyMobileHelper.updateEntryModifyBankCard(3000000961L, 3000001211L);

        assertEquals(3000001211L, BankAccountModifyMobileHelper.queryEntryModifyBankCardId(3000000961L));
        // An entry id with no row reads back as 0, not as an error.
        assertEquals(0L, BankAccountModifyMobileHelper.queryEntryModifyBankCardId(3000000962L));
    }

    /**
     * Saves the file name's own bytes in the temporary file cache and returns the name and url map
     * that updateBankCardAttachment takes.
     */
    private static Map<String, Object> upload(String name) {
        byte[] data = name.getBytes(StandardCharsets.UTF_8);
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", name);
        attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, data, data.length));
        return attachment;
    }

    @Test
    void attachmentsOfACardAreReplacedWholesale() {
        BankAccountModifyMobileHelper.updateBankCardAttachment(3000001201L, new ArrayList<>(Collections.singletonList(upload("a.png"))));
        List<Map<String, Object>> second = new ArrayList<>();
        second.add(upload("b.png"));
        second.add(upload("c.png"));

        // This second call replaces the first list as a whole, so the row for a.png must not
        // survive.
        BankAccountModifyMobileHelper.updateBankCardAttachment(3000001201L, second);

        List<DynamicObject> rows = Store.get().all("bd_attachment");
        assertEquals(2, rows.size());
        // The first stored row's uid ends in -0 and the second row is c.png, so the rows follow
        // the order of the given list.
        assertTrue(rows.get(0).getString("uid").endsWith("-0"));
        List<Map<String, Object>> found = BankAccountModifyMobileHelper.queryAttachmentsByIds(
                Collections.singletonList(rows.get(1).getLong("id")));
        assertEquals("c.png", found.get(0).get("name"));
        // A query part appended to the url is dropped. The path is built from the entity
        // hsbs_perbankcard, card id 3000001201 and the file name.
        assertEquals("/hsbs/hsbs_perbankcard/3000001201/c.png",
                BankAccountModifyMobileHelper.extractFilePath(found.get(0).get("url") + "&x=1"));

        // Passing null removes every attachment of the card instead of failing.
        BankAccountModifyMobileHelper.updateBankCardAttachment(3000001201L, null);
        assertTrue(Store.get().all("bd_attachment").isEmpty());
        // Id 0 matches no card, so the lookup yields null.
        assertNull(BankAccountModifyMobileHelper.queryBankCardById(0L));
    }
}
