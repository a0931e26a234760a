/*
 * Checks how the calculation-result query service, taken from the service factory, reads seeded
 * payroll results back as maps keyed by person or by result row. Each test starts from the same
 * store: three persons of one task, two of whom have a result row with salary, business, support
 * and fetch entries, and some items have more than one proration row. Results are read either for
 * lists of item ids or for the item definitions that getCalItemMap returns, and passing
 * definitions narrows the output to those items. Later tests add formulas, a calculation rule and
 * retro-task links before querying.
 */
package kd.swc.hsas.business.sdkservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.StandInTest;
import kd.bos.util.Pair;
import kd.sdk.swc.hsas.business.internal.spi.CalResultQueryService;

/** Calculation results through the SDK service, as the platform's service factory hands it out. */
class CalResultQueryServiceTest extends StandInTest {

    /**
     * Each id matches a seeded row: P1 to P3 are hsas_calperson ids, T1 and T2 are hsas_caltable
     * ids, then come salary items, business items, currencies and the payroll task.
     */
    private static final long P1 = 3000021001L;
    private static final long P2 = 3000021002L;
    private static final long P3 = 3000021003L;
    private static final long T1 = 3000021201L;
    private static final long T2 = 3000021202L;
    private static final long PAY = 3000021301L;
    private static final long DAYS = 3000021302L;
    private static final long NOTE = 3000021303L;
    private static final long BONUS = 3000021311L;
    private static final long OVERTIME = 3000021312L;
    private static final long CNY = 3000021401L;
    private static final long USD = 3000021402L;
    private static final long TASK = 3000021701L;

    /**
     * Fetched once per test after the shared rows are seeded; seeds made later inside a test are
     * read through the same instance.
     */
    private CalResultQueryService service;

    @BeforeEach
    void seedResults() {
        // P1's result row has two proration rows, index 0 and 1, for PAY and for BONUS, and P3 has
        // no calresultid. The task's payroll group points at the USD row, which the currency test
        // falls back on.
        seed("{'store':{'bd_currency':[{'id':3000021401,'number':'CNY'},{'id':3000021402,'number':'USD'}],"
                + "'hsbs_salaryitem':[{'id':3000021301,'name':'基本工资','uniquecode':'SL_001','datatype':1020},"
                + "{'id':3000021302,'uniquecode':'SL_002','datatype':1010,'dataprecision':1030},"
                + "{'id':3000021303,'uniquecode':'SL_003','datatype':1030}],"
                + "'hsbs_bizitem':[{'id':3000021311,'uniquecode':'BS_001','datatype':1020,'scalelimit':'1'},"
                + "{'id':3000021312,'uniquecode':'BS_002','datatype':1010}],"
                + "'hsbs_supportitem':[{'id':3000021321,'datatype':1030}],"
                + "'hsbs_fetchitem':[{'id':3000021331,'datatype':1050}],"
                + "'hsas_payrollgrp':[{'id':3000021601,'currency':3000021402}],"
                + "'hsas_calpayrolltask':[{'id':3000021701,'payrollgroupv':3000021601,'calrulev':3000021801}],"
                + "'hsas_calperson':[{'id':3000021001,'calresultid':3000021201,'caltask':3000021701,'filenumber':'F001',"
                + "'salaryfile':3000021101},"
                + "{'id':3000021002,'calresultid':3000021202,'caltask':3000021701,'filenumber':'F002','salaryfile':3000021102},"
                + "{'id':3000021003,'caltask':3000021701,'filenumber':'F003','salaryfile':3000021103}],"
                + "'hsas_caltable':[{'id':3000021201,'calpersonid':3000021001,"
                + "'hsas_caltableentry':[{'salaryitem':3000021301,'calamountvalue':8000.5,'outputcurrency':3000021401,"
                + "'slprorationindex':0},{'salaryitem':3000021301,'calamountvalue':4000,'slprorationindex':1},"
                + "{'salaryitem':3000021302,'numvalue':21.5,'slprorationindex':0},"
                + "{'salaryitem':3000021303,'textvalue':'','isnull':true,'slprorationindex':0}],"
                + "'hsas_calbsentry':[{'bizitem':3000021311,'bscalamountvalue':300,'bsprorationindex':0},"
                + "{'bizitem':3000021311,'bscalamountvalue':120,'bsprorationindex':1},"
                + "{'bizitem':3000021312,'bsnumvalue':6,'bsprorationindex':0}],"
                + "'hsas_calspentry':[{'supportitem':3000021321,'sptextvalue':'A'}],"
                + "'hsas_calbcentry':[{'fetchitem':3000021331,'bcdatevalue':'2024-03-01'}]},"
                + "{'id':3000021202,'calpersonid':3000021002,"
                + "'hsas_caltableentry':[{'salaryitem':3000021301,'calamountvalue':6000,'slprorationindex':0}]}]}}");
        service = ServiceFactory.getService(CalResultQueryService.class);
    }

