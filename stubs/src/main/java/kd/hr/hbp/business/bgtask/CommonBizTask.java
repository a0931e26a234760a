/*
 * Stand-in for the HR platform's CommonBizTask: a business job run in the background for a
 * background task (HRBackgroundTaskHelper), which it knows by taskId. The background-task runner
 * (kd.bos.stub.BackgroundTasks) sets the id and calls execute with the request context and the
 * job's parameters.
 */
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class CommonBizTask {

    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
