/*
 * Works on calc-task creation schedule plans stored in hsas_caltasknewtpl. It loads a plan by id
 * and runs CalTaskNewSheduleTask for it at once with a realtime flag. It can also read a plan's
 * version fields.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.task.CalTaskNewSheduleTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 核算任务调度方案表插件辅助类
 */
public class CalTaskNewTplHelper {

    /**
     * Private constructor; only the static methods are used.
     */
    private CalTaskNewTplHelper() {

    }

    /**
     * 手动执行调度任务
     */
    public static void manaulExcuteSch(IFormView view, Object tplId) {
        // tplId must be a Long, or the cast throws ClassCastException. If no plan is found, the
        // method returns without running anything or showing a message.
        DynamicObject tplDy = CalTaskNewTplHelper.getTpl((Long) tplId);
        if (tplDy == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        // These params mark the run as realtime and pass the plan id that executeBiz receives.
        params.put("IS_SWC_JOB_REALTIME", "true");
        params.put("swcBizObjId", tplDy.getLong("id"));
        CalTaskNewSheduleTask calTaskNewSheduleTask = new CalTaskNewSheduleTask();
        calTaskNewSheduleTask.executeBiz(RequestContext.get(), params, tplDy.getLong("id"));
        // The message tells the user to check the task creation log later for the run's results.
        view.showMessage(ResManager.loadKDString("调度作业已执行，请稍后查看核算任务创建日志。", "CalTaskNewTplHelper_5",
                "swc-hsas-business", new Object[]{}));
    }

    /**
     * 根据id获取调度方案版本
     */
    public static DynamicObject getTpl(Long tplId) {
        SWCDataServiceHelper tplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        String props = "boid, schedule, number, sourcevid, schconfig, schconfig.schedule";
        // Loads only the listed fields of the plan row by its id.
        return tplHelper.queryOne(props, tplId);
    }

    /**
     * 根据id查询生效日期不晚于当前日期且数据状态为"1"的版本数据
     */
    public static DynamicObject getTplV(Long tplId) {
        SWCDataServiceHelper tplHisHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        // Matches the row only if it is already effective, with bsed on or before now, and has
        // datastatus "1".
        QFilter qFilter = new QFilter("id","=",tplId);
        qFilter.and(new QFilter("bsed", "<=", new Date()));
        qFilter.and(new QFilter("datastatus","=","1"));
        String props = "boid";
        return tplHisHelper.queryOne(props, qFilter.toArray());
    }

    /**
     * 获取调度方案的来源版本id
     */
    public static long getVid(Object tplId) {
        // There is no null check here, unlike manaulExcuteSch, so a missing plan makes getLong
        // throw NullPointerException.
        DynamicObject tplDy = CalTaskNewTplHelper.getTpl((Long) tplId);
        return tplDy.getLong("sourcevid");
    }

}
