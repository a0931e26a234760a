/*
 * Exercises ApproveBillService on approval bills. One group of tests counts, for each salary,
 * business and support item, how many calc tables hold a zero for it and how many hold another
 * value. These counts and a table total are stored in one hsas_itemaccount row per bill, which is
 * either recounted, added to or replaced. Other tests link pay details to a bill, find bills by
 * calc person, ask whether templates refer to pay details, and fill a bill's overview rows from
 * its template. counts() and overviewRows() turn the stored results into sorted or ordered
 * strings, so each test compares a single string.
 */
package kd.swc.hsas.business.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Sql;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.ApproveBillSalaryItemDTO;
import kd.swc.hsas.common.dto.CalPersonDTO;

/** Item counts, pay-detail links and person lookups of approval bills. */
class ApproveBillServiceTest extends StandInTest {

    /**
     * Two calc tables: salary item 1101 (amount) is 0 in one and 12.5 in the other, item 1102 (text) is set once;
     * business item 1201 (number) is 0 and 3, support item 1301 (amount) 1 and 0.
     */
    private static final String TABLES = "'hsbs_salaryitem':[{'id':3000001101,'datatype':1020},{'id':3000001102,'datatype':1030}],"
        + "'hsbs_bizitem':[{'id':3000001201,'datatype':1010}],'hsbs_supportitem':[{'id':3000001301,'datatype':1020}],"
        + "'hsas_caltable':[{'id':3000001001,'hsas_caltableentry':[{'salaryitem':3000001101,'slprorationindex':0,'calamountvalue':0.0},"
        + "{'salaryitem':3000001102,'slprorationindex':0,'textvalue':'x'},{'salaryitem':3000001101,'slprorationindex':1,'calamountvalue':5.0}],"
        + "'hsas_calbcentry':[{'ftprorationindex':0}],'hsas_calbsentry':[{'bizitem':3000001201,'bsprorationindex':0,'bsnumvalue':0.0}],"
        + "'hsas_calspentry':[{'supportitem':3000001301,'spprorationindex':0,'spamountvalue':1.0}]},"
        + "{'id':3000001002,'hsas_caltableentry':[{'salaryitem':3000001101,'slprorationindex':0,'calamountvalue':12.5}],"
        + "'hsas_calbcentry':[{'ftprorationindex':0}],'hsas_calbsentry':[{'bizitem':3000001201,'bsprorationindex':0,'bsnumvalue':3.0}],"
        + "'hsas_calspentry':[{'supportitem':3000001301,'spprorationindex':0,'spamountvalue':0.0}]}]";

