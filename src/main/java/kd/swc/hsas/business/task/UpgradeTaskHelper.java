/*
 * Ends a one-off upgrade task: the job and the schedule of the running task are switched off, so
 * the scheduler does not start it again.
 */
package kd.swc.hsas.business.task;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class UpgradeTaskHelper {

    public static void disableTask(String taskId) {
        ScheduleManager serviceManager = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        serviceManager.disableJob(taskInfo.getJobId());
        serviceManager.disableSchedule(taskInfo.getScheduleId());
    }
}
