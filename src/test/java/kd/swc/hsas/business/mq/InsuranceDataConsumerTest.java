/*
 * Feeds the insurance data consumer messages of two types, checked against seeded calculation
 * persons and stored ledgers. Type 1 copies a calculated person and its entries into
 * hsas_insurancedata under the same id, adding the payroll group and a withholding date built from
 * the month. It then reports the stored ids and the failed ids with their reasons to the remote
 * calculation result service. Type 2 deletes only ledgers whose usestatus is 0 and reports the
 * others as failed. A malformed month denies the message before anything is stored or reported.
 */
package kd.swc.hsas.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Mq;
import kd.bos.stub.Remote;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.hcsi.CalResultService;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

class InsuranceDataConsumerTest extends StandInTest {

    private static final String QUEUE = "kd.swc.hsas.insurancedata_queue";

    /**
     * Each recorded call is its argument list: the type, the ids that succeeded, a map from each
     * failed id to its reason, and the log id.
     */
    private static List<List<Object>> updateLogCalls() {
        return ((CalResultService) Remote.service("hcsi", "ICalResultService")).getCalls();
    }

    /**
     * Clears the recorded calls, so that index 0 in each test is that test's own call and an empty
     * list means no call was made.
     */
    @BeforeEach
    void noCallsYet() {
        updateLogCalls().clear();
    }

    /**
     * withholddate is a yyyy-MM month string. logId and payrollgroup are fixed and reappear in the
     * report and the ledger.
     */
    private static Map<String, Object> message(String type, String withholdDate, Long... ids) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("ids", new ArrayList<>(Arrays.asList(ids)));
        msg.put("type", type);
        msg.put("logId", 3000009001L);
        msg.put("withholdtype", "1");
        msg.put("withholddate", withholdDate);
        msg.put("payrollgroup", 3000008001L);
        return msg;
    }

    @Test
    void storesTheCalculatedLedgersAndReportsTheFailedOnes() {
        // The second person has only an errmsg, so it is reported as failed with that text and
        // gets no ledger.
        seed("{'store':{'sitbs_insuranceitem':[{'id':3000003001}],'bd_currency':[{'id':3000004001}],"
                + "'hsas_payrollgrp':[{'id':3000008001}],'hrpi_employee':[{'id':3000002001}],"
                + "'hcsi_calperson':[{'id':3000001001,'employee':3000002001,'batchid':'B-7','sinsurperiodnumber':'2024-03',"
                + "'entryentity':[{'seq':1,'insuranceitem':3000003001,'amountvalue':120.5,'isnull':false,"
                + "'currency':3000004001,'storagetype':'amount'}]},"
                + "{'id':3000001002,'errmsg':'no contribution base'}]}}");

        HRProducerServiceHelper.publish("swc", QUEUE, message("1", "2024-03", 3000001001L, 3000001002L));

        assertEquals(Mq.ACK, Mq.messages(QUEUE).get(0).getString("status"));
        DynamicObject ledger = Store.get().findById("hsas_insurancedata", 3000001001L);
        assertEquals(3000002001L, ledger.getLong("employee"));
        assertEquals("B-7", ledger.getString("batchid"));
        assertEquals("2024-03", ledger.getString("sinsurperiodnumber"));
        // A newly stored ledger starts with usestatus 0.
        assertEquals("0", ledger.getString("usestatus"));
        assertEquals(3000008001L, ledger.getLong("payrollgroup"));
        // The month 2024-03 becomes the date 2024-03-01.
        assertEquals("2024-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(ledger.getDate("withholddate")));
        DynamicObject entry = ledger.getDynamicObjectCollection("entryentity").get(0);
        // The entry's insuranceitem is stored as siitem.
        assertEquals(3000003001L, entry.getLong("siitem"));
        assertEquals(0, new BigDecimal("120.5").compareTo(entry.getBigDecimal("amountvalue")));
        assertNull(Store.get().findById("hsas_insurancedata", 3000001002L));
        assertEquals(Arrays.asList("1", Collections.singletonList(3000001001L),
                Collections.singletonMap(3000001002L, "no contribution base"), 3000009001L), updateLogCalls().get(0));
    }

    @Test
    void aLedgerStoredBeforeKeepsItsDataAndTakesTheNewBatch() {
        // The ledger already exists with batch B-6 and usestatus 1, and the calculated person
        // carries batch B-7.
        seed("{'store':{'hsas_insurancedata':[{'id':3000001001,'batchid':'B-6','usestatus':'1'}],"
                + "'hcsi_calperson':[{'id':3000001001,'batchid':'B-7'}]}}");

        HRProducerServiceHelper.publish("swc", QUEUE, message("1", "2024-03", 3000001001L));

        DynamicObject ledger = Store.get().findById("hsas_insurancedata", 3000001001L);
        assertEquals("B-7", ledger.getString("batchid"));
        // usestatus stays 1, so the copy updates the existing ledger instead of replacing it.
        assertEquals("1", ledger.getString("usestatus"));
    }

    @Test
    void releasesOnlyTheLedgersNoCalculationTaskUses() {
        // Ledger 3000005001 has usestatus 1 and must be kept. Ledger 3000005002 has usestatus 0
        // and must be deleted.
        seed("{'store':{'hsas_insurancedata':[{'id':3000005001,'usestatus':'1'},{'id':3000005002,'usestatus':'0'}]}}");

        HRProducerServiceHelper.publish("swc", QUEUE, message("2", null, 3000005001L, 3000005002L));

        assertNotNull(Store.get().findById("hsas_insurancedata", 3000005001L));
        assertNull(Store.get().findById("hsas_insurancedata", 3000005002L));
        // The kept ledger is reported as failed with a fixed reason text, and only the deleted one
        // counts as a success.
        assertEquals(Arrays.asList("2", Collections.singletonList(3000005002L),
                Collections.singletonMap(3000005001L, "已被核算任务使用"), 3000009001L), updateLogCalls().get(0));
    }

    @Test
    void aMalformedWithholdingMonthLeavesTheMessageDeniedAndChangesNothing() {
        seed("{'store':{'hcsi_calperson':[{'id':3000001001,'batchid':'B-7'}]}}");

        // 2024/03 does not fit the yyyy-MM form. The error quotes the bad value, and neither the
        // ledger nor the report is written.
        HRProducerServiceHelper.publish("swc", QUEUE, message("1", "2024/03", 3000001001L));

        DynamicObject msg = Mq.messages(QUEUE).get(0);
        assertEquals(Mq.DENY, msg.getString("status"));
        assertTrue(msg.getString("error").contains("2024/03"));
        assertNull(Store.get().findById("hsas_insurancedata", 3000001001L));
        assertTrue(updateLogCalls().isEmpty());
    }
}
