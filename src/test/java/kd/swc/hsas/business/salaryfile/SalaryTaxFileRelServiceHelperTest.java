/*
 * Tests the links between salary files and individual tax files, stored as hsas_salarytaxfilerel
 * rows. Files are saved through the save operation and links are written straight to the store.
 * Results are read back as active links, those with status C, while E marks a link that has been
 * invalidated. The tests cover pushing staged rows to create tax files, linking one pair with its
 * checks, linking in batch with one result row per input, matching tax files to salary files by
 * employee within a region, and invalidating and reading links.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Threads;
import kd.bos.stub.Values;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Links of salary files to individual tax files: pushing staged tax files, linking one, in batch, by employee. */
class SalaryTaxFileRelServiceHelperTest extends StandInTest {

    private static final long LI = 3000001001L;
    private static final long HAN = 3000001002L;
    private static final long REGION = 3000001081L;
    private static final long OTHER_REGION = 3000001082L;
    /**
     * Seeds six employees, of whom only the first two have names, plus two regions and one tax
     * unit.
     */
    private static final String PEOPLE = "'hsbs_employee':[{'id':3000001001,'name':'Li Lei'},{'id':3000001002,'name':'Han Mei'},"
            + "{'id':3000001003},{'id':3000001004},{'id':3000001005},{'id':3000001006}],"
            + "'bd_country':[{'id':3000001081},{'id':3000001082}],'hbss_taxunit':[{'id':3000001301}]";

