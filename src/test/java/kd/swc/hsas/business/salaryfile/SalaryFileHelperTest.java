/*
 * Tests that refreshing salary files copies values from related rows: the employee's name into the
 * file name, and adminorgvid from the file's empposorgrel row into the file. Each refresh takes a
 * set of employee ids that limits which files change. Results are read back from the store through
 * the two small getters below.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;

/** Salary files follow their employee's name and their relation's admin-org version. */
class SalaryFileHelperTest extends StandInTest {

    private static String file(long id) {
        return Store.get().findById("hsas_salaryfile", id).getString("name");
    }

    private static long adminOrgVid(long id) {
        return Store.get().findById("hsas_salaryfile", id).getLong("adminorgvid.id");
    }

    @Test
    void theFileNameTakesTheEmployeeNameForTheGivenEmployeesOrForAll() {
        seed("{'store':{'hsbs_employee':[{'id':3000001001,'name':'Li Lei'},{'id':3000001002,'name':'Han Mei'}],"
                + "'hsas_salaryfile':[{'id':3000002001,'employee':3000001001,'name':'Li','number':'SF01'},"
                + "{'id':3000002002,'employee':3000001002,'name':'Han','number':'SF02'}]}}");

        // Only Li Lei's file is renamed and its number stays SF01. Han's file keeps 'Han' because
        // its employee was not in the set.
        SalaryFileHelper.refreshFileName(Collections.singleton(3000001001L));
        assertEquals("Li Lei", file(3000002001L));
        assertEquals("SF01", Store.get().findById("hsas_salaryfile", 3000002001L).getString("number"));
        assertEquals("Han", file(3000002002L));

        // An empty set stands for all employees, so Han's file now takes the employee name as
        // well.
        SalaryFileHelper.refreshFileName(Collections.emptySet());
        assertEquals("Han Mei", file(3000002002L));
    }

    @Test
    void theAdminOrgVersionIsTakenFromTheRelationOfTheGivenEmployeesOnly() {
        seed("{'store':{'haos_adminorghr':[{'id':3000001040},{'id':3000001041},{'id':3000001042}],"
                + "'hsbs_empposorgrel':[{'id':3000001021,'adminorgvid':3000001041},{'id':3000001022,'adminorgvid':3000001042}],"
                + "'hsas_salaryfile':[{'id':3000002001,'employee':3000001001,'empposorgrel':3000001021,'adminorgvid':3000001040},"
                + "{'id':3000002002,'employee':3000001001,'empposorgrel':3000001022,'adminorgvid':3000001042},"
                + "{'id':3000002003,'employee':3000001002,'empposorgrel':3000001021,'adminorgvid':3000001040}]}}");

        // Files 3000002001 and 3000002002 belong to employee 3000001001 and take their relation's
        // adminorgvid: 3000001041, and 3000001042, which is unchanged. File 3000002003 shares
        // relation 3000001021 but belongs to another employee, so it keeps 3000001040.
        SalaryFileHelper.refreshAdminorgVid(Collections.singleton(3000001001L));

        assertEquals(3000001041L, adminOrgVid(3000002001L));
        assertEquals(3000001042L, adminOrgVid(3000002002L));
        assertEquals(3000001040L, adminOrgVid(3000002003L));
    }
}
