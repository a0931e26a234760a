/*
 * Releases and recovers salary slips through PaySalarySlipHelper, reusing the task seeding, status
 * lookup, view builder and mutex counter of CalSalarySlipServiceTest. The encryption level is set
 * through the salaryslip_encrypt salary parameter before each release.
 */
package kd.swc.hsas.business.cal.helper;

import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.APPROVED;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.TASK;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.mutexes;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.seedTask;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.status;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

class PaySalarySlipHelperTest extends StandInTest {

    /**
     * Both helper methods take the task ids as a list; here it holds only the shared TASK.
     */
    private static final List<Long> TASKS = Collections.singletonList(TASK);

    private static void seedEncryptLevel(String level) {
        seed("{'store':{'hsbs_salaryparam':[{'id':3000007001,'number':'salaryslip_encrypt','encryptlevel':'" + level + "'}]}}");
    }

    @Test
    void releaseSalarySlipFromTheDialogPublishes() {
        // Each seeded row gives an id, an audit state, a release state and, optionally, a fourth
        // id pointing to another seeded row.
        seedTask(new Object[] {3000002001L, APPROVED, ReleaseStateEnum.UNRELEASE.getCode()});
        seedEncryptLevel("2");
        FormView view = new FormView("3000006001", new FormShowParameter(), null);
        CalSalarySlipViewDTO slipView = view("May");

        // At level 2 the call returns true and the slip moves from unreleased to released.
        assertTrue(PaySalarySlipHelper.releaseSalarySlip(view, slipView, TASKS,
                Collections.singletonList(3000002001L), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));

        assertEquals(ReleaseStateEnum.RELEASED.getCode(), status(3000002001L));
        assertEquals(1, mutexes());
    }

    @Test
    void releaseSalarySlipNeedsASecretKeyForLevelOne() {
        seedTask(new Object[] {3000002001L, APPROVED, ReleaseStateEnum.UNRELEASE.getCode()});
        seedEncryptLevel("1");
        FormView view = new FormView("3000006001", new FormShowParameter(), null);

        // At level 1 the same call returns false, adds one notification to the view and leaves the
        // slip unreleased; the mutex count is still 1.
        assertFalse(PaySalarySlipHelper.releaseSalarySlip(view, view("May"), TASKS,
                Collections.singletonList(3000002001L), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));

        assertEquals(1, view.getNotifications().size());
        assertEquals(ReleaseStateEnum.UNRELEASE.getCode(), status(3000002001L));
        assertEquals(1, mutexes());
    }

    @Test
    void recoverSalarySlipWithdrawsOnlyMainRows() {
        String released = ReleaseStateEnum.RELEASED.getCode();
        seedTask(new Object[] {3000002001L, APPROVED, released},
                new Object[] {3000002002L, APPROVED, released, 3000002001L},
                new Object[] {3000002003L, APPROVED, ReleaseStateEnum.UNRELEASE.getCode()});

        // The released row with no fourth id becomes RECOVERED, the row pointing at it only
        // reaches RECOVEREING, and the unreleased row is untouched.
        PaySalarySlipHelper.recoverSalarySlip(TASKS, Arrays.asList(3000002001L, 3000002002L, 3000002003L), "/UHMBBGZQ65X");

        assertEquals(ReleaseStateEnum.RECOVERED.getCode(), status(3000002001L));
        assertEquals(ReleaseStateEnum.RECOVEREING.getCode(), status(3000002002L));
        assertEquals(ReleaseStateEnum.UNRELEASE.getCode(), status(3000002003L));
        assertEquals(1, mutexes());
    }
}
