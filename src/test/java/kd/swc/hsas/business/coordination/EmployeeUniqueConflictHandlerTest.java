/*
 * Tests EmployeeUniqueConflictHandler registered at the BEGIN_OPERATE stage of a salary-file save.
 * A file in group 1062 is first saved on relation 1021. A bill then adds a file in group 1061 on
 * the same relation from 2024-03-01. The tests check how the older file's versions are stopped or
 * how the bill fails, depending on the conflicting file's start date and the extra parameter's
 * rule.
 */
package kd.swc.hsas.business.coordination;

import static kd.swc.hsas.business.coordination.CoordSeed.bill;
import static kd.swc.hsas.business.coordination.CoordSeed.file;
import static kd.swc.hsas.business.coordination.CoordSeed.loadBill;
import static kd.swc.hsas.business.coordination.CoordSeed.people;
import static kd.swc.hsas.business.coordination.CoordSeed.savedFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** A new salary file stops the normal-pay files on the same organisation assignment. */
class EmployeeUniqueConflictHandlerTest extends StandInTest {

    /**
     * extraParam is spliced into the hsas_extraparam row right after updatepayset, so callers pass
     * "" or text starting with a comma.
     */
    private static Map<String, Object> applyBill(String extraParam) {
        seed("{'store':{" + people() + "," + bill(3000002001L, "1", file(CoordSeed.GROUP, "2024-03-01")
                + ",'hsas_extraparam':[{'updatepayset':'1'" + extraParam + "}]") + "}}");
        CoordBizContext context = new CoordBizContext();
        context.addHandler(CoordBizContext.CoordBizStage.BEGIN_OPERATE, new EmployeeUniqueConflictHandler());
        return SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), context);
    }

    /**
     * History versions of one file: rows whose boid is the file id, which are not the current row
     * and whose datastatus is not -2. They are ordered by bsed, so index 0 is the earliest.
     */
    private static DynamicObject[] versions(long fileId) {
        return Store.get().load("hsas_salaryfile", null, new QFilter[] {new QFilter("boid", "=", fileId),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "!=", "-2")}, "bsed", 0, -1);
    }

    @Test
    void theConflictingFileStopsPayFromTheNewFilesStart() {
        // SF09 shares relation 1021, starts before the new file on 2024-01-01 and pays normally,
        // with pay status 1.
        long other = savedFile("SF09", CoordSeed.REL, CoordSeed.OTHER_GROUP, "2024-01-01", "1");

        Map<String, Object> result = applyBill("");

        assertTrue((Boolean) result.get("success"), String.valueOf(result.get("message")));
        DynamicObject[] versions = versions(other);
        assertEquals(2, versions.length);
        // The old version is closed on the day before the new file's start. 2024 is a leap year,
        // so 2024-03-01 minus one day is 2024-02-29.
        assertEquals("2024-02-29", SWCDateTimeUtils.format(versions[0].getDate("bsled"), "yyyy-MM-dd"));
        assertEquals("0", versions[1].getString("paystatus"));
        // The stopping version switches to the shipped stop style 1030, whose salarycalstyle is
        // "0".
        assertEquals(1030L, versions[1].getLong("salarycalcstyle.id"));
        assertEquals("0", versions[1].getString("salarycalcstyle.salarycalstyle"));
        assertEquals("0", Store.get().findById("hsas_salaryfile", other).getString("paystatus"));
        // Exactly one current file exists in group 1061: the one the bill created.
        assertEquals(1, Store.get().load("hsas_salaryfile", "id", new QFilter[] {
                new QFilter("payrollgroup.id", "=", CoordSeed.GROUP), new QFilter("iscurrentversion", "=", "1")}, null, 0, -1).length);
    }

    @Test
    void aConflictStartingOnTheNewFilesStartFailsTheBillUnlessTheRuleAllowsBoth() {
        // This time the conflicting file starts on the same day as the new one.
        long other = savedFile("SF09", CoordSeed.REL, CoordSeed.OTHER_GROUP, "2024-03-01", "1");

        Map<String, Object> result = applyBill("");

        assertFalse((Boolean) result.get("success"));
        assertTrue(String.valueOf(result.get("message")).contains("SF09"));
        // Two rows are SF09's current row and first version only. Nothing from the failed bill is
        // kept.
        assertEquals(2, Store.get().all("hsas_salaryfile").size());

        result = applyBill(",'sameempposrule':'2'");

        assertTrue((Boolean) result.get("success"));
        assertEquals(1, versions(other).length);
        // Four rows: a current row and one version for each of the two files.
        assertEquals(4, Store.get().all("hsas_salaryfile").size());
    }
}
