/*
 * Checks that getCalResultByCalPerson returns calculation results for each requested calculation
 * person. Each person reaches its results through calresultid, which points at a calculation
 * table. It reaches a currency through its task and that task's payroll group. Results come back
 * per person, in the order of the requested ids. The item type "SL" reads the salary-item entries
 * of a table and "BS" reads the business-item entries. The last test covers the request checks and
 * the error code each one returns.
 */
package kd.swc.hsas.business.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.openapi.calresult.CalResultOpenApiService;
import kd.swc.hsas.business.openapi.calresult.model.CalResultItemResponseModel;
import kd.swc.hsas.business.openapi.calresult.model.CalResultResponseModel;

/** Calculation results of calculation persons through the open API. */
class CalResultOpenApiServiceTest extends StandInTest {

    /**
     * PERSON1 and PERSON2 are seeded calculation persons that share one task but have different
     * calculation tables.
     */
    private static final long PERSON1 = 3000011001L;
    private static final long PERSON2 = 3000011002L;
    /**
     * PAY is seeded as the amount-type salary item and DAYS as the numeric one; both tests pick
     * these two out of the results.
     */
    private static final long PAY = 3000011301L;
    private static final long DAYS = 3000011302L;

    @BeforeEach
    void seedResults() {
        // PERSON1's table has two PAY rows, with proration indexes 0 and 1, and the test expects
        // them to come back as a single item valued 8000.5. PERSON2's PAY row is output in USD,
        // whose amtprecision is 3. The payroll group of the shared task also carries USD, which is
        // where the business-item test gets its currency.
        seed("{'store':{'bd_currency':[{'id':3000011401,'number':'CNY','name':'人民币','sign':'¥','amtprecision':2},"
                + "{'id':3000011402,'number':'USD','name':'美元','sign':'$','amtprecision':3}],"
                + "'hsbs_salaryitem':[{'id':3000011301,'number':'SL001','name':'基本工资','uniquecode':'SL_001','datatype':1020,"
                + "'dataprecision':1030,'dataround':1010,'datalength':13},"
                + "{'id':3000011302,'number':'SL002','name':'出勤天数','uniquecode':'SL_002','datatype':1010,'dataprecision':1030}],"
                + "'hsbs_bizitem':[{'id':3000011311,'number':'BS001','name':'奖金','uniquecode':'BS_001','datatype':1020,'scalelimit':'1'},"
                + "{'id':3000011312,'number':'BS002','name':'加班','uniquecode':'BS_002','datatype':1010,'scalelimit':'0'}],"
                + "'hsas_payrollgrp':[{'id':3000011601,'currency':3000011402}],"
                + "'hsas_calpayrolltask':[{'id':3000011701,'payrollgroupv':3000011601}],"
                + "'hsas_calperson':[{'id':3000011001,'calresultid':3000011201,'caltask':3000011701},"
                + "{'id':3000011002,'calresultid':3000011202,'caltask':3000011701}],"
                + "'hsas_caltable':[{'id':3000011201,"
                + "'hsas_caltableentry':[{'salaryitem':3000011301,'calamountvalue':8000.5,'outputcurrency':3000011401,'slprorationindex':0},"
                + "{'salaryitem':3000011301,'calamountvalue':4000,'outputcurrency':3000011401,'slprorationindex':1},"
                + "{'salaryitem':3000011302,'numvalue':21.5,'slprorationindex':0}],"
                + "'hsas_calbsentry':[{'bizitem':3000011311,'bscalamountvalue':300,'bsprorationindex':0},"
                + "{'bizitem':3000011312,'bsnumvalue':6,'bsprorationindex':0}]},"
                + "{'id':3000011202,'hsas_caltableentry':[{'salaryitem':3000011301,'calamountvalue':6000,"
                + "'outputcurrency':3000011402,'slprorationindex':0}],"
                + "'hsas_calbsentry':[{'bizitem':3000011312,'bsnumvalue':2,'bsprorationindex':0}]}]}}");
    }