    /**
     * Takes pairs of field name and value. A string value starting with '20' is turned into a
     * date, so '2024-01-01' is stored as a Date while 'SF01' stays text. Returns the id assigned
     * on save.
     */
    private static long save(String entity, Object... fields) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            Object v = fields[i + 1];
            obj.set((String) fields[i], v instanceof String && ((String) v).startsWith("20") ? Values.toDate(v) : v);
        }
        new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {obj}, OperateOption.create());
        return obj.getLong("id");
    }

    /** A salary file (current row and first version), in effect from bsed on. */
    private static long salaryFile(String number, long employee, long region, String bsed, String paystatus) {
        return save("hsas_salaryfile", "number", number, "employee", employee, "payrollregion", region, "bsed", bsed,
                "paystatus", paystatus, "status", "C");
    }

    /** A tax file in normal taxation of the tax unit, in effect from bsed to bsled (open when null). */
    private static long taxFile(String number, long employee, String bsed, String bsled) {
        // Each tax file has tax status '1', tax unit 3000001301 and region REGION. A null bsled is
        // stored as null and leaves the period open.
        return save("itc_taxfile", "number", number, "employee", employee, "taxregion", REGION, "taxunit", 3000001301L,
                "bsed", bsed, "bsled", bsled, "taxstatus", "1", "status", "C");
    }

    /**
     * Writes the link straight to the store with status C.
     */
    private static long link(long salaryFile, long taxFile) {
        DynamicObject rel = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salarytaxfilerel"));
        rel.set("salaryfile", salaryFile);
        rel.set("taxfile", taxFile);
        rel.set("status", "C");
        Store.get().save(new DynamicObject[] {rel});
        return rel.getLong("id");
    }

    private static String status(long relId) {
        return Store.get().findById("hsas_salarytaxfilerel", relId).getString("status");
    }

    /**
     * Only links with status C count as active, so invalidated ones (E) are left out.
     */
    private static DynamicObject[] activeLinks(long salaryFile) {
        return Store.get().load("hsas_salarytaxfilerel", null, new QFilter[] {new QFilter("salaryfile", "=", salaryFile),
                new QFilter("status", "=", "C")}, null, 0, -1);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>(8);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void stagedTaxFilesArePushedAndTheCreatedOnesLinked() throws InterruptedException {
        // Rows 3000005002 and 3000005003 are other staged rows for Han, one with pushcount 10 and
        // one with failreason 500. The test expects both to remain after the push.
        seed("{'store':{" + PEOPLE + ",'hsas_taxfiletmp':[{'id':3000005002,'employee':3000001002,'taxunit':3000001301,'pushcount':10},"
                + "{'id':3000005003,'employee':3000001002,'taxunit':3000001301,'pushcount':1,'failreason':500}]}}");
        long file = salaryFile("SF01", LI, REGION, "2024-01-01", "1");
        SWCDataServiceHelper staging = new SWCDataServiceHelper("hsas_taxfiletmp");
        DynamicObject entered = staging.generateEmptyDynamicObject();
        entered.set("taxunit", 3000001301L);
        entered.set("taxregion", REGION);
        entered.set("bsed", Values.toDate("2024-01-01"));
        entered.set("pushcount", 3);
        entered.set("failreason", 0);
        // The staged row is filled from salary file SF01 of Li Lei. It is later checked as row
        // 3000005001, the id given here.
        DynamicObject staged = SalaryTaxFileRelServiceHelper.copySalaryPropToTax(staging,
                Store.get().findById("hsas_salaryfile", file), entered, file, 3000005001L);
        staging.saveOne(staged);

        // Pushes the staged rows. The created tax file is linked on another thread, hence the wait
        // before reading.
        SalaryTaxFileRelServiceHelper.pushTaxFileFormTemp();
        Threads.awaitIdle();

        DynamicObject[] links = activeLinks(file);
        assertEquals(1, links.length);
        DynamicObject taxFile = links[0].getDynamicObject("taxfile");
        assertEquals(LI, taxFile.getLong("employee.id"));
        assertEquals(Values.toDate("2024-01-01"), taxFile.getDate("bsed"));
        // The pushed staging row is removed, while the other two stay.
        assertFalse(Store.get().exists("hsas_taxfiletmp", 3000005001L));
        assertTrue(Store.get().exists("hsas_taxfiletmp", 3000005002L) && Store.get().exists("hsas_taxfiletmp", 3000005003L));
    }

    @Test
    void aRefusedPushCountsTheAttemptAndKeepsTheReason() {
        // Li Lei already has tax file T01 in this tax unit, so the push is refused.
        seed("{'store':{" + PEOPLE + ",'hsas_taxfiletmp':[{'id':3000005001,'employee':3000001001,'taxunit':3000001301,'pushcount':2}]}}");
        taxFile("T01", LI, "2024-01-01", null);

        BaseResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.pushTaxFileToItc(
                Store.get().findById("hsas_taxfiletmp", 3000005001L), 1);

        assertFalse(result.isSuccess());
        assertEquals("the employee has a tax file in this tax unit", result.getMessage());
        // Pushcount rises from 2 to 3 and failreason becomes 500. The status is still 200 although
        // success is false.
        assertEquals(3, result.getData().getInt("pushcount"));
        assertEquals(500, result.getData().getInt("failreason"));
        assertEquals(200, result.getStatus().intValue());
    }

    @Test
    void oneLinkReplacesTheOldWhenTheNormalPeriodsOverlapAndNoOtherLinkCollides() {
        seed("{'store':{" + PEOPLE + "}}");
        long file = salaryFile("SF01", LI, REGION, "2024-01-01", "1");
        long stopped = salaryFile("SF02", LI, REGION, "2024-01-01", "0");
        // T00 runs to 2024-06-30 and T01 starts on 2024-01-01, so their normal periods overlap in
        // the first half of 2024.
        long old = taxFile("T00", LI, "2023-01-01", "2024-06-30");
        long tax = taxFile("T01", LI, "2024-01-01", null);
        long oldRel = link(file, old);

        // With no taxFile the parameters are incomplete.
        assertEquals("参数不完整。", SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(map("salaryFile", file), false).get("message"));
        // The salary file id is unknown, so the call is refused.
        assertEquals("薪资档案参数错误。", SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(
                map("salaryFile", 3000002999L, "taxFile", tax), false).get("message"));
        // Linking T01 without naming the old link fails on its overlap with T00.
        assertEquals("the period overlaps tax file T00", SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(
                map("salaryFile", file, "taxFile", tax), false).get("message"));
        // A stopped file (paystatus '0') cannot link. With the last argument true, the same pair
        // is refused with a message about the tax file's normal period instead.
        assertEquals("当前薪资档案为停止算薪，无法关联个税档案。", SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(
                map("salaryFile", stopped, "taxFile", tax), false).get("message"));
        assertEquals("当前个税档案正常算税时间段内，无正常算薪薪资档案。", SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(
                map("salaryFile", stopped, "taxFile", tax), true).get("message"));

        // Naming oldRelId lets the new link replace the old one: the old link goes to E, and data
        // holds the new link's id.
        Map<String, Object> replaced = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(
                map("salaryFile", file, "taxFile", tax, "oldRelId", oldRel), false);

        assertEquals(Boolean.TRUE, replaced.get("success"));
        assertEquals("E", status(oldRel));
        DynamicObject[] links = activeLinks(file);
        assertEquals(1, links.length);
        assertEquals(replaced.get("data"), links[0].getPkValue());
        assertEquals(tax, links[0].getLong("taxfile.id"));
    }

    @Test
    void aStoppedFileLinksWhenTheSalaryParameterAllowsIt() {
        // A salary parameter row with isrelstopsalfile true lets a stopped file link.
        seed("{'store':{" + PEOPLE + ",'hsbs_salaryparam':[{'id':2058142751748456448,'isrelstopsalfile':true}]}}");
        long stopped = salaryFile("SF02", LI, REGION, "2024-01-01", "0");
        long tax = taxFile("T01", LI, "2024-01-01", null);

        assertEquals(Boolean.TRUE, SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(
                map("salaryFile", stopped, "taxFile", tax), false).get("success"));
        assertEquals(1, activeLinks(stopped).length);
    }

    @Test
    void aBatchLinksTheRowsThatPassEachCheckAndSaysWhyOthersFail() {
        seed("{'store':{" + PEOPLE + "}}");
        long file = salaryFile("SF01", LI, REGION, "2024-01-01", "1");
        // SF02 is set to status E after saving, so it counts as abandoned.
        long abandoned = salaryFile("SF02", LI, REGION, "2024-01-01", "1");
        DynamicObject gone = Store.get().findById("hsas_salaryfile", abandoned);
        gone.set("status", "E");
        Store.get().save(new DynamicObject[] {gone});
        long hans = salaryFile("SF03", HAN, REGION, "2024-01-01", "1");
        long stopped = salaryFile("SF04", LI, REGION, "2024-01-01", "0");
        long tax = taxFile("T01", LI, "2024-01-01", null);

        // The rows are, in order: a valid pair, a pair with no salaryFileId, an unknown file, the
        // abandoned file, Han's file with Li's tax file, a stopped file, and an unknown tax file.
        Map<String, Object> result = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(map("data", Arrays.asList(
                map("salaryFileId", file, "taxFileId", tax), map("taxFileId", tax), map("salaryFileId", 3000002999L, "taxFileId", tax),
                map("salaryFileId", abandoned, "taxFileId", tax), map("salaryFileId", hans, "taxFileId", tax),
                map("salaryFileId", stopped, "taxFileId", tax), map("salaryFileId", file, "taxFileId", 3000006999L))));

        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("data");
        assertEquals(1, result.get("successRows"));
        assertEquals(6, result.get("failRows"));
        assertEquals(activeLinks(file)[0].getPkValue(), rows.get(0).get("newRelId"));
        Map<Object, Object> messages = new HashMap<>();
        // Failed rows are keyed by salaryFileId, or by taxFileId when that key is absent, so the
        // row without a salary file is found under tax.
        for (Map<String, Object> row : rows.subList(1, rows.size())) {
            assertEquals(Boolean.FALSE, row.get("success"));
            messages.put(row.getOrDefault("salaryFileId", row.get("taxFileId")), row.get("message"));
        }
        assertEquals("参数不完整。", messages.get(tax));
        assertEquals("薪资档案不存在。", messages.get(3000002999L));
        assertEquals("个税人员Li Lei的薪资档案为已废弃，无法关联。", messages.get(abandoned));
        assertEquals("个税档案与薪资档案的人员不一致，无法关联。", messages.get(hans));
        assertEquals("个税档案T01正常算税时间段内，薪资档案SF04不是正常算薪，无法关联。", messages.get(stopped));
        // The row with an unknown tax file is keyed by its valid salary file id.
        assertEquals("个税档案不存在。", messages.get(file));
    }

    @Test
    void aBatchReplacesAnOldLinkKeepsAnExistingOneAndRefusesAnOverlappingSecond() {
        seed("{'store':{" + PEOPLE + "}}");
        long replacing = salaryFile("SF01", LI, REGION, "2024-01-01", "1");
        long colliding = salaryFile("SF02", LI, REGION, "2024-01-01", "1");
        long kept = salaryFile("SF03", LI, REGION, "2024-01-01", "1");
        // The file replacing has an old link to T00, which ends 2024-06-30. The file colliding is
        // already linked to the open T02, the file kept is already linked to T03, and T01 starts
        // on 2024-03-01.
        long oldRel = link(replacing, taxFile("T00", LI, "2023-01-01", "2024-06-30"));
        long linked = taxFile("T02", LI, "2024-01-01", null);
        link(colliding, linked);
        long keptTax = taxFile("T03", LI, "2024-01-01", null);
        long keptRel = link(kept, keptTax);
        long tax = taxFile("T01", LI, "2024-03-01", null);

        // The second row names no old link, and its file's link to T02 overlaps T01, so it fails.
        // The third row repeats a link that already exists.
        Map<String, Object> result = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(map("data", Arrays.asList(
                map("salaryFileId", replacing, "taxFileId", tax, "oldRelId", oldRel),
                map("salaryFileId", colliding, "taxFileId", tax), map("salaryFileId", kept, "taxFileId", keptTax))));

        assertEquals(2, result.get("successRows"));
        assertEquals(1, result.get("failRows"));
        assertEquals("E", status(oldRel));
        assertEquals(tax, activeLinks(replacing)[0].getLong("taxfile.id"));
        assertEquals(1, activeLinks(colliding).length);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("data");
        // Result rows list successes first and failures after, not input order: replacing, kept,
        // colliding.
        assertEquals(Arrays.asList(replacing, kept, colliding), Arrays.asList(rows.get(0).get("salaryFileId"),
                rows.get(1).get("salaryFileId"), rows.get(2).get("salaryFileId")));
        // For the repeated pair the existing link's id is returned as newRelId, and no second
        // active link is made.
        assertEquals(keptRel, rows.get(1).get("newRelId"));
        assertEquals("关联失败，薪资档案SF02在生效日期范围内已关联个税档案T02，需要确保薪资档案与个税档案的关联关系在一个时间段内唯一对应。",
                rows.get(2).get("message"));
        // In the single-pair form the tax file id comes first, then the salary file, then the old
        // link. An unknown tax file is refused.
        assertEquals("个税档案不存在。", SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(3000006999L, kept, null).getMessage());
    }

    @Test
    void employeesTaxFilesAreMatchedToTheirOneUsableFileInTheRegion() {
        seed("{'store':{" + PEOPLE + "}}");
        // The cases by employee: Li has one file in REGION and Han's is in OTHER_REGION. Employee
        // 3000001003 has one file but no dateMap entry, 3000001004 has two files in REGION,
        // 3000001005 has none, and 3000001006's file gets linked below.
        long single = salaryFile("SF01", LI, REGION, "2024-01-01", "1");
        salaryFile("SF02", HAN, OTHER_REGION, "2024-01-01", "1");
        salaryFile("SF03", 3000001003L, REGION, "2024-01-01", "1");
        salaryFile("SF4A", 3000001004L, REGION, "2024-01-01", "1");
        salaryFile("SF4B", 3000001004L, REGION, "2024-02-01", "1");
        long linkedFile = salaryFile("SF06", 3000001006L, REGION, "2024-01-01", "1");
        long[] taxes = new long[6];
        Map<Long, Long> data = new HashMap<>();
        Map<Long, Map<Date, Date>> dates = new HashMap<>();
        // Tax file i belongs to employee 3000001001 + i. All but the third get a date range from
        // 2024-01-01 to 2999-12-31.
        for (int i = 0; i < 6; i++) {
            long employee = 3000001001L + i;
            taxes[i] = taxFile("T0" + (i + 1), employee, "2024-01-01", null);
            data.put(employee, taxes[i]);
            if (i != 2) {
                dates.put(taxes[i], Collections.singletonMap(Values.toDate("2024-01-01"), Values.toDate("2999-12-31")));
            }
        }
        link(linkedFile, taxes[5]);

        // Matching only reports: Li's row has status '0' and file SF01, and no link is made.
        Map<String, Object> matched = SalaryTaxFileRelServiceHelper.matchSalaryFileByTaxFile(map("region", REGION,
                "taxfileinfo", data, "dateMap", dates));
        assertEquals("0", byEmployee(matched).get(LI).get("status"));
        assertEquals(single, byEmployee(matched).get(LI).get("salfile"));
        assertEquals(0, activeLinks(single).length);

        // Saving links Li's match and leaves Li out of the returned rows. Every other employee
        // comes back with a status.
        Map<String, Object> saved = SalaryTaxFileRelServiceHelper.batchRelateSalaryTaxFile(map("region", REGION, "data", data,
                "dateMap", dates));

        assertEquals(Boolean.TRUE, saved.get("success"));
        assertEquals(taxes[0], activeLinks(single)[0].getLong("taxfile.id"));
        Map<Long, Map<String, Object>> rows = byEmployee(saved);
        assertNull(rows.get(LI));
        assertEquals("2", rows.get(HAN).get("status"));
        assertEquals("个税人员{0}的个税档案{1}与薪资档案SF02不是同一管理属地，无法关联。", rows.get(HAN).get("message"));
        assertEquals("3", rows.get(3000001003L).get("status"));
        assertEquals("1", rows.get(3000001004L).get("status"));
        assertEquals("4", rows.get(3000001005L).get("status"));
        assertEquals("5", rows.get(3000001006L).get("status"));
        // Region 0 makes the whole call fail.
        assertEquals(Boolean.FALSE, SalaryTaxFileRelServiceHelper.batchRelateSalaryTaxFile(map("region", 0L, "data", data)).get("success"));
    }

    /**
     * Keys the result rows by employee id. A later row for the same employee replaces the earlier
     * one.
     */
    private static Map<Long, Map<String, Object>> byEmployee(Map<String, Object> result) {
        Map<Long, Map<String, Object>> rows = new HashMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) result.get("data")) {
            rows.put((Long) row.get("employee"), row);
        }
        return rows;
    }

    @Test
    void linksAreInvalidatedByIdOrByTaxFileAndReadWithTheirTaxFiles() {
        seed("{'store':{" + PEOPLE + "}}");
        long file = salaryFile("SF01", LI, REGION, "2024-01-01", "1");
        long tax = taxFile("T01", LI, "2024-01-01", null);
        // T02 ended on 2023-12-31, before T01 begins.
        long other = taxFile("T02", LI, "2023-01-01", "2023-12-31");
        long rel = link(file, tax);
        long otherRel = link(file, other);

        // Both links of the file come back, grouped under its id, with the requested fields.
        Map<Long, List<DynamicObject>> read = SalaryTaxFileRelServiceHelper.findSalaryTaxFileRel(Collections.singleton(file),
                new HashSet<>(Arrays.asList("boid", "number")));
        assertEquals(2, read.get(file).size());
        // Of Li's tax files in REGION, leaving out the given T01 leaves only T02.
        assertEquals(Collections.singletonList("T02"), Arrays.asList(SalaryTaxFileRelServiceHelper.findTaxFilesOfEmployee(REGION, LI,
                new HashSet<>(Arrays.asList("number")), Collections.singleton(tax)).get(0).getString("number")));

        // Invalidating by link id sets only that link to E.
        assertTrue(SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRel(Collections.singletonList(rel)).isSuccess());
        assertEquals("E", status(rel));
        assertEquals("C", status(otherRel));
        // Invalidating by tax file id sets that tax file's link to E.
        SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRelByTax(Collections.singletonList(other));
        assertEquals("E", status(otherRel));
        // With no active link left, or with no file ids at all, the lookup gives null rather than
        // an empty map.
        assertNull(SalaryTaxFileRelServiceHelper.findSalaryTaxFileRel(Collections.singleton(file), new HashSet<>(Arrays.asList("boid"))));
        assertNull(SalaryTaxFileRelServiceHelper.findSalaryTaxFileRel(Collections.emptySet(), null));
    }
}
