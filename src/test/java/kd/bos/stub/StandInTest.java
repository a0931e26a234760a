/*
 * Base of the tests: each test starts on an empty store and an empty database, in the default
 * context, and can seed them (kd.swc.hsas.example.Seed) and run a scheduled task as the platform's
 * scheduler would.
 */
package kd.bos.stub;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.swc.hsas.example.Seed;

public abstract class StandInTest {

    @BeforeEach
    void emptyDatabase() {
        Store.get().clear();
        Sql.reset();
        RequestContext.set(new RequestContext());
    }

    protected static Map<String, Object> seed(String json) {
        return Seed.loadJson(json.replace('\'', '"'));
    }

    /** Seeds an enabled job for the task class with a schedule that is on (ids 9001, 9002). */
    protected static void seedJob(Class<?> taskClass, String scheduleNumber) {
        seed("{'store':{'sch_job':[{'id':9001,'taskclassname':'" + taskClass.getName() + "','enable':'1'}],"
                + "'sch_schedule':[{'id':9002,'number':'" + scheduleNumber + "','job':9001,'status':'1'}]}}");
    }

    protected static String run(Class<?> taskClass, Map<String, Object> params) {
        return Scheduler.run(taskClass.getName(), params);
    }

    protected static String scheduleStatus() {
        return Store.get().findById("sch_schedule", 9002L).getString("status");
    }

    protected static String jobEnable() {
        return Store.get().findById("sch_job", 9001L).getString("enable");
    }
}
