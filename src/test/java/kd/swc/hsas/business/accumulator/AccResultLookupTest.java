/*
 * Tests the lookups behind the accumulator result list, its import and its adjust form, plus the
 * person mutex, all on one seed. AccResultPermService finds accumulators, employees and salary
 * files by number and checks permissions on their ids. AccMemberHelper and AccResultDetailHelper
 * read members, details, results and scales. AccCalMutexUtils locks and releases persons by mutex
 * type and builds the list's sort order.
 */
package kd.swc.hsas.business.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.accumulator.accmember.AccMemberHelper;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Accumulator result lookups of the result list, its import and its adjust form, and the person mutex. */
class AccResultLookupTest extends StandInTest {

    private static final long ACC = 3000041101L;
    private static final long RESULT = 3000041201L;
    /**
     * EMPLOYEE and NEWER_EMPLOYEE share empnumber E001 and belong to PERSON and OTHER_PERSON; FILE
     * is EMPLOYEE's audited salary file.
     */
    private static final long EMPLOYEE = 3000041301L;
    private static final long NEWER_EMPLOYEE = 3000041302L;
    private static final long FILE = 3000041501L;
    private static final long PERSON = 3000041401L;
    private static final long OTHER_PERSON = 3000041402L;

    @BeforeEach
    void seedAccumulators() {
        // Only ACC01 has status C and enable 1, and employee 3000041303 is a non-current version
        // pointing at EMPLOYEE through boid. File F002 has status A, and detail 3000041603 belongs
        // to the retro task 3000041702.
        seed("{'store':{'bd_currency':[{'id':3000041801,'amtprecision':2}],"
                + "'hsbs_salaryitem':[{'id':3000041901,'uniquecode':'SL_001','name':'基本工资'}],"
                + "'hsbs_bizitem':[{'id':3000041902,'uniquecode':'BS_001','name':'奖金'}],"
                + "'hsas_accumulator':[{'id':3000041101,'number':'ACC01','status':'C','enable':'1','datatype':1010,"
                + "'dataprecision':1040,'accmemberentry':[{'membertype':'1','salaryitem':3000041901},"
                + "{'membertype':'2','bizitem':3000041902}]},"
                + "{'id':3000041102,'number':'ACC02','status':'A','enable':'1'},"
                + "{'id':3000041103,'number':'ACC03','status':'C','enable':'0'}],"
                + "'hsbs_employee':[{'id':3000041301,'empnumber':'E001','globalperson':3000041401,'iscurrentversion':'1',"
                + "'createtime':'2024-01-01'},"
                + "{'id':3000041302,'empnumber':'E001','globalperson':3000041402,'iscurrentversion':'1','createtime':'2024-02-01'},"
                + "{'id':3000041303,'empnumber':'E001','boid':3000041301,'iscurrentversion':'0'}],"
                + "'hsas_salaryfile':[{'id':3000041501,'number':'F001','employee':3000041301,'status':'C','iscurrentversion':'1'},"
                + "{'id':3000041502,'number':'F002','employee':3000041302,'status':'A','iscurrentversion':'1'}],"
                + "'hsas_calpayrolltask':[{'id':3000041701,'isretrotask':false},{'id':3000041702,'isretrotask':true}],"
                + "'hsas_accresult':[{'id':3000041201,'acc':3000041101,'employee':3000041301,'salaryfile':3000041501,"
                + "'currency':3000041801,'resultvalue':10,'globalperson':3000041401}],"
                + "'hsas_accdetails':[{'id':3000041601,'accresult':3000041201,'caltask':3000041701,'index':2,"
                + "'calpersonid':3000041651,'memberinfo':'SL_001'},"
                + "{'id':3000041602,'accresult':3000041201,'caltask':3000041701,'index':1,'calpersonid':3000041652},"
                + "{'id':3000041603,'accresult':3000041201,'caltask':3000041702,'index':3}]}}");
    }

