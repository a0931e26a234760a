/*
 * Exercises CalHelper.checkCert and CalHelper.handlePrompts. checkCert checks calc persons against
 * the licence before calculating and returns a result map with success, msgType, msg,
 * isCurrentView and, in one case, certVerifyResult. handlePrompts turns such a map into a notice
 * form on a view. seedPersons stores two employees whose salary files have a chosen pay status,
 * and check() wraps the persons in a tax-calculating task. The last test checks compareInfoLevel,
 * the ordering of prompt types.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/** The licence check before calculating (the licence stand-in holds no licence) and its prompt. */
class CalHelperCertTest extends StandInTest {

    private static final long P1 = 3000002001L;
    private static final long P2 = 3000002002L;

    /** Two calc persons of task 3000001001, whose salary files have the given pay statuses. */
    private static void seedPersons(String payStatus1, String payStatus2) {
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001001,'number':'T001'}],"
                + "'hrpi_employee':[{'id':3000005001,'name':'张三','empnumber':'E001','globalperson':3000006001},"
                + "{'id':3000005002,'name':'李四','empnumber':'E002','globalperson':3000006002}],"
                + "'hsas_salaryfile':[{'id':3000003001,'paystatus':'" + payStatus1 + "'},"
                + "{'id':3000003002,'paystatus':'" + payStatus2 + "'}],"
                + "'hsas_calperson':[{'id':3000002001,'caltask':3000001001,'salaryfile':3000003001,'employee':3000005001},"
                + "{'id':3000002002,'caltask':3000001001,'salaryfile':3000003002,'employee':3000005002}]}}");
    }

    /**
     * The same person ids go both into the list checked and into the task, which has opentaxcal 1.
     */
    private static Map<String, Object> check(Long... persons) {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(3000001001L);
        task.setCalPersons(Arrays.asList(persons));
        task.setOpenTaxCal("1");
        return CalHelper.checkCert(Arrays.asList(persons), Collections.singletonList(task));
    }

    /**
     * The scrollable span that the message wraps the list of names in.
     */
    private static String span(String names) {
        return "<span style=\"margin-top: 4px;padding: 4px;height: 100px;border: solid 1px #e5e5e5;overflow: auto;\">"
                + names + "</span>";
    }

    @Test
    void personsWithoutLicenceWhoAreStillPaidStopTheCalculationAndTheNoticeNamesThem() {
        seedPersons("1", "1");

        Map<String, Object> result = check(P1, P2);

        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("3", result.get("msgType"));
        assertEquals(Boolean.TRUE, result.get("isCurrentView"));
        // With both files paid, both persons are refused and msgType is 3. The message gives the
        // count, then each name with its employee number in full-width brackets, joined by 、
        // inside the span.
        String msg = "2人 许可校验异常，无法计算，请联系系统管理员确认许可信息：" + span("张三（E001）、李四（E002）");
        assertEquals(msg, result.get("msg"));

        FormView view = new FormView(null, null);
        // On the current view the prompt opens an ENCODE notice without a title, carrying the same
        // message, and no action is sent to another view.
        CalHelper.handlePrompts(result, view);
        FormShowParameter notice = view.getShownForms().get(0);
        assertEquals("ENCODE", notice.getCustomParam("noticeType"));
        assertNull(notice.getCustomParam("title"));
        assertEquals(msg, notice.getCustomParam("message"));
        assertTrue(view.getSentActions().isEmpty());
    }

    @Test
    void onePaidPersonWithoutLicenceIsNamedAloneAndPersonsNotPaidDoNotCount() {
        // P2's file has paystatus 0 and is left out, so only P1 is named and msgType is 1.
        seedPersons("1", "0");

        Map<String, Object> result = check(P1, P2);

        assertEquals("1", result.get("msgType"));
        assertEquals("1人 许可校验异常，无法计算，请联系系统管理员确认许可信息：" + span("张三（E001）"), result.get("msg"));
    }

    @Test
    void whenNoPersonIsPaidTheLicenceVerificationRefusesThemWithItsOwnMessage() {
        seedPersons("0", "0");

        // With no paid person the refusal comes from the licence verification itself: its
        // FORBIDDEN result is kept under certVerifyResult and its message becomes msg.
        Map<String, Object> result = check(P1, P2);

        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("1", result.get("msgType"));
        Map<?, ?> cert = (Map<?, ?>) result.get("certVerifyResult");
        assertEquals("FORBIDDEN", cert.get("infoType"));
        assertEquals(cert.get("message"), result.get("msg"));

        FormView view = new FormView(null, null);
        // Unlike the name-list case, this notice carries a title.
        CalHelper.handlePrompts(result, view);
        FormShowParameter notice = view.getShownForms().get(0);
        assertEquals("ENCODE", notice.getCustomParam("noticeType"));
        assertEquals("许可占用数量超出上限", notice.getCustomParam("title"));
    }

    @Test
    void aFailingCheckIsAnErrorShownOnTheCurrentView() {
        seedPersons("0", "0");
        CalPayRollTask task = new CalPayRollTask();
        task.setOpenTaxCal("1");

        // a tax-calculating task without persons
        Map<String, Object> result = CalHelper.checkCert(Collections.singletonList(P1), Collections.singletonList(task));

        // The failure comes back as a result map rather than an exception: msgType 1 on the
        // current view, with a non-empty message.
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("1", result.get("msgType"));
        assertEquals(Boolean.TRUE, result.get("isCurrentView"));
        assertFalse(((String) result.get("msg")).isEmpty());
    }

    @Test
    void aPromptForTheParentViewIsShownThereAsAnExceedNotice() {
        // A hand-built result of msgType 2 aimed away from the current view.
        Map<String, Object> result = new HashMap<>();
        result.put("msg", "A<br/>B");
        result.put("msgType", "2");
        result.put("isCurrentView", Boolean.FALSE);
        FormView parent = new FormView(null, null);
        FormView view = new FormView(null, null);
        view.setParentView(parent);

        // With isCurrentView false, nothing is shown on the view itself. The EXCEED notice opens
        // on the parent view, and the view sends its actions to that parent.
        CalHelper.handlePrompts(result, view);

        assertTrue(view.getShownForms().isEmpty());
        FormShowParameter notice = parent.getShownForms().get(0);
        assertEquals("EXCEED", notice.getCustomParam("noticeType"));
        assertEquals("A<br/>B", notice.getCustomParam("message"));
        List<?> sent = view.getSentActions();
        assertEquals(Collections.singletonList(parent), sent);
    }

    @Test
    void promptTypesRankForbiddenOverExceedOverWarningOverNormal() {
        // FORBIDDEN outranks EXCEED, WARNING outranks NORMAL, and equal types give 0. A null first
        // type ranks below NORMAL, and NORMAL ranks above an unknown type such as OTHER.
        assertEquals(1, CalHelper.compareInfoLevel("FORBIDDEN", "EXCEED"));
        assertEquals(-1, CalHelper.compareInfoLevel("NORMAL", "WARNING"));
        assertEquals(0, CalHelper.compareInfoLevel("EXCEED", "EXCEED"));
        assertEquals(-1, CalHelper.compareInfoLevel(null, "NORMAL"));
        assertEquals(1, CalHelper.compareInfoLevel("NORMAL", "OTHER"));
    }
}
