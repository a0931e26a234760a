/*
 * Checks FileDBHelper.abandonSalaryFile and FileDelDBHelper.deleteSalaryFile on salary file
 * 3000001001, which shares its boid with a non-current version 3000001002, and on file 3000001003,
 * which must stay as it is. The first file's pay setting also has a current and a non-current
 * version, so the tests show which versions each operation reaches.
 */
package kd.swc.hsas.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Salary file 1 (with a version row) and file 2 of another person; each has pay settings. */
class SalaryFileAbandonAndDeleteTest extends StandInTest {

    private static final String SEED = "{'store':{"
            + "'hsas_salaryfile':[{'id':3000001001,'boid':3000001001,'iscurrentversion':'1','status':'C'},"
            + "{'id':3000001002,'boid':3000001001,'iscurrentversion':'0','status':'C'},"
            + "{'id':3000001003,'boid':3000001003,'iscurrentversion':'1','status':'C'}],"
            + "'hsas_paysetting':[{'id':3000001011,'boid':3000001011,'iscurrentversion':'1','salaryfile':3000001001,'status':'C'},"
            + "{'id':3000001012,'boid':3000001011,'iscurrentversion':'0','salaryfile':3000001001,'status':'C'},"
            + "{'id':3000001013,'boid':3000001013,'iscurrentversion':'1','salaryfile':3000001003,'status':'C'}]}}";

    /**
     * Reads one record's status by id through the data service helper.
     */
    private static String status(String entity, long id) {
        return new SWCDataServiceHelper(entity).queryOne("status", id).getString("status");
    }

    @Test
    void abandonVoidsTheFileAndItsCurrentPaySettingOnly() {
        seed(SEED);
        FileDBHelper.abandonSalaryFile(new ArrayList<>(Arrays.asList(3000001001L)));

        // The abandoned file becomes E; the other person's file keeps C.
        assertEquals("E", FileDBHelper.getSalaryFileStatus(3000001001L));
        assertEquals("C", FileDBHelper.getSalaryFileStatus(3000001003L));
        // Only the current version of file 1's pay setting becomes E. Its older version and file
        // 3000001003's setting keep C.
        assertEquals("E", status("hsas_paysetting", 3000001011L));
        assertEquals("C", status("hsas_paysetting", 3000001012L));
        assertEquals("C", status("hsas_paysetting", 3000001013L));
        assertEquals("", FileDBHelper.getSalaryFileStatus(3000009999L));
    }

    @Test
    void deleteRemovesTheFileWithItsVersionsAndPaySettings() {
        seed(SEED);
        FileDelDBHelper.deleteSalaryFile(new ArrayList<>(Arrays.asList(3000001001L)));

        SWCDataServiceHelper files = new SWCDataServiceHelper("hsas_salaryfile");
        // Deleting by the current id also removes 3000001002, the version sharing its boid.
        assertFalse(files.isExists(3000001001L));
        assertFalse(files.isExists(3000001002L));
        assertTrue(files.isExists(3000001003L));
        SWCDataServiceHelper settings = new SWCDataServiceHelper("hsas_paysetting");
        // The pay setting of the deleted file goes; the other file's setting stays.
        assertFalse(settings.isExists(3000001011L));
        assertTrue(settings.isExists(3000001013L));
    }
}
