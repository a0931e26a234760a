/*
 * Checks that WorkflowHelper.getNextAuditors maps each business key that has wf_bizprocstatus
 * records to a text of its node name and participants. Participant names are joined by commas
 * after a slash, and blank names are dropped. A node without participants gives only the node
 * name. Keys without records are left out, and an empty or null id list gives null instead of an
 * empty map.
 */
package kd.swc.hsas.business.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;

class WorkflowHelperTest extends StandInTest {

    @Test
    void nodeAndParticipantsPerBill() {
        // Key 3000002001 has three rows at one node, one of them with a blank name; 3000002002 has
        // no participant; 3000002003 has an empty node name.
        seed("{'store':{'wf_bizprocstatus':["
                + "{'id':3000001001,'businesskey':'3000002001','nodename':'HR audit','participantname':'Ann','processstatus':'1'},"
                + "{'id':3000001002,'businesskey':'3000002001','nodename':'HR audit','participantname':' ','processstatus':'1'},"
                + "{'id':3000001003,'businesskey':'3000002001','nodename':'HR audit','participantname':'Bob','processstatus':'1'},"
                + "{'id':3000001004,'businesskey':'3000002002','nodename':'Finance','processstatus':'1'},"
                + "{'id':3000001005,'businesskey':'3000002003','nodename':'','participantname':'Cy','processstatus':'1'}]}}");

        Map<String, String> auditors = WorkflowHelper.getNextAuditors(
                Arrays.asList("3000002001", "3000002002", "3000002003", "3000002004"));

        assertEquals("HR audit/Ann,Bob", auditors.get("3000002001"));
        assertEquals("Finance", auditors.get("3000002002"));
        // no node name: an empty text; a record without a running process gets no entry
        assertEquals("", auditors.get("3000002003"));
        assertFalse(auditors.containsKey("3000002004"));
    }

    @Test
    void noIdsGiveNull() {
        assertNull(WorkflowHelper.getNextAuditors(Collections.emptyList()));
        assertNull(WorkflowHelper.getNextAuditors(null));
    }
}