    /**
     * Asserts that there is exactly one account row, so a test also fails if an account is created
     * for another bill.
     */
    private static DynamicObject itemAccount() {
        List<DynamicObject> rows = Store.get().all("hsas_itemaccount");
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /**
     * Renders each entry as field code and item id, then zero count/other count, for example
     * salaryitem3000001101:1/1. The entries are sorted, so entry order does not matter.
     */
    private static String counts(DynamicObject account) {
        return account.getDynamicObjectCollection("entryentity").stream()
            .map(e -> e.getString("itemfieldcode") + e.getLong(e.getString("itemfieldcode") + ".id") + ":" + e.getInt("zeroitemnum") + "/" + e.getInt("otheritemnum"))
            .sorted().collect(Collectors.joining(","));
    }

    @Test
    void historyDataIsRecountedForOpenBillsOnly() {
        // Bill 2001 is in 'A' with tables 1001, 1002 and a zero id. Bill 2002 is in 'C' and gets
        // no account, and the stored total of 9 is replaced by the recount.
        seed("{'store':{" + TABLES + ",'hsas_approvebill':[{'id':3000002001,'billstatus':'A','calentryentity':[{'caltableid':3000001001},"
            + "{'caltableid':3000001002},{'caltableid':0}]},{'id':3000002002,'billstatus':'C','calentryentity':[{'caltableid':3000001001}]}],"
            + "'hsas_itemaccount':[{'id':3000003001,'approvebill':3000002001,'totalaccount':9}]}}");

        ApproveBillService.updateHistoryData();

        // Item 1101 is 1/1: table 1001 counts it as zero despite its 5.0 at proration index 1, and
        // 1002 counts it as 12.5. Item 1102 is counted only in 1001, where its text is set.
        DynamicObject account = itemAccount();
        assertEquals(3000002001L, account.getLong("approvebill.id"));
        // Two tables, since the zero table id is skipped.
        assertEquals(2, account.getInt("totalaccount"));
        // business items are counted by both the fetch-item and the business-item pass
        assertEquals("bizitem3000001201:2/2,salaryitem3000001101:1/1,salaryitem3000001102:0/1,supportitem3000001301:1/1", counts(account));
    }

    @Test
    void anotherBatchIsAddedToTheStoredCounts() {
        // The stored account already holds a total of 3, with item 1101 at 2/1.
        seed("{'store':{" + TABLES + ",'hsas_itemaccount':[{'id':3000003001,'approvebill':3000002001,'totalaccount':3,"
            + "'entryentity':[{'itemfieldcode':'salaryitem','salaryitem':3000001101,'zeroitemnum':2,'otheritemnum':1}]}]}}");
        // Table 1002 is listed twice but counted once, so the batch adds 2 tables and the total
        // becomes 3 + 2 = 5.
        ApproveBillAccountDTO dto = ApproveBillService.getItemInfoInCalTable(Arrays.asList(3000001001L, 3000001002L, 3000001002L));
        dto.setApproveBillId(3000002001L);

        ApproveBillService.updateItemAccountDy(dto);

        DynamicObject account = itemAccount();
        assertEquals(5, account.getInt("totalaccount"));
        // Item 1101 goes from 2/1 to 3/2 by adding 1001's zero and 1002's 12.5. Items not stored
        // before take the batch counts.
        assertEquals("bizitem3000001201:2/2,salaryitem3000001101:3/2,salaryitem3000001102:0/1,supportitem3000001301:1/1", counts(account));
    }

    @Test
    void aCalcTableWithSalaryItemsOnlyCountsThemAlone() {
        seed("{'store':{'hsbs_salaryitem':[{'id':3000001101,'datatype':1020}],"
            + "'hsas_caltable':[{'id':3000001003,'hsas_caltableentry':[{'salaryitem':3000001101,'slprorationindex':0,'calamountvalue':0.0}]}]}}");

        // Map keys join the field code and the item id; a table with only salary rows yields no
        // business or support keys.
        ApproveBillAccountDTO dto = ApproveBillService.getItemInfoInCalTable(Arrays.asList(3000001003L));

        assertEquals(Collections.singleton("salaryitem3000001101"), dto.getApproveBillSalaryItemDTOMap().keySet());
    }

    @Test
    void adjustedCountsReplaceTheStoredOnesAndDropMissingItems() {
        // Stored: a total of 3, item 1101 at 2/1 and item 1102 at 0/3.
        seed("{'store':{" + TABLES + ",'hsas_itemaccount':[{'id':3000003001,'approvebill':3000002001,'totalaccount':3,"
            + "'entryentity':[{'itemfieldcode':'salaryitem','salaryitem':3000001101,'zeroitemnum':2,'otheritemnum':1},"
            + "{'itemfieldcode':'salaryitem','salaryitem':3000001102,'zeroitemnum':0,'otheritemnum':3}]}]}}");
        ApproveBillAccountDTO dto = ApproveBillService.getItemInfoInCalTable(Arrays.asList(3000001002L));
        dto.setApproveBillId(3000002001L);

        // Unlike updateItemAccountDy, this replaces the stored counts with the batch's.
        ApproveBillService.saveAdjustedItemAccountDy(dto);

        DynamicObject account = itemAccount();
        assertEquals(1, account.getInt("totalaccount"));
        // From table 1002 alone: 1101 at 12.5 gives 0/1, the business item's 3.0 gives 0/2 over
        // its two passes, and the support item's 0.0 gives 1/0. Item 1102 is not in 1002 and is
        // removed.
        assertEquals("bizitem3000001201:0/2,salaryitem3000001101:0/1,supportitem3000001301:1/0", counts(account));
    }

    @Test
    void aBillWithoutCalcTablesStoresNothing() {
        // The only table id is 0, so there is nothing to count and no account row is created.
        seed("{'store':{'hsas_approvebill':[{'id':3000002001,'billstatus':'A','calentryentity':[{'caltableid':0}]}]}}");

        ApproveBillService.updateHistoryData();

        assertTrue(Store.get().all("hsas_itemaccount").isEmpty());
    }

    @Test
    void payDetailsOfThePersonsAreLinkedUnlessAbandoned() {
        seed("{'store':{'hsas_approvebill':[{'id':3000002001}],'hsas_paydetail':[{'id':3000004001,'calpersonid':3000005001,'abandonedstatus':false},"
            + "{'id':3000004002,'calpersonid':3000005001,'abandonedstatus':true},{'id':3000004003,'calpersonid':3000005002,'abandonedstatus':false}]}}");

        // Links the bill to the details of the given persons.
        ApproveBillService.updatePayDetail(3000002001L, Arrays.asList(3000005001L));

        assertEquals(3000002001L, Store.get().findById("hsas_paydetail", 3000004001L).getLong("approvebill.id"));
        // 0 means no bill is linked: the abandoned detail and the other person's detail stay
        // unlinked.
        assertEquals(0L, Store.get().findById("hsas_paydetail", 3000004002L).getLong("approvebill.id"));
        assertEquals(0L, Store.get().findById("hsas_paydetail", 3000004003L).getLong("approvebill.id"));
    }

    @Test
    void openBillsHoldingThePersonsAreFound() {
        // Seeded straight into the tables that are queried. Person 5001 is on bills 2001 ('B'),
        // 2002 ('E') and 2003 ('A', with a bill number starting PREVIEW_), and 5002 only on 2001.
        seed("{'tables':{'t_hsas_approvebill':[{'fid':3000002001,'fbillstatus':'B','fbillno':'AB-1'},{'fid':3000002002,'fbillstatus':'E','fbillno':'AB-2'},"
            + "{'fid':3000002003,'fbillstatus':'A','fbillno':'PREVIEW_1'}],"
            + "'t_hsas_approvebillent':[{'fentryid':3000006001,'fid':3000002001,'fcalpersonid':3000005001},{'fentryid':3000006002,'fid':3000002002,'fcalpersonid':3000005001},"
            + "{'fentryid':3000006003,'fid':3000002003,'fcalpersonid':3000005001},{'fentryid':3000006004,'fid':3000002001,'fcalpersonid':3000005002}]}}");

        List<CalPersonDTO> found = ApproveBillService.queryApproveBillByCalPersonId(Arrays.asList(3000005001L, 3000005003L));

        // Only 2001 is returned. 2003 differs from it in both status and bill number, so either
        // could exclude it. 5003 is on no bill, and 5002 was not asked for.
        assertEquals(1, found.size());
        assertEquals(3000002001L, (long) found.get(0).getId());
        assertEquals(3000005001L, (long) found.get(0).getCalPersonId());
    }

    @Test
    void templatesReferringToPayDetailsAreTold() {
        seed("{'store':{'hsas_approvebilltpl':[{'id':3000007001,'schemeentryentity':[{'referreport':'1'},{'referreport':'3'}]},"
            + "{'id':3000007002,'schemeentryentity':[{'referreport':'1'}]}]}}");

        // Template 7001 is the only one with a '3' among its referreport values, and it alone is
        // reported true.
        Map<Long, Boolean> result = ApproveBillService.isPayDetail(new HashSet<>(Arrays.asList(3000007001L, 3000007002L)));

        assertTrue(result.get(3000007001L));
        assertFalse(result.get(3000007002L));
        // The overload for a single template agrees with the map for 7001.
        assertTrue(ApproveBillService.isPayDetail(Store.get().findById("hsas_approvebilltpl", 3000007001L)));
    }

    /** One task (total salary item 1101, currency with 2 decimals) and two of its persons with results 100.5 and 200. */
    private static final String OVERVIEW = "'bd_currency':[{'id':3000009501,'sign':'$','amtprecision':2}],"
        + "'hsas_payrollgrp':[{'id':3000009401,'currency':3000009501}],'hsas_calrule':[{'id':3000009301,'totalsalary':3000001101}],"
        + "'hsas_calpayrolltask':[{'id':3000009001,'calrulev':3000009301,'payrollgroupv':3000009401}],"
        + "'hsas_calperson':[{'id':3000005001,'caltask':3000009001,'calresultid':3000001001,'empnumber':'E1'},"
        + "{'id':3000005002,'caltask':3000009001,'calresultid':3000001002,'empnumber':'E2'}],"
        + "'hsas_caltable':[{'id':3000001001,'hsas_caltableentry':[{'salaryitem':3000001101,'calamountvalue':100.5}]},"
        + "{'id':3000001002,'hsas_caltableentry':[{'salaryitem':3000001101,'calamountvalue':200}]}],"
        + "'hsas_approvebilltpl':[{'id':3000007001,'overviewentryentity':[{'id':3000008001,'isenable':true,'datasource':'1','fieldvalue':'工号',"
        + "'displayname':'Persons','valuetype':'1','fieldtype':'int'},{'id':3000008002,'isenable':true,'datasource':'1','fieldvalue':'总薪资',"
        + "'displayname':'Total','valuetype':'2','fieldtype':'amount'},{'id':3000008003,'isenable':false,'datasource':'1','fieldvalue':'净薪资',"
        + "'displayname':'Net','valuetype':'2','fieldtype':'amount'}]}]";

    /**
     * Reads the overview rows straight from t_hsas_aproverviewent, ordered by fseq, as
     * seq:template entry=value/currency. stripTrailingZeros followed by toPlainString prints
     * 1200.00 as 1200 rather than 1.2E+3, so scale never shows.
     */
    private static String overviewRows() {
        return Sql.query("select fseq, ftploverviewid, foverviewvalue, fcurrencyid from t_hsas_aproverviewent where fid = ? order by fseq",
            new Object[] {3000002001L}, rs -> {
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    sb.append(rs.getInt(1)).append(':').append(rs.getLong(2)).append('=').append(rs.getBigDecimal(3).stripTrailingZeros().toPlainString())
                        .append('/').append(rs.getLong(4)).append(';');
                }
                return sb.toString();
            });
    }

