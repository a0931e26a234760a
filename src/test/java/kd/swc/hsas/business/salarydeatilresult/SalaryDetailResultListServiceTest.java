/*
 * Tests SalaryDetailResultListService, which turns payroll calculation results into salary-detail
 * list data. Each calculated person points through calresultid to a hsas_caltable record whose
 * entries hold one value per salary item and proration index. A template maps each item's unique
 * code to its data type and id. Results come out under column keys formed by lower-casing the code
 * and dropping the underscore, so SL_001 becomes sl001. The three tests cover filling grid rows,
 * grand totals with the task's currency sign, and one export page with masking and a page total.
 */
package kd.swc.hsas.business.salarydeatilresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.salarydeatilresult.service.SalaryDetailResultListService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Each test seeds its own currency, items, persons and result tables, so none depends on another's
 * store state.
 */
class SalaryDetailResultListServiceTest extends StandInTest {

    /**
     * Builds one template column entry from the data type and the salary item id the service
     * matches result entries against.
     */
    private static Map<String, Object> column(String dataType, long id) {
        Map<String, Object> info = new HashMap<>();
        info.put("dataType", dataType);
        info.put("id", id);
        return info;
    }

    @Test
    void gridRowsGetTheirPersonsItemValuesFromTheUnproratedResultRows() {
        // SL_001 has entries at proration index 0 (1200.5) and 1 (99). Only the index 0 value is
        // expected to reach the grid. The second person has calresultid 0 and so no result table.
        seed("{'store':{'bd_currency':[{'id':3000009001,'number':'CNY','sign':'¥','amtprecision':2}],"
                + "'hsas_payrollgrp':[{'id':3000009101,'currency':3000009001}],"
                + "'hsas_calpayrolltask':[{'id':3000002001,'payrollgroupv':3000009101}],"
                + "'hsbs_salaryitem':[{'id':3000008001,'uniquecode':'SL_001'},{'id':3000008002,'uniquecode':'SL_002'},"
                + "{'id':3000008003,'uniquecode':'SL_003'}],"
                + "'hsas_calperson':[{'id':3000001001,'caltask':3000002001,'calresultid':3000004001},"
                + "{'id':3000001002,'caltask':3000002001,'calresultid':0}],"
                + "'hsas_caltable':[{'id':3000004001,'hsas_caltableentry':["
                + "{'salaryitem':3000008001,'slprorationindex':0,'calamountvalue':1200.5},"
                + "{'salaryitem':3000008001,'slprorationindex':1,'calamountvalue':99},"
                + "{'salaryitem':3000008002,'slprorationindex':0,'textvalue':'A'},"
                + "{'salaryitem':3000008003,'slprorationindex':0,'numvalue':0,'isnull':true}]}]}}");
        Map<String, Map<String, Object>> tpl = new LinkedHashMap<>();
        tpl.put("SL_001", column("amount", 3000008001L));
        tpl.put("SL_002", column("text", 3000008002L));
        tpl.put("SL_003", column("num", 3000008003L));
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id",
                new QFilter[]{new QFilter("caltask", "=", 3000002001L)}, "id asc");

        // The rows are changed in place: each person row gains one field per template column.
        new SalaryDetailResultListService().getCalResultItemData(rows, tpl, 3000002001L, "currencyfield", Boolean.TRUE);

