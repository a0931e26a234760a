/*
 * Part of the platform stand-in: the runner of background jobs (CommonBizTask). run() makes the
 * job's background task (an hbp_bgtask row, HRBackgroundTaskHelper), creates the job class by
 * name, gives it the task id and runs it in the calling thread with the current request context,
 * as the platform's runner would; it answers the task id.
 */
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

public final class BackgroundTasks {

    private BackgroundTasks() {
    }

    public static String run(String className, Map<String, Object> params) {
        String taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(className, className, true, null,
                new HashMap<>());
        run(taskId, className, params);
        return taskId;
    }

    /** Runs the job for an existing background task. */
    public static void run(String taskId, String className, Map<String, Object> params) {
        CommonBizTask task;
        try {
            task = (CommonBizTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no background job " + className, e);
        }
        task.setTaskId(taskId);
        task.execute(RequestContext.get(), params);
    }
}
