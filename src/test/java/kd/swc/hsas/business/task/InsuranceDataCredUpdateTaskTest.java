/*
 * Runs InsuranceDataCredUpdateTask as a job and checks that the hsas_insurancedata row whose id
 * equals an hcsi_calperson id takes that person's credentials, payer and task number, and has its
 * datasource set to "0". Every entry row gets siitem copied from insuranceitem, whether or not its
 * parent matched. Afterwards both the job and schedule flags read "0".
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;

class InsuranceDataCredUpdateTaskTest extends StandInTest {

    @Test
    void copiesCredentialsOfTheSameIdAndFillsEveryEntryItemThenDisablesItself() {
        // Registers the job under this schedule number, so jobEnable and scheduleStatus have a
        // record to report on.
        seedJob(InsuranceDataCredUpdateTask.class, "hsas_InsuranceDataCredUpdateTask_S");
        // Row 601 shares its id with the calperson row, while 602 has no such partner. The
        // calperson's sinsurtask links to the task whose number is copied.
        seed("{'store':{'hcsi_sinsurtask':[{'id':701,'number':'SIT-01'}],"
                + "'hcsi_calperson':[{'id':601,'credentialstype':1010,'percrenum':'110101199001011234','welfarepayer':3001,'sinsurtask':701}],"
                + "'hsas_insurancedata':[{'id':601,'datasource':'1','entryentity':[{'insuranceitem':8001},{'insuranceitem':8002}]},"
                + "{'id':602,'datasource':'1','entryentity':[{'insuranceitem':8003}]}]}}");

        run(InsuranceDataCredUpdateTask.class, new HashMap<>());

        DynamicObject matched = Store.get().findById("hsas_insurancedata", 601L);
        assertEquals("110101199001011234", matched.getString("percrenum"));
        assertEquals(1010L, matched.getLong("credentialstype"));
        assertEquals(3001L, matched.getLong("welfarepayer"));
        assertEquals("SIT-01", matched.getString("sinsurtasknumber"));
        assertEquals("0", matched.getString("datasource"));
        assertEquals(8002L, matched.getDynamicObjectCollection("entryentity").get(1).getLong("siitem"));
        DynamicObject unmatched = Store.get().findById("hsas_insurancedata", 602L);
        // The unmatched row keeps datasource "1" and gets no credentials, yet its entry still has
        // siitem filled.
        assertNull(unmatched.getString("percrenum"));
        assertEquals("1", unmatched.getString("datasource"));
        assertEquals(8003L, unmatched.getDynamicObjectCollection("entryentity").get(0).getLong("siitem"));
        assertEquals("0", jobEnable());
        assertEquals("0", scheduleStatus());
    }
}
