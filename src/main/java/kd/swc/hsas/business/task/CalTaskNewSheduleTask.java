/*
 * The scheduled job of a calc-task creation plan (hsas_caltasknewtpl, a versioned record naming a
 * payroll group, a payroll scene and an org). The scheduler starts it with the plan id under
 * swcBizObjId; CalTaskNewTplHelper runs it at once with IS_SWC_JOB_REALTIME "true". A run takes
 * the plan version in effect today, the period of the scene's period type that holds today, and
 * the group, scene and calc-rule versions valid in that period, and saves one new calc task
 * (hsas_calpayrolltask) for them. A plan creates one task per period: a second run in the same
 * period creates nothing. Every run writes one creation log row (hsas_caltasknewlog) with the
 * task it created or the reason it created none.
 */
package kd.swc.hsas.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算任务调度方案的调度作业：按方案创建核算任务
 */
public class CalTaskNewSheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalTaskNewSheduleTask.class);

    private static final String PROJECT = "swc-hsas-business";

    /**
     * tasktype "2" is the historical-data import task; "1" is chosen for a normal task. The
     * import guide creates tasks with tasknewmethod "2"; "1" is chosen for creation by plan.
     */
    private static final String TASK_TYPE_NORMAL = "1";

    private static final String NEW_METHOD_PLAN = "1";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Object bizObjId = params.get("swcBizObjId");
        if (bizObjId == null) {
            throw new KDBizException(ResManager.loadKDString("调度作业未指定核算任务调度方案。", "CalTaskNewSheduleTask_0",
                    PROJECT, new Object[0]));
        }
        executeBiz(requestContext, params, Long.parseLong(String.valueOf(bizObjId)));
    }

    /**
     * 按调度方案创建核算任务，并记录创建日志
     */
    public void executeBiz(RequestContext requestContext, Map<String, Object> params, long bizObjId) {
        boolean isRealtime = "true".equals(String.valueOf(params.get("IS_SWC_JOB_REALTIME")));
        DynamicObject log = new SWCDataServiceHelper("hsas_caltasknewlog").generateEmptyDynamicObject();
        log.set("tasknewtpl", bizObjId);
        log.set("isrealtime", isRealtime);
        log.set("creator", requestContext.getCurrUserId());
        log.set("createtime", new Date());
        try {
            DynamicObject task = createCalTask(bizObjId, log);
            log.set("caltask", task.getLong("id"));
            log.set("result", "1");
            log.set("message", ResManager.loadKDString("已创建核算任务：{0}。", "CalTaskNewSheduleTask_1", PROJECT,
                    new Object[] {task.getString("name")}));
        } catch (KDBizException e) {
            logger.info("CalTaskNewSheduleTask: plan {} created no task: {}", bizObjId, e.getMessage());
            log.set("result", "0");
            log.set("message", e.getMessage());
        }
        new SWCDataServiceHelper("hsas_caltasknewlog").saveOne(log);
    }

    private DynamicObject createCalTask(long planId, DynamicObject log) {
        Date today = SWCDateTimeUtils.getTodayDateWithoutTime();
        // The record (its current row) says whether the plan is enabled; the version in effect
        // today holds what the task is built from.
        SWCDataServiceHelper planHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        DynamicObject record = planHelper.queryOriginalOne("id,enable", planId);
        QFilter planFilter = new QFilter("boid", "=", planId);
        planFilter.and("datastatus", "=", "1");
        planFilter.and("bsed", "<=", new Date());
        planFilter.and(new QFilter("bsled", ">=", today).or(QFilter.isNull("bsled")));
        BaseDataHisHelper.addHisVerFilter(planFilter);
        DynamicObject plan = planHelper.queryOne("id,org.id,payrollgroup.id,payrollgroup.name,payrollscene.id,"
                + "payrollscene.name,payrollscene.periodtype.id,payrollscene.periodtype.name", new QFilter[] {planFilter});
        if (record == null || !"1".equals(record.getString("enable")) || plan == null) {
            throw new KDBizException(ResManager.loadKDString("核算任务调度方案不存在、已禁用或今天未生效。",
                    "CalTaskNewSheduleTask_2", PROJECT, new Object[0]));
        }
        log.set("tasknewtplhis", plan.getLong("id"));

        QFilter periodFilter = new QFilter("periodtypeid", "=", plan.getLong("payrollscene.periodtype.id"));
        periodFilter.and("startdate", "<=", today);
        periodFilter.and("enddate", ">=", today);
        periodFilter.and("status", "=", "C");
        periodFilter.and("enable", "=", "1");
        DynamicObject period = new SWCDataServiceHelper("hsbs_calperiod").queryOriginalOne(
                "id,name,periodtypeid,startdate,enddate,perioddate,paydate,ratedate,periodcalfrequency.id",
                new QFilter[] {periodFilter});
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("期间类型“{0}”没有包含今天的期间。", "CalTaskNewSheduleTask_3",
                    PROJECT, new Object[] {plan.getString("payrollscene.periodtype.name")}));
        }

        long groupId = plan.getLong("payrollgroup.id");
        long sceneId = plan.getLong("payrollscene.id");
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter sameFilter = new QFilter("payrollgroup.id", "=", groupId);
        sameFilter.and("payrollscene.id", "=", sceneId);
        sameFilter.and("period.id", "=", period.getLong("id"));
        sameFilter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        int calCount = taskHelper.count(new QFilter[] {sameFilter});
        if (taskHelper.isExists(new QFilter[] {sameFilter, new QFilter("tasknewtpl.id", "=", planId)})) {
            throw new KDBizException(ResManager.loadKDString("本方案已创建期间“{0}”的核算任务。", "CalTaskNewSheduleTask_4",
                    PROJECT, new Object[] {period.getString("name")}));
        }

        DynamicObject groupV = getVersion("hsas_payrollgrp", groupId, period, "id,country.id");
        DynamicObject sceneV = getVersion("hsas_payrollscene", sceneId, period, "id,calrule.id,aftercal");
        DynamicObject calRuleV = getVersion("hsas_calrule", sceneV.getLong("calrule.id"), period, "id");

        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        calCount++;
        task.set("calcount", calCount);
        task.set("name", String.format("%s-%s-%s-%s-%s", plan.getString("payrollgroup.name"),
                plan.getString("payrollscene.name"), plan.getString("payrollscene.periodtype.name"),
                period.getString("name"), calCount));
        task.set("org", plan.getLong("org.id"));
        task.set("payrollgroup", groupId);
        task.set("payrollgroupv", groupV.getLong("id"));
        task.set("country", groupV.getLong("country.id"));
        task.set("payrollscene", sceneId);
        task.set("payrollscenev", sceneV.getLong("id"));
        task.set("aftercal", sceneV.getString("aftercal"));
        task.set("calrule", sceneV.getLong("calrule.id"));
        task.set("calrulev", calRuleV.getLong("id"));
        task.set("period", period.getLong("id"));
        task.set("periodtype", period.getLong("periodtypeid"));
        task.set("calfrequency", period.getLong("periodcalfrequency.id"));
        task.set("startdate", period.getDate("startdate"));
        task.set("enddate", period.getDate("enddate"));
        task.set("paydate", period.getDate("paydate"));
        task.set("exratedate", period.getDate("ratedate"));
        Date payrollDate = period.getDate("perioddate");
        if (payrollDate != null) {
            task.set("payrolldate", payrollDate);
            task.set("payrollyear", SWCDateTimeUtils.getYear(payrollDate));
            task.set("payrollmonth", SWCDateTimeUtils.getMonth(payrollDate));
        }
        task.set("calpersoncount", 0);
        task.set("tasktype", TASK_TYPE_NORMAL);
        task.set("taskstatus", CalPayrollTaskStateEnum.UNCAL.getCode());
        task.set("tasknewtpl", planId);
        task.set("tasknewtplhis", plan.getLong("id"));
        task.set("tasknewmethod", NEW_METHOD_PLAN);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        task.set("status", "A");
        task.set("enable", "1");
        task.set("number", CodeRuleHelper.getNumber(task, plan.getLong("org.id")));
        taskHelper.saveOne(task);
        return task;
    }

    /**
     * The version of a record valid in the period (the latest one starting in it when several
     * are); without one no task can be built.
     */
    private DynamicObject getVersion(String entity, long boid, DynamicObject period, String fields) {
        QFilter filter = new QFilter("boid", "=", boid);
        filter.and("bsed", "<=", period.getDate("enddate"));
        filter.and(new QFilter("bsled", ">=", period.getDate("startdate")).or(QFilter.isNull("bsled")));
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(filter);
        DynamicObjectCollection versions = new SWCDataServiceHelper(entity).queryOriginalCollection(fields,
                new QFilter[] {filter}, "bsed desc");
        if (versions.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("“{0}”在期间“{1}”内没有有效版本。", "CalTaskNewSheduleTask_5",
                    PROJECT, new Object[] {entity, period.getString("name")}));
        }
        return versions.get(0);
    }
}
