/*
 * Checks that CalPersonGenerateService fills blank calculation persons with the salary file
 * version and HR snapshot detail ids that are valid in the given period. The constructor takes the
 * person objects, their employee ids, the payroll group and the period bounds; generateCalPerson()
 * then writes its results into those same objects, which the assertions read back. The seed gives
 * E1 a salary file in payroll group 3000000401 and gives E2 none, so the two cover the file path
 * and the primary-assignment path.
 */
package kd.swc.hsas.business.calresult.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Calculation persons filled for May 2024: Ann (employee E1) has a salary file in the payroll group,
 * Bob (E2) has none and falls back to his primary assignment.
 */
class CalPersonGenerateServiceTest extends StandInTest {

    /**
     * Employee ids, also used as the boid of the seeded hsbs_employee rows.
     */
    private static final long E1 = 3000000011L;
    private static final long E2 = 3000000021L;

    @Test
    void fillsFileAndSnapshotIdsOfThePeriod() throws Exception {
        // File 3000000051 has two non-current versions: SF-OLD, with datastatus '0' and ending
        // mid-period, and SF001, starting mid-period; the assertions expect SF001.
        seed("{'store':{"
                + "'hsbs_employee':[{'id':3000000011,'boid':3000000011,'iscurrentversion':'1','empnumber':'E001','name':'Ann','sourcevid':3000000012},"
                + "{'id':3000000021,'boid':3000000021,'iscurrentversion':'1','empnumber':'E002','name':'Bob','sourcevid':3000000022}],"
                + "'hsbs_assignment':[{'id':3000000031,'employee':3000000011,'isprimary':true},"
                + "{'id':3000000041,'employee':3000000021,'isprimary':true}],"
                + "'hsas_salaryfile':[{'id':3000000051,'boid':3000000051,'iscurrentversion':'1','status':'C','payrollgroup':3000000401,'employee':3000000011},"
                + "{'id':3000000052,'boid':3000000051,'iscurrentversion':'0','paystatus':'1','datastatus':'0','bsed':'2024-04-01','bsled':'2024-05-14',"
                + "'number':'SF-OLD','employee':3000000011,'assignment':3000000031,'empposorgrel':3000000081},"
                + "{'id':3000000053,'boid':3000000051,'iscurrentversion':'0','paystatus':'1','datastatus':'1','bsed':'2024-05-15','bsled':'2999-12-31',"
                + "'number':'SF001','employee':3000000011,'assignment':3000000031,'empposorgrel':3000000081,'adminorg':3000000061,'empgroup':3000000071}],"
                // Ann's position relation (by the file's relation) and its job relation of the same sequence
                + "'hsbs_empposorgrelsndet':[{'id':3000000092,'sourceid':3000000081,'orgrelseq':1,'empstage':3000000093,'issnapdelete':false},"
                + "{'id':3000000192,'assignment':3000000041,'isprimary':true,'isdeleted':'0','orgrelseq':1,'empstage':3000000193,"
                + "'issnapdelete':false,'startdate':'2024-01-01'}],"
                + "'hsbs_empposorgrelsnrel':[{'id':3000000090,'snapid':3000000091,'latest':'1','snapdet':3000000092},"
                + "{'id':3000000190,'snapid':3000000191,'latest':'1','snapdet':3000000192}],"
                + "'hsbs_empjobrelsndet':[{'id':3000000102,'assignment':3000000031,'empstage':3000000093,'orgrelseq':1,"
                + "'startdate':'2024-01-01','enddate':'2999-12-31','issnapdelete':false},"
                + "{'id':3000000103,'assignment':3000000031,'empstage':3000000093,'orgrelseq':2,"
                + "'startdate':'2024-05-01','enddate':'2999-12-31','issnapdelete':false},"
                + "{'id':3000000202,'assignment':3000000041,'empstage':3000000193,'orgrelseq':1,"
                + "'startdate':'2024-01-01','enddate':'2999-12-31','issnapdelete':false}],"
                + "'hsbs_empjobrelsnrel':[{'id':3000000100,'snapid':3000000101,'latest':'1','snapdet':3000000102},"
                + "{'id':3000000104,'snapid':3000000105,'latest':'1','snapdet':3000000103},"
                + "{'id':3000000200,'snapid':3000000201,'latest':'1','snapdet':3000000202}],"
                + "'hsbs_empentrelsndet':[{'id':3000000112,'employee':3000000011,'empstage':3000000093,'issnapdelete':false,'startdate':'2020-01-01'}],"
                + "'hsbs_empentrelsnrel':[{'id':3000000110,'snapid':3000000111,'latest':'1','snapdet':3000000112}],"
                + "'hsbs_perserlensndet':[{'id':3000000122,'assignment':3000000031,'empstage':3000000093,'issnapdelete':false,"
                + "'startdate':'2024-01-01','enddate':'2999-12-31'}],"
                + "'hsbs_perserlensnrel':[{'id':3000000120,'snapid':3000000121,'latest':'1','snapdet':3000000122}]}}");
        DynamicObject ann = person(E1);
        DynamicObject bob = person(E2);

        // The employee ids are passed in the same order as the persons, and 3000000401 is the
        // payroll group of E1's file.
        new CalPersonGenerateService(Arrays.asList(ann, bob), Arrays.asList(E1, E2), 3000000401L,
                SWCDateTimeUtils.parseDate("2024-05-01"), SWCDateTimeUtils.parseDate("2024-05-31")).generateCalPerson();

        // E1 gets the file's boid 3000000051 as salaryfile and version row 3000000053 as
        // salaryfilev, plus the assignment, admin org and employee group of that version.
        assertEquals("SF001", ann.getString("filenumber"));
        assertEquals(3000000051L, ann.getLong("salaryfile.id"));
        assertEquals(3000000053L, ann.getLong("salaryfilev.id"));
        assertEquals(3000000031L, ann.getLong("assignment"));
        assertEquals(3000000061L, ann.getLong("adminorg"));
        assertEquals(3000000071L, ann.getLong("empgroup"));
        // The position relation detail is found through the file's empposorgrel 3000000081 as
        // sourceid, and its snapshot id comes from the latest rel row pointing at it.
        assertEquals(3000000092L, ann.getLong("empposorgrelsndet.id"));
        assertEquals(3000000091L, ann.getLong("empposorgrelsnapid"));
        // Of the two job relation details on the assignment, the one with orgrelseq 1 is expected,
        // matching the position relation, not the later sequence 2 row.
        assertEquals(3000000102L, ann.getLong("empjobrelsndet"));
        assertEquals(3000000101L, ann.getLong("empjobrelsnapid"));
        assertEquals(3000000112L, ann.getLong("empentrelsndet"));
        assertEquals(3000000122L, ann.getLong("perserlensndet"));
        // No trial-period snapshot is seeded, so the id reads as 0.
        assertEquals(0L, ann.getLong("trialperiodsndet"));
        assertEquals("E001", ann.getString("empnumber"));
        assertEquals("Ann", ann.getString("name"));
        // employeev is taken from the employee's sourcevid, not from its own id.
        assertEquals(3000000012L, ann.getLong("employeev"));

        // E2 has no salary file, so filenumber stays null, yet the assignment and snapshot ids are
        // still filled from primary assignment 3000000041.
        assertNull(bob.getString("filenumber"));
        assertEquals(3000000041L, bob.getLong("assignment"));
        assertEquals(3000000192L, bob.getLong("empposorgrelsndet.id"));
        assertEquals(3000000202L, bob.getLong("empjobrelsndet"));
        assertEquals("Bob", bob.getString("name"));
    }

    /**
     * A blank hsas_calperson whose employee is the only field set before generation.
     */
    private static DynamicObject person(long employeeId) {
        DynamicObject person = new SWCDataServiceHelper("hsas_calperson").generateEmptyDynamicObject();
        person.set("employee", employeeId);
        return person;
    }
}
