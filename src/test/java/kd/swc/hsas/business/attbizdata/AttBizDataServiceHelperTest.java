/*
 * Checks AttBizDataServiceHelper against an in-memory store seeded from JSON. It covers three
 * things: deleting attendance business data by group, looking up existing data keyed by period,
 * position and item, and querying attendance items by type. Each test seeds the rows it needs,
 * calls the static helper, then reads the result from the returned map or from the Store. The
 * deletion tests pass a data type code that picks the detail or the summary entity, and the detail
 * test adds a date filter that narrows which rows are considered.
 */
package kd.swc.hsas.business.attbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.AttDataTypeEnum;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;

class AttBizDataServiceHelperTest extends StandInTest {

    /**
     * Entity name shared by the seed text and the Store lookups, so both refer to the same table.
     */
    private static final String DETAIL = "hsas_attbizdatadetail";

    @Test
    @SuppressWarnings("unchecked")
    void deletesAGroupOnlyWhenNoneOfItsDataIsUsed() throws Exception {
        // Five rows. Group G1 holds A and B in batch B1, and B carries nocounttimes. Group G2
        // holds C and D in batch B1 plus E in batch B2. D starts in February and has a usagecount
        // of 1.
        seed("{'store':{'" + DETAIL + "':["
                + "{'id':3000001001,'groupid':'G1','batchnumber':'B1','identifynumber':'A','attstartdate':'2024-03-01'},"
                + "{'id':3000001002,'groupid':'G1','batchnumber':'B1','identifynumber':'B','attstartdate':'2024-03-01','nocounttimes':1},"
                + "{'id':3000001003,'groupid':'G2','batchnumber':'B1','identifynumber':'C','attstartdate':'2024-03-01'},"
                + "{'id':3000001004,'groupid':'G2','batchnumber':'B1','identifynumber':'D','attstartdate':'2024-02-01','usagecount':1},"
                + "{'id':3000001005,'groupid':'G2','batchnumber':'B2','identifynumber':'E','attstartdate':'2024-03-01'}]}}");
        // Only rows starting on or after 2024-03-01 pass, which keeps D out of the delete even
        // though its group G2 is named.
        QFilter march = new QFilter("attstartdate", ">=", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));

        Map<String, Object> result = AttBizDataServiceHelper.deleteAttBizDataByGroupId("B1", Arrays.asList("G1", "G2"),
                AttDataTypeEnum.DETAIL.getCode(), march);

        // C is the only success: G1 fails as a whole because of B, while within G2 only C matches
        // both batch B1 and the March filter.
        assertEquals(Collections.singletonList("C"), result.get("successIdentifyNumberList"));
        // Failures come back as a list of maps; collecting them by identify number lets the check
        // ignore their order.
        Map<Object, Object> reasons = new HashMap<>();
        for (Map<String, Object> fail : (List<Map<String, Object>>) result.get("failInfoList")) {
            reasons.put(fail.get("identifynumber"), fail.get("reasonCode"));
        }
        Map<Object, Object> expected = new HashMap<>();
        // A has no flag of its own yet still fails, and with a different reason code from B, the
        // flagged row of the same group.
        expected.put("A", BizDataFailStatusEnum.FAILSTATUS_6015.getCode());
        expected.put("B", BizDataFailStatusEnum.FAILSTATUS_6013.getCode());
        assertEquals(expected, reasons);
        // The lookup map holds the rows the delete considered, A, B and C, and neither D nor E,
        // which the batch and date filters left out.
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")),
                ((Map<String, DynamicObject>) result.get("identifyNumberToAttBizDataMap")).keySet());
        // Only C's row is gone; every other row stays, including A in the failed group.
        assertNull(Store.get().findById(DETAIL, 3000001003L));
        for (long kept : new long[]{3000001001L, 3000001002L, 3000001004L, 3000001005L}) {
            assertNotNull(Store.get().findById(DETAIL, kept));
        }
    }

    @Test
    void summaryDataIsDeletedFromTheSummaryEntity() {
        // A summary row and a detail row share group G1 and batch B1, so the asserts show that the
        // SUM code deletes only from the summary entity.
        seed("{'store':{'hsas_attbizdatasummary':[{'id':3000001001,'groupid':'G1','batchnumber':'B1','identifynumber':'S'}],"
                + "'" + DETAIL + "':[{'id':3000001002,'groupid':'G1','batchnumber':'B1','identifynumber':'D'}]}}");

        // A null filter is accepted here, and S is still deleted.
        Map<String, Object> result = AttBizDataServiceHelper.deleteAttBizDataByGroupId("B1",
                Collections.singletonList("G1"), AttDataTypeEnum.SUM.getCode(), null);

        assertEquals(Collections.singletonList("S"), result.get("successIdentifyNumberList"));
        assertNull(Store.get().findById("hsas_attbizdatasummary", 3000001001L));
        assertNotNull(Store.get().findById(DETAIL, 3000001002L));
    }

    @Test
    void existingDataIsKeyedByPeriodPositionAndItemLeavingOutDiscardedData() throws Exception {
        // Two detail rows of the same position and item start on 2024-03-01. N1 ends on 03-31 with
        // billstatus C, and N2 ends on 03-15 with billstatus F. Both end dates are among those
        // queried below.
        seed("{'store':{'hrpi_empposorgrel':[{'id':3000002001}],'hsbs_attbizitem':[{'id':3000003001}],'" + DETAIL + "':["
                + "{'id':3000001001,'empposorgrel':3000002001,'attbizitem':3000003001,'attstartdate':'2024-03-01',"
                + "'attenddate':'2024-03-31','billstatus':'C','identifynumber':'N1'},"
                + "{'id':3000001002,'empposorgrel':3000002001,'attbizitem':3000003001,'attstartdate':'2024-03-01',"
                + "'attenddate':'2024-03-15','billstatus':'F','identifynumber':'N2'}]}}");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        Map<String, String> existing = AttBizDataServiceHelper.getExistAttBizDataInfo(new SWCDataServiceHelper(DETAIL),
                Collections.singleton(3000002001L), Collections.singleton(3000003001L),
                Collections.singleton(day.parse("2024-03-01")),
                new HashSet<>(Arrays.asList(day.parse("2024-03-31"), day.parse("2024-03-15"))));

        // The key joins start date, end date, position id and item id with underscores. N2 is
        // absent although its dates were queried, so its billstatus F keeps it out.
        assertEquals(Collections.singletonMap("2024-03-01_2024-03-31_3000002001_3000003001", "N1"), existing);
    }

    @Test
    void queriesTheAttendanceItemsOfTheGivenType() {
        // Two items have type 0 and one has type 1; the second type-0 item is not among the ids
        // asked for.
        seed("{'store':{'hsbs_attbizitem':[{'id':3000003001,'attitemtype':'0'},{'id':3000003002,'attitemtype':'1'},"
                + "{'id':3000003003,'attitemtype':'0'}]}}");

        List<DynamicObject> items = AttBizDataServiceHelper.queryAttBizItem(
                new HashSet<>(Arrays.asList(3000003001L, 3000003002L)), "0", "hsas");

        // Both conditions apply: 3000003002 is asked for but has type 1, and 3000003003 has type 0
        // but is not asked for, which leaves one item.
        assertEquals(1, items.size());
        assertEquals(3000003001L, items.get(0).getLong("id"));
    }
}
