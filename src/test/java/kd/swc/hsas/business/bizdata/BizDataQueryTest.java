/*
 * Tests the two business-data queries of BizDataNewServiceHelper, usage count and latest usage
 * period, each driven by a request map of an "opsystem" and rows of item id and business data
 * code. Every test starts from the same seeded recurring and non-recurring rows, reads the
 * "result" list of the response, and usually indexes it by code with byCode. The usage tests show
 * which rows are counted: the code's rows of the requested system, other than those with status
 * 'F'. The period test seeds periods and relation rows on top of that data. One test lowers the
 * "orm.opt.in.threshold" system property, which resetThreshold clears after every test so later
 * tests see the default again.
 */
package kd.swc.hsas.business.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.bizdata.service.BizDataNewServiceHelper;

/** Usage count and latest calculation period of business data, asked by code. */
class BizDataQueryTest extends StandInTest {

    /**
     * Item ids as seeded below: RECUR_ITEM has cycle '1' and NONRECUR_ITEM cycle '0', so their
     * codes are looked up among recurring and non-recurring data respectively.
     */
    private static final long RECUR_ITEM = 3000001001L;
    private static final long NONRECUR_ITEM = 3000001002L;

    @BeforeEach
    void seedItemsAndData() {
        // R1 has two status 'C' rows of SYS (2 and 3) and one 'F' row (7); R2 exists only under
        // OTHER; R3 has only an 'F' row; N2 is available but has a usage count of zero.
        seed("{'store':{'hsbs_bizitem':[{'id':3000001001,'cycle':'1','classification':'0'},"
                + "{'id':3000001002,'cycle':'0','classification':'0'}],"
                + "'hsas_recurbizdata':["
                + "{'id':3000002001,'identifynumber':'R1','opsystem':'SYS','status':'C','usagecount':2},"
                + "{'id':3000002002,'identifynumber':'R1','opsystem':'SYS','status':'C','usagecount':3},"
                + "{'id':3000002003,'identifynumber':'R1','opsystem':'SYS','status':'F','usagecount':7},"
                + "{'id':3000002004,'identifynumber':'R2','opsystem':'OTHER','status':'C','usagecount':4},"
                + "{'id':3000002005,'identifynumber':'R3','opsystem':'SYS','status':'F','usagecount':1}],"
                + "'hsas_nonrecurbizdata':["
                + "{'id':3000003001,'identifynumber':'N1','opsystem':'SYS','status':'C','usagecount':1},"
                + "{'id':3000003002,'identifynumber':'N2','opsystem':'SYS','status':'C','usagecount':0}]}}");
    }

    @AfterEach
    void resetThreshold() {
        // Clears the threshold after each test, so the chunking set by one test does not leak into
        // the next.
        System.clearProperty("orm.opt.in.threshold");
    }

