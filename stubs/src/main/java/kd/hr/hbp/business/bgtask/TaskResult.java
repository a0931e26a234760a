/*
 * Stand-in for the HR platform's TaskResult: what a background task shows of its run so far, its
 * custom data (as fed back by the task, and set by whoever cancels it: "cancelled").
 */
package kd.hr.hbp.business.bgtask;

import java.util.Map;

public class TaskResult {

    private final Map<String, Object> customData;

    public TaskResult(Map<String, Object> customData) {
        this.customData = customData;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
