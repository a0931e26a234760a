/*
 * Provides static helpers for the payroll calculation task entity "hsas_calpayrolltask". They read
 * task rows through SWCDataServiceHelper and turn them into string maps or list-open parameters
 * for the calculation person list. They also keep per-prefix serial counters in
 * "hsas_serialnumber", check operation mutexes, and hand task status refreshes to an
 * eventual-consistency transaction. The keys that getTaskInfo writes are the keys that
 * addCalPersonCustomParam reads, so the usual order is: fetch the map, build the
 * ListShowParameter, then copy the map into it. getSerialIndex and saveSerialNumber are a
 * read-then-write pair on the same counter row, and no state is shared between calls apart from
 * the logger.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.calpayrolltask.entity.CalTaskUpdateStatusParam;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 核算任务helper
 */
public class CalPayrollTaskHelper {
    private static final Log LOGGER = LogFactory.getLog(CalPayrollTaskHelper.class);

    /**
     * 根据ID查询核算任务信息
     */
    public static DynamicObject queryTaskInfoById(Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The fixed column list also reaches through the payroll group version to its currency, so
        // callers get the amount precision and currency name on the same row; whatever queryOne
        // yields for an unknown id is passed back unchanged.
        String selPros = "id,number,taskstatus, name, startdate, enddate, ishandleproration,taxitemschemev,country,org,calrulev,paysubjectv,calversionno,tasktype,payrollgroupv.currency.amtprecision,islimitadd,payrollgroupv.currency.name";
        return helper.queryOne(selPros, id);
    }

    /**
     * 根据ID和需查询列信息查询核算任务原始数据
     */
    public static DynamicObject queryOriginalTaskInfoById(String selectProp, Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The caller chooses the columns, so only the fields named in selectProp can be read from
        // the result.
        return helper.queryOriginalOne(selectProp, id);
    }

