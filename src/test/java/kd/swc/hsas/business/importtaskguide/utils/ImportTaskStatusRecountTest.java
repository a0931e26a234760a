/*
 * Checks ImportTaskUtils.updateImportTaskStatus, which sets an import task's count from its own
 * temporary rows and its status from their datastatus. If every row is at "5" the status becomes
 * "2", a mix keeps the status, and no rows give "0" with a count of 0.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** An import task's status and row count follow its temporary rows. */
class ImportTaskStatusRecountTest extends StandInTest {

    private static final long TASK = 3000001001L;

    /**
     * Each call seeds the task with status "1" and count 9, so any change to them comes from the
     * recount; rows is the JSON body of the temporary row array.
     */
    private DynamicObject recount(String rows) {
        seed("{'store':{'hsas_importtask':[{'id':3000001001,'taskstatus':'1','count':9}],"
                + "'hsas_temporarydata':[" + rows + "]}}");
        ImportTaskUtils.updateImportTaskStatus(TASK);
        return new SWCDataServiceHelper("hsas_importtask").queryOne(TASK);
    }

    @Test
    void allWrittenRowsMakeTheTaskWritten() {
        // The third row belongs to another import task and is left out of the count.
        DynamicObject task = recount("{'id':3000001011,'importtask':3000001001,'datastatus':'5'},"
                + "{'id':3000001012,'importtask':3000001001,'datastatus':'5'},"
                + "{'id':3000001013,'importtask':3000002001,'datastatus':'1'}");
        assertEquals("2", task.getString("taskstatus"));
        assertEquals(2, task.getInt("count"));
    }

    @Test
    void partlyWrittenRowsKeepTheStatus() {
        DynamicObject task = recount("{'id':3000001011,'importtask':3000001001,'datastatus':'5'},"
                + "{'id':3000001012,'importtask':3000001001,'datastatus':'1'}");
        assertEquals("1", task.getString("taskstatus"));
        assertEquals(2, task.getInt("count"));
    }

    @Test
    void noRowsResetTheTask() {
        // The only row belongs to another task, so this task has none of its own.
        DynamicObject task = recount("{'id':3000001013,'importtask':3000002001,'datastatus':'5'}");
        assertEquals("0", task.getString("taskstatus"));
        assertEquals(0, task.getInt("count"));
    }
}