    @Test
    void salaryResultsAreTheWholePeriodValuesOfThePersonsResults() {
        // P3 is included to show that a person without a result row is left out of the map, not
        // mapped to an empty map.
        Map<Long, Map<Long, Object>> result = service.getSalaryResult(Arrays.asList(P1, P2, P3),
                Arrays.asList(PAY, DAYS, NOTE));

        // P1 has two PAY rows, 8000.5 at proration index 0 and 4000 at index 1, so the expected
        // 8000.5 shows that salary items take the index-0 row.
        assertEquals(new BigDecimal("8000.5"), result.get(P1).get(PAY));
        assertEquals(new BigDecimal("21.5"), result.get(P1).get(DAYS));
        // a value flagged empty
        assertTrue(result.get(P1).containsKey(NOTE));
        // The containsKey check above is needed to tell this case from a missing item, because get
        // returns null for both.
        assertNull(result.get(P1).get(NOTE));
        assertEquals(new BigDecimal("6000"), result.get(P2).get(PAY));
        // a person without a result
        assertFalse(result.containsKey(P3));
    }

    @Test
    void personsAreFoundByFilterOrIdsInOrderAndPaged() {
        // All three seeded persons belong to TASK, so this filter matches the files F001, F002 and
        // F003.
        QFilter[] byTask = new QFilter[] {new QFilter("caltask", "=", TASK)};

        // In descending order the files are F003, F002, F001; starting at 1 and taking 2 gives
        // F002 then F001, which is P2 then P1.
        assertEquals(Arrays.asList(P2, P1), service.getCalPersonIds(byTask, "filenumber desc", 1, 2));
        // A limit of 0 is expected to return every match rather than none.
        assertEquals(3, service.getCalPersonIds(byTask, "filenumber asc", 0, 0).size());
        DynamicObjectCollection infos = service.getCalPersonInfos(Arrays.asList("id", "filenumber"), byTask,
                "filenumber asc", 2, 5);
        // Starting at 2 of three ascending rows leaves only F003, even with a limit of 5.
        assertEquals(1, infos.size());
        assertEquals("F003", infos.get(0).getString("filenumber"));
        // The ids are given as P3 then P1, but the rows come back in filenumber order, so the sort
        // argument decides the sequence, not the order of the list.
        DynamicObjectCollection byIds = service.getCalPersonInfos(Arrays.asList("id", "filenumber"),
                Arrays.asList(P3, P1), "filenumber asc", 0, 10);
        assertEquals(Arrays.asList("F001", "F003"),
                Arrays.asList(byIds.get(0).getString("filenumber"), byIds.get(1).getString("filenumber")));
    }

    @Test
    void otherKindsTakeTheirLastProrationRowFromTheirOwnColumns() {
        // An empty item list is expected to read every business item of the person, here BONUS and
        // OVERTIME.
        Map<Long, Object> biz = service.getCalResult(Arrays.asList(P1), "BS", Collections.<Long>emptyList()).get(P1);
        // BONUS has 300 at proration index 0 and 120 at index 1, so the expected 120 shows that
        // business items take the last proration row, unlike salary items.
        assertEquals(new BigDecimal("120"), biz.get(BONUS));
        assertEquals(new BigDecimal("6"), biz.get(OVERTIME));
        assertEquals("A", service.getCalResult(Arrays.asList(P1), "SP", Arrays.asList(3000021321L)).get(P1)
                .get(3000021321L));
        // The fetch entry holds its date as text in bcdatevalue, and it is expected to come back
        // as a java.util.Date.
        Object date = service.getCalResult(Arrays.asList(P1), "FT", Arrays.asList(3000021331L)).get(P1).get(3000021331L);
        assertTrue(date instanceof java.util.Date);
        // A kind code that matches none of the seeded kinds gives an empty map rather than an
        // error.
        assertTrue(service.getCalResult(Arrays.asList(P1), "XX", Arrays.asList(PAY)).isEmpty());
    }