    @Test
    void onlyAuditedEnabledAccumulatorsAreFoundAndKept() {
        AccResultPermService service = new AccResultPermService();

        // Keyed by number; ACC02 (status A) and ACC03 (disabled) are left out.
        Map<String, DynamicObject> accs = service.getAccDataMap(new HashSet<>(Arrays.asList("ACC01", "ACC02", "ACC03")));

        assertEquals(Collections.singleton("ACC01"), accs.keySet());
        // The dataprecision reference resolves to its scale, 3, for precision 1040.
        assertEquals(3, accs.get("ACC01").getInt("dataprecision.scale"));
        // The permission check returns the ids of the kept accumulators, and an empty map gives an
        // empty set.
        assertEquals(Collections.singleton(ACC), service.getHasPermsAccDataSet(accs));
        assertTrue(service.getHasPermsAccDataSet(Collections.<String, DynamicObject>emptyMap()).isEmpty());
    }

    @Test
    void employeesAreCurrentVersionsNewestFirstAndFilesAudited() {
        // Built with a null argument; the lookups below still succeed with it.
        AccResultPermService service = new AccResultPermService(null);
        Set<Long> employeeIds = new HashSet<>();

        // employeeIds is filled as a side effect. Employees are grouped by empnumber, current
        // versions only, with the later-created one first, so the old version 3000041303 is
        // absent.
        Map<String, List<DynamicObject>> employees = service.getEmployeeDataMap(Collections.singleton("E001"), employeeIds);

        assertEquals(NEWER_EMPLOYEE, employees.get("E001").get(0).getLong("id"));
        assertEquals(2, employees.get("E001").size());
        assertEquals(new HashSet<>(Arrays.asList(EMPLOYEE, NEWER_EMPLOYEE)), employeeIds);
        // Every id passes the permission check here, so the set comes back unchanged.
        assertEquals(employeeIds, service.getHasPermsEmployeeDataSet(employeeIds));
        // F002 is not audited and is dropped; the kept file still navigates employee.id.
        Map<String, DynamicObject> files = service.getSalaryFileData(new HashSet<>(Arrays.asList("F001", "F002")));
        assertEquals(Collections.singleton("F001"), files.keySet());
        assertEquals(EMPLOYEE, files.get("F001").getLong("employee.id"));
        assertEquals(Collections.singleton(FILE), service.getHasPermsSalaryFileDataSet(files));
    }

    @Test
    void membersAreKeyedByTheirItemsUniqueCode() {
        AccMemberHelper helper = new AccMemberHelper();

        // Each member is keyed by the uniquecode of its salary item (type 1) or business item
        // (type 2), and the entry's fields are read with the accmemberentry prefix.
        Map<String, DynamicObject> members = helper.getAccMemberInfoMapByAccId(ACC);

        assertEquals(new HashSet<>(Arrays.asList("SL_001", "BS_001")), members.keySet());
        assertEquals("2", members.get("BS_001").getString("accmemberentry.membertype"));
        // The item lookups take uniquecodes and key their results the same way.
        assertEquals("基本工资", helper.getSalaryItemInfo(members.keySet()).get("SL_001").getString("name"));
        assertEquals("奖金", helper.getBusinessItemInfo(members.keySet()).get("BS_001").getString("name"));
        // Finds the detail of calculation person 3000041651 under RESULT, whose memberinfo is
        // SL_001.
        assertEquals("SL_001", helper.getAccDetailInfo(3000041651L, RESULT).getString("memberinfo"));
    }

    @Test
    void detailsLeaveOutRetroTasksAndResultsAreWrittenBack() {
        AccResultDetailHelper helper = new AccResultDetailHelper();

        // The retro-task detail 3000041603 is left out and the rest come ordered by index, so
        // index 1 (3000041602) precedes index 2 (3000041601).
        DynamicObject[] details = helper.getAccDetailInfo(RESULT);
        assertEquals(2, details.length);
        assertEquals(3000041602L, details[0].getLong("id"));
        assertEquals(3000041601L, details[1].getLong("id"));

        DynamicObject[] results = helper.getAccResultInfo(new QFilter("employee", "=", EMPLOYEE));
        assertEquals(1, results.length);
        results[0].set("resultvalue", new BigDecimal("15"));
        // batchWriteData saves the changed value, as the fresh load below shows.
        helper.batchWriteData(Arrays.asList(results));
        assertEquals(new BigDecimal("15"),
                new SWCDataServiceHelper("hsas_accresult").loadSingle(RESULT).getBigDecimal("resultvalue"));

        // Each employee id maps to its globalperson: EMPLOYEE to PERSON, NEWER_EMPLOYEE to
        // OTHER_PERSON.
        assertEquals(new HashSet<>(Arrays.asList(PERSON, OTHER_PERSON)),
                helper.getPersonIndexIdSet(new HashSet<>(Arrays.asList(EMPLOYEE, NEWER_EMPLOYEE))));
        // Precision 1030 gives scale 2, and 1099, which has no record, gives 0.
        assertEquals(2, helper.getScaleByDataPrecisionId(1030L));
        assertEquals(0, helper.getScaleByDataPrecisionId(1099L));
    }

