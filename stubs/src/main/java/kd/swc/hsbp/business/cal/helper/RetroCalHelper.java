/*
 * Stand-in for the payroll base module's RetroCalHelper: removes the retro-calculation records of
 * calculation persons of a task when the persons are deleted. Those records are kept as
 * hsas_retrocalperson rows (caltask, calperson); the entity and its fields are chosen, no caller
 * reveals them.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class RetroCalHelper {

    public static void deleteRetroCalPerson(Long taskId, List<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("hsas_retrocalperson",
                new QFilter[] {new QFilter("caltask", "=", taskId), new QFilter("calperson", "in", calPersonIds)});
    }
}