    /**
     * Returns the first result item with the given id, or null when the person has none. The loop
     * cannot run on a null item list, so callers only pass persons that have results.
     */
    private static CalResultItemResponseModel item(CalResultResponseModel person, long itemId) {
        for (CalResultItemResponseModel item : person.getCalResultItemList()) {
            if (item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }

    @Test
    void salaryItemResultsComeWithTheirItemAndOutputCurrency() {
        // The third id has no seeded calculation person, and the item list limits the salary items
        // read to PAY and DAYS.
        CustomApiResult<List<CalResultResponseModel>> result = new CalResultOpenApiService()
                .getCalResultByCalPerson(Arrays.asList(PERSON1, PERSON2, 3000011999L), "SL", Arrays.asList(PAY, DAYS));

        assertTrue(result.isStatus());
        List<CalResultResponseModel> persons = result.getData();
        // Persons come back in the requested order, so index 0 is PERSON1 and index 2 is the
        // unknown id.
        assertEquals(PERSON1, persons.get(0).getCalPersonId());
        // Two items, not three, because both PAY rows of PERSON1 collapse into one item.
        assertEquals(2, persons.get(0).getCalResultItemList().size());
        CalResultItemResponseModel pay = item(persons.get(0), PAY);
        assertEquals(new BigDecimal("8000.5"), pay.getItemValue());
        assertEquals("基本工资", pay.getItemName());
        assertEquals("SL_001", pay.getUniqueCode());
        assertEquals("amount", pay.getStorageType());
        // The seeded dataround 1010 comes back with an "_S" suffix.
        assertEquals("1010_S", pay.getDataRoundNumber());
        assertEquals(13, pay.getDataLength());
        assertEquals("CNY", pay.getCurrencyNumber());
        assertEquals("¥", pay.getCurrencySign());
        CalResultItemResponseModel days = item(persons.get(0), DAYS);
        assertEquals(new BigDecimal("21.5"), days.getItemValue());
        // DAYS has no outputcurrency on its row, so its currency stays null while its scale is
        // still 2.
        assertEquals(2, days.getScale());
        assertNull(days.getCurrencyId());
        // the scale of an amount is its currency's precision
        assertEquals(3, item(persons.get(1), PAY).getScale());
        assertEquals("USD", item(persons.get(1), PAY).getCurrencyNumber());
        assertNull(persons.get(2).getCalResultItemList()); // a person without results
    }

    @Test
    void otherItemsTakeTheCurrencyOfThePersonsTaskForAmounts() {
        // An empty item list puts no limit on the items: both business items still come back.
        CustomApiResult<List<CalResultResponseModel>> result = new CalResultOpenApiService()
                .getCalResultByCalPerson(Arrays.asList(PERSON1, PERSON2, 3000011999L), "BS", Collections.<Long>emptyList());

        List<CalResultResponseModel> persons = result.getData();
        CalResultItemResponseModel bonus = item(persons.get(0), 3000011311L);
        assertEquals(new BigDecimal("300"), bonus.getItemValue());
        // The bonus row names no currency, so the amount takes USD from the payroll group of task
        // 3000011701, and USD's precision gives scale 3.
        assertEquals("USD", bonus.getCurrencyNumber());
        assertEquals(3, bonus.getScale());
        CalResultItemResponseModel overtime = item(persons.get(1), 3000011312L);
        assertEquals(new BigDecimal("2"), overtime.getItemValue());
        assertNull(overtime.getCurrencyId());
        // Overtime is numeric, so it gets no currency, and its scale of 0 matches the scalelimit
        // '0' seeded for it.
        assertEquals(0, overtime.getScale());
        // a person without results
        assertTrue(persons.get(2).getCalResultItemList() == null || persons.get(2).getCalResultItemList().isEmpty());
    }

    @Test
    void requestsAreCheckedForPersonsBatchSizeAndItemType() {
        CalResultOpenApiService service = new CalResultOpenApiService();

        // A null person list fails the request with code 10003.
        CustomApiResult<List<CalResultResponseModel>> empty = service.getCalResultByCalPerson(null, "SL", null);
        assertFalse(empty.isStatus());
        assertEquals("10003", empty.getErrorCode());
        List<Long> many = new ArrayList<>();
        // 501 ids, one more than a batch accepts, so the call below fails with 10001.
        for (long i = 0; i < 501; i++) {
            many.add(3000012000L + i);
        }
        assertEquals("10001", service.getCalResultByCalPerson(many, "SL", null).getErrorCode());
        // An item type other than the accepted ones fails with 10002.
        assertEquals("10002", service.getCalResultByCalPerson(Arrays.asList(PERSON1), "XX", null).getErrorCode());
        // Exactly 500 ids with type "SP" pass, so the batch limit includes 500 and "SP" is an
        // accepted type.
        assertTrue(service.getCalResultByCalPerson(many.subList(0, 500), "SP", null).isStatus());
    }
}
