/*
 * Part of the platform stand-in: the scheduler. Jobs (sch_job: number, name, taskclassname,
 * enable), their schedules (sch_schedule: number, job, status) and task runs (sch_task: job,
 * schedule, status) are rows of the store. run() starts the task class of an enabled job whose
 * schedule is on, as a new sch_task row, through AbstractTask.execute, and records how it ended.
 * It also is the ScheduleManager that switches jobs and schedules off.
 */
package kd.bos.stub;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class Scheduler implements ScheduleManager {

    /** Runs the task class of its job once and answers the id of the sch_task row of the run. */
    public static String run(String taskClassName, Map<String, Object> params) {
        DynamicObject[] jobs = Store.get().load("sch_job", null,
                new QFilter[] {new QFilter("taskclassname", "=", taskClassName)}, null, 0, 1);
        if (jobs.length == 0) {
            throw new IllegalStateException("no job runs " + taskClassName);
        }
        DynamicObject job = jobs[0];
        DynamicObject[] schedules = Store.get().load("sch_schedule", null,
                new QFilter[] {new QFilter("job", "=", job.getPkValue())}, null, 0, 1);
        if (!"1".equals(job.getString("enable")) || schedules.length == 0 || !"1".equals(schedules[0].getString("status"))) {
            throw new IllegalStateException("job " + job.getString("number") + " or its schedule is disabled");
        }
        DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType("sch_task"));
        task.set("job", job);
        task.set("schedule", schedules[0]);
        task.set("status", "RUNNING");
        task.set("starttime", new Date());
        Store.get().save(new DynamicObject[] {task});
        String taskId = String.valueOf(task.getPkValue());
        try {
            AbstractTask instance = (AbstractTask) Class.forName(taskClassName).newInstance();
            instance.setTaskId(taskId);
            instance.execute(RequestContext.get(), params);
            task.set("status", "COMPLETED");
        } catch (ReflectiveOperationException e) {
            task.set("status", "FAILED");
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            task.set("status", "FAILED");
            throw e;
        } finally {
            task.set("endtime", new Date());
            Store.get().save(new DynamicObject[] {task});
        }
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = Store.get().findById("sch_task", taskId);
        if (task == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setJobId(String.valueOf(task.get("job_id")));
        info.setScheduleId(String.valueOf(task.get("schedule_id")));
        info.setStatus(task.getString("status"));
        return info;
    }

    @Override
    public void disableJob(String jobId) {
        setAndSave("sch_job", jobId, "enable");
    }

    @Override
    public void disableSchedule(String scheduleId) {
        setAndSave("sch_schedule", scheduleId, "status");
    }

    private static void setAndSave(String entity, String id, String field) {
        DynamicObject row = Store.get().findById(entity, id);
        if (row == null) {
            throw new IllegalStateException(entity + " " + id + " does not exist");
        }
        row.set(field, "0");
        Store.get().save(new DynamicObject[] {row});
    }
}