    @Test
    void theOverviewOfABatchIsInsertedForANewBill() {
        seed("{'store':{" + OVERVIEW + ",'hsas_approvebill':[{'id':3000002001,'approvebilltplv':3000007001,'caltasks':[{'fbasedataid':3000009001}]}]}}");

        new ApproveBillService().synCalOverViewEntry(3000002001L, Arrays.asList(3000005001L, 3000005002L));

        // Seq 1 is the enabled Persons entry, with value 2 for the two persons. Seq 2 is Total,
        // with 100.5 + 200 = 300.5. The disabled Net entry gets no row, and both rows carry
        // currency 3000009501 from the payroll group.
        assertEquals("1:3000008001=2/3000009501;2:3000008002=300.5/3000009501;", overviewRows());
    }

    @Test
    void theAverageOfTheTotalSalaryIsTheSumOverThePersons() {
        // Changing Total's valuetype from '2' to '3' turns its value into 300.5 / 2 = 150.25.
        seed("{'store':{" + OVERVIEW.replace("'Total','valuetype':'2'", "'Total','valuetype':'3'")
            + ",'hsas_approvebill':[{'id':3000002001,'approvebilltplv':3000007001,'caltasks':[{'fbasedataid':3000009001}]}]}}");

        new ApproveBillService().synCalOverViewEntry(3000002001L, Arrays.asList(3000005001L, 3000005002L));

        assertEquals("1:3000008001=2/3000009501;2:3000008002=150.25/3000009501;", overviewRows());
    }

