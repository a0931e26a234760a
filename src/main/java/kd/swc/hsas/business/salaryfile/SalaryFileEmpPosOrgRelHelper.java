/*
 * Provides a date helper and a lookup that groups the assignment ids of salary-file rows under
 * each file's boid. getDateDay cuts a date down to midnight in the system time zone, and
 * getMaxDate hands back the platform's maximum date. getMainWorkRoleBySalaryFileIds runs one query
 * against hsas_salaryfile, filtered by boid and data status, and folds the rows into a map.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

public class SalaryFileEmpPosOrgRelHelper {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileEmpPosOrgRelHelper.class);

    /**
     * 获取不带时间的年月日
     */
    public static Date getDateDay(Date date) {
        if (date == null) {
            return null;
        }
        // The calendar uses the system time zone rather than the JVM default, so the day boundary
        // follows the platform setting; null input already returned null above.
        Calendar c = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getMaxDate() {
        return HRDateTimeUtils.getSysMaxDate();
    }

    public static Map<Long, Set<Long>> getMainWorkRoleBySalaryFileIds(List<Long> salaryFileBoIds) {
        SWCDataServiceHelper empPosOrgOrm = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter boidFilter = new QFilter("boid", "in", salaryFileBoIds);
        // 有效状态
        List<String> datastatus = SWCHisBaseConstants.getValidStatus();
        // Status "-3" is accepted on top of the statuses that getValidStatus reports as valid.
        datastatus.add("-3");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", datastatus);

        DynamicObject[] returnDys =
            empPosOrgOrm.query("id,assignment,boid",
                new QFilter[] {boidFilter, dataStatusFilter});
        // When no rows match, the method returns an immutable empty map, so callers must not add
        // to it.
        if (returnDys == null || returnDys.length == 0) {
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject row : returnDys) {
            long boid = row.getLong("boid");
            // Rows sharing a boid collect into one set and repeated assignment ids collapse: rows
            // (boid 5, assignment 7) and (boid 5, assignment 7) give {5=[7]}.
            Set<Long> idSet = result.computeIfAbsent(boid, k -> new HashSet<>(16));
            idSet.add(row.getLong("assignment.id"));
        }
        return result;
    }

}
