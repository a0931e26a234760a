/*
 * Stand-in for the HR platform's HRBackgroundTaskHelper: background tasks shown to the user. A
 * task is a row of the store entity "hbp_bgtask" (task key, name, page id, custom data as JSON,
 * progress and its last message, status); feedbackProgress writes the progress onto it and merges
 * the custom data given into the task's; endTask sets its status (as given: "success", "fail");
 * getTaskResult answers its custom data.
 */
package kd.hr.hbp.business.bgtask;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Store;

public class HRBackgroundTaskHelper {

    private static final String ENTITY = "hbp_bgtask";
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public String createBaskgroundTask(String taskKey, String name, boolean showProgress, String pageId,
                                       Map<String, Object> customData) {
        DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        task.set("taskkey", taskKey);
        task.set("name", name);
        task.set("pageid", pageId);
        task.set("customdata", JSON.toJSONString(customData));
        task.set("progress", 0);
        Store.get().save(new DynamicObject[] {task});
        return String.valueOf(task.getPkValue());
    }

    public void feedbackProgress(String taskId, int progress, String message, Map<String, Object> customData) {
        DynamicObject task = Store.get().findById(ENTITY, taskId);
        if (task == null) {
            return;
        }
        task.set("progress", progress);
        task.set("message", message);
        if (customData != null) {
            Map<String, Object> data = customData(task);
            data.putAll(customData);
            task.set("customdata", JSON.toJSONString(data));
        }
        Store.get().save(new DynamicObject[] {task});
    }

    public void endTask(String taskId, String status) {
        DynamicObject task = Store.get().findById(ENTITY, taskId);
        if (task == null) {
            return;
        }
        task.set("status", status);
        Store.get().save(new DynamicObject[] {task});
    }

    /** The task's result so far, or null for an unknown task. */
    public TaskResult getTaskResult(String taskId) {
        DynamicObject task = Store.get().findById(ENTITY, taskId);
        return task == null ? null : new TaskResult(customData(task));
    }

    private static Map<String, Object> customData(DynamicObject task) {
        String json = task.getString("customdata");
        Map<String, Object> data = new HashMap<>();
        if (json != null && !json.isEmpty()) {
            data.putAll(JSON.parseObject(json));
        }
        return data;
    }
}
