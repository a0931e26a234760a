/*
 * Drives a payroll calculation run for list and form plugins. It sizes batches from a salary
 * parameter, compares formula/grading and rule versions with those stored on a task to build
 * confirm prompts, and starts a batch through CalTableCalService.cal. Before calculation it checks
 * licence detail, certificates and tax files of calc persons, then renders the outcome in a view.
 * It also rolls back a failed batch. Check results travel as maps with "success", "msg", "msgType"
 * and "isCurrentView" entries, which handlePrompts reads later. Apart from constants and
 * infoLevelMap, all shared state lives in external app and page caches.
 */
package kd.swc.hsas.business.cal.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.swc.hsas.business.cal.impl.DefaultCalPersonSplit;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.service.sys.ISysParamService;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CalHelper {
    private static final Log logger = LogFactory.getLog(CalHelper.class);
    /**
     * Batch size used whenever the calbatchparam salary parameter is missing, empty or lacks
     * either of its two counts.
     */
    private static final int DEFAULT_COUNT = 2500;
    private static final String TAXSTATUS_STOP = "0";
    /**
     * System parameter key read by isCheckCalRuleVersionChange; only the exact text "true" turns
     * the rule version check on.
     */
    public static final String KEY_SYSPARAM_IS_CHECK_CALRULE_CHANGE = "swc_hsas_calpayrolltask_is_check_calrule_change";
    /**
     * Page-cache key under which the task id to new rule version id map is stored;
     * getCalRuleVersionIdMapFromCache reads it back with string keys.
     */
    public static final String KEY_CONFIRM_CALRULE_VERSION_CHANGE = "confirmCalRuleVersionChange";
    /**
     * Page-cache key for the new rule version id to salary item count map read by
     * getNewCalRuleVersionSalaryItemCountMap.
     */
    private static final String KEY_NEW_CALRULE_VERSION_SALARYITEM_COUNT = "newCalRuleVersionSalaryItemCount";
    // 提示类型的等级缓存,值越大，等级越高
    private static Map<String, Integer> infoLevelMap = new HashMap<>(4);
    static {
        // compareInfoLevel ranks prompt types by these numbers, so FORBIDDEN outranks EXCEED,
        // which outranks WARNING, which outranks NORMAL; a type missing here ranks below all of
        // them.
        infoLevelMap.put("FORBIDDEN", 4);
        infoLevelMap.put("EXCEED", 3);
        infoLevelMap.put("WARNING", 2);
        infoLevelMap.put("NORMAL", 1);
    }

    /**
     * 获取单个批次的分批数量
     *
     * @return 分批数量
     */
    public static int getSplitCount() {
        // The batch size is threadDealCount multiplied by batchCount. For example "5" and "500"
        // give 2500. Going through BigDecimal accepts decimal text, and intValue drops any
        // fraction, so "2.5" times "3" gives 7.
        Map<String, Object> paramDataMap = SWCSalaryParameterServiceHelper.getSalaryParam("calbatchparam");
        if (paramDataMap == null || paramDataMap.size() == 0) {
            return DEFAULT_COUNT;
        }

        // Both entries are cast to String, so the parameter must hold them as text; an empty or
        // absent value of either one falls back to DEFAULT_COUNT.
        String threadDealCount = (String) paramDataMap.get("threadDealCount");
        String batchCount = (String) paramDataMap.get("batchCount");
        if (!SWCStringUtils.isEmpty(threadDealCount) && !SWCStringUtils.isEmpty(batchCount)) {
            BigDecimal splitCount = new BigDecimal(threadDealCount).multiply(new BigDecimal(batchCount));
            return splitCount.intValue();
        } else {
            return DEFAULT_COUNT;
        }
    }

    /**
     * Returns null when calculation can go ahead with versionData filled by cacheVersionData.
     * Otherwise it returns a confirm text naming the changed formulas and gradings. In that case
     * versionData keeps both the latest and the stored maps for the confirm path. operationParam
     * must hold calRuleHisId as a long in text form, or Long.valueOf throws.
     */
    public static String initCalFormulaGradeInfo(CalPayRollTask calPayRollTask, Map<String, Object> versionData) {
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        CalTableCalService calService = new CalTableCalService();
        // 获取最新版本
        Map<String, Object> formulaAndGradeMap = calService.getCalFormulaGradeVInfo(
            Long.valueOf(operationParam.get("calRuleHisId")), operationParam.get("calType"),
            operationParam.get("startdate"), operationParam.get("enddate"), operationParam.get("TAXITEMSCHEMEVID"));
        // 获取历史版本
        String calVersionNo = calService.getTaskCalVersionNo(calPayRollTask.getCalPayRollTaskId());
        // A task without a stored version number has never been calculated. A version is created
        // from the latest data and cached, and no prompt is needed because there is nothing older
        // to compare against.
        if (SWCStringUtils.isEmpty(calVersionNo)) {
            calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
            formulaAndGradeMap.put("calVersionNo",calVersionNo);
            calService.cacheVersionData(versionData, formulaAndGradeMap, false);
            return null;
        }
        // The latest map is given the task's existing version number so that, if no difference is
        // found, it is cached under the number the task already uses.
        formulaAndGradeMap.put("calVersionNo",calVersionNo);
        // 历史版本数据
        DynamicObjectCollection dynamicObjects = calService.getCalVersionFormulaGradeVInfo(calVersionNo,Long.valueOf(operationParam.get("calRuleHisId")));
        Map<String, Object> calversionDataMap = calService.assembleFormulaGradeByDyObj(dynamicObjects);
        calversionDataMap.put("calVersionNo",calVersionNo);
        // checkCalVersionDiff compares the stored rows with the latest map; an empty result means
        // the stored version still matches.
        Map<String, String> diffMap = calService.checkCalVersionDiff(dynamicObjects, formulaAndGradeMap);
        if (diffMap.size() == 0) {
            calService.cacheVersionData(versionData, formulaAndGradeMap, false);
            return null;
        }
        // 放入最新版本和历史版本，供确认后使用
        versionData.put("formula_grade_cachekey", formulaAndGradeMap);
        // The confirm handler reads these two entries; the key names must stay exactly as written,
        // including the spelling of formula_grade_verionold.
        versionData.put("formula_grade_verionold", calversionDataMap);
        return buildConfirmMessage(diffMap);
    }

    /**
     * 匹配计算任务需要使用的薪资核算规则版本
     *
     * @param calPayRollTaskList 计算任务列表
     * @param salaryItemCountMap 薪资项数量MAP
     * @return 版本发生变化的计算任务ID与新薪资核算规则版本ID的映射Map
     */
    public static Map<Long, Long> matchCalRuleVersionIdMap(List<CalPayRollTask> calPayRollTaskList,
        Map<Long, Integer> salaryItemCountMap) {
        // Returns only tasks whose matched rule version id differs from operationParam
        // calRuleHisId. Tasks with no rule, no valid version, unparseable dates, a blank
        // calRuleHisId or no overlapping version are left out, so an empty map means nothing to
        // confirm. When salaryItemCountMap is not null, it gains the calruleitementry size of each
        // newly matched version.
        if (CollectionUtils.isEmpty(calPayRollTaskList)) {
            return new HashMap<>(0);
        }
        logger.info("[CalRuleVersionCheck][matchCalRuleVersionIdMap] start, taskCount={}",
            calPayRollTaskList.size());
        // Task ids go into a set so a task listed twice is queried once.
        Set<Long> taskIdSet = new HashSet<>(16);
        for (CalPayRollTask calPayRollTask : calPayRollTaskList) {
            taskIdSet.add(calPayRollTask.getCalPayRollTaskId());
        }
        // 计算任务相关信息
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectCollection tasks = taskHelper.queryOriginalCollection("id,calrule.id,calrulev.id",
            new QFilter[] {new QFilter("id", "in", taskIdSet)});
        if (CollectionUtils.isEmpty(tasks)) {
            return new HashMap<>(0);
        }
        // toMap throws on duplicate keys. The query filters on distinct ids and returns one row
        // per task, so each key appears once.
        Map<Long, Long> calRuleIdMap = tasks.stream()
            .collect(Collectors.toMap(task -> task.getLong("id"),
                task -> task.getLong("calrule.id")));
        // 所有版本，按生效日期降序排序
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        // Versions of every involved rule are loaded in one query. They are filtered to valid data
        // statuses and the history-version filter added by BaseDataHisHelper.
        QFilter filter = new QFilter("boid", "in", calRuleIdMap.values());
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(filter);
        // The bsed desc order matters: matchCalRuleVersion returns the first overlapping version,
        // so the newest effective version wins.
        DynamicObject[] calRules = calRuleHelper.load(
            "id,boid,bsed,bsled,createtime,calruleitementry",
            new QFilter[] {filter}, "bsed desc");
        // groupingBy keeps encounter order inside each list, so each rule's versions stay sorted
        // newest first.
        Map<Long, List<DynamicObject>> calRuleVersionMap = Arrays.stream(calRules)
            .collect(Collectors.groupingBy(calRule -> calRule.getLong("boid")));
        // 计算任务匹配版本
        Map<Long, Long> taskIdToCalRuleVersionMap = new HashMap<>(16);
        for (CalPayRollTask calPayRollTask : calPayRollTaskList) {
            Long taskId = calPayRollTask.getCalPayRollTaskId();
            // A null or zero task id, or a task whose rule id is missing, is skipped rather than
            // reported as changed.
            if (taskId == null || taskId == 0) {
                continue;
            }
            Long calRuleId = calRuleIdMap.get(taskId);
            if (calRuleId == null || calRuleId == 0) {
                continue;
            }
            List<DynamicObject> calRuleVersionList = calRuleVersionMap.get(calRuleId);
            if (CollectionUtils.isEmpty(calRuleVersionList)) {
                continue;
            }
            Map<String, String> operationParam = calPayRollTask.getOperationParam();
            String startDateStr = operationParam.get("startdate");
            String endDateStr = operationParam.get("enddate");
            Date startDate = null;
            Date endDate = null;
            // startdate and enddate come from operationParam as text. A parse failure is logged
            // and only that task is skipped, so one bad task does not stop the others.
            try {
                startDate = SWCDateTimeUtils.parseDate(startDateStr);
                endDate = SWCDateTimeUtils.parseDate(endDateStr);
            } catch (ParseException e) {
                logger.error("parseDate error: ", e);
                continue;
            }
            DynamicObject newCalRuleVersion = matchCalRuleVersion(calRuleVersionList, startDate, endDate);
            String calRuleVersionIdStr = operationParam.get("calRuleHisId");
            // A blank calRuleHisId means there is no current version to compare with. No
            // overlapping version means nothing to switch to. Either way the task stays out of the
            // result.
            if (!SWCStringUtils.isEmpty(calRuleVersionIdStr) && newCalRuleVersion != null) {
                Long calRuleVersionId = Long.valueOf(calRuleVersionIdStr);
                Long newCalRuleVersionId = newCalRuleVersion.getLong("id");
                // Long.equals compares values, so two distinct Long objects holding the same id
                // count as unchanged.
                if (!calRuleVersionId.equals(newCalRuleVersionId)) {
                    logger.info(
                        "[CalRuleVersionCheck][matchCalRuleVersionIdMap] taskId={} version changed: old={}, new={}",
                        taskId, calRuleVersionId, newCalRuleVersionId);
                    taskIdToCalRuleVersionMap.put(taskId, newCalRuleVersionId);
                    // The count is keyed by the new version id, not the task id. Two tasks moving
                    // to the same version share one entry.
                    if (salaryItemCountMap != null) {
                        DynamicObjectCollection entry = newCalRuleVersion.getDynamicObjectCollection("calruleitementry");
                        salaryItemCountMap.put(newCalRuleVersionId, entry.size());
                    }
                } else {
                    logger.info(
                        "[CalRuleVersionCheck][matchCalRuleVersionIdMap] taskId={} version NOT changed, currentVid={}",
                        taskId, calRuleVersionId);
                }
            }
        }
        logger.info(
            "[CalRuleVersionCheck][matchCalRuleVersionIdMap] end, changedTaskCount={}, changedTaskIds={}",
            taskIdToCalRuleVersionMap.size(), taskIdToCalRuleVersionMap.keySet());
        return taskIdToCalRuleVersionMap;
    }

    /**
     * A version matches when its span from bsed to bsled overlaps the task period from startDate
     * to endDate, with both ends inclusive. For example, a version effective from the tenth of a
     * month overlaps a period covering that whole month. It is chosen over an older version that
     * also overlaps because the list is sorted newest first. Returns null when no version
     * overlaps.
     */
    private static DynamicObject matchCalRuleVersion(List<DynamicObject> calRuleVersionList, Date startDate, Date endDate) {
        for (DynamicObject calRuleVersion : calRuleVersionList) {
            Date bsed = calRuleVersion.getDate("bsed");
            Date bsled = calRuleVersion.getDate("bsled");
            if (!bsed.after(endDate) && !bsled.before(startDate)) {
                return calRuleVersion;
            }
        }
        return null;
    }

    /**
     * Builds the confirm text by appending the changed names to the base question. The combined
     * template is used when both diffFormula and diffGrade are non-empty. Otherwise each non-empty
     * part is appended on its own. With both empty, only the base question is returned.
     */
    private static String buildConfirmMessage(Map<String, String> diffMap) {
        String msg = ResManager.loadKDString("有如下计算元素产生新版本，是否应用新版本参与计算。", "HSASCalTableList_128", "swc-hsas-formplugin");
        if (SWCStringUtils.isNotEmpty(diffMap.get("diffFormula")) && SWCStringUtils.isNotEmpty(diffMap.get("diffGrade"))) {
            String msg1 = ResManager.loadKDString("计算公式：{0},数据分级：{1}", "CalConfirmPlugin_14", "swc-hsas-formplugin");
            msg += MessageFormat.format(msg1, diffMap.get("diffFormula"), diffMap.get("diffGrade"));
        } else {
            if (SWCStringUtils.isNotEmpty(diffMap.get("diffFormula"))) {
                String msg2 = ResManager.loadKDString("计算公式：{0}", "CalConfirmPlugin_12", "swc-hsas-formplugin");
                msg += MessageFormat.format(msg2,diffMap.get("diffFormula"));
            }
            if (SWCStringUtils.isNotEmpty(diffMap.get("diffGrade"))) {
                String msg3 = ResManager.loadKDString("数据分级：{0}", "CalConfirmPlugin_13", "swc-hsas-formplugin");
                msg += MessageFormat.format(msg3,diffMap.get("diffGrade"));
            }
        }
        return msg;
    }

    /**
     * 开始计算
     *
     * @param calPayRollTask 计算任务
     * @param versionData 版本数据
     * @param calModeMap 计算模式MAP
     * @param resultCheck 结果检查开关
     * @param batchnum 分批编号
     * @param cacheUUID 缓存UUID
     * @param resetProration 重置折算
     * @return 分批数据
     */
    public static Map<String, Object> startCal(CalPayRollTask calPayRollTask,
                                               Map<String, Object> versionData, Map<String, String> calModeMap,
                                               boolean resultCheck, String batchnum, String cacheUUID,
                                               boolean resetProration) throws Exception {
        // Convenience overload that leaves tax withholding regeneration, the rule version change
        // flag and reloading of used proration off, and passes no removed cover items.
        return startCal(calPayRollTask, versionData, calModeMap, resultCheck, batchnum, cacheUUID,
            resetProration, false, false);
    }

    public static Map<String, Object> startCal(CalPayRollTask calPayRollTask,
                                               Map<String, Object> versionData, Map<String, String> calModeMap,
                                               boolean resultCheck, String batchnum, String cacheUUID, boolean resetProration,
                                               boolean regenTaxWihtHold, boolean isCalRuleVersionChange) throws Exception {
        // Overload that leaves reloadUsedProration off and passes null for removedCoverItemIds.
        return startCal(calPayRollTask, versionData, calModeMap, resultCheck, batchnum, cacheUUID,
            resetProration, regenTaxWihtHold, isCalRuleVersionChange, false, null);
    }

    public static Map<String, Object> startCal(CalPayRollTask calPayRollTask,
        Map<String, Object> versionData, Map<String, String> calModeMap,
        boolean resultCheck, String batchnum, String cacheUUID, boolean resetProration,
        boolean regenTaxWihtHold, boolean isCalRuleVersionChange,
        Set<Long> removedCoverItemIds) throws Exception {
        // Overload that keeps the given removed cover items but leaves reloadUsedProration off.
        return startCal(calPayRollTask, versionData, calModeMap,
            resultCheck, batchnum, cacheUUID, resetProration, regenTaxWihtHold,
            isCalRuleVersionChange, false, removedCoverItemIds);
    }

    /**
     * 开始计算
     *
     * @param calPayRollTask 计算任务
     * @param versionData 版本数据
     * @param calModeMap 计算模式MAP
     * @param resultCheck 结果检查开关
     * @param batchnum 分批编号
     * @param cacheUUID 缓存UUID
     * @param resetProration 重置折算
     * @param regenTaxWihtHold 是否重新生成扣缴税
     * @param isCalRuleVersionChange 版本更新
     * @param reloadUsedProration 是否重新加载部分折算项
     * @param removedCoverItemIds 移除的覆盖项ID
     * @return 结果Map
     * @throws Exception Exception
     */
    public static Map<String, Object> startCal(CalPayRollTask calPayRollTask,
        Map<String, Object> versionData, Map<String, String> calModeMap,
        boolean resultCheck, String batchnum, String cacheUUID, boolean resetProration,
        boolean regenTaxWihtHold, boolean isCalRuleVersionChange, boolean reloadUsedProration,
        Set<Long> removedCoverItemIds) throws Exception {
        // Runs one batch through CalTableCalService.cal and adds the task id, name, start time and
        // calType to its result map for the caller. versionData must contain calVersionNo, set by
        // initCalFormulaGradeInfo or its confirm path. operationParam must hold salaryItemCount as
        // integer text. If either is missing, this throws before anything is calculated.
        CalTableCalService calService = new CalTableCalService();
        Long calPayRollTaskId = calPayRollTask.getCalPayRollTaskId();
        // 本次需要计算的人员
        List<Long> calPersonIds = calPayRollTask.getCalPersons();
        // 计算任务设置中的“是否处理折算重置”为否，则不重置折算
        if ("0".equals(calPayRollTask.getHandleProration())) {
            // A task setting of "0" overrides the caller, so proration reset can only be switched
            // off here, never switched on.
            resetProration = false;
        }
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // A missing TAXITEMSCHEMEVID is passed on as null instead of being parsed.
        Long taxItemSchemeVid = operationParam.get("TAXITEMSCHEMEVID") == null ?
            null :
            Long.valueOf(operationParam.get("TAXITEMSCHEMEVID"));

        // DefaultCalPersonSplit.getInstance supplies the splitting strategy; batchnum and
        // cacheUUID tie this batch to its progress and cache entries.
        Map<String, Object> map = calService.cal(calPersonIds, calPayRollTaskId,
            operationParam.get("calType"), Integer.valueOf(operationParam.get("salaryItemCount")),
            versionData.get("calVersionNo").toString(), calModeMap, taxItemSchemeVid, resultCheck, DefaultCalPersonSplit.getInstance(),
            batchnum, cacheUUID, false, null, resetProration, regenTaxWihtHold, isCalRuleVersionChange,
            reloadUsedProration, removedCoverItemIds);
        // cal returns the persons it actually processed under calpersonidList. Removing the entry
        // keeps the list out of the map handed back. Storing it on the task means later steps
        // using calPayRollTask see only those persons.
        @SuppressWarnings("unchecked")
        List<Long> calPersonIdList = (List<Long>) map.remove("calpersonidList");
        calPayRollTask.setCalPersons(calPersonIdList);
        map.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
        map.put("calTaskName", calPayRollTask.getName());
        map.put("starttime", new Date());
        map.put("calType", operationParam.get("calType"));
        return map;
    }

    /**
     * 收集计算人员的人员信息
     *
     * @param calPersonIdList 计算人员ID列表
     * @param salaryFilePersonIndexRelMap 存放薪资档案ID和人员信息ID的MAP
     * @param salaryFileCalPersonRelMap 存放计算人员ID和薪资档案ID的MAP
     * @param needTaxCalIdList 需要计算个税的人员id列表
     * @return 人员信息ID与计算人员数据的MAP
     */
    public static Map<Long, DynamicObject> collectPersonInfoMap(List<Long> calPersonIdList,
        Map<Long, Long> salaryFilePersonIndexRelMap, Map<Long, Long> salaryFileCalPersonRelMap,
        List<Long> needTaxCalIdList) {
        // Loads calc persons and keys them by global person id, keeping the first row when several
        // calc persons share one person. As a side effect it fills two relation maps, only for
        // calc persons listed in needTaxCalIdList: salary file to person id, and calc person to
        // salary file. needTaxCalIdList must not be null.
        logger.info("begin collectPersonInfoMap");
        // An empty id list returns an empty map and leaves both relation maps untouched.
        if (CollectionUtils.isEmpty(calPersonIdList)) { return new HashMap<>(0); }
        // 人员计算信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calPersons = helper.queryOriginalCollection(
                "id,salaryfile.id,salaryfile.paystatus,employee.empnumber,employee.name,employee.globalperson.id",
                new QFilter[]{new QFilter("id", "in", calPersonIdList)});
        if (CollectionUtils.isEmpty(calPersons)) {
            return new HashMap<>(0);
        }
        // 按人员信息ID去重
        Map<Long, DynamicObject> personhrMap = new HashMap<>(calPersons.size());
        Long personIndexId = null;
        for (DynamicObject calPerson : calPersons) {
            personIndexId = calPerson.getLong("employee.globalperson.id");
            // Only the first calc person per global person is kept, so licence and certificate
            // checks run once per person even when that person is in several tasks.
            if (!personhrMap.containsKey(personIndexId)) {
                personhrMap.put(personIndexId, calPerson);
            }
            // 只有需要计算个税的人员才添加到关联关系中
            if (needTaxCalIdList.contains(calPerson.getLong("id"))) {
                // needTaxCalIdList is a list, so this contains call scans it once per person. A
                // salary file seen twice keeps the last person id written.
                salaryFilePersonIndexRelMap.put(calPerson.getLong("salaryfile.id"), personIndexId);
                salaryFileCalPersonRelMap.put(calPerson.getLong("id"),
                        calPerson.getLong("salaryfile.id"));
            }
        }
        logger.info("end collectPersonInfoMap");
        return personhrMap;
    }

    /**
     * 获取需要参与个税计算的数据行
     *
     * @param validDatas 校验后的有效计算任务
     * @param needTaxCalIdList 需要参与个税计算的人员id列表
     * @return 开启个税计算的计算任务
     */
    private static List<CalPayRollTask> getNeedTaxCalDataMap(List<CalPayRollTask> validDatas,
        List<Long> needTaxCalIdList) {
        // Keeps tasks whose openTaxCal is "1" and appends their calc persons to needTaxCalIdList,
        // which acts as a second output. A person in two such tasks appears twice in that list.
        List<CalPayRollTask> taxCalTaskDataList = new ArrayList<>(validDatas.size());
        for (CalPayRollTask task : validDatas) {
            if (!"1".equals(task.getOpenTaxCal())) {
                continue;
            }
            taxCalTaskDataList.add(task);
            needTaxCalIdList.addAll(task.getCalPersons());
        }
        return taxCalTaskDataList;
    }

    /**
     * 参与计算的人员是否满足对应的证照（校验）
     *
     * @param calPersonIdList 计算人员id列表
     * @param validDatas 校验后的有效计算任务
     * @return 校验结果Map
     */
    public static Map<String, Object> checkCert(List<Long> calPersonIdList,
        List<CalPayRollTask> validDatas) {
        // Runs three checks in order and stops at the first one that returns success false. First
        // comes licence detail for every person, then certificate verification for persons that
        // have detail, then a tax-file scan per task. The tax-file scan never fails the check. It
        // records persons without a tax file, or without one in status "C", in the app cache under
        // caltask_notaxfile_<taskId>. Any exception becomes the map built by getExceptionResult.
        logger.info("begin checkCert");
        Map<String, Object> result = null;
        try {
            // calPersonIdList must not be null, since its size presizes the maps before the try
            // block can help.
            Map<Long, Long> salaryFilePersonIndexRelMap = new HashMap<>(calPersonIdList.size());
            Map<Long, Long> salaryFileCalPersonRelMap = new HashMap<>(calPersonIdList.size());
            List<Long> needTaxCalIdList = new ArrayList<>(16);
            // 需要计算个税的计算任务（只有需要计算个税的人员才进行个税档案相关校验）
            List<CalPayRollTask> taxCalTaskDataList = getNeedTaxCalDataMap(validDatas, needTaxCalIdList);
            // 获取所有计算人员信息
            Map<Long, DynamicObject> personMap = collectPersonInfoMap(calPersonIdList, salaryFilePersonIndexRelMap, salaryFileCalPersonRelMap, needTaxCalIdList);
            // 统一使用人员信息Id校验证照，后续使用的时候再转换id
            List<Long> personIndexIdList = new ArrayList<>(personMap.keySet());
            // checkCertDetail fills existPidList; verifyCert then only sees persons that have
            // licence detail.
            List<Long> existPidList = new ArrayList<>(personIndexIdList.size());
            // 校验人员是否存在许可明细
            result = checkCertDetail(personMap, personIndexIdList, existPidList);
            // A missing licence detail blocks the whole run, and its message already names the
            // persons concerned.
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return result;
            }

            // 校验证照
            Map<String, Object> resultMap = new HashMap<>(3);
            // The business object id and entity name must match the ones used in checkCertDetail
            // so both calls look at the same licence group.
            Map<String, Object> calCertResult = SWCCertCommonHelper
                    .verifyCert("/UHMBBGZQ65X", "hsas_calpayrolltask", existPidList);
            // 核对证照的返回结果
            result = handleCheckCertResult(calCertResult, resultMap);
            // handleCheckCertResult returns a fresh map. On success it only holds success true;
            // any non-blocking prompt sits in resultMap and is copied in below.
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return result;
            }
            // 校验个税档案信息
            if (taxCalTaskDataList.size() > 0) {
                // 不存在个税档案的员工id列表
                Map<Long, List<Long>> noTaxFileTaskMap = new HashMap<>(16);
                // 没有生效的个税档案列表
                Map<Long, List<Long>> noAuditTaxFileMap = new HashMap<>(16);
                // 筛选无个税档案及个税档案未生效的人员
                filterNoTaxFileData(salaryFilePersonIndexRelMap, salaryFileCalPersonRelMap, taxCalTaskDataList, noTaxFileTaskMap, noAuditTaxFileMap);
                // 按计算任务放入缓存
                ISWCAppCache appCache = null;
                // 不存在个税档案的员工id列表
                List<Long> noTaxFileList = null;
                // 没有生效的个税档案列表
                List<Long> noAuditTaxFileList = null;
                // Each task has its own cache region, and a list is written only when it is
                // non-empty, so nothing is put for a task whose persons all passed.
                for (CalPayRollTask task : taxCalTaskDataList) {
                    appCache = SWCAppCache.get(String.format(Locale.ROOT, "caltask_notaxfile_%s", task.getCalPayRollTaskId()));
                    noTaxFileList = noTaxFileTaskMap.get(task.getCalPayRollTaskId());
                    noAuditTaxFileList = noAuditTaxFileMap.get(task.getCalPayRollTaskId());
                    if (!SWCListUtils.isEmpty(noTaxFileList)) {
                        appCache.put("noTaxFileList", noTaxFileList);
                    }
                    if (!SWCListUtils.isEmpty(noAuditTaxFileList)) {
                        appCache.put("noAuditTaxFileList", noAuditTaxFileList);
                    }
                }
            }
            // messageList is absent when the certificate check produced no prompt; result then
            // stays a plain success map.
            List<String> messageList = (List<String>) resultMap.get("messageList");
            if (!CollectionUtils.isEmpty(messageList)) {
                StringBuilder sb = new StringBuilder();
                for (String message : messageList) {
                    // Messages are joined with <br/> for HTML display, e.g. "A" and "B" become
                    // "A<br/>B".
                    if (sb.length() > 0) {
                        sb.append("<br/>");
                    }
                    sb.append(message);
                }
                result.put("msg", sb.toString());
                result.put("messageList", messageList);
                // A non-blocking prompt goes to the parent view; handlePrompts reads this flag to
                // pick the view.
                result.put("isCurrentView", Boolean.FALSE);
                // Prompt type "1" is kept as "1", and any other type becomes "2", which
                // handlePrompts shows as the EXCEED notice.
                result.put("msgType", SWCStringUtils.equals((String) resultMap.get("showMessageType"),"1") ? "1": "2");
                result.put("infoType", resultMap.get("infoType"));
            }
        } catch (Exception exception) {
            logger.error("checkCert error", exception);
            return getExceptionResult(exception);
        }
        logger.info("end checkCert");
        return result;
    }

    /**
     * Builds a blocking failure shown in the current view as msgType "1". An exception without a
     * message gets a localized generic text, so the dialog is never blank.
     */
    private static Map<String, Object> getExceptionResult(Exception exception) {
        Map<String, Object> exceptionResult = new HashMap<>(4);
        String errorMsg = exception.getMessage();
        if (SWCStringUtils.isEmpty(errorMsg)) {
            errorMsg = ResManager.loadKDString("发生未知异常，请联系管理员处理。", "CalHelper_3", "swc-hsas-business");
        }
        exceptionResult.put("msg", errorMsg);
        exceptionResult.put("msgType", "1");
        exceptionResult.put("success", Boolean.FALSE);
        exceptionResult.put("isCurrentView", Boolean.TRUE);
        return exceptionResult;
    }

    public static void printLog(String msg, Object obj) {
        try {
            // Both debug lines serialize obj again. A serialization error is logged at error level
            // and never propagates to the caller.
            logger.debug(msg, SWCJSONUtils.toString(obj));
            logger.debug(SWCJSONUtils.toString(obj));
        } catch (Exception e) {
            logger.error(msg, e);
        }
    }

    /**
     * Groups relation rows by salary file id. A salary file with several tax files gets all of
     * them in row order, and repeated rows add repeated ids.
     */
    private static Map<Long, List<Long>> getSalaryTaxFileRelMap(DynamicObjectCollection salaryTaxFileRelList) {
        // Key = 薪资档案id，Value = 个税档案id列表
        Map<Long, List<Long>> salaryTaxFileRelMap = new HashMap<>(salaryTaxFileRelList.size());
        // 存放处理过程中的taxFileId临时列表
        List<Long> taxFileIdList = null;
        for (DynamicObject obj : salaryTaxFileRelList) {
            // Lists are created on first sight of a salary file, so every key in the result has at
            // least one tax file id.
            taxFileIdList = salaryTaxFileRelMap.get(obj.getLong("salaryfile.id"));
            if (taxFileIdList == null) {
                taxFileIdList = new ArrayList<>(10);
                salaryTaxFileRelMap.put(obj.getLong("salaryfile.id"), taxFileIdList);
            }
            taxFileIdList.add(obj.getLong("taxfile"));
        }
        return salaryTaxFileRelMap;
    }

    /**
     * 个税档案相关信息分类（国家、个税档案）<br/>
     * Key = 国家id ; Value = 该国家下需要校验证照的人员信息id列表<br/>
     *
     * @param salaryFilePersonIndexRelMap 薪资档案id与人员信息id的映射关系MAP
     * @param salaryFileCalPersonRelMap 计算人员与薪资档案的映射MAP
     * @param taxCalTaskDataList 参与个税计算的计算任务
     * @param noTaxFileTaskMap 不存在个税档案的员工id列表
     * @param noAuditTaxFileMap 不存在生效的个税档案的员工id列表
     * @return 国家id与人员信息id列表的MAP
     */
    private static Map<Long, List<Long>> filterNoTaxFileData(Map<Long, Long> salaryFilePersonIndexRelMap,
                                                             Map<Long, Long> salaryFileCalPersonRelMap,
                                                             List<CalPayRollTask> taxCalTaskDataList,
                                                             Map<Long, List<Long>> noTaxFileTaskMap,
                                                             Map<Long, List<Long>> noAuditTaxFileMap) {
        // Sorts each tax-calculation person into one of three outcomes. A person with no tax-file
        // relation goes to the task's noTaxFile list. A person without a usable tax file, as
        // judged by isNeedCheckCert, goes to noAudit or noTaxFile. Everyone else is collected per
        // country as person index ids. The tax-file service is called once, before the loop, with
        // every country and tax-file pair.
        Map<Long, List<Long>> countryMap = new HashMap<>(16);
        // 获取所有薪资档案和其对应的个税档案信息
        DynamicObjectCollection salaryTaxFileRelList = getSalaryTaxFileRelData(salaryFilePersonIndexRelMap.keySet());
        // 薪资档案id和个税档案id的关联关系
        Map<Long, List<Long>> salaryTaxFileRelMap = getSalaryTaxFileRelMap(salaryTaxFileRelList);
        // getDataList needs the same relation maps as the loop below, so both see the same pairs.
        List<Map<String, Object>> dataList = getDataList(taxCalTaskDataList, salaryTaxFileRelMap, salaryFileCalPersonRelMap);
        // 查询个税档案信息
        Map<Long, Map<String, Object>> taxFileMap = queryTaxFileInfo(dataList);
        // 用于国家下的人员信息对应关联薪资档案id
        Long salaryFileId = null;
        // 存放处理过程中的taxFileId临时列表
        List<Long> taxFileIdList = null;
        // 存放处理过程中的人员信息id列表
        List<Long> tempList = null;
        // 不存在个税档案的员工id列表
        List<Long> noTaxFileList = null;
        // 没有生效的个税档案列表
        List<Long> noAuditTaxFileList = null;
        for (CalPayRollTask task : taxCalTaskDataList) {
            // A task without a calc person list is skipped entirely and gets no entries in any of
            // the three maps.
            if (task.getCalPersons() == null) {
                continue;
            }
            // Lists are fetched with getOrDefault and written back after the inner loop. Tasks of
            // the same country share one list, and a task id seen twice keeps adding to its lists.
            tempList = countryMap.getOrDefault(task.getCountryId(), new ArrayList<>(10));
            noTaxFileList = noTaxFileTaskMap.getOrDefault(task.getCalPayRollTaskId(), new ArrayList<>(10));
            noAuditTaxFileList = noAuditTaxFileMap.getOrDefault(task.getCalPayRollTaskId(), new ArrayList<>(10));
            for (Long calPersonId : task.getCalPersons()) {
                // A calc person missing from salaryFileCalPersonRelMap gives a null salary file id
                // and then a null tax-file list, so it lands in noTaxFileList.
                salaryFileId = salaryFileCalPersonRelMap.get(calPersonId);
                taxFileIdList = salaryTaxFileRelMap.get(salaryFileId);
                // 没有个税档案
                if (SWCListUtils.isEmpty(taxFileIdList)) {
                    noTaxFileList.add(calPersonId);
                    continue;
                }
                // isNeedCheckCert itself records persons with no usable file into one of the two
                // lists before returning false.
                if (!isNeedCheckCert(taxFileIdList, taxFileMap, noAuditTaxFileList, calPersonId, noTaxFileList)) {
                    continue;
                }
                // Per-country dedup: two tasks of country 1 that both contain person P add P once
                // to country 1.
                if (tempList.contains(salaryFilePersonIndexRelMap.get(salaryFileId))) {
                    continue;
                }
                tempList.add(salaryFilePersonIndexRelMap.get(salaryFileId));
            }
            countryMap.put(task.getCountryId(), tempList);
            noTaxFileTaskMap.put(task.getCalPayRollTaskId(), noTaxFileList);
            noAuditTaxFileMap.put(task.getCalPayRollTaskId(), noAuditTaxFileList);
        }
        return countryMap;
    }

    /**
     * Returns true when at least one of the person's tax files has status "C" and a taxstatus
     * other than "0" (the TAXSTATUS_STOP value). Otherwise the person is added to at most one
     * list, with noAudit taking priority over noTaxFile. Example: file A is missing from
     * taxFileMap and file B has a status other than "C", so the person goes only to
     * noAuditTaxFileList.
     */
    private static boolean isNeedCheckCert(List<Long> taxFileIdList,
        Map<Long, Map<String, Object>> taxFileMap, List<Long> noAuditTaxFileList,
        Long calPersonId, List<Long> noTaxFileList) {
        Map<String, Object> taxFileInfoMap = null;
        boolean isNeedCheck = false;
        boolean isNotAudit = false;
        boolean isNoTaxFile = false;
        for (Long taxFileId : taxFileIdList) {
            taxFileInfoMap = taxFileMap.get(taxFileId);
            if (taxFileInfoMap == null) {
                isNoTaxFile = true;
                continue;
            }
            // Any status other than "C" sets isNotAudit, whatever the file's taxstatus.
            if (!"C".equals(taxFileInfoMap.get("status"))) {
                isNotAudit = true;
                continue;
            }
            // A file with status "C" and taxstatus "0" sets no flag. A person whose only file is
            // like that returns false without being added to either list.
            if ("0".equals(taxFileInfoMap.get("taxstatus"))) {
                continue;
            }
            isNeedCheck = true;
        }
        // One usable file is enough, even if the person's other files are missing or not in status
        // "C".
        if (isNeedCheck) {
            return true;
        }
        if (isNotAudit) {
            noAuditTaxFileList.add(calPersonId);
            return false;
        }
        if (isNoTaxFile) {
            noTaxFileList.add(calPersonId);
        }
        return false;
    }

    /**
     * Builds the request rows for queryTaxFileInfo: one regionId/taxFileId map per distinct
     * country and tax-file pair. A tax file shared by several persons or tasks in one country is
     * requested once.
     */
    private static List<Map<String, Object>> getDataList(
        List<CalPayRollTask> taxCalTaskDataList, Map<Long, List<Long>> salaryTaxFileRelMap,
        Map<Long, Long> salaryFileCalPersonRelMap) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // 用于国家下的人员信息对应关联薪资档案id
        Long salaryFileId = null;
        // 存放处理过程中的taxFileId临时列表
        List<Long> taxFileIdList = null;
        // 用于存放结果数据，拼装对应的国家和个税档案信息
        Map<String, Object> tempMap = null;
        // 国家和个税档案的唯一标识，用于去重
        Set<String> countryTaxFileSet = new HashSet<>(16);
        for (CalPayRollTask task : taxCalTaskDataList) {
            if (task.getCalPersons() == null) {
                continue;
            }
            for (Long calPersonId : task.getCalPersons()) {
                salaryFileId = salaryFileCalPersonRelMap.get(calPersonId);
                taxFileIdList = salaryTaxFileRelMap.get(salaryFileId);
                // 过滤掉没有配置个税档案的计算人员
                if (SWCListUtils.isEmpty(taxFileIdList)) {
                    continue;
                }
                // 过滤掉国家和个税档案id重复的数据
                for (Long taxFileId : taxFileIdList) {
                    // The dedup key joins country and file with "@;@", e.g. country 1 and file 7
                    // give "1@;@7". The same file under another country is requested again.
                    if (!countryTaxFileSet.add(task.getCountryId() + "@;@" + taxFileId)) {
                        continue;
                    }
                    tempMap = new HashMap<>(2);
                    tempMap.put("regionId", task.getCountryId());
                    tempMap.put("taxFileId", taxFileId);
                    dataList.add(tempMap);
                }
            }
        }
        return dataList;
    }

    /**
     * Calls the iit IndividualTaxFileService findPropOfTaxFile with all pairs, asking for status
     * and taxstatus. The result is keyed by tax file id, matching the lookups in isNeedCheckCert.
     * An empty pair list returns an empty map without any remote call.
     */
    private static Map<Long, Map<String, Object>> queryTaxFileInfo(
        List<Map<String, Object>> dataList) {
        if (dataList == null || dataList.size() == 0) {
            return new HashMap<>(0);
        }
        Map<String, Object> request = new HashMap<>(6);
        Set<String> propsSet = new HashSet<>(2);
        propsSet.add("status");
        propsSet.add("taxstatus");
        request.put("data", dataList);
        request.put("props", propsSet);
        request.put("includeStop", Boolean.TRUE);
        request.put("useHis", 1);
        request.put("includeAbandon", 0);
        request.put("dataStatus", 0);
        logger.info("findPropOfTaxFile start,request=>{}", request.toString());
        Map<String, Object> response = null;
        try {
            // Any failure during the call is wrapped in KDBizException with a localized text;
            // checkCert turns it into a blocking error result.
            response = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit",
                "IndividualTaxFileService", "findPropOfTaxFile", new Object[] {request});
        } catch (Exception ex) {
            logger.error("findPropOfTaxFile error.", ex);
            throw new KDBizException(ex, new ErrorCode("",
                ResManager.loadKDString("调用个税档案信息查询接口失败。", "CalHelper_1", "swc-hsas-business")), new Object[0]);
        }
        if (response == null) {
            logger.error("findPropOfTaxFile response is null");
            throw new KDBizException(ResManager.loadKDString("调用个税档案信息查询接口返回值为空。", "CalHelper_2", "swc-hsas-business"));
        }
        logger.info("findPropOfTaxFile end,response=>{}", response.toString());
        // A response reporting failure is turned into KDBizException carrying the service's own
        // message text.
        if (!(Boolean) response.get("success")) {
            throw new KDBizException((String) response.get("message"));
        }
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) response
            .get("data");
        // A successful response without data is treated the same as a null response.
        if (data == null) { throw new KDBizException(
            ResManager.loadKDString("调用个税档案信息查询接口返回值为空。", "CalHelper_2", "swc-hsas-business")); }
        return data;
    }

    /**
     * Loads salary file to tax file relations for the given salary files; only rows with status
     * "C" count. A salary file whose relations all have other statuses is therefore treated as
     * having no tax file.
     */
    private static DynamicObjectCollection getSalaryTaxFileRelData(Set<Long> fileIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        String fields = "salaryfile.id,taxfile";
        QFilter filter = new QFilter("salaryfile.id", "in", fileIdSet);
        filter.and("status", "=", "C");
        DynamicObjectCollection data = helper.queryOriginalCollection(fields,
            new QFilter[] {filter});
        // An empty collection is returned instead of null so callers can iterate without checks.
        if (data == null) {
            return new DynamicObjectCollection();
        }
        return data;
    }

    /**
     * Turns a verifyCert result into either a blocking failure when isforbidden is true, or
     * success. A failure carries the message and the raw msg map as certVerifyResult. On success,
     * a prompt is merged into resultMap by level. A higher level than the current one replaces the
     * list, an equal level appends the text unless it is already there, and a lower level is
     * dropped.
     */
    private static Map<String, Object> handleCheckCertResult(Map<String, Object> certResult,
        Map<String, Object> resultMap) {
        Map<String, Object> result = new HashMap<>(4);
        Map<String, Object> msg = (Map<String, Object>) certResult.get("msg");
        Boolean isForbidden = (Boolean) certResult.get("isforbidden");
        // showMessage arrives as text; parseBoolean treats null or anything other than "true" in
        // any case as false, so no prompt is kept.
        boolean needShowMessage = Boolean.parseBoolean((String) msg.get("showMessage"));
        String message = (String) msg.get("message");
        String showMessageType = (String) msg.get("showMessageType");
        String infoType = (String) msg.get("infoType");
        if (isForbidden) {
            result.put("msg", message);
            result.put("certVerifyResult", msg);
            result.put("msgType", SWCStringUtils.equals(showMessageType, "1") ? "1": "2");
            result.put("success", Boolean.FALSE);
            result.put("isCurrentView", Boolean.TRUE);
        } else {
            if (needShowMessage) {
                // resultMap starts empty in checkCert, and compareInfoLevel returns -1 for a null
                // first type, so the first prompt with any type always replaces the empty state.
                // Example: current WARNING (2), new EXCEED (3) gives -1 and the EXCEED message
                // replaces the list.
                int compareResult = compareInfoLevel((String) resultMap.get("infoType"), infoType);
                if (compareResult < 0) {
                    resultMap.put("showMessageType", showMessageType);
                    resultMap.put("infoType", infoType);
                    List<String> messageList = new ArrayList<>(10);
                    messageList.add(message);
                    resultMap.put("messageList", messageList);
                } else if (compareResult == 0) {
                    // The list is looked up again and only put back when a new message is added,
                    // so equal duplicates leave resultMap unchanged.
                    List<String> messageList = (List<String>) resultMap.getOrDefault("messageList", new ArrayList<>(10));
                    if (!messageList.contains(message)) {
                        messageList.add(message);
                        resultMap.put("messageList", messageList);
                    }
                }
            }
            result.put("success", Boolean.TRUE);
        }
        return result;
    }

    /**
     * Splits persons into those with a licence detail row, added to existPidList, and those
     * without. The check fails when any person without detail has a salary file whose paystatus is
     * not "0". The message lists each such person as name plus employee number inside a scrolling
     * span. One such person gives msgType "1" and several give "3"; both are shown in the current
     * view.
     */
    private static Map<String, Object> checkCertDetail(Map<Long, DynamicObject> personMap,
                                                       List<Long> pidList, List<Long> existPidList) {
        Map<String, Object> result = new HashMap<>(4);
        logger.info("checkCertDetail begin");
        // A copy is taken so removeAll below does not change the caller's pidList.
        List<Long> unExistPidList = new ArrayList<>(pidList);
        DynamicObject[] certDetails = SWCCertCommonHelper.queryCertDetail("/UHMBBGZQ65X", "hsas_calpayrolltask", pidList);
        if (certDetails != null && certDetails.length != 0) {
            existPidList.addAll(Arrays.stream(certDetails).map(certDetail -> certDetail.getLong("pid")).collect(Collectors.toList()));
        }
        unExistPidList.removeAll(existPidList);
        // When every person has detail, success is returned without looking up the licence group
        // name.
        if (unExistPidList.size() == 0) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        String groupId = HRCertCommonHelper.getGroupIdByBizObjID("/UHMBBGZQ65X", "hsas_calpayrolltask");
        String groupName = HRCertCommonHelper.getGroupName(groupId);
        String msg = ResManager.loadKDString("{0}人 {1}许可校验异常，无法计算，请联系系统管理员确认许可信息：{2}",
                "CalHelper_0",
                "swc-hsas-business");
        String msgNumber = ResManager.loadKDString("（{0}）",
                "CalHelper_4",
                "swc-hsas-business");
        String msgSplit = ResManager.loadKDString("、",
                "PersonImportEntityMapping_8",
                "swc-hsas-business");
        String nameSpanBefore = "<span style=\"margin-top: 4px;padding: 4px;height: 100px;border: solid 1px #e5e5e5;overflow: auto;\">";
        String nameSpanAfter = "</span>";
        int errorCount = 0;
        StringBuilder messageBuilder = new StringBuilder(nameSpanBefore);
        for (Map.Entry<Long, DynamicObject> personEntry : personMap.entrySet()) {
            DynamicObject calPerson = personEntry.getValue();
            // 薪资档案发放状态不为"0"且人员信息没有许可明细时才需要处理
            if (!unExistPidList.contains(personEntry.getKey())
                    || SWCStringUtils.equals("0", calPerson.getString("salaryfile.paystatus"))) {
                // Persons with detail, and persons whose salary file paystatus is "0", do not
                // count as errors.
                continue;
            }
            errorCount++;

            // The builder starts with the opening span, so its length is larger than that prefix
            // only after the first name. The separator therefore goes only between names, e.g.
            // "N1（E1）、N2（E2）".
            if (messageBuilder.length() > nameSpanBefore.length()) {
                messageBuilder.append(msgSplit);
            }

            messageBuilder.append(calPerson.getString("employee.name"));
            messageBuilder.append(MessageFormat.format(msgNumber, calPerson.getString("employee.empnumber")));
        }
        messageBuilder.append(nameSpanAfter);
        // The count, the group name and the name list fill placeholders {0}, {1} and {2} of the
        // localized template.
        msg = MessageFormat.format(msg, errorCount, groupName, messageBuilder.toString());
        // A count of zero happens when every person without detail has paystatus "0"; the
        // formatted text is then discarded and the check passes.
        if (errorCount == 0) {
            result.put("success", Boolean.TRUE);
        } else if (errorCount == 1) {
            result.put("msg", msg);
            result.put("msgType", "1");
            result.put("success", Boolean.FALSE);
            result.put("isCurrentView", Boolean.TRUE);
        } else {
            result.put("msg", msg);
            result.put("msgType", "3");
            result.put("success", Boolean.FALSE);
            result.put("isCurrentView", Boolean.TRUE);
        }
        logger.info("checkCertDetail end");
        return result;
    }

    /**
     * Orders two prompt types by infoLevelMap. An empty or unknown first type always compares
     * lower (-1), even when the second is also unknown. Otherwise an unknown second type compares
     * higher (1). Example: EXCEED against WARNING gives 3 compareTo 2, which is 1.
     */
    public static int compareInfoLevel(String infoType1, String infoType2) {
        Integer infoLevel1 = infoLevelMap.get(infoType1);
        Integer infoLevel2 = infoLevelMap.get(infoType2);
        if (SWCStringUtils.isEmpty(infoType1) || infoLevel1 == null) {
            return -1;
        } else if (SWCStringUtils.isEmpty(infoType2) || infoLevel2 == null) {
            return 1;
        } else {
            return  infoLevel1.compareTo(infoLevel2);
        }
    }

    public static String getReportNum() {
        String reportNum = null;
        Date data = new Date();
        // The value is the current time to the second, so two calls within the same second return
        // the same number.
        reportNum = DateUtils.formatDate(data, new Object[] { "yyyyMMddHHmmss" });
        return reportNum;
    }

    /**
     * 查询计算人员数据
     *
     * @param calPersonIdList 本次批次需要计算的人员列表
     * @param calTaskId 计算任务ID
     * @param authFilter 权限过滤条件
     * @return 计算人员数据
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIdList, Long calTaskId,
                                                           QFilter authFilter) {
        // Returns id and calstatus of the task's calc persons. Persons on hold with the stop-pay
        // code are left out, and only persons in one of the listed statuses are returned.
        // authFilter, when given, narrows the result further.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus";
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        // A null or empty id list does not mean no persons; it drops the id condition and returns
        // every matching person of the task.
        if (!SWCListUtils.isEmpty(calPersonIdList)) {
            qFilter.and("id", "in", calPersonIdList);
        }
        if (authFilter != null) {
            qFilter.and(authFilter);
        }
        //排除停发人员
        qFilter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        // The list covers uncalculated, partial, the five error stages and fully calculated;
        // persons in any other status are never returned.
        String[] calStatusArray = {CalStateEnum.UNCAL.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.ALL_CALED.getCode()};
        qFilter.and("calstatus", "in", calStatusArray);
        return calPersonHelper.queryOriginalCollection(fields, new QFilter[] {qFilter});
    }

    /**
     * 统计计算人员中未计算、局部计算、计算异常、已计算的人数
     *
     * @param calPersonDataList 计算人员列表
     * @param operationParam 存放统计结果的参数
     */
    public static void groupByCalStatusForCalPerson(DynamicObjectCollection calPersonDataList,
                                                    Map<String, String> operationParam) {
        // Counts persons into four buckets and writes them as text into operationParam under
        // uncalstate, partialcaledstate, errorstate and caledstate, overwriting older values. The
        // five error stages share one bucket. Example: UNCAL, PRECAL_ERROR, TAXCAL_ERROR and
        // ALL_CALED give 1, 0, 2 and 1.
        String calState = null;
        int unCalState = 0;
        int partialCaledState = 0;
        int errorState = 0;
        int caledState = 0;
        for (DynamicObject calPerson : calPersonDataList) {
            calState = calPerson.getString("calstatus");
            if (SWCStringUtils.equals(calState, CalStateEnum.UNCAL.getCode())) {
                //未计算
                unCalState++;
                continue;
            }
            if (SWCStringUtils.equals(calState, CalStateEnum.PARTIAL_CALED.getCode())) {
                //局部计算
                partialCaledState++;
                continue;
            }

            if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.PUSHTAX_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.TAXCAL_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.PULLTAX_ERROR.getCode())
                    || SWCStringUtils.equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())) {
                //计算异常
                errorState++;
                continue;
            }
            // A status matching no branch is not counted, so the four counts can sum to less than
            // the input size.
            if (SWCStringUtils.equals(calState, CalStateEnum.ALL_CALED.getCode())) {
                // 已计算
                caledState++;
            }
        }
        operationParam.put("uncalstate", String.valueOf(unCalState));
        operationParam.put("partialcaledstate", String.valueOf(partialCaledState));
        operationParam.put("errorstate", String.valueOf(errorState));
        operationParam.put("caledstate", String.valueOf(caledState));
    }

    /**
     * 根据计算结果提示不同的提示弹窗
     *
     * @param result 计算结果
     * @param view 视图对象
     */
    public static void handlePrompts(Map<String, Object> result, IFormView view) {
        // Shows a notice form built from the result's msg; an empty msg shows nothing. msgType "1"
        // and "3" use the ENCODE notice, with a title only when the certificate result's infoType
        // is FORBIDDEN. msgType "2" uses the EXCEED notice without a title. Any other type shows
        // no form.
        String msg = (String) result.get("msg");
        Object certVerifyResultObj = result.get("certVerifyResult");
        String title = null;
        // certVerifyResult is only set by handleCheckCertResult on a forbidden certificate, so the
        // title appears only for that case.
        if (certVerifyResultObj instanceof Map) {
            Map<String, Object> certVerifyResult = (Map<String, Object>) certVerifyResultObj;
            if (StringUtils.equals((String) certVerifyResult.get("infoType"),
                HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
                // 许可占用数量超出上限
                title = ResManager.loadKDString("许可占用数量超出上限", "CalHelper_6", "swc-hsas-business");
            }
        }
        if (SWCStringUtils.isNotEmpty(msg)) {
            // isCurrentView is unboxed directly, so every result with a msg must carry it; all
            // builders in this class set it.
            boolean isCurrentView = (Boolean) result.get("isCurrentView");
            String msgType = (String) result.get("msgType");
            IFormView showView = isCurrentView ? view : view.getParentView();
            if (SWCStringUtils.equals("1", msgType)) {
                String noticeType = HRCertNoticeTypeEnum.ENCODE.getName();
                showView.showForm(
                    HRCertCommonHelper.getFormShowParameter(noticeType, title, msg));
            } else if (SWCStringUtils.equals("2", msgType)) {
                String noticeType = HRCertNoticeTypeEnum.EXCEED.getName();
                showView.showForm(HRCertCommonHelper.getFormShowParameter(noticeType, (String) null, msg));
            } else if (SWCStringUtils.equals("3", msgType)) {
                String noticeType = HRCertNoticeTypeEnum.ENCODE.getName();
                showView.showForm(
                    HRCertCommonHelper.getFormShowParameter(noticeType, title, msg));
            }
            // When the form was opened on the parent view, sendFormAction on the current view is
            // called with that parent so its action is delivered too.
            if (!isCurrentView) {
                view.sendFormAction(showView);
            }
        }
    }

    /**
     * Generates a new long id for table t_hsas_calrecord through DB.genLongId; no row is written
     * here.
     */
    public static long getCalRecordPkId() {
        return DB.genLongId("t_hsas_calrecord");
    }

    /**
     * 计算校验服务，完成人数增加
     */
    public static void cacheFinishPerson(String cacheUUID, int finishCount) {
        // cacheUUID 为空时不统计
        if (cacheUUID == null) {
            return;
        }
        // Adds finishCount to a running total kept per user and per check run: region
        // SWC_CALCHECK_<userId>, key finish_cal_check_<cacheUUID>. A missing total starts at zero,
        // e.g. stored 3 plus 2 gives 5.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        String cacheKey = String.format(Locale.ROOT, "finish_cal_check_%s", cacheUUID);
        Integer totalFinishCount = appCache.get(cacheKey, Integer.class);
        if (totalFinishCount == null) {
            totalFinishCount = 0;
        }
        totalFinishCount += finishCount;
        appCache.put(cacheKey, totalFinishCount);
    }

    /**
     * 创建校验失败的计算明细数据
     *
     * @param type 计算明细元数据类型
     * @param calPerson 计算人员
     * @param errorMsg 错误备注信息
     * @param calRecordId calRecordId
     * @param calTaskId 计算任务ID
     * @return 创建的计算数据
     */
    public static DynamicObject createCalDetailObj(DynamicObjectType type, DynamicObject calPerson, String errorMsg, long calRecordId, long calTaskId) {
        // Builds an unsaved failure detail row for one calc person. It sets status FAIL, failure
        // type CHECK_FAIL and batch 0, and records the current user as creator and modifier.
        // calPerson must carry id and salaryfile.id, and the caller must save the object, as
        // handExceptionData does in bulk.
        DynamicObject calDetail = (DynamicObject) type.createInstance();
        // 计算人员ID
        calDetail.set("calpersonid", calPerson.getLong("id"));
        // 薪资档案
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("record", calRecordId);
        // 所属批次
        calDetail.set("batch", 0L);
        // 所属计算任务
        calDetail.set("caltask", calTaskId);
        // 计算状态
        calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
        // 错误类型
        calDetail.set("failtype", FailureTypeEnum.CHECK_FAIL.getCode());
        // 错误备注
        calDetail.set("failmsg", errorMsg);
        // 审计信息
        calDetail.set("creator", RequestContext.get().getCurrUserId());
        calDetail.set("createtime", new Date());
        calDetail.set("modifier", RequestContext.get().getCurrUserId());
        calDetail.set("modifytime", new Date());
        return calDetail;
    }

    /**
     * 处理异常数据
     * <ol>
     * <li>恢复计算人员状态，同时创建带报错信息的计算数据</li>
     * <li>更新计算记录表</li>
     * </ol>
     *
     * @param appCache 计算缓存
     * @param calPersonIdList 本次批次需要计算的人员列表
     * @param recordId 计算记录ID
     * @param oldCalStatusMap 人员修改前的状态Map
     * @param errorMsg 错误备注信息
     * @param calTaskId 计算任务ID
     */
    public static void handExceptionData(ISWCAppCache appCache, List<Long> calPersonIdList, Long recordId,
        Map<String, String> oldCalStatusMap, String errorMsg, Long calTaskId) {
        // Undoes a failed batch. It restores each person's pre-batch calstatus, adds one failure
        // detail row per person and counts the whole batch as failed on the calc record. When that
        // completes the record, it finishes the calc request and queues a trans task. All writes
        // share one required transaction. Any exception rolls them back and is only logged, so
        // callers are not told.
        logger.info("handExceptionData start,calTaskId:{}", calTaskId);

        // Error text is cut to its first 900 characters before being stored as failmsg, e.g. a
        // 1200-character message keeps 900.
        if (errorMsg != null && errorMsg.length() > 900) {
            errorMsg = errorMsg.substring(0, 900);
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        // Only persons that still exist are loaded, so detail rows are created for those alone,
        // while the fail count below uses the full list size.
        DynamicObject[] calPersonArray = calPersonHelper.load("id,calstatus,modifytime,salaryfile.id",
                new QFilter[] {filter});
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        // 元数据类型
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        // 更新计算人员的状态, 同时创建一条计算数据
        for (DynamicObject obj : calPersonArray) {
            // oldCalStatusMap is keyed by the person id as text; an id missing from the map sets
            // calstatus to null.
            obj.set("calstatus", oldCalStatusMap.get(String.valueOf(obj.getLong("id"))));
            obj.set("modifytime", new Date());
            calDetailList.add(createCalDetailObj(type, obj, errorMsg, recordId, calTaskId));
        }
        // TX.required joins a surrounding transaction if there is one, so a rollback here also
        // affects the caller's work.
        TXHandle txHandle = TX.required();
        try {
            // 更新计算人员状态
            calPersonHelper.update(calPersonArray);
            // 更新计算记录表
            boolean isFinish = CalHelper.updateCalRecordData(calPersonIdList.size(), recordId);
            if (isFinish){
                // 计算记录已完成时更新计算请求状态并添加转换任务
                CalRequestHelper.updateCalRequest(recordId,
                        CalRequestStatusEnum.FINISHED.getCode());
                TransCaltableCommonHelper.addTransTask(calTaskId, "cal");
            }
            // 创建计算数据
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            calDetailHelper.save(calDetailList);
            // 更新进度
            ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
            FormulaCacheUtils.updateProgress(calProgressAppCache, 0, calPersonIdList.size(), 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
            FormulaCacheUtils.updateProgress(calProgressAppCache, 0, calPersonIdList.size(), 0, String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
            FormulaCacheUtils.updateProgress(calProgressAppCache, 0, calPersonIdList.size(), 0, String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
            // 清除分批计算时生成的计算缓存
            clearCache(recordId, appCache);
        }catch (Exception ex){
            // The rollback is marked before logging and close runs in finally, so the handle is
            // released on both paths.
            txHandle.markRollback();
            logger.error("handExceptionData error", ex);
        } finally {
            txHandle.close();
        }
        logger.info("handExceptionData end");
    }

    /**
     * Removes the batch id list, the person-to-file map, the saved old statuses and the
     * record-scoped person id list from appCache. The next use of the same region starts without
     * them.
     */
    public static void clearCache(Long recordId, ISWCAppCache appCache) {
        // 清除分批计算时生成的计算缓存
        appCache.remove("calBatchIdList");
        appCache.remove("calPersonFileRelMap"); // 校验时的人对应档案映射关系
        appCache.remove("oldCalStatusMap"); // 清除原状态数据
        appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId));
    }

    /**
     * Adds failCount to the record's failcount. The record is marked finished, with calstatus "2"
     * and endtime set to now, once failcount plus sucesscount equals totalcount exactly. Example:
     * total 100, success 90, stored fail 5 and a batch of 5 gives 100, so the record is finished.
     */
    private static boolean updateCalRecordData(int failCount, long recordId) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject calRecord = calRecordHelper.loadOne(
            "id,sucesscount,totalcount,failcount,endtime,calstatus,modifytime",
            new QFilter[] {new QFilter("id", "=", recordId)});
        // A missing record returns true, which makes handExceptionData still finish the request
        // and queue the trans task.
        if (calRecord == null) {
            logger.info("not found calRecord,recordId : {}", recordId);
            return true;
        }
        failCount = calRecord.getInt("failcount") + failCount;
        int caledCount = failCount + calRecord.getInt("sucesscount");
        boolean isFinish = false;
        // 已计算完成人数 + 计算失败人数 = 参与计算人数，则完成了本次记录计算
        if (caledCount == calRecord.getInt("totalcount")) {
            // 更新计算记录
            calRecord.set("endtime", new Date());
            calRecord.set("calstatus", "2");
            isFinish = true;
        }
        // failcount and modifytime are saved even when the record is not yet finished.
        calRecord.set("failcount", failCount);
        calRecord.set("modifytime", new Date());
        calRecordHelper.updateOne(calRecord);
        return isFinish;
    }

    /**
     * Shows an OK/Cancel confirm with relabelled buttons for "not use" and "confirm use". The
     * answer reaches formPlugin's confirm callback under callBackId.
     */
    public static void showChangeConfirm(IFormView view, IFormPlugin formPlugin, String callBackId, String message){
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("不使用", "CalHelper_7", "swc-hsas-business"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确定使用", "CalHelper_8", "swc-hsas-business"));
        view.showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                new ConfirmCallBackListener(callBackId, formPlugin), btnNameMaps);
    }

    /**
     * 更新计算任务中的薪资核算规则版本
     *
     * @param calRuleVersionIdMap Map<计算任务ID, 薪资核算规则版本ID>
     */
    public static void updateCalRuleVersion(Map<Long, Long> calRuleVersionIdMap) {
        // Writes each task's new calrulev from the map. A null or empty map makes no query, and
        // tasks in the map that are not found are skipped.
        if (calRuleVersionIdMap == null || calRuleVersionIdMap.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject[] tasks = helper.load("id,calrulev.id",
            new QFilter[] {new QFilter("id", "in", calRuleVersionIdMap.keySet())});
        for (DynamicObject task : tasks) {
            // The map holds only changed tasks, as built by matchCalRuleVersionIdMap, so unchanged
            // tasks are never loaded or rewritten.
            task.set("calrulev", calRuleVersionIdMap.get(task.getLong("id")));
        }
        helper.update(tasks);
    }

    /**
     * 是否开启检测薪资核算规则版本变化
     *
     * @return true：开启；
     */
    public static boolean isCheckCalRuleVersionChange() {
        // The default "false" applies when the parameter is unset. Only the exact lowercase text
        // "true" enables the check.
        String value = ISysParamService.getInstance()
            .getParamValue(CalHelper.KEY_SYSPARAM_IS_CHECK_CALRULE_CHANGE, "false");
        boolean result = "true".equals(value);
        logger.info("[CalRuleVersionCheck][isCheckCalRuleVersionChange] paramKey={}, rawValue={}, result={}",
            CalHelper.KEY_SYSPARAM_IS_CHECK_CALRULE_CHANGE, value, result);
        return result;
    }

    /**
     * 缓存中获取薪资核算规则版本ID的Map
     *
     * @param swcPageCache 页面缓存
     * @return Map<计算任务ID, 薪资核算规则版本ID>
     */
    public static Map<Long, Long> getCalRuleVersionIdMapFromCache(SWCPageCache swcPageCache) {
        // The page cache holds the map with string keys, so each task id is parsed back to Long,
        // e.g. "1001" becomes 1001. A missing or empty entry yields an empty map.
        Map<String, Long> calRuleVersionIdMap = swcPageCache.get(
            CalHelper.KEY_CONFIRM_CALRULE_VERSION_CHANGE, Map.class);
        if (calRuleVersionIdMap == null || calRuleVersionIdMap.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Long> targetMap = new HashMap<>(calRuleVersionIdMap.size());
        for (Map.Entry<String, Long> entry : calRuleVersionIdMap.entrySet()) {
            targetMap.put(Long.valueOf(entry.getKey()), entry.getValue());
        }
        return targetMap;
    }

    /**
     * 缓存中获取薪资核算规则版本对应的薪资项数量的Map
     *
     * @param swcPageCache 页面缓存
     * @return Map<薪资核算规则版本ID, 薪资项数>
     */
    public static Map<Long, Integer> getNewCalRuleVersionSalaryItemCountMap(SWCPageCache swcPageCache) {
        // Same conversion as for the version map: string keys become Long version ids, and counts
        // are kept as Integer.
        Map<String, Integer> salaryItemCountMap = swcPageCache.get(
            CalHelper.KEY_NEW_CALRULE_VERSION_SALARYITEM_COUNT, Map.class);
        if (salaryItemCountMap == null || salaryItemCountMap.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Integer> targetMap = new HashMap<>(salaryItemCountMap.size());
        for (Map.Entry<String, Integer> entry : salaryItemCountMap.entrySet()) {
            targetMap.put(Long.valueOf(entry.getKey()), entry.getValue());
        }
        return targetMap;
    }

    /**
     * Starts from all given task ids and removes every task that has at least one calc person with
     * calstatus other than "1". What remains are tasks whose persons all have status "1", or that
     * have no persons. Example: tasks 1 and 2, where task 2 has a person in status "3", gives only
     * task 1.
     */
    public static Set<Long> getUnCalTaskIdSet(Set<Long> taskIdSet) {
        if (CollectionUtils.isEmpty(taskIdSet)) {
            return new HashSet<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("calstatus", "!=", "1");
        filter.and(new QFilter("caltask", "in", taskIdSet));
        DynamicObjectCollection calPersons = helper.queryOriginalCollection(
            "caltask.id", new QFilter[] {filter});
        // The input set is copied, so the caller's set is never changed.
        Set<Long> unCalTaskIdSet = new HashSet<>(taskIdSet.size());
        unCalTaskIdSet.addAll(taskIdSet);
        if (CollectionUtils.isEmpty(calPersons)) {
            return unCalTaskIdSet;
        }
        // Tasks are collected into a set, so many matching persons of one task remove it once.
        Set<Long> caledTaskIdSet = calPersons.stream().map(calPerson ->
                calPerson.getLong("caltask.id"))
            .collect(Collectors.toSet());
        unCalTaskIdSet.removeAll(caledTaskIdSet);
        return unCalTaskIdSet;
    }
}
