/*
 * Checks that DelGenBizDataTask.call deletes nonrecurring business data rows only when they have
 * data source "3", belong to the given calculation task and name one of the given persons. It also
 * checks that the task counts down its latch on both success and failure, so a waiting caller is
 * released either way.
 */
package kd.swc.hsas.business.genbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;

class DelGenBizDataTaskTest extends StandInTest {

    @Test
    void deletesOnlyTheDataTheTaskGeneratedForTheGivenPersons() {
        // Of the four rows only the first matches all three conditions: the second differs in
        // person, the third in data source and the fourth in task.
        seed("{'store':{'hsas_nonrecurbizdata':["
                + "{'id':3000001001,'datasources':'3','caltask':3000002001,'calperson':3000003001},"
                + "{'id':3000001002,'datasources':'3','caltask':3000002001,'calperson':3000003002},"
                + "{'id':3000001003,'datasources':'1','caltask':3000002001,'calperson':3000003001},"
                + "{'id':3000001004,'datasources':'3','caltask':3000002002,'calperson':3000003001}]}}");
        CountDownLatch latch = new CountDownLatch(1);

        new DelGenBizDataTask(Collections.singletonList(3000003001L), 3000002001L, RequestContext.get(), latch).call();

        assertNull(Store.get().findById("hsas_nonrecurbizdata", 3000001001L));
        assertNotNull(Store.get().findById("hsas_nonrecurbizdata", 3000001002L));
        assertNotNull(Store.get().findById("hsas_nonrecurbizdata", 3000001003L));
        assertNotNull(Store.get().findById("hsas_nonrecurbizdata", 3000001004L));
        assertEquals(0, latch.getCount());
    }

    @Test
    void aFailureIsRethrownAsDelGenBizDataErrorAndStillReleasesTheLatch() {
        CountDownLatch latch = new CountDownLatch(1);
        // A null person list makes the call fail; the failure must come back as a KDException with
        // code delgenbizdata_error, and the latch must be at zero.
        DelGenBizDataTask task = new DelGenBizDataTask(null, 3000002001L, RequestContext.get(), latch);

        KDException e = assertThrows(KDException.class, task::call);

        assertEquals("delgenbizdata_error", e.getErrorCode().getCode());
        assertEquals(0, latch.getCount());
    }
}