        DynamicObject row = rows.get(0);
        assertEquals(0, new BigDecimal("1200.5").compareTo(row.getBigDecimal("sl001")));
        assertEquals("A", row.getString("sl002"));
        // An entry flagged isnull leaves its column null, even though it holds numvalue 0.
        assertNull(row.get("sl003"));
        // The person without a result table gets no item values at all.
        assertNull(rows.get(1).get("sl001"));
    }

    @Test
    void grandTotalsAddUpTheAmountColumnsOfAllPersonsOfTheTaskWithTheTaskCurrencySign() {
        // The task reaches its currency through payrollgroupv and then the payroll group's
        // currency.
        seed("{'store':{'bd_currency':[{'id':3000009001,'number':'CNY','sign':'¥','amtprecision':2}],"
                + "'hsas_payrollgrp':[{'id':3000009101,'currency':3000009001}],"
                + "'hsas_calpayrolltask':[{'id':3000002001,'payrollgroupv':3000009101}],"
                + "'hsbs_salaryitem':[{'id':3000008001,'uniquecode':'SL_001','datatype':1020},{'id':3000008002,'uniquecode':'SL_002'}],"
                + "'hsas_calperson':[{'id':3000001001,'caltask':3000002001,'filenumber':'F1','calresultid':3000004001},"
                + "{'id':3000001002,'caltask':3000002001,'filenumber':'F2','calresultid':3000004002}],"
                + "'hsas_caltable':[{'id':3000004001,'hsas_caltableentry':[{'salaryitem':3000008001,'slprorationindex':0,'calamountvalue':100}]},"
                + "{'id':3000004002,'hsas_caltableentry':[{'salaryitem':3000008001,'slprorationindex':0,'calamountvalue':250.5}]}]}}");
        Map<String, Map<String, Object>> tpl = new LinkedHashMap<>();
        Map<String, Object> amount = column("amount", 3000008001L);
        amount.put("scale", 2);
        tpl.put("SL_001", amount);
        tpl.put("SL_002", column("text", 3000008002L));
        List<SummaryResult> totals = new ArrayList<>();

        new SalaryDetailResultListService().getAmountFieldTotalValueByCalResult(3000002001L, tpl, totals, Boolean.TRUE,
                "1", "hsas", null);

        // Only the amount column is totalled; the text column SL_002 gets no summary.
        assertEquals(1, totals.size());
        assertEquals("sl001", totals.get(0).getFieldKey());
        // The total covers every person of the task: 100 + 250.5 = 350.5.
        assertEquals(0, new BigDecimal("350.5").compareTo(totals.get(0).getNumberPrecision().getResult()));
        assertEquals("¥", totals.get(0).getNumberPrecision().getSign());
    }

    @Test
    void anExportPageCarriesDesensitizedPersonColumnsItemValuesAndThePageTotal() {
        // The desensitize entry marks hsas_calperson.name for the EXPORT scene, so only the name
        // column is masked.
        seed("{'store':{'bd_currency':[{'id':3000009001,'number':'CNY','sign':'¥','amtprecision':2}],"
                + "'hrcs_desensitizefield':[{'id':3000009201,'entitynumber':'hsas_calperson','fieldkey':'name','scene':'EXPORT'}],"
                + "'hsbs_salaryitem':[{'id':3000008001,'uniquecode':'SL_001'}],"
                + "'hsas_calperson':[{'id':3000001001,'caltask':3000002001,'filenumber':'F1','name':'Zhang San','empnumber':'E1','calresultid':3000004001},"
                + "{'id':3000001002,'caltask':3000002001,'filenumber':'F2','name':'Li Si','empnumber':'E2','calresultid':3000004002}],"
                + "'hsas_caltable':[{'id':3000004001,'hsas_caltableentry':[{'salaryitem':3000008001,'slprorationindex':0,'calamountvalue':100}]},"
                + "{'id':3000004002,'hsas_caltableentry':[{'salaryitem':3000008001,'slprorationindex':0,'calamountvalue':250.5}]}]}}");
        Map<String, Map<String, Object>> tpl = new LinkedHashMap<>();
        tpl.put("SL_001", column("amount", 3000008001L));
        Map<String, String> personColumns = new LinkedHashMap<>();
        personColumns.put("filenumber", "F");
        personColumns.put("name", "N");
        Map<String, Object> totals = new HashMap<>();
        DynamicObject currency = new SWCDataServiceHelper("bd_currency").queryOne("id,number,sign,amtprecision", 3000009001L);

        // The arguments 0 and 10 give a first page large enough for both persons. The totals map
        // is filled as a side effect.
        List<Map<String, Object>> rows = new SalaryDetailResultListService().getExportData(
                new QFilter[]{new QFilter("caltask", "=", 3000002001L)}, tpl, 3000002001L, personColumns, Boolean.TRUE,
                currency, 0, 10, totals, null);

        assertEquals(2, rows.size());
        assertEquals("F1", rows.get(0).get("filenumber"));
        // A nine-character name keeps its first and last characters, with seven asterisks between
        // them.
        assertEquals("Z*******n", rows.get(0).get("name"));
        assertEquals(0, new BigDecimal("250.5").compareTo(new BigDecimal(String.valueOf(rows.get(1).get("sl001")))));
        // The page total is stored under the column key with "_0" appended, and the currency sign
        // under "_sign". 100 + 250.5 gives 350.5.
        assertEquals(0, new BigDecimal("350.5").compareTo(new BigDecimal(String.valueOf(totals.get("sl001_0")))));
        assertEquals("¥", totals.get("sl001_sign"));
    }
}