    @Test
    void theAdjustFormGetsTheResultWithTheScaleOfItsDataType() {
        AccResultDetailHelper helper = new AccResultDetailHelper();
        DynamicObject result = helper.getAccResultInfo(new QFilter("id", "=", RESULT))[0];
        // globalperson is set on the loaded result before the form parameter is built from it.
        result.set("globalperson", PERSON);

        // The employee goes in as a long, while the salary file and person ids go in as strings,
        // as the asserts compare them.
        FormShowParameter numeric = helper.getAdjustPageParameter(result, RESULT);

        assertEquals("hsas_adjustdata", numeric.getFormId());
        assertEquals(ShowType.Modal, numeric.getOpenStyle().getShowType());
        assertEquals(RESULT, numeric.getCustomParam("accResultId"));
        // a numeric accumulator takes its data precision
        assertEquals(3, numeric.getCustomParam("scale"));
        assertEquals(EMPLOYEE, numeric.getCustomParam("employee"));
        assertEquals(String.valueOf(FILE), numeric.getCustomParam("salaryfile"));
        assertEquals(String.valueOf(PERSON), numeric.getCustomParam("globalperson"));
        // an amount takes its currency's precision
        seed("{'store':{'hsas_accumulator':[{'id':3000041101,'datatype':1020}]}}");
        // After ACC is re-seeded with datatype 1020 it is the amount case, so the scale is the
        // currency's amtprecision, 2.
        assertEquals(2, helper.getAdjustPageParameter(helper.getAccResultInfo(new QFilter("id", "=", RESULT))[0], RESULT)
                .getCustomParam("scale"));
    }

    @Test
    void theMutexKeepsFreePersonsAndReleasesOnlyItsOwnType() {
        // OTHER_PERSON already holds a type 1 mutex row.
        seed("{'store':{'hsas_salarycalmutex':[{'id':3000041951,'globalperson':3000041402,'type':'1'}]}}");
        Map<Long, Map<String, Long>> persons = new HashMap<>();
        Map<String, Long> own = new HashMap<>();
        own.put("employee", EMPLOYEE);
        own.put("salaryfile", FILE);
        persons.put(PERSON, own);
        persons.put(OTHER_PERSON, new HashMap<String, Long>());
        Map<Long, String> errors = new HashMap<>();

        // Returns only the persons it locked. PERSON gets a type 3 row with the salary file from
        // its map, while the already held OTHER_PERSON gets an entry in errors.
        Set<Long> locked = AccCalMutexUtils.addSalaryCalMutexData(persons, errors, "3");

        assertEquals(Collections.singleton(PERSON), locked);
        assertEquals(Collections.singleton(OTHER_PERSON), errors.keySet());
        DynamicObject row = new SWCDataServiceHelper("hsas_salarycalmutex").queryOne("globalperson,type,employee,salaryfile",
                new QFilter[] {new QFilter("globalperson", "=", PERSON)});
        assertEquals("3", row.getString("type"));
        assertEquals(FILE, row.getLong("salaryfile"));
        // Releasing type 3 for both persons removes only PERSON's row; OTHER_PERSON's type 1 row
        // stays, so one row remains.
        AccCalMutexUtils.releaseSalaryCalMutexData(new HashSet<>(Arrays.asList(PERSON, OTHER_PERSON)), "3");
        assertEquals(1, new SWCDataServiceHelper("hsas_salarycalmutex").count(null));

        // true orders by globalperson first, and null by employee.empnumber first.
        assertTrue(AccCalMutexUtils.getAccResultListOrderBy(true).startsWith("globalperson asc"));
        assertTrue(AccCalMutexUtils.getAccResultListOrderBy(null).startsWith("employee.empnumber asc"));
    }
}