    @Test
    void theOverviewOfAnotherBatchIsAddedToStoredValuesOnly() {
        // The bill already has a Total row at 1000 and no Persons row.
        seed("{'store':{" + OVERVIEW + ",'hsas_approvebill':[{'id':3000002001,'approvebilltplv':3000007001,'caltasks':[{'fbasedataid':3000009001}],"
            + "'overviewentryentity':[{'tploverviewid':3000008002,'overviewvalue':1000}]}]},"
            + "'tables':{'t_hsas_aproverviewent':[{'fentryid':3000006001,'fid':3000002001,'fseq':2,'ftploverviewid':3000008002,'foverviewvalue':1000,'fcurrencyid':3000009501}]}}");

        new ApproveBillService().synCalOverViewEntry(3000002001L, Arrays.asList(3000005002L));

        // Only 5002's 200 is added, giving 1000 + 200 = 1200, and no Persons row is inserted.
        assertEquals("2:3000008002=1200/3000009501;", overviewRows());
    }

    @Test
    void anOverviewSumOutOfRangeIsRefusedBeforeAnyWrite() {
        // The stored Total of 9999999999900 plus this batch's 300.5 gives 10000000000200.5, which
        // is past the range the check allows.
        seed("{'store':{" + OVERVIEW + ",'hsas_approvebill':[{'id':3000002001,'approvebilltplv':3000007001,'caltasks':[{'fbasedataid':3000009001}],"
            + "'overviewentryentity':[{'tploverviewid':3000008002,'overviewvalue':9999999999900}]}]},"
            + "'tables':{'t_hsas_aproverviewent':[{'fentryid':3000006001,'fid':3000002001,'fseq':2,'ftploverviewid':3000008002,'foverviewvalue':9999999999900,'fcurrencyid':3000009501}]}}");

        KDBizException e = assertThrows(KDBizException.class,
            () -> new ApproveBillService().synCalOverViewEntry(3000002001L, Arrays.asList(3000005001L, 3000005002L)));

        // The exception names the Total entry by its display name, and the stored row is
        // unchanged, so the check runs before any write.
        assertTrue(e.getMessage().contains("Total"));
        assertEquals("2:3000008002=9999999999900/3000009501;", overviewRows());
    }
}
