/*
 * Checks PersonCertCommonHelper's licence handling for three persons, seeded as employees and
 * salary files that differ in pay status and end date. verifyCert and verifyCertForApply split
 * global person ids into refused and accepted sets, and showWarningTip posts one notification.
 * calPersonCertByEmployeeId records update and release calls in hbp_certcall, which pids reads
 * back.
 */
package kd.swc.hsas.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Person G1 has a paying open-ended file version, G2 a paying one that ended in 2020, G3 one not
 * paying. The licence stand-in holds no licence, so every person who needs one is refused.
 */
class PersonCertLicenceCheckTest extends StandInTest {

    /**
     * Files are stored with iscurrentversion 0, the value files() filters on. Each employee's
     * globalperson is the id the results are keyed by.
     */
    private static final String SEED = "{'store':{"
            + "'hsbs_employee':[{'id':3000001001,'boid':3000001001,'iscurrentversion':'1','globalperson':3000001101},"
            + "{'id':3000001002,'boid':3000001002,'iscurrentversion':'1','globalperson':3000001102},"
            + "{'id':3000001003,'boid':3000001003,'iscurrentversion':'1','globalperson':3000001103}],"
            + "'hsas_salaryfile':["
            + "{'id':3000001011,'boid':3000001011,'iscurrentversion':'0','status':'C','datastatus':'1','paystatus':'1',"
            + "'employee':3000001001,'bsed':'2024-01-01','bsled':'2999-12-31'},"
            + "{'id':3000001012,'boid':3000001012,'iscurrentversion':'0','status':'C','datastatus':'1','paystatus':'1',"
            + "'employee':3000001002,'bsed':'2019-01-01','bsled':'2020-12-31'},"
            + "{'id':3000001013,'boid':3000001013,'iscurrentversion':'0','status':'C','datastatus':'1','paystatus':'0',"
            + "'employee':3000001003,'bsed':'2024-01-01','bsled':'2999-12-31'}]}}";

    /**
     * Selects global person id, pay status, end date and status of the files with iscurrentversion
     * 0, the fields the helper inspects.
     */
    private static List<DynamicObject> files() {
        return Arrays.asList(new SWCDataServiceHelper("hsas_salaryfile").query(
                "employee.globalperson.id,paystatus,bsled,status", new QFilter[] {new QFilter("iscurrentversion", "=", "0")}));
    }

    @Test
    void payingFilesNeedALicenceWhichIsRefused() {
        seed(SEED);
        Map<String, Object> result = PersonCertCommonHelper.verifyCert(files());

        // Only G1 is refused; G2's file ended in 2020 and G3's does not pay, so both count as
        // accepted.
        assertEquals(Collections.singleton(3000001101L), result.get("failList"));
        assertEquals(new HashSet<>(Arrays.asList(3000001102L, 3000001103L)), result.get("successList"));
        // The message reports one refused person.
        assertTrue(((String) result.get("message")).contains("1 person"));

        Map<String, Object> apply = PersonCertCommonHelper.verifyCertForApply(Arrays.asList(3000001101L));
        assertEquals(Boolean.FALSE, apply.get("result"));
        // For the apply check, result is false and datas lists the refused id.
        assertEquals(Arrays.asList(3000001101L), apply.get("datas"));

        FormView view = new FormView(new FormShowParameter(), null);
        PersonCertCommonHelper.showWarningTip(view, "Saved. ", files());
        assertEquals(1, view.getNotifications().size());
        // The caller's prefix is put in front of the warning text in a single notification.
        assertTrue(view.getNotifications().get(0).contains("Saved. No licence"));
    }

    @Test
    void registersPayingPersonsAndReleasesTheOthers() {
        seed(SEED);
        PersonCertCommonHelper.calPersonCertByEmployeeId(Arrays.asList(3000001001L, 3000001002L, 3000001003L));

        // G1 gets an update call, and G2 and G3 get release calls, in ascending pid order.
        assertEquals(Arrays.asList(3000001101L), pids("update"));
        assertEquals(Arrays.asList(3000001102L, 3000001103L), pids("release"));
    }

    /**
     * Reads the pids recorded for one action, sorted ascending so the list comparison does not
     * depend on write order.
     */
    private static List<Long> pids(String action) {
        return Arrays.stream(new SWCDataServiceHelper("hbp_certcall").queryOriginalArray("pid",
                new QFilter[] {new QFilter("action", "=", action)}, "pid asc"))
                .map(row -> row.getLong("pid")).collect(Collectors.toList());
    }
}
