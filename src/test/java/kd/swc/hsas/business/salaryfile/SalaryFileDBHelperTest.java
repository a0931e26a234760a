/*
 * Tests two salary-file lookups: which record ids of each kind an operation covers, and the
 * duplicate-file check. Each test seeds the store with rows given as JSON, calls the helper and
 * asserts on what comes back. The operated helper turns seeded ids into the file rows that a save
 * operation's end-of-transaction event carries, so it must run after seeding.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;

/** The current pay settings and item group configs of operated salary files; the duplicate-file check. */
class SalaryFileDBHelperTest extends StandInTest {

    /**
     * Looks up each id in hsas_salaryfile, so the rows must already be seeded. The array keeps the
     * order of the ids, which the first assertion of the next test relies on.
     */
    private static EndOperationTransactionArgs operated(long... ids) {
        DynamicObject[] files = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            files[i] = Store.get().findById("hsas_salaryfile", ids[i]);
        }
        return new EndOperationTransactionArgs("save", files);
    }

    @Test
    void anOperationCollectsTheCurrentPaySettingsAndItemConfigsOfItsFiles() {
        // Pay setting 3000003002 and item config 3000003012 have iscurrentversion '0', so the test
        // expects them to be left out of the result.
        seed("{'store':{'hsas_salaryfile':[{'id':3000002001},{'id':3000002002}],"
                + "'hsas_paysetting':[{'id':3000003001,'salaryfile':3000002001,'iscurrentversion':'1'},"
                + "{'id':3000003002,'salaryfile':3000002001,'iscurrentversion':'0'}],"
                + "'hsas_itemgrpcfg':[{'id':3000003011,'salaryfile':3000002001,'iscurrentversion':'1'},"
                + "{'id':3000003012,'salaryfile':3000002002,'iscurrentversion':'0'}]}}");

        Map<String, List<Long>> ids = SWCSalaryFileServiceHelper.getSalaryFileMultiEntityPkIds(operated(3000002001L, 3000002002L));

        assertEquals(Arrays.asList(3000002001L, 3000002002L), ids.get("hsas_salaryfile"));
        assertEquals(Collections.singletonList(3000003001L), ids.get("hsas_paysetting"));
        assertEquals(Collections.singletonList(3000003011L), ids.get("hsas_itemgrpcfg"));
        // File 3000002002 has no current pay setting and only a non-current item config, so its
        // map holds the file key alone. A kind with no ids gets no entry at all, not an empty
        // list.
        assertEquals(Collections.singleton("hsas_salaryfile"),
                SWCSalaryFileServiceHelper.getSalaryFileMultiEntityPkIds(operated(3000002002L)).keySet());
        // With no operated files the map has no keys at all.
        assertTrue(SWCSalaryFileServiceHelper.getSalaryFileMultiEntityPkIds(operated()).isEmpty());
    }

    @Test
    void aDuplicateIsAnotherCurrentFileOfTheEmployeeInTheSameOrgGroupAndRegionNotAbandoned() {
        String keys = "'employee':3000001001,'org':3000001071,'payrollgroup':3000001061,'payrollregion':3000001081";
        // SF01 is current with status C, and row 3000002011 is an older version of it whose boid
        // points back to it. SF02 is current but has status E, which the test name calls
        // abandoned.
        seed("{'store':{'hsas_salaryfile':[{'id':3000002001,'number':'SF01','status':'C','iscurrentversion':'1'," + keys + "},"
                + "{'id':3000002011,'number':'SF01','status':'C','iscurrentversion':'0','boid':3000002001," + keys + "},"
                + "{'id':3000002002,'number':'SF02','status':'E','iscurrentversion':'1'," + keys + "}]}}");
        SalaryFileDBHelper helper = SalaryFileDBHelper.getInstance();

        // An excluded id of 0 excludes no file, so the current SF01 is found as the duplicate. The
        // non-current version and the E-status SF02 are passed over.
        assertEquals("SF01", helper.validateSalaryfileUnique(3000001001L, 3000001071L, 3000001061L, 3000001081L, 0L)
                .getString("number"));
        // Excluding 3000002001 itself leaves no duplicate, because its version row is not current
        // and SF02 is abandoned.
        assertNull(helper.validateSalaryfileUnique(3000001001L, 3000001071L, 3000001061L, 3000001081L, 3000002001L));
        // Region 3000001082 differs from every seeded file's region, so nothing matches.
        assertNull(helper.validateSalaryfileUnique(3000001001L, 3000001071L, 3000001061L, 3000001082L, 0L));
    }
}
