/*
 * Tests AccResultCheckService.checkDataAndSave against two seeded accumulator results. The service
 * locks the person in hsas_salarycalmutex and refuses a result that already has calculation
 * details or a person who is already held. Otherwise it rounds the value by the accumulator's data
 * type and saves it as the only adjustment entry. In each case shown it leaves no mutex row of its
 * own.
 */
package kd.swc.hsas.business.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Adjusting the initial value of one accumulator result (the adjust-data form's save). */
class AccResultCheckServiceTest extends StandInTest {

    /**
     * Its accumulator is the amount case with rounding down; the result starts at 5 with
     * adjustment rows of 3 and 2.
     */
    private static final long AMOUNT_RESULT = 3000031201L;
    /**
     * Its accumulator carries data precision 1040, which gives three places, and the result starts
     * at 0.
     */
    private static final long NUMBER_RESULT = 3000031202L;
    private static final long PERSON = 3000031301L;

    @BeforeEach
    void seedResults() {
        seed("{'store':{'bd_currency':[{'id':3000031401,'amtprecision':2}],"
                + "'hsas_accumulator':[{'id':3000031101,'datatype':1020,'dataround':1020},"
                + "{'id':3000031102,'datatype':1010,'dataprecision':1040,'dataround':1010}],"
                + "'hsas_accresult':[{'id':3000031201,'acc':3000031101,'currency':3000031401,'resultvalue':5,"
                + "'adjustentry':[{'seq':1,'adjustamount':3},{'seq':2,'adjustamount':2}]},"
                + "{'id':3000031202,'acc':3000031102,'currency':3000031401,'resultvalue':0}],"
                + "'bos_user':[{'id':3000031501,'number':'U01','name':'张三'}],"
                + "'hsas_calpayrolltask':[{'id':3000031601,'number':'T001'}]}}");
    }

    /**
     * Employee and salary file ids handed to the service for the person; no such records are
     * seeded, and the save succeeds without them.
     */
    private static Map<String, Long> personMap() {
        Map<String, Long> map = new HashMap<>();
        map.put("employee", 3000031311L);
        map.put("salaryfile", 3000031321L);
        return map;
    }

    private static DynamicObject result(long id) {
        return new SWCDataServiceHelper("hsas_accresult").loadSingle(id);
    }

    /**
     * Counts every mutex row whoever holds it, so 0 means the service left none behind.
     */
    private static int mutexRows() {
        return new SWCDataServiceHelper("hsas_salarycalmutex").count(null);
    }

    @Test
    void theValueIsRoundedAndSavedAsTheOnlyAdjustment() {
        // 12.345 at currency precision 2, rounded down, is 12.34; the two old entries, 3 and 2,
        // give way to a single entry of 12.34 with seq 1.
        new AccResultCheckService().checkDataAndSave(AMOUNT_RESULT, new BigDecimal("12.345"), PERSON, personMap());

        DynamicObject saved = result(AMOUNT_RESULT);
        // an amount takes its currency's precision and the accumulator's rounding (down)
        assertEquals(new BigDecimal("12.34"), saved.getBigDecimal("resultvalue"));
        assertEquals(RequestContext.get().getCurrUserId(), saved.getLong("modifier"));
        DynamicObjectCollection entries = saved.getDynamicObjectCollection("adjustentry");
        assertEquals(1, entries.size());
        assertEquals(new BigDecimal("12.34"), entries.get(0).getBigDecimal("adjustamount"));
        assertEquals("初始化", entries.get(0).getString("adjustdescript"));
        assertEquals(1, entries.get(0).getInt("seq"));
        // the person's mutex is released
        assertEquals(0, mutexRows());
    }

    @Test
    void aNumberTakesTheAccumulatorsPrecision() {
        // 1.23456 at three places becomes 1.235.
        new AccResultCheckService().checkDataAndSave(NUMBER_RESULT, new BigDecimal("1.23456"), PERSON, personMap());

        assertEquals(new BigDecimal("1.235"), result(NUMBER_RESULT).getBigDecimal("resultvalue"));
    }

    @Test
    void aResultWithCalculationDetailsIsNotAdjusted() {
        // A single detail row pointing at the result is enough for the refusal, and the value
        // stays 5.
        seed("{'store':{'hsas_accdetails':[{'id':3000031701,'accresult':3000031201}]}}");

        KDBizException error = assertThrows(KDBizException.class, () -> new AccResultCheckService()
                .checkDataAndSave(AMOUNT_RESULT, BigDecimal.ONE, PERSON, personMap()));

        assertTrue(error.getMessage().contains("已存在通过薪资核算生成的累加明细结果"));
        assertEquals(new BigDecimal("5"), result(AMOUNT_RESULT).getBigDecimal("resultvalue"));
        assertEquals(0, mutexRows());
    }

    @Test
    void aPersonInCalculationOrHeldByAnotherUserIsRefusedWithTheHoldersMessage() {
        // PERSON is held by a type 1 row of task T001, and person 3000031302 by a type 3 row
        // modified by user U01. Each message names the task number, or the user's number and name,
        // looked up through those references.
        seed("{'store':{'hsas_salarycalmutex':[{'id':3000031801,'globalperson':3000031301,'type':'1','caltask':3000031601},"
                + "{'id':3000031802,'globalperson':3000031302,'type':'3','modifier':3000031501}]}}");
        AccResultCheckService service = new AccResultCheckService();

        KDBizException calculating = assertThrows(KDBizException.class,
                () -> service.checkDataAndSave(AMOUNT_RESULT, BigDecimal.ONE, PERSON, personMap()));
        assertTrue(calculating.getMessage().contains("T001任务中计算"));
        KDBizException held = assertThrows(KDBizException.class,
                () -> service.checkDataAndSave(AMOUNT_RESULT, BigDecimal.ONE, 3000031302L, personMap()));
        assertTrue(held.getMessage().contains("正在被U01张三用户操作"));

        // Neither refusal touches the result, and the service adds no mutex row beside the
        // holders'.
        assertEquals(new BigDecimal("5"), result(AMOUNT_RESULT).getBigDecimal("resultvalue"));
        // the holders' rows stay
        assertEquals(2, mutexRows());
    }

    @Test
    void aFailedSaveStillReleasesTheMutex() {
        // No result 3000031299 exists, so the save throws, yet the mutex for PERSON is still
        // removed.
        assertThrows(KDBizException.class, () -> new AccResultCheckService().checkDataAndSave(3000031299L,
                BigDecimal.ONE, PERSON, personMap()));

        assertEquals(0, mutexRows());
    }
}