    @Test
    void itemDefinitionsChooseTheItemsAndColumnsRead() {
        Map<Long, Map<String, Object>> bizItems = service.getCalItemMap("BS", Arrays.asList(BONUS));
        assertEquals(1, bizItems.size());
        // The business item's scalelimit is the string '1', and the definition holds it as the
        // integer 1.
        assertEquals(1, bizItems.get(BONUS).get("scale"));
        assertEquals("amount", bizItems.get(BONUS).get("storageType"));
        Map<Long, Map<String, Object>> days = service.getCalItemMap("SL", Arrays.asList(DAYS));
        assertEquals(2, days.get(DAYS).get("scale"));

        // Passing the definitions map instead of ids limits the read to its keys, so OVERTIME is
        // left out even though P1 has a value for it.
        assertEquals(Collections.singletonMap(BONUS, new BigDecimal("120")),
                service.getCalResult(Arrays.asList(P1), "BS", bizItems).get(P1));
        // The same narrowing applies to salary items: only DAYS comes back, even though P1 also
        // has PAY and NOTE.
        assertEquals(Collections.singletonMap(DAYS, new BigDecimal("21.5")),
                service.getSalaryResult(Arrays.asList(P1), days).get(P1));
    }

    @Test
    void resultsByResultRowAreKeyedByTheRow() {
        // Both the ids passed in and the keys of the result are hsas_caltable ids, not person ids.
        Map<Long, Map<Long, Object>> salary = service.getSalaryResultByCalTableId(Arrays.asList(T1, T2),
                Arrays.asList(PAY));
        assertEquals(new BigDecimal("8000.5"), salary.get(T1).get(PAY));
        assertEquals(new BigDecimal("6000"), salary.get(T2).get(PAY));
        assertEquals(new BigDecimal("6"), service.getCalResultByCalTableId(Arrays.asList(T1), "BS",
                service.getCalItemMap("BS", Arrays.asList(OVERTIME))).get(T1).get(OVERTIME));
    }

    @Test
    void amountsCarryTheirOutputCurrencyElseTheTasksCurrency() {
        // Each person maps to a list of row maps with itemId, itemValue and currency, which byItem
        // turns back into one map per item.
        Map<Long, List<Map<String, Object>>> result = service.getSalaryResultWithCurrency(Arrays.asList(P1, P2),
                Arrays.asList(PAY, DAYS));

        Map<Long, Map<String, Object>> p1 = byItem(result.get(P1));
        assertEquals(new BigDecimal("8000.5"), p1.get(PAY).get("itemValue"));
        // P1's index-0 PAY row names CNY as its output currency, so CNY is used and the task's USD
        // is not.
        assertEquals(CNY, p1.get(PAY).get("currency"));
        // DAYS is not an amount and has no output currency; its currency is expected to be 0, not
        // the task's USD.
        assertEquals(0L, p1.get(DAYS).get("currency"));
        // P2's PAY row has no output currency, so the currency comes from the person's task, then
        // the task's payroll group, then that group's currency: USD.
        assertEquals(USD, byItem(result.get(P2)).get(PAY).get("currency"));
        // by result row, the person comes from the row
        assertEquals(USD, byItem(service.getSalaryResultWithCurrencyByCalTableId(Arrays.asList(T2),
                Arrays.asList(PAY)).get(T2)).get(PAY).get("currency"));
    }

