/*
 * The start: does the host's part for one scheduled task. It loads a seed file into the stand-in
 * store (and the embedded database), has the scheduler stand-in run the task class named on the
 * command line through AbstractTask.execute, and prints the rows the run added, changed or removed.
 *
 * Usage: TaskStart <task class> <seed file>
 */
package kd.swc.hsas.example;

import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.stub.Scheduler;
import kd.bos.stub.Sql;
import kd.bos.stub.Store;

public final class TaskStart {

    private TaskStart() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: TaskStart <task class> <seed file>");
            System.exit(2);
        }
        Map<String, Object> params = Seed.load(args[1]);
        Map<String, Map<Object, String>> storeBefore = Store.get().snapshot();
        Map<String, Map<Object, String>> sqlBefore = Sql.snapshot();
        String taskId = Scheduler.run(args[0], params);
        System.out.println("task " + args[0] + " ran as sch_task " + taskId);
        printChanges("entity", storeBefore, Store.get().snapshot());
        printChanges("table", sqlBefore, Sql.snapshot());
    }

    private static void printChanges(String kind, Map<String, Map<Object, String>> before, Map<String, Map<Object, String>> after) {
        TreeSet<String> names = new TreeSet<>(before.keySet());
        names.addAll(after.keySet());
        for (String name : names) {
            Map<Object, String> old = before.getOrDefault(name, Collections.emptyMap());
            Map<Object, String> now = after.getOrDefault(name, Collections.emptyMap());
            for (Map.Entry<Object, String> row : now.entrySet()) {
                String was = old.get(row.getKey());
                if (was == null) {
                    System.out.println("+ " + kind + " " + name + " " + row.getValue());
                } else if (!was.equals(row.getValue())) {
                    System.out.println("~ " + kind + " " + name + " " + was + "\n    -> " + row.getValue());
                }
            }
            for (Map.Entry<Object, String> row : old.entrySet()) {
                if (!now.containsKey(row.getKey())) {
                    System.out.println("- " + kind + " " + name + " " + row.getValue());
                }
            }
        }
    }
}