    /**
     * Takes alternating item id and code arguments, so an odd count would fail on itemAndCode[i +
     * 1]; every request is for system "SYS".
     */
    private static Map<String, Object> request(Object... itemAndCode) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = 0; i < itemAndCode.length; i += 2) {
            Map<String, Object> row = new HashMap<>();
            row.put("bizitemid", itemAndCode[i]);
            row.put("bizdatacode", itemAndCode[i + 1]);
            data.add(row);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("opsystem", "SYS");
        params.put("data", data);
        return params;
    }

    /**
     * Indexes result rows by code; a repeated code keeps only its last row, so tests that expect
     * repeats read the list directly.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> byCode(Map<String, Object> response) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) response.get("result")) {
            result.put((String) row.get("bizdatacode"), row);
        }
        return result;
    }

    /**
     * R1 sums to 2 + 3 = 5 without the 'F' row's 7; R2 and R3 have no counted row and get -1,
     * while N2 has one and reports its 0, so -1 means "no row" rather than zero use.
     */
    @Test
    void usageIsSummedOverTheCodesAvailableRowsOfTheSystem() {
        Map<String, Object> response = new BizDataNewServiceHelper().queryUsageCount(
                request(RECUR_ITEM, "R1", RECUR_ITEM, "R2", RECUR_ITEM, "R3", NONRECUR_ITEM, "N1", NONRECUR_ITEM, "N2"));

        assertEquals(Boolean.TRUE, response.get("success"));
        Map<String, Map<String, Object>> result = byCode(response);
        // abandoned rows and rows of another system do not count
        assertEquals(5, result.get("R1").get("usagecount"));
        assertEquals(-1, result.get("R2").get("usagecount"));
        assertEquals(-1, result.get("R3").get("usagecount"));
        assertEquals(1, result.get("N1").get("usagecount"));
        assertEquals(0, result.get("N2").get("usagecount"));
    }

    @Test
    void codesAreQueriedInChunksBelowTheConfiguredInThreshold() {
        // A threshold of 2 makes the service query one code per chunk, as the comment below
        // states.
        System.setProperty("orm.opt.in.threshold", "2");

        Map<String, Object> response = new BizDataNewServiceHelper().queryUsageCount(
                request(RECUR_ITEM, "R1", RECUR_ITEM, "R1", RECUR_ITEM, "R9"));

        // chunks of one code each: the repeated code is reported once per chunk
        List<?> result = (List<?>) response.get("result");
        // R1 is requested twice and reported twice with the same sum 5, and the unknown R9 gets
        // -1, giving three rows for three requested entries.
        assertEquals(3, result.size());
        assertEquals(5, ((Map<?, ?>) result.get(0)).get("usagecount"));
        assertEquals(5, ((Map<?, ?>) result.get(1)).get("usagecount"));
        assertEquals(-1, ((Map<?, ?>) result.get(2)).get("usagecount"));
    }

    /**
     * Relations are seeded for R3's only row, 3000002005, which has status 'F', so the period
     * lookup does not exclude such rows the way the usage count does.
     */
    @Test
    void theLatestLinkedPeriodIsTheUsagePeriodAbandonedRowsIncluded() throws Exception {
        // The non-recurring relation points at 3000002001, a recurring row's id, not at N1's row
        // 3000003001.
        seed("{'store':{'hsbs_calperiod':[{'id':3000004001,'name':'2024-01','startdate':'2024-01-01','enddate':'2024-01-31'},"
                + "{'id':3000004002,'name':'2024-02','startdate':'2024-02-01','enddate':'2024-02-29'}],"
                + "'hsas_calbizdatarel':[{'id':3000005001,'bizdataid':3000002005,'calperiod':3000004002},"
                + "{'id':3000005002,'bizdataid':3000002005,'calperiod':3000004001}],"
                + "'hsas_calnonbizdatarel':[{'id':3000005003,'bizdataid':3000002001,'calperiod':3000004001}]}}");

        Map<String, Map<String, Object>> result = byCode(new BizDataNewServiceHelper().queryUsagePeriod(
                request(RECUR_ITEM, "R3", RECUR_ITEM, "R2", NONRECUR_ITEM, "N1")));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Object> r3 = result.get("R3");
        // Of R3's two linked periods, 2024-01 and 2024-02, the later one is returned, with its
        // name and its start and end dates.
        assertEquals(3000004002L, r3.get("usageperiod"));
        assertEquals("2024-02", r3.get("periodname"));
        assertEquals(day.parse("2024-02-01"), r3.get("startdate"));
        assertEquals(day.parse("2024-02-29"), r3.get("enddate"));
        // R2 has no data row of SYS, so it gets -1, whereas N1 below has a row but no link and
        // gets null.
        assertEquals(-1, result.get("R2").get("usageperiod"));
        // non-recurring data is linked through its own relation entity: none links N1
        assertEquals(Arrays.asList("bizdatacode", "enddate", "periodname", "startdate", "usageperiod"),
                new ArrayList<>(new java.util.TreeSet<>(result.get("N1").keySet())));
        assertNull(result.get("N1").get("usageperiod"));
    }
}
