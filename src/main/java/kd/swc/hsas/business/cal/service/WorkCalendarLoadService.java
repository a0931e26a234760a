/*
 * Loads work-calendar days from the hrcs IHRCSCalendarService and finds the date a given number of
 * work days before or after another date. load turns the remote date-to-type map into a
 * date-sorted list of workDate/dateType maps. loadThreeYearWorkCalendar requests a three-year span
 * for that list. getWorkDate locates the start entry through getDayIndexInWorkCalendar and steps
 * through the list. Dates are matched as yyyy-MM-dd strings, so only remote keys in that format
 * are found.
 */
package kd.swc.hsas.business.cal.service;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 初始化工作日历数据
 *
 */
public class WorkCalendarLoadService {

    public static final String ID = "id";
    public static final String WORK_DATE = "workDate";
    public static final String DATE_TYPE = "dateType";
    public static final String WORKCALENDAR_ENTITY = "bd_workcalendar";

    /**
     * A dateType of "1" marks a work day; any other value counts as a rest day in getWorkDate.
     */
    public static final String WORK_DAY = "1";
    private static Log logger = LogFactory.getLog(WorkCalendarLoadService.class);

    /**
     * 获取工作日历包括中国节假调休对应的休息日转为工作
     *
     * @param workcalenderId
     * @param startDate
     * @param endDate
     * @return
     */
    public static Map<String, String> getHrcsCalendarData(Long workcalenderId, Date startDate, Date endDate) {
        // Returns the remote date-to-type map as is, unsorted; load builds the ordered list from
        // the same call.
        return (Map) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSCalendarService", "getCalendarDataWithDay",
            new Object[]{workcalenderId, startDate, endDate});
    }


    /**
     * 抽取上一年至下一年共三年的工作日历
     *
     * @param date
     */
    public static List<Map<String, String>> loadThreeYearWorkCalendar(Date date, Long wpId) {
        // For year Y the range is (Y-1)-01-01 to (Y+1)-12-31, so a walk stays inside the list
        // until it passes a whole year beyond the date's own year.
        int year = SWCDateTimeUtils.getYear(date);
        // 往前取一年
        String dateFrom = (year - 1) + "-01-01";
        // 往后推一年
        String dateTo = (year + 1) + "-12-31";
        List<Map<String, String>> workCalendar = load(wpId, dateFrom, dateTo);
        return workCalendar;
    }

    /**
     * 获取最近工作日，根据所给日期前向或后向推相应天数工作日，工作日为遇工作日+1，遇休息日0
     *
     * @param date           所给日期
     * @param isBiggerDays   获取工作日方向 true为向后推，false为向前推
     * @param workDayNum     获取工作日天数
     * @param workCalendar   工作日日历
     * @param isContainsCurrentDate 结果中是否包含 date 日期
     * @return 工作日
     */
    public static Date getWorkDate(Date date, boolean isBiggerDays, Integer workDayNum,
        List<Map<String, String>> workCalendar, boolean isContainsCurrentDate) {
        // 日期间隔为0天，直接返回当天日期
        if (workDayNum == 0) {
            // Zero returns the date unchanged even if it is a rest day; a null workDayNum fails on
            // unboxing here.
            return date;
        }
        // A new SimpleDateFormat is made per call because the class is not thread-safe and these
        // methods are static.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = f.format(date);
        Date workDate = null;
        int dayIndexInWorkCalendar = getDayIndexInWorkCalendar(date, workCalendar);
        // 不存在工作日历中，则直接返回加天天数
        if (dayIndexInWorkCalendar < 0) {
            // Outside the calendar the count falls back to plain days, with the date itself as day
            // one. Example: 3 forward returns date + 2, and 3 backward returns date - 2.
            return isBiggerDays ? SWCDateTimeUtils.addDay(date, workDayNum - 1) : SWCDateTimeUtils.addDay(date,
                1 - workDayNum);
        }
        List<String> workDayList = new ArrayList<>(workDayNum);
        Map<String, String> curMap = workCalendar.get(dayIndexInWorkCalendar);
        String curDateType = curMap.get(DATE_TYPE);
        String curTargetDate = curMap.get(WORK_DATE);
        // The start date counts only when requested and when it is a work day; the loop below
        // never counts it. Example: workDayNum 1 with the flag true returns the start itself. With
        // the flag false it returns the next work day in that direction.
        if(isContainsCurrentDate&&WORK_DAY.equals(curDateType)&&dateStr.equals(curTargetDate)){
            workDayList.add(curTargetDate);
        }

        // The walk begins at the start entry itself and moves the index one step after inspecting
        // each entry.
        while (workDayList.size() < workDayNum) {
            Map<String, String> map = workCalendar.get(dayIndexInWorkCalendar);
            String dateType = map.get(DATE_TYPE);
            String targetDate = map.get(WORK_DATE);
            if (WORK_DAY.equals(dateType) && ! dateStr.equals(targetDate)) {
                workDayList.add(targetDate);
            }
            dayIndexInWorkCalendar = isBiggerDays ? dayIndexInWorkCalendar + 1 : dayIndexInWorkCalendar - 1;
            // Leaving either end of the list stops the walk and leaves the index outside the list.
            if ((dayIndexInWorkCalendar >= workCalendar.size()) || (dayIndexInWorkCalendar < 0)) {
                break;
            }
        }
        // A list holding workDayNum days means the loop collected them all, so the last one
        // collected is the answer.
        if (workDayList.size() == workDayNum) {
            try {
                workDate = f.parse(workDayList.get(workDayNum - 1));
                return workDate;
            } catch (ParseException e) {
                // A stored date that fails to parse is logged, and the plain-day fallback is used
                // instead.
                logger.error("workCalendar date parse fail !", e);
                return isBiggerDays ? SWCDateTimeUtils.addDay(date, workDayNum - 1) : SWCDateTimeUtils.addDay(date,
                    1 - workDayNum);
            }
        }else{
            // After the walk leaves the list short of workDayNum days, the plain-day fallback is
            // used.
            if(workDayList.size()==1&&workDayNum == 1){
                try {
                    workDate = f.parse(workDayList.get(workDayNum - 1));
                    return workDate;
                } catch (ParseException e) {
                    logger.error("workCalendar date parse fail !", e);
                    return isBiggerDays ? SWCDateTimeUtils.addDay(date, workDayNum - 1) : SWCDateTimeUtils.addDay(date,
                        1 - workDayNum);
                }
            }else{
                return isBiggerDays ? SWCDateTimeUtils.addDay(date, workDayNum - 1) : SWCDateTimeUtils.addDay(date,
                    1 - workDayNum);
            }
        }

    }

    /**
     * 获取日期在工作日日历中对应的下标
     * 
     * @param date
     * @param workCalendar
     * @return 在工作日日历中对应的下标
     */
    public static int getDayIndexInWorkCalendar(Date date, List<Map<String, String>> workCalendar) {
        // A null or empty calendar gives -1, which sends getWorkDate to the plain-day fallback.
        if (workCalendar == null || workCalendar.isEmpty()) {
            return - 1;
        }
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = SDF.format(date);
        // The linear scan returns the first match, so a duplicated date resolves to its earliest
        // entry.
        for (int i = 0; i < workCalendar.size(); i++) {
            Map<String, String> map = workCalendar.get(i);
            String workDateStr = map.get(WORK_DATE);
            if (dateStr.equals(workDateStr)) {
                return i;
            }
        }
        return - 1;
    }

    private static List<Map<String, String>> load(Long wpId, String rangeStart, String rangeEnd) {
        List<Map<String, String>> workDataList;
            workDataList = new ArrayList<>(10);
        try {
            Date start = SWCDateTimeUtils.parseDate(rangeStart);
            Date end = SWCDateTimeUtils.parseDate(rangeEnd);

            Map<String, String> dateMap;
            // Keys are taken as date strings and values as day types; every entry becomes a
            // two-field map.
            dateMap = (Map) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSCalendarService", "getCalendarDataWithDay",
                    new Object[]{wpId, start, end});
            for (Map.Entry<String, String> entry : dateMap.entrySet()) {
                Map<String, String> dateTypeMap = Maps.newHashMapWithExpectedSize(2);
                dateTypeMap.put(WORK_DATE, entry.getKey());
                dateTypeMap.put(DATE_TYPE, entry.getValue());
                workDataList.add(dateTypeMap);
            }
            // Sorting by parsed date gives the chronological order that getWorkDate relies on when
            // stepping the index by ±1. A key that fails to parse aborts the sort with a
            // KDBizException.
            workDataList =
                workDataList.stream().sorted(Comparator.comparing(map -> {
                    try {
                        return SWCDateTimeUtils.parseDate(map.get(WORK_DATE));
                    } catch (ParseException e) {
                        logger.error(e);
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                    }
                })).collect(Collectors.toList());
            return workDataList;
        } catch (ParseException e) {
            // Only a bad range string reaches here, and it is rethrown as a KDBizException
            // carrying the full stack trace.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }

}