    @Test
    void businessItemsOfASalaryItemsFormulaAreReadForThePerson() {
        // The rule is the seeded task's calrulev. PAY's formula depends on the business items with
        // the unique codes BS_001 and BS_002, which are BONUS and OVERTIME, while DAYS's formula
        // lists none.
        seed("{'store':{'hsas_formula':[{'id':3000021811,'dependonbsitem':'BS_001,BS_002'},{'id':3000021812}],"
                + "'hsas_calrule':[{'id':3000021801,'calruleitementry':[{'salaryitem':3000021301,'formula':3000021811},"
                + "{'salaryitem':3000021302,'formula':3000021812}]}]}}");
        // The request is a loose map with the keys calPersonIds and salaryItemIds. The answer sits
        // under data, nested as person, then salary item, then business item.
        Map<String, Object> request = new HashMap<>();
        request.put("calPersonIds", Arrays.asList(P1));
        request.put("salaryItemIds", Arrays.asList(PAY, DAYS));

        @SuppressWarnings("unchecked")
        Map<Long, Map<Long, Map<Long, Object>>> data = (Map<Long, Map<Long, Map<Long, Object>>>) service
                .getSalaryItemRelBizItemResult(request).get("data");

        Map<Long, Object> payBizItems = data.get(P1).get(PAY);
        // The business values follow the last-proration rule: 120 for BONUS and 6 for OVERTIME.
        assertEquals(new BigDecimal("120"), payBizItems.get(BONUS));
        assertEquals(new BigDecimal("6"), payBizItems.get(OVERTIME));
        // DAYS is left out entirely, because its formula names no business items.
        assertFalse(data.get(P1).containsKey(DAYS));
    }

    @Test
    void retroResultsAreThoseOfTheTasksRetroTasksForThePeriodsAndFiles() {
        // TASK has two retro tasks, one for each period. The third retro task shares the requested
        // period but has another source task, so it must not appear.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000021702,'period':3000021901},{'id':3000021703,'period':3000021902},"
                + "{'id':3000021704,'period':3000021901}],"
                + "'hsas_retrotaskref':[{'id':3000021951,'srctask':3000021701,'retrotask':3000021702},"
                + "{'id':3000021952,'srctask':3000021701,'retrotask':3000021703},"
                + "{'id':3000021953,'srctask':3000021799,'retrotask':3000021704}],"
                + "'hsas_calperson':[{'id':3000021011,'caltask':3000021702,'salaryfile':3000021101,'calresultid':3000021211},"
                + "{'id':3000021012,'caltask':3000021702,'salaryfile':3000021109},"
                + "{'id':3000021013,'caltask':3000021704,'salaryfile':3000021101}],"
                + "'hsas_caltable':[{'id':3000021211,'hsas_caltableentry':[{'salaryitem':3000021301,'calamountvalue':500,"
                + "'outputcurrency':3000021401,'slprorationindex':0}]}]}}");

        Map<Long, Pair<Long, List<Map<String, Object>>>> result = service.getRetroCalResult(TASK,
                Arrays.asList(3000021901L), Arrays.asList(P1, P2));

        // Only the requested period is a key, and its pair holds the retro task id and the persons
        // found in that task.
        assertEquals(Collections.singleton(3000021901L), result.keySet());
        assertEquals(3000021702L, result.get(3000021901L).getKey());
        List<Map<String, Object>> persons = result.get(3000021901L).getValue();
        // Of the retro task's two persons, only the one with P1's salary file is returned; the
        // other's file belongs to neither P1 nor P2.
        assertEquals(1, persons.size());
        assertEquals(P1, persons.get(0).get("curPersonId"));
        // curPersonId is the person passed in, and calPersonId is the matching person inside the
        // retro task.
        assertEquals(3000021011L, persons.get(0).get("calPersonId"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) persons.get(0).get("calResult");
        assertEquals(new BigDecimal("500"), byItem(rows).get(PAY).get("itemValue"));
    }

    /**
     * Indexes result rows by itemId; if two rows shared an item, the later row would replace the
     * earlier one.
     */
    private static Map<Long, Map<String, Object>> byItem(List<Map<String, Object>> rows) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> row : rows) {
            result.put((Long) row.get("itemId"), row);
        }
        return result;
    }
}
