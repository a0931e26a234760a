/*
 * Checks the two employee matchers, which find the employee of each import row from its name plus
 * either a credential number or an employee number, against a store seeded with one employee. Each
 * test seeds the store, builds rows with bill, runs match over all rows in one event and then
 * reads each row's match result and parse errors. A matched row also gets the employee's primary
 * position relation when one is in effect on the period date used, and a period date in the
 * event's extension map takes the place of the row's own.
 */
package kd.swc.hsas.business.insurdataimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsas.business.insurdataimp.matcher.EmpIdentityByCredentialMatcher;
import kd.swc.hsas.business.insurdataimp.matcher.EmpIdentityByEmpNumMatcher;
import kd.swc.hsbp.business.customimport.model.EmployeeMatchResult;

class EmployeeMatcherTest extends StandInTest {

    /**
     * The numeric field ids are turned into the string keys that rows carry; the period key is
     * already a string.
     */
    private static final String NAME = String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_NAME);
    private static final String CREDENTIAL = String.valueOf(InsurDataImportConstants.FIELD_ID_CREDENTIAL_NO);
    private static final String NUMBER = String.valueOf(InsurDataImportConstants.FIELD_ID_EMP_NUMBER);
    private static final String PERIOD = InsurDataImportConstants.FIELD_ID_PERIOD_DATE;

    /** One employee whose primary position starts on 10 March 2024. */
    private static void seedEmployee() {
        // The relation ties the employee to the primary assignment and starts after 5 March, the
        // period date both tests give their rows, which is what decides whether a relation is
        // found.
        seed("{'store':{'hrpi_employee':[{'id':3000002001,'name':'张三','empnumber':'E001'}],"
                + "'hrpi_percre':[{'id':3000002101,'number':'110101199001011234','employee':3000002001}],"
                + "'hrpi_assignment':[{'id':3000002201,'isprimary':'1'}],"
                + "'hrpi_empposorgrel':[{'id':3000002301,'employee':3000002001,'assignment':3000002201,"
                + "'startdate':'2024-03-10','enddate':'2999-12-31'}]}}");
    }

    /**
     * Every row carries the same name, so rows differ only in the identity field and the period;
     * row is the index that parse errors report, as the incomplete row's error at index 4 shows.
     */
    private static SWCImportBillData bill(int row, String idField, String idValue, Date period) throws Exception {
        SWCImportBillData bill = new SWCImportBillData(null, row);
        bill.getFieldResults().add(new FieldValueResult(NAME, null, "张三"));
        bill.getFieldResults().add(new FieldValueResult(idField, null, idValue));
        bill.getFieldResults().add(new FieldValueResult(PERIOD, period, null));
        return bill;
    }

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @Test
    void matchesByNameAndCredentialOnTheLastDayOfTheRowsMonth() throws Exception {
        seedEmployee();
        SWCImportBillData matched = bill(3, CREDENTIAL, "110101199001011234", day("2024-03-05"));
        SWCImportBillData incomplete = bill(4, CREDENTIAL, "", day("2024-03-05"));

        new EmpIdentityByCredentialMatcher().match(new DoEmployeeMatchEventArgs("hsas_insurancedata", "hsas", null,
                Arrays.asList(matched, incomplete)));

        EmployeeMatchResult result = (EmployeeMatchResult) matched.getEmployeeMatchResult();
        assertEquals(3000002001L, result.getEmployeeId());
        // The relation starts 10 March yet is found for a row dated 5 March, so the matcher checks
        // a later date in that month than the row's own.
        assertEquals(3000002301L, result.getEmpPosOrgRelId());
        assertTrue(matched.getParseErrors().isEmpty());
        assertNull(incomplete.getEmployeeMatchResult());
        assertEquals(4, incomplete.getParseErrors().get(0).getRowIndex());
    }

    @Test
    void theImportsPeriodDateOverridesTheRowsWhenMatchingByEmployeeNumber() throws Exception {
        seedEmployee();
        SWCImportBillData matched = bill(3, NUMBER, "E001", day("2024-03-05"));
        SWCImportBillData unknown = bill(4, NUMBER, "E404", day("2024-03-05"));
        Map<String, Object> ext = new HashMap<>();
        ext.put("withhodeinfo", Collections.singletonMap("perioddate", day("2024-02-15")));

        new EmpIdentityByEmpNumMatcher().match(new DoEmployeeMatchEventArgs("hsas_insurancedata", "hsas", ext,
                Arrays.asList(matched, unknown)));

        EmployeeMatchResult result = (EmployeeMatchResult) matched.getEmployeeMatchResult();
        assertEquals(3000002001L, result.getEmployeeId());
        // The extension's 15 February comes before the relation's 10 March start, so the employee
        // is still found but no relation is.
        assertNull(result.getEmpPosOrgRelId());
        assertEquals("未匹配到人员。", unknown.getParseErrors().get(0).getMessage());
    }
}
