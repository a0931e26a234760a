/*
 * Stand-in for the platform's ScheduleServiceHelper: reads task runs (sch_task) from the store.
 */
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.stub.Scheduler;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        return Scheduler.queryTask(taskId);
    }
}
