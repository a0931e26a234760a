/*
 * Part of the platform stand-in: the work-calendar service of the HR common app (hrcs
 * IHRCSCalendarService), a host that is not rebuilt. The days of a work calendar are bd_workcalendar
 * rows (calendar: the calendar's id, workdate, datetype: "1" a work day, other codes rest days; the
 * field names are chosen here); getCalendarDataWithDay answers the days of the calendar from start
 * to end, both included, as "yyyy-MM-dd" to datetype, in no particular order.
 */
package kd.bos.stub.hrcs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalendarService {

    public Map<String, String> getCalendarDataWithDay(Long calendarId, Date start, Date end) {
        QFilter filter = new QFilter("calendar", "=", calendarId);
        filter.and("workdate", ">=", start);
        filter.and("workdate", "<=", end);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> days = new HashMap<>();
        for (DynamicObject day : new SWCDataServiceHelper("bd_workcalendar").queryOriginalArray("workdate,datetype",
                new QFilter[] {filter})) {
            days.put(format.format(day.getDate("workdate")), day.getString("datetype"));
        }
        return days;
    }
}
