/*
 * Stand-in for the platform's AbstractTask: a scheduled task class. The scheduler stand-in
 * (kd.bos.stub.Scheduler) sets the running task's id and calls execute with its parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public boolean isSupportReSchedule() {
        return false;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
