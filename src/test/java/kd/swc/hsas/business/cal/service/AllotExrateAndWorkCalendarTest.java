/*
 * Checks two services. HSASAllotExrateService.getExrate finds, for a currency pair and rate table,
 * the rate whose effect date is the latest not after the given date. A service instance keeps a
 * rate it has found, but a missing rate gives null and is looked up again on the next call.
 * WorkCalendarLoadService.loadThreeYearWorkCalendar loads one calendar's days as date-ordered
 * maps, and getWorkDate steps a number of work days forward or back over them, with plain-day
 * counting past their end.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** Exchange rates for allocation, and work days counted on a work calendar. */
class AllotExrateAndWorkCalendarTest extends StandInTest {

    private static final long CNY = 3000001001L;
    private static final long USD = 3000001002L;
    private static final long TABLE = 3000002001L;
    /**
     * Rates are read and saved through this helper, so a changed rate is in the store that a fresh
     * service reads.
     */
    private static final SWCDataServiceHelper RATES = new SWCDataServiceHelper("bd_exrate");

    private static Date date(String text) throws Exception {
        return SWCDateTimeUtils.parseDate(text);
    }

    @Test
    void takesTheRateInForceOnTheDateAndKeepsItForTheInstance() throws Exception {
        // Two CNY-to-USD rates in table 2001, effective from January and from March, and one rate
        // in table 2002.
        seed("{'store':{'bd_exrate':[{'id':3000003001,'exratetable':3000002001,'oricurrency':3000001001,"
                + "'targetcurrency':3000001002,'exrate':0.14,'effectdate':'2024-01-01'},"
                + "{'id':3000003002,'exratetable':3000002001,'oricurrency':3000001001,"
                + "'targetcurrency':3000001002,'exrate':0.15,'effectdate':'2024-03-01'},"
                + "{'id':3000003003,'exratetable':3000002002,'oricurrency':3000001001,"
                + "'targetcurrency':3000001002,'exrate':0.16,'effectdate':'2024-01-01'}]}}");
        HSASAllotExrateService service = new HSASAllotExrateService();

        // Read before the stored rate changes, so later reads on the same instance show whether
        // the first answer was kept.
        BigDecimal february = service.getExrate(CNY, USD, date("2024-02-10"), TABLE).getExchangeRate();
        DynamicObject rate = RATES.queryOne(3000003001L);
        rate.set("exrate", new BigDecimal("0.2"));
        RATES.saveOne(rate);

        assertEquals(new BigDecimal("0.14"), february);
        assertEquals(new BigDecimal("0.16"), service.getExrate(CNY, USD, date("2024-02-10"), 3000002002L).getExchangeRate());
        // The same instance still answers 0.14 after the stored rate became 0.2, while a new
        // instance reads 0.2.
        assertEquals(new BigDecimal("0.14"), service.getExrate(CNY, USD, date("2024-02-10"), TABLE).getExchangeRate());
        assertEquals(new BigDecimal("0.2"),
                new HSASAllotExrateService().getExrate(CNY, USD, date("2024-02-10"), TABLE).getExchangeRate());
        // A March date selects the rate with the later effect date.
        assertEquals(new BigDecimal("0.15"), service.getExrate(CNY, USD, date("2024-03-10"), TABLE).getExchangeRate());
        // Equal source and target currencies give exactly one, although no such row exists.
        assertEquals(BigDecimal.ONE, service.getExrate(CNY, CNY, date("2024-03-10"), TABLE).getExchangeRate());
    }

    @Test
    void aMissingRateIsNotKept() throws Exception {
        HSASAllotExrateService service = new HSASAllotExrateService();

        // No rate gives null. The later seed is then found by the same instance, so the null
        // answer was not held.
        assertNull(service.getExrate(CNY, USD, date("2024-02-10"), TABLE));
        seed("{'store':{'bd_exrate':[{'id':3000003001,'exratetable':3000002001,'oricurrency':3000001001,"
                + "'targetcurrency':3000001002,'exrate':0.14,'effectdate':'2024-01-01'}]}}");
        assertEquals(new BigDecimal("0.14"), service.getExrate(CNY, USD, date("2024-02-10"), TABLE).getExchangeRate());
    }

    /**
     * Calendar id of the seeded days; the day seeded under 3000004002 is not loaded with it.
     */
    private static final long CALENDAR = 3000004001L;

    /**
     * Formats getWorkDate's result as yyyy-MM-dd. forward picks the direction, days the count, and
     * countFrom whether the start day itself counts as the first day.
     */
    private static String workDate(String from, boolean forward, int days, List<Map<String, String>> calendar,
            boolean countFrom) throws Exception {
        return SWCDateTimeUtils.format(WorkCalendarLoadService.getWorkDate(date(from), forward, days, calendar, countFrom),
                "yyyy-MM-dd");
    }

    private static List<Map<String, String>> calendar() throws Exception {
        // Fri 1 March 2024 to Wed 6 March, with the weekend off; a day of 2022 and a day of another calendar
        seed("{'store':{'bd_workcalendar':[{'calendar':3000004001,'workdate':'2024-03-04','datetype':'1'},"
                + "{'calendar':3000004001,'workdate':'2024-03-02','datetype':'2'},"
                + "{'calendar':3000004001,'workdate':'2024-03-06','datetype':'1'},"
                + "{'calendar':3000004001,'workdate':'2024-03-01','datetype':'1'},"
                + "{'calendar':3000004001,'workdate':'2024-03-03','datetype':'2'},"
                + "{'calendar':3000004001,'workdate':'2024-03-05','datetype':'1'},"
                + "{'calendar':3000004001,'workdate':'2022-12-30','datetype':'1'},"
                + "{'calendar':3000004002,'workdate':'2024-03-07','datetype':'1'}]}}");
        // Loading around the Sunday keeps only this calendar's six days, sorted by date; the 2022
        // day falls outside the loaded window.
        return WorkCalendarLoadService.loadThreeYearWorkCalendar(date("2024-03-03"), CALENDAR);
    }

    @Test
    void countsWorkDaysOnTheCalendarOfThreeYears() throws Exception {
        List<Map<String, String>> calendar = calendar();

        assertEquals(Arrays.asList("2024-03-01", "2024-03-02", "2024-03-03", "2024-03-04", "2024-03-05", "2024-03-06"),
                calendar.stream().map(day -> day.get(WorkCalendarLoadService.WORK_DATE)).collect(Collectors.toList()));
        // Counting starts after Friday: Monday is work day one and Tuesday day two, and the
        // weekend rows (datetype "2") are skipped.
        assertEquals("2024-03-05", workDate("2024-03-01", true, 2, calendar, false));
        // With countFrom, Friday is day one, so the second work day is Monday.
        assertEquals("2024-03-04", workDate("2024-03-01", true, 2, calendar, true));
        // One work day back from Monday skips the weekend and lands on Friday.
        assertEquals("2024-03-01", workDate("2024-03-04", false, 1, calendar, false));
        // Two work days forward from Monday are Tuesday and Wednesday.
        assertEquals("2024-03-06", workDate("2024-03-04", true, 2, calendar, false));
    }

    @Test
    void countsPlainDaysWhereTheCalendarEnds() throws Exception {
        List<Map<String, String>> calendar = calendar();

        // A start past the last loaded day is counted in plain days.
        assertEquals("2024-07-03", workDate("2024-07-01", true, 3, calendar, false));
        assertEquals("2024-03-02", workDate("2024-03-04", false, 3, calendar, false));
        // Zero days returns the start date unchanged.
        assertEquals("2024-03-03", workDate("2024-03-03", true, 0, calendar, false));
    }
}
