/*
 * Stand-in for the payroll base module's CalPersonHelper: locks on a calculation task's person
 * list, the app cache keys of its progress entries, and the task mutex mode. A list lock is the
 * task's operation mutex (PayrollTaskHelper on hsas_calpayrolltask) for the lock's operation;
 * when another operation holds the task, the answer is the message naming both. The mutex mode is
 * the system parameter SWC_HSAS_CALTASK_MUTEX_TYPE (bos_customparam; the name is chosen): "userTask"
 * (a mutex per task and user) or, when unset, "task".
 */
package kd.swc.hsbp.business.calperson;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public class CalPersonHelper {

    private static final String MUTEX_TYPE_PARAM = "SWC_HSAS_CALTASK_MUTEX_TYPE";

    /** Locks the task's list for the lock's operation: null when taken, else why not. */
    public static String tryLock(Long calTaskId, CalPersonLockEnum lock) {
        CalPersonOperationEnum operation = lock.getOperation();
        CalPayRollTaskMutex held = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId),
                operation.getOperationKey());
        if (held == null) {
            return null;
        }
        return ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。", "CalPersonHelper_0", "swc-hsbp-business",
                held.getCalPersonOperationEnum().getOperationName(), operation.getOperationName());
    }

    public static void releaseLock(Long calTaskId, String operationKey) {
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), operationKey);
    }

    public static String getRefreshPersonProgresKey(Long calTaskId) {
        return "refreshperson_" + calTaskId;
    }

    public static String getDelPersonProgresKey(Long calTaskId) {
        return "delperson_" + calTaskId;
    }

    public static String getCalTaskMutexType() {
        CustomParam param = new CustomParam();
        param.getSearchKeySet().add(MUTEX_TYPE_PARAM);
        String type = SystemParamServiceHelper.loadCustomParameterFromCache(param).get(MUTEX_TYPE_PARAM);
        return type == null || type.isEmpty() ? "task" : type;
    }
}