    /**
     * 构建核算任务核算人员列表的打开参数
     *
     * @param parentPageId 父页面ID
     * @param calTaskId 核算任务id
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, long calTaskId) {
        ListShowParameter showParameter = new ListShowParameter();
        // The page id joins the parent page id, "bill" and the task id, so each parent/task pair
        // gets its own id: parent "p1" and task 100 give "p1bill100".
        showParameter.setPageId(parentPageId + "bill" + calTaskId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill form is the person entity "hsas_calperson", while the list form set below is
        // "hsas_calpersonlist".
        showParameter.setBillFormId("hsas_calperson");
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        showParameter.setFormId("hsas_calpersonlist");
        return showParameter;
    }

    /**
     * 初始化参数
     *
     * @param calTaskId 核算任务id
     * @param taskInfo  核算任务信息
     * @param showParameter 列表打开参数
     */
    public static void addCalPersonCustomParam(long calTaskId, Map<String, String> taskInfo,
        ListShowParameter showParameter) {
        // The form id is set again here so that a parameter not built by getCalTableListForm still
        // opens the person list.
        showParameter.setFormId("hsas_calpersonlist");
        // Each value is looked up by the key getTaskInfo writes; some keys are renamed on the way
        // (orgId becomes org, calPeriodVId becomes calPeriodId, calCount becomes calTimes), and a
        // key missing from the map yields a null custom param.
        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
        showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));
        showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
        showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
        showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
        showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
        showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        showParameter.setCustomParam("countryId", taskInfo.get("countryId"));
        // These flags are fixed regardless of the task: the list opens read-only and split into
        // pages, with "not cover" shown.
        showParameter.setCustomParam("isEdit", Boolean.FALSE);
        showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
        showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);
        /** 用这个控制人员核算编辑参数 **/
        showParameter.setCustomParam("notShowColumns", null);
        showParameter.setCustomParam("editColumns", null);
        showParameter.setCustomParam("isShowSalaryItem", Boolean.FALSE);
    }

    /**
     * 查询核算任务信息
     * @param taskId 核算任务id
     */
    public static Map<String, String> getTaskInfo(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        Map<String, String> map = new HashMap<>(16);
        // One query fetches the org, rule, group, scene, period and list-view ids together with
        // the task's own fields; every value is read back as a string.
        DynamicObject dy = helper.queryOne(
            "org.id,number,name,startdate,enddate,calcount,calrule.id,calrulev.id,org.name,taskstatus,country.id,"
                + "payrollgroup.id,payrolldate,payrollgroupv.id,tasktype,payrollscenev.id,period.id,callistviewv.id,ishandleproration,isenableretro",
            taskId);
        // A missing task returns null rather than an empty map, so callers must check for null
        // before using the result.
        if (null == dy) {
            return null;
        }
        String orgStr = dy.getString("org.id");
        String name = dy.getString("name");
        String startDate = dy.getString("startdate");
        String endDate = dy.getString("enddate");
        String calCount = dy.getString("calcount");
        String calRuleId = dy.getString("calrule.id");
        String calRuleVId = dy.getString("calrulev.id");
        String orgName = dy.getString("org.name");
        String taskstatus = dy.getString("taskstatus");
        String calListViewVid = dy.getString("callistviewv.id");
        // Unlike the other entries, the country id goes through getLong and String.valueOf, so the
        // map always holds a numeric string for it and never null.
        long countryId = dy.getLong("country.id");
        String calTaskType = dy.getString("tasktype");
        String payRollSceneId = dy.getString("payrollscenev.id");
        String calPeriodId = dy.getString("period.id");
        String isHandleProration = dy.getString("ishandleproration");
        String isEnableRetro = dy.getString("isenableretro");
        map.put("payrolltaskdatanumber", dy.getString("number"));
        map.put("orgId", orgStr);
        map.put("name", name);
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("calCount", calCount);
        map.put("calRuleId", calRuleId);
        map.put("calRuleVId", calRuleVId);
        map.put("orgName", orgName);
        map.put("taskstatus", taskstatus);
        map.put("countryId", String.valueOf(countryId));
        map.put("payrollgroup", dy.getString("payrollgroup.id"));
        map.put("payrollgroupv", dy.getString("payrollgroupv.id"));
        map.put("payrolldate", dy.getString("payrolldate"));
        map.put("calTaskType", calTaskType);
        // The scene and period ids come from the version-level references (payrollscenev, period)
        // and are stored under the "VId" keys that addCalPersonCustomParam expects.
        map.put("payRollSceneVId", payRollSceneId);
        map.put("calPeriodVId", calPeriodId);
        map.put("calListViewVid", calListViewVid);
        map.put("isHandleProration", isHandleProration);
        map.put("isEnableRetro", isEnableRetro);
        return map;
    }

    /**
     * 取核算任务的状态、核算人数和任务类型
     * @param pkId 核算任务id
     */
    public static Map<String, Object> getStatusMap(Long pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter qFilter = new QFilter("id", "=", pkId);
        String selectProps = "id, taskstatus, calpersoncount,tasktype";
        // The id is matched through a QFilter, and the map exposes the task type under the
        // camel-case key "taskType", not the column name "tasktype".
        DynamicObject calPayrollTask = serviceHelper.queryOne(selectProps, new QFilter[] {qFilter});
        Map<String, Object> map = new HashMap<>(4);
        if (null == calPayrollTask) {
            return map;
        }
        map.put("taskstatus", calPayrollTask.getString("taskstatus"));
        map.put("calpersoncount", calPayrollTask.getInt("calpersoncount"));
        map.put("taskType", calPayrollTask.getString("tasktype"));
        return map;
    }

    /**
     * @param formPlugin
     * @param calTaskId
     * 打开核算人员列表
     */
    public static void openCalPersonListView(AbstractFormPlugin formPlugin, Long calTaskId) {
        // 打开人员列表
        ListShowParameter listShowParameter =
            CalPayrollTaskHelper.getCalTableListForm(formPlugin.getView().getPageId(), calTaskId);
        if (listShowParameter == null) {
            String errorTips =
                    ResManager.loadKDString("数据已不存在。", "CalPayrollTaskHelper_0", "swc-hsas-business", new Object[0]);
                formPlugin.getView().showErrorNotification(errorTips);
            return;
        }
        // setPageDrawer is applied to the parameter before showForm, so whatever it changes is
        // already in place when the list opens.
        CalStepHelper.setPageDrawer(formPlugin.getView(), listShowParameter);
        formPlugin.getView().showForm(listShowParameter);
    }

    /**
     * 生成核算任务编号原编号后推的流水号
     */
    public static int getSerialIndex(String number) {
        int serialIndex = 0;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
        // 由核算任务编号获得核算任务流水号
        QFilter filter = new QFilter("prefixserial", "=", number);
        filter.and(new QFilter("entityid", "=", "hsas_calpayrolltask"));
        DynamicObject dy = helper.queryOne("serialnumber", new QFilter[] {filter});
        // With no saved row the first serial is 1; otherwise it is the stored value plus one, so a
        // stored 7 gives 8. Nothing is written here: the value only persists once saveSerialNumber
        // is called with it.
        if (null == dy) {
            serialIndex = 1;
        } else {
            serialIndex = dy.getInt("serialnumber") + 1;
        }
        return serialIndex;
    }

    /**
     * 保存编号前缀对应的流水号
     * @param serialIndex 流水号
     * @param numberPrefix 原单据编号
     * @param entityName 保存单据的实体名称
     */
    public static void saveSerialNumber(Integer serialIndex, String numberPrefix, String entityName) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
        // 由核算任务编号获得核算任务流水号
        QFilter filter = new QFilter("entityid", "=", entityName);
        filter.and(new QFilter("prefixserial", "=", numberPrefix));
        // This works as an upsert on (entityid, prefixserial): a missing row is created with all
        // three fields, and an existing row only has serialnumber overwritten with the given
        // value, without comparing it to the stored one.
        DynamicObject dyObj = helper.queryOne("serialnumber", new QFilter[] {filter});
        if (null == dyObj) {
            dyObj = helper.generateEmptyDynamicObject();
            dyObj.set("prefixserial", numberPrefix);
            dyObj.set("entityid", entityName);
            dyObj.set("serialnumber", serialIndex);
            helper.saveOne(dyObj);
        } else {
            dyObj.set("serialnumber", serialIndex);
            helper.saveOne(dyObj);
        }
    }

    /**
     * 判断核算任务单据否存在列表操作，又存在新建核算任务操作，有提示并修改原单据的校验状态
     * 
     * @param calPayRollTask
     * @param calPersonOperationEnum
     */
    public static String checkCalPayRollTaskIsMutex(CalPayRollTask calPayRollTask,
        CalPersonOperationEnum calPersonOperationEnum) {
        // The distributed lock is per task id, so concurrent mutex checks on the same task run one
        // at a time.
        String lockKey = "calPayRolTaskMutexLock_" + calPayRollTask.getCalPayRollTaskId();
        String msg = null;
        try (DLock lock = DLock.create(lockKey)) {
            // The call waits up to 60000 ms for the lock; on timeout only an error is logged and
            // null is returned, as if there were no conflict.
            if (lock.tryLock(60000L)) {
                // 计算新建核算任务操作是否存在核算任务互斥的业务
                CalPayRollTaskMutex calPayRollTaskMutex = PayrollTaskHelper.tryLock("hsas_calpayrolltask",
                    String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                if (calPayRollTaskMutex != null) {
                    LOGGER.info("operationMutexError:{}", calPersonOperationEnum.getOperationKey());
                    CalPersonOperationEnum currentOperation = calPayRollTaskMutex.getCalPersonOperationEnum();
                    msg = MessageFormat.format(
                        ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。", "CalPayrollTaskHelper_2", "swc-hsas-business", new Object[0]),
                            currentOperation.getOperationName(), calPersonOperationEnum.getOperationName());
                    String errorMessage =
                            ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，无法{2}。", "CalPayrollTaskHelper_3", "swc-hsas-business", new Object[0]);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(errorMessage,
                        calPayRollTask.getNumber(), currentOperation.getOperationName(),
                        calPersonOperationEnum.getOperationName()));
                }
                LOGGER.info("operationMutexSuccess:{}", calPersonOperationEnum.getOperationKey());
            } else {
                LOGGER.error("获取分布式锁超时");
            }
        } catch (Exception e) {
            LOGGER.error("checkCalPayRollTaskIsMutex  create DLock error", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        return msg;
    }

    /**
     * 判断核算任务单据否存在列表操作
     * @param calTaskId 核算任务ID
     * @param calPersonOperationEnum 当前操作枚举
     */
    public static String checkCalTaskIsMutex(Long calTaskId, CalPersonOperationEnum calPersonOperationEnum) {
        String taskMutexType = CalPersonHelper.getCalTaskMutexType();
        String pkId = String.valueOf(calTaskId);
        // In "userTask" mode the mutex key also includes the current user, so task 100 and user 5
        // give "100@5" and different users do not block each other; checkCalPayRollTaskIsMutex
        // above always uses the bare task id.
        if ("userTask".equals(taskMutexType)) {
            pkId += "@" + RequestContext.get().getCurrUserId();
        }
        // This only looks up an existing mutex and never takes one, so it is a read-only check
        // that returns a message on conflict or null otherwise.
        CalPayRollTaskMutex calPayRollTaskMutex =
            PayrollTaskHelper.getExsitCalPayRollTaskMutex("hsas_calpayrolltask",
                pkId, calPersonOperationEnum.getOperationKey());
        if (calPayRollTaskMutex != null) {
            CalPersonOperationEnum currentOperation = calPayRollTaskMutex.getCalPersonOperationEnum();
            return MessageFormat.format(ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。", "CalPayrollTaskHelper_2", "swc-hsas-business", new Object[0]),
                currentOperation.getOperationName(), calPersonOperationEnum.getOperationName());
        }
        return null;
    }

    /**
     * 校验主核算任务是否已生成补发记录
     *
     * @param taskId 主核算任务id
     */
    public static boolean checkHasRetro(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrotaskref");
        QFilter filter = new QFilter("srctask.id", "=", taskId);
        // A task counts as having retro records when at least one hsas_retrotaskref row names it
        // as the source task.
        int count = helper.count(filter.toArray());
        return count > 0;
    }

    /**
     * 调用最终一致性事务来更新核算任务状态
     * @param calTaskIdList
     */
    public static void UpdateCalPayRollTaskStatusEventUal(List<Long> calTaskIdList) {
        // A null or empty list returns before any transaction is opened.
        if (CollectionUtils.isEmpty(calTaskIdList)) {
            return;
        }
        // A new eventual-consistency transaction is opened on the swc route. The ids are only
        // registered here, for CalTaskUpdateStatusService to apply, and the try-with-resources
        // closes the handle to end the transaction.
        try (DTXHandle dtx = DTX.requiresNew("hsas_caltaskupdatestatus", DBRoute.of("swc"))) {
            try {
                CalTaskUpdateStatusParam param = new CalTaskUpdateStatusParam();
                param.setCalTaskIds(calTaskIdList);
                dtx.register("swc", "hsas", "CalTaskUpdateStatusService", param);
            } catch (Exception e) {
                // Marking the transaction for rollback before rethrowing keeps a failed
                // registration from being committed when the handle closes.
                dtx.markRollback();
                throw e;
            }
        }
    }
}
