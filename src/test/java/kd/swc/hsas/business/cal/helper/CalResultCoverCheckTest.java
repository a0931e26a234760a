/*
 * Checks CalResultCoverHelper's checks before a result cover is saved. One test drives
 * checkHasCaledPerson through the app cache named calResultCover_ plus the task id, whose salary
 * items, person data and serialized edits are keyed by task and page. The other tests seed persons
 * under a rule whose opentaxcal flag decides which persons are valid. They pass plain ids or
 * personId#itemId#start#end keys to checkPersonStatus and assembleNeedCalBackPersonId.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Checks before a result cover is saved: affected calculated persons, valid persons, persons to roll back. */
class CalResultCoverCheckTest extends StandInTest {

    static final long TASK = 3000001001L;
    static final long P1 = 3000004001L;
    static final long P2 = 3000004002L;
    static final long P3 = 3000004003L;
    static final long BONUS = 3000003001L;

    /** P1 fully calculated, P2 push-tax failed, P3 fully calculated but its tax data is locked. */
    static void seedPersons(String openTaxCal) {
        // The tax data row reaches its person through srcdatakey.
        seed("{'store':{'hsas_calrule':[{'id':3000002001,'opentaxcal':'" + openTaxCal + "'}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'calrulev':3000002001}],"
                + "'hsas_calperson':[{'id':3000004001,'caltask':3000001001,'filenumber':'F001','calstatus':'11'},"
                + "{'id':3000004002,'caltask':3000001001,'filenumber':'F002','calstatus':'6'},"
                + "{'id':3000004003,'caltask':3000001001,'filenumber':'F003','calstatus':'11'}],"
                + "'sitcs_taxdatastatus':[{'id':3000007001,'srcdatakey':3000004003,'datastatus':'25'}]}}");
    }

    /**
     * Simple person data as the cache holds it, with id and calstatus as strings.
     */
    static HashMap<String, String> person(long id, String calStatus) {
        HashMap<String, String> person = new HashMap<>();
        person.put("id", String.valueOf(id));
        person.put("calstatus", calStatus);
        return person;
    }

    @Test
    void onlyEditsOfCalculatedPersonsNeedTheirResultsUndone() {
        String page = "checkCaled";
        ISWCAppCache cache = SWCAppCache.get("calResultCover_" + TASK);
        HashMap<String, Map<String, String>> items = new HashMap<>();
        HashMap<String, String> item = new HashMap<>();
        item.put("itemid", String.valueOf(BONUS));
        item.put("calblock", "1");
        items.put(String.valueOf(BONUS), item);
        // Cache keys combine the prefix, task id and page, so each page has its own items, persons
        // and edits.
        cache.put("salaryItemTransfer_" + TASK + "_" + page, items);
        HashMap<String, Map<String, String>> persons = new HashMap<>();
        persons.put(String.valueOf(P1), person(P1, "11"));
        persons.put(String.valueOf(P2), person(P2, "1"));
        cache.put("personSimpleData_" + TASK + "_" + page, persons);
        // Edits are keyed by key_ plus the item id, grouped per person under page 1, and stored
        // Base64-serialized.
        HashMap<String, Object> edits = new HashMap<>();
        edits.put("key_" + BONUS, "10");
        HashMap<String, Map<String, Object>> pageEdits = new HashMap<>();
        pageEdits.put(String.valueOf(P2), edits);
        HashMap<String, Map<String, Map<String, Object>>> change = new HashMap<>();
        change.put("1", pageEdits);
        cache.put("changeData_" + TASK + "_" + page, SerializationUtils.serializeToBase64(change));

        // only the uncalculated P2 is edited
        assertFalse(CalResultCoverHelper.checkHasCaledPerson(page, TASK, "2"));

        // removing the stored cover of the calculated P1 takes it back to pre-calculated
        seed("{'store':{'hsas_calresultcoverdata':[{'id':3000006001,'calperson':3000004001,'salaryitem':3000003001}]}}");
        CalResultCoverHelper.updateWaitDeleteData(new ArrayList<>(Collections.singletonList(String.valueOf(P1))), page, TASK);
        // After that update, the same check reports an affected calculated person.
        assertTrue(CalResultCoverHelper.checkHasCaledPerson(page, TASK, "2"));
    }

    @Test
    void validPersonsDependOnTheTaxModeAndTheTaxLock() {
        seedPersons("0");
        List<String> ids = Arrays.asList(String.valueOf(P1), String.valueOf(P2), String.valueOf(P3));
        // With opentaxcal 0 and mode 2 only P1 passes: P2 failed push-tax and P3 is tax-locked.
        assertEquals(Collections.singletonList(String.valueOf(P1)),
                CalResultCoverHelper.checkPersonStatus(TASK, ids, "2", "2DXPSF5JTISP", "hsas"));
    }

    @Test
    void prorationKeysOfValidPersonsAreKeptWhenTaxIsCalculatedByTheTaxService() {
        seedPersons("1");
        String p1Key = P1 + "#" + BONUS + "#2026-06-01#2026-06-15";
        String p2Key = P2 + "#" + BONUS + "#2026-06-16#2026-06-30";
        String p3Key = P3 + "#" + BONUS + "#2026-06-01#2026-06-30";
        // When tax is calculated by the tax service, P2's push-tax failure no longer excludes it,
        // but P3's lock still does. Keys come back whole and in order.
        assertEquals(Arrays.asList(p1Key, p2Key),
                CalResultCoverHelper.checkPersonStatus(TASK, Arrays.asList(p1Key, p2Key, p3Key), "1", "2DXPSF5JTISP", "hsas"));
    }

    @Test
    void calculatedPersonsAreTheOnesToRollBack() {
        seedPersons("0");
        String p1Key = P1 + "#" + BONUS + "#2026-06-01#2026-06-15";
        String p1Other = P1 + "#" + BONUS + "#2026-06-16#2026-06-30";
        String p2Key = P2 + "#" + BONUS + "#2026-06-01#2026-06-30";
        // Keys are parsed for the person id. P1's two proration keys yield one id and the
        // uncalculated P2 yields none, all under key 0.
        Map<String, List<Long>> result = CalResultCoverHelper.assembleNeedCalBackPersonId(TASK,
                Arrays.asList(p1Key, p1Other, p2Key), "1", "hsas");
        assertEquals(Collections.singletonList(P1), result.get("0"));
    }
}
