/*
 * Exposes the task-creation entry of ITaxApiTaskOpService by delegating to
 * TaxApiTaskServiceHelper.createTaskApiTask and wrapping the outcome in a map with success,
 * message and data keys.
 */
package kd.swc.hsas.business.cntax.apitask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.business.internal.spi.ITaxApiTaskOpService;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;

public class TaxApiTaskService implements ITaxApiTaskOpService {

    private static final Log LOGGER = LogFactory.getLog(TaxApiTaskServiceHelper.class);

    @Override
    public Map<String, Object> createTaskApiTask(TaxApiTaskTypeEnum taskTypeEnum, List<DynamicObject> bizData,
        Map<String, Object> param) {
        // The map starts with success false, so the early return below reports failure without
        // further changes.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.FALSE);
        Map<DynamicObject, List<DynamicObject>> tasks =
            TaxApiTaskServiceHelper.createTaskApiTask(taskTypeEnum, bizData, param);
        // A null map from the helper means no handler instance could be created for the type; an
        // empty map still counts as success and is returned under data.
        if (tasks == null) {
            LOGGER.error("no handler for taskType={}, className={}", taskTypeEnum.getCode());
            result.put("message", "task type [" + taskTypeEnum.getCode() + "] not support");
            return result;
        }
        result.put("data", tasks);
        result.put("success", Boolean.TRUE);
        return result;
    }

}
