/*
 * Pre-processes imported payroll rows held in temporary storage, so that each row is tied to a
 * payroll calculation task and, where possible, to a salary file number. dataPreDeal splits the
 * rows into two groups: rows that already name a task, and rows that must be matched against tasks
 * found by payroll group, scene, period and, optionally, run count. Tasks that do not exist yet
 * are created in memory and reused across workers through a lock and an app cache. Salary file
 * numbers are then filled in by matching employees. Successes, new tasks and failure details build
 * up in the instance collections, and saveData writes them all in one new transaction.
 */
package kd.swc.hsas.business.importtaskguide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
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
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.common.constants.ImportTaskConstants;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 预处理临时数据服务类
 *
 */
public class DataPreDealService {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(DataPreDealService.class);

    /**
     * Failure type recorded when a referenced item, such as a period type, period, payroll group
     * or a single matching task, cannot be found.
     */
    private static final String FAILTYPE_ISEXIST = "0";

    /**
     * Failure type recorded when items exist but are not linked to each other, for example a scene
     * that is not attached to the payroll group.
     */
    private static final String FAILTYPE_RELATION = "1";

    /** 预处理数据成功条数 **/
    private int successCount;

    /** 预处理数据失败条数 **/
    private int failCount;

    /** 预处理表单，错误日志信息 **/
    private List<String> errorList;

    /** 预处理数据成功数据集合 **/
    private DynamicObjectCollection successDataList;

    /** 校验结果详情集合 **/
    private DynamicObjectCollection verifyDetailList;

    /** 薪资核算任务集合 **/
    private DynamicObjectCollection calTaskList;

    /** 缓存已使用到的薪资组安排版本 **/
    private Map<String, DynamicObject> payRollGrpCacheMap;

    /** 缓存已使用到的薪酬方案 **/
    private Map<String, DynamicObject> payRollSceCacheMap;

    /** 缓存已使用到的算薪引擎版本 **/
    private Map<String, Long> calRuleCacheMap;
    
    /** 缓存已使用到的算薪引擎个税代扣开关 **/
    private Map<Long, String> openTaxCalMap;

    /** 导入任务ID **/
    private Long importTaskId;

    /**
     * The key checked for user cancellation, the scope of the shared task cache, and the value
     * written into every verify detail row.
     */
    private Long verifyRecordId;

    /**
     * When true, getMapKey adds the run count to the task key, so several tasks in one period are
     * told apart by calcount.
     */
    private boolean isMulTimeOnePeriod;

    /**
     * Single-run mode: task keys ignore calcount, so every row for the same group, scene and
     * period maps to one task.
     */
    public DataPreDealService(Long importTaskId, Long cacheKey) {
        this.reset();
        this.importTaskId = importTaskId;
        verifyRecordId = cacheKey;
        isMulTimeOnePeriod = false;
    }

    /**
     * Lets the caller turn on multi-run-per-period matching; every other piece of state starts
     * empty, as in the other constructor.
     */
    public DataPreDealService(Long importTaskId, Long cacheKey, boolean isMulTimeOnePeriod) {
        this.reset();
        this.importTaskId = importTaskId;
        verifyRecordId = cacheKey;
        this.isMulTimeOnePeriod = isMulTimeOnePeriod;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public List<String> getErrorList() {
        return errorList;
    }

    /**
     * Gives each instance fresh counters, collections and lookup caches; saveData adds to the
     * counters rather than setting them, so this is their only starting point.
     */
    private void reset() {
        successCount = 0;
        failCount = 0;
        errorList = new ArrayList<>(10);
        successDataList = new DynamicObjectCollection();
        verifyDetailList = new DynamicObjectCollection();
        calTaskList = new DynamicObjectCollection();
        payRollGrpCacheMap = new HashMap<>(16);
        payRollSceCacheMap = new HashMap<>(16);
        calRuleCacheMap = new HashMap<>(16);
        openTaxCalMap = new HashMap<>(16);
    }

    /**
     * 预处理共通等提报
     */
    public void dataPreDealForCommon(List<Long> temporaryIdList) {

        // Used for common submissions, which need no task matching: every requested row is marked
        // as pre-processed and written in its own new transaction.
        logger.info("dataPreDealForCommon begin,importTaskId = {}", importTaskId);

        // 用户取消，中断预处理
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }

        // Only the status and audit columns are loaded, because they are the only ones this path
        // changes.
        String fields = "id,datastatus,modifytime,modifier";
        DynamicObject[] temporaryList = getTemporaryData(temporaryIdList, fields);

        for (DynamicObject temp : temporaryList) {
            temp.set("datastatus", "1");
            temp.set("modifier", RequestContext.get().getCurrUserId());
            temp.set("modifytime", new Date());
        }

        // 开启事务
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
            helper.update(temporaryList);
            // The success count is set to the number of requested ids, not to the number of rows
            // the query returned, and it replaces any earlier value.
            successCount = temporaryIdList.size();
        } catch (Exception e) {
            logger.error("dataPreDealForCommon error.", e);
            // A failed update rolls back the new transaction, and the full stack trace is passed
            // on to the caller as a business exception.
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }

    }

    /**
     * 预处理临时数据：已选择薪资核算任务的数据直接预处理成功；
     * 未选择的，根据薪资组安排+薪酬方案+期间（+发放次）匹配薪资核算任务，如果没有薪资核算任务，则自动创建；
     * 如果存在多个薪资核算任务，则该批记录全部预处理失败；如果有且仅有一个，则把任务Id保存到临时表
     * 
     * @param temporaryIdList 需要预处理数据的集合
     * @param creatorId 创建者Id
     * @param empGroupName 人员组
     * @param appId 应用标识
     */
    public void dataPreDeal(List<Long> temporaryIdList, Long creatorId, String empGroupName, String appId) {

        // Runs in this order: cancel check, load and classify rows, match or create tasks, match
        // salary files, default the employee group, cancel check again, save. Matching only fills
        // the instance collections; nothing reaches the database before saveData.
        logger.info("dataPreDeal begin,importTaskId = {}", importTaskId);

        // 用户取消，中断预处理
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }

        DynamicObjectCollection matchFileList = new DynamicObjectCollection();
        // The dotted references, such as payrollgroup and payrollscene, are loaded here so the
        // later steps can read group, scene, period and org values without further queries.
        String fields = "id,datastatus,importtask.org.id,caltask,caltask.name,payrollgroup,payrollscene,periodtype,period,"
                + "filenumber,modifier,modifytime,empname,empnumber,empgroup,workstartdate,calcount";
        DynamicObject[] temporaryList = getTemporaryData(temporaryIdList, fields);
        DynamicObjectCollection temporaryCollection = new DynamicObjectCollection();
        Set<Long> payRollGrpIdSet = new HashSet<>(16);
        Set<String> periodTypeNameSet = new HashSet<>(16);
        Set<String> periodNameSet = new HashSet<>(16);
        // Every row adds its period name and period type name to the lookup sets. Rows that
        // already name a task succeed at once; the rest are gathered, together with their group
        // ids, for task matching.
        for (DynamicObject temp : temporaryList) {
            periodNameSet.add(temp.getString("period.name"));
            periodTypeNameSet.add(temp.getString("periodtype.name"));
            // 已选择薪资核算任务
            if (SWCStringUtils.isNotEmpty(temp.getString("caltask.name"))) {

                // 未选择员工编号
                if (SWCStringUtils.isEmpty(temp.getString("filenumber"))) {
                    // A row that names a task but has no file number is queued so that a salary
                    // file can be looked up for it later.
                    matchFileList.add(temp);
                }

                // 预处理数据成功
                temp.set("datastatus", "1");
                temp.set("modifier", RequestContext.get().getCurrUserId());
                temp.set("modifytime", new Date());

                successDataList.add(temp);
            } else {
                // This set is used first to load payroll groups. checkDataForCalTaskNameIsEmpty
                // then clears it and refills it with only the groups of rows that passed
                // validation.
                payRollGrpIdSet.add(temp.getLong("payrollgroup.id"));
                temporaryCollection.add(temp);
            }
        }

        // 申报期间类型缓存
        Map<String, Long> periodTypeMap = getPeriodTypeMap(periodTypeNameSet);

        // 申报期间缓存
        Map<String, Map<Long, DynamicObject>> periodMap = getPeriodMap(periodNameSet);

        // 未指定薪资核算任务
        this.checkDataForCalTaskNameIsEmpty(temporaryCollection, payRollGrpIdSet, periodTypeMap, periodMap, creatorId,
                matchFileList);

        // 获取符合条件的薪酬档案记录
        if (matchFileList.size() > 0) {
            // The rows queued for file matching are split into batches by group, scene, period
            // type and period, so that matchSalaryFile can read the shared values from the first
            // row of each batch.
            Map<String, List<DynamicObject>> matchFileMap = matchFileList.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("payrollgroup.id") + "_" + obj.getLong("payrollscene.id")
                            + "_" + obj.getString("periodtype.name") + "_" + obj.getString("period.name")));
            for (Map.Entry<String, List<DynamicObject>> entry : matchFileMap.entrySet()) {
                matchSalaryFile(entry.getValue(), periodTypeMap, periodMap, appId);
            }
        }

        // This runs after file matching, so only successful rows still lacking both an employee
        // group and a file number get the default group.
        for (DynamicObject obj : successDataList) {
            // 人员组和员工号都没有，默认值
            if (SWCStringUtils.isEmpty(obj.getString("empgroup.name"))
                    && SWCStringUtils.isEmpty(obj.getString("filenumber"))) {
                obj.set("empgroup", ImportTaskConstants.DEFAULT_EMPGROUPID);
            }
        }

        // 用户取消，中断预处理
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            // The second cancel check skips saving when the user cancelled during matching; the
            // collections built so far are then simply never written.
            return;
        }

        // 保存数据
        saveData();

        logger.info("dataPreDeal end,importTaskId={}", importTaskId);

    }

    /**
     * 根据员工号（以及工作起始日期）匹配员工，再根据薪资组安排、期间（以及薪酬方案）匹配薪酬档案，
     * 匹配上则回填薪酬档案编号
     */
    private void matchSalaryFile(List<DynamicObject> dataList, Map<String, Long> periodTypeMap,
            Map<String, Map<Long, DynamicObject>> periodMap, String appId) {

        // Every row in dataList shares the group, scene, period type and period of its batch, so
        // the first row stands for all of them. Any lookup that fails ends the method early, and
        // the batch keeps an empty file number without any error being recorded.
        DynamicObject tempObj = dataList.get(0);

        // 匹配申报期间类型
        Long periodTypeId = periodTypeMap.get(tempObj.getString("periodtype.name"));
        // The period type name did not resolve to an enabled, audited type, so there is no period
        // to match against.
        if (periodTypeId == null) {
            return;
        }

        // 匹配申报期间
        Map<Long, DynamicObject> periodInfoMap = periodMap.get(tempObj.getString("period.name"));
        if (periodInfoMap == null) {
            return;
        }
        DynamicObject periodInfo = periodInfoMap.get(periodTypeId);
        if (periodInfo == null) {
            return;
        }

        // Duplicate employee numbers fall together here, but each row is still handled on its own
        // inside getEmployeeData.
        Set<String> empNumberSet = dataList.stream().map(obj -> obj.getString("empnumber")).collect(Collectors.toSet());

        // 模板中数据处理：员工 ---> 模板临时数据ID集合
        Map<Long, List<Long>> employeeTemparyRelMap = getEmployeeData(empNumberSet, dataList);

        // 查询员工对应薪酬档案信息
        DynamicObjectCollection salaryFileList =
                getSalaryFileList(tempObj.getLong("payrollgroup.id"), employeeTemparyRelMap.keySet());

        // No current salary file exists for these employees in this payroll group, so there is
        // nothing to fill in.
        if (salaryFileList.size() == 0) {
            return;
        }

        DynamicObject payRollScene = tempObj.getDynamicObject("payrollscene");

        List<Long> fileIdList = salaryFileList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

        // 未指定薪酬方案
        if (payRollScene == null) {

            // With no scene given, a file version is chosen by effective dates, pay status and the
            // user's data permissions.
            matchSalaryFileHisData(fileIdList, periodInfo, dataList, employeeTemparyRelMap, appId);
        }
        // 指定了薪酬方案，取薪资核算规则匹配
        else {
            // With a scene given, the scene version for the period decides which file versions
            // apply, through the rule-based selection below.
            DynamicObject payRollSceV = getPayRollSceV(tempObj.getLong("payrollscene.id"), periodInfo);

            // The VO collects the period dates, the tax and exchange dates, and the group and
            // scene ids that the rule-based selection reads.
            CalPayRollTaskVO payRoll = new CalPayRollTaskVO();
            payRoll.setEnddate(periodInfo.getDate("enddate"));
            payRoll.setStartdate(periodInfo.getDate("startdate"));
            payRoll.setTaxStartDate(periodInfo.getDate("taxstartdate"));
            payRoll.setTaxEndDate(periodInfo.getDate("taxenddate"));
            payRoll.setPeriodId(periodInfo.getLong("id"));
            payRoll.setPayrollgroupId(tempObj.getLong("payrollgroup.id"));
            payRoll.setPayrollsceneId(tempObj.getLong("payrollscene.id"));
            payRoll.setPayrollsceneVid(payRollSceV.getLong("id"));
            payRoll.setId(tempObj.getLong("id"));
            payRoll.setTrackerId(RequestContext.get().getCurrUserId());
            payRoll.setExratedate(periodInfo.getDate("ratedate"));
            payRoll.setPaydate(periodInfo.getDate("paydate"));
            payRoll.setCountryId(tempObj.getLong("payrollgroup.country.id"));
            payRoll.setPeriodTypeId(tempObj.getLong("payrollscene.periodtype.id"));
            payRoll.setIslimitadd(payRollSceV.getBoolean("islimitadd"));
            // The scene's group content is stored as JSON and is parsed into SceneGroupVO items
            // for the rule.
            String groupcontent = payRollSceV.getString("groupcontent");
            List<SceneGroupVO> sceneGroupVOS =
                    JSON.parseObject(groupcontent, new TypeReference<List<SceneGroupVO>>() {});
            payRoll.setGroups(sceneGroupVOS);

            // Year and month come from the period date; for example, a period date in month 3
            // gives payrollmonth 3.
            Date payRollDate = periodInfo.getDate("perioddate");

            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            payRoll.setPayrollmonth(month);
            payRoll.setPayrollyear(payrollYear);
            // 根据规则获取薪酬档案版本
            List<Long> salaryFileVidList = CalPersonHelper.getSalaryFileHisByRule(new HashSet<>(fileIdList), payRoll);
            // Only the file version ids chosen by the rule are queried when numbers are assigned.
            QFilter filter = new QFilter("id", "in", salaryFileVidList);

            setFileNumber(dataList, filter, employeeTemparyRelMap);
        }

    }

    /**
     * Builds a map from employee id to the ids of the temporary rows that belong to that employee.
     * Rows whose employee number has no relation data, or whose work start date matches no
     * relation, are left out of the map and so never get a file number.
     */
    private Map<Long, List<Long>> getEmployeeData(Set<String> empNumberSet, List<DynamicObject> dataList) {
        Map<Long, List<Long>> employeeTemparyRelMap = new HashMap<>(empNumberSet.size());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employee");
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);

        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[] {filter});
        Set<Long> employeeIdSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        Map<String, List<DynamicObject>> employeeMap = ImportTaskUtils.getEmpentrelData(employeeIdSet);
        List<DynamicObject> employeeList = null;

        DynamicObject matchEmployee = null;
        Date workStartDate = null;
        List<Long> tempList = null;

        // The relation list is looked up by employee number, so several rows with the same number
        // share one list.
        for (DynamicObject obj : dataList) {
            employeeList = employeeMap.get(obj.getString("empnumber"));

            if (employeeList == null) {
                continue;
            }
            // 匹配人员工作日程
            workStartDate = obj.getDate("workstartdate");
            // With no work start date, the first relation in the list is taken; with one, only a
            // relation whose start date equals it is accepted.
            if (workStartDate == null) {
                matchEmployee = employeeList.get(0);
            } else {
                matchEmployee = this.matchEmployee(employeeList, workStartDate);
            }
            // Several rows can point to the same employee, so each employee keeps a list of row
            // ids instead of a single id.
            if (matchEmployee != null) {
                tempList = employeeTemparyRelMap.get(matchEmployee.getLong("employee.id"));
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    employeeTemparyRelMap.put(matchEmployee.getLong("employee.id"), tempList);
                }

                tempList.add(obj.getLong("id"));
            }
        }

        return employeeTemparyRelMap;
    }

    /**
     * Returns the first relation whose start date equals the given date, or null when none does.
     */
    private DynamicObject matchEmployee(List<DynamicObject> employeeList, Date workStartDate) {
        DynamicObject tempObj = null;
        for (DynamicObject obj : employeeList) {
            if (SWCDateUtils.isEqual(obj.getDate("startdate"), workStartDate)) {
                tempObj = obj;
                break;
            }
        }
        return tempObj;
    }

    private void matchSalaryFileHisData(List<Long> fileIdList, DynamicObject periodInfo, List<DynamicObject> dataList,
            Map<Long, List<Long>> employeeTemparyRelMap, String appId) {
        // 当前用户Id
        Long currentUserId = RequestContext.get().getCurrUserId();
        // The filter is built on boid, so it can select any history version of the given files.
        QFilter filter = new QFilter("boid", "in", fileIdList);
        // 当前版本
        BaseDataHisHelper.addHisVerFilter(filter);
        // 发薪状态
        filter.and("paystatus", "=", "1");
        // 数据状态过滤
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        // 薪资核算期间判断重叠
        filter.and("bsed", "<=", periodInfo.getDate("enddate"));
        // The two date conditions pick versions whose effective range overlaps the period. A
        // version effective from before the period end and until after the period start qualifies,
        // even if it covers only part of the period.
        filter.and("bsled", ">=", periodInfo.getDate("startdate"));

        // 数据权限过滤
        List<QFilter> qFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                currentUserId.longValue(), appId, "hsas_salaryfile", "47150e89000000ac");
        // When the permission service returns conditions, every one of them is added with AND,
        // which narrows the set of files the user may see.
        if (qFilterList != null) {
            // 进行QFilter条件过滤
            qFilterList.stream().forEach(obj -> filter.and(obj));
        }

        setFileNumber(dataList, filter, employeeTemparyRelMap);

    }

    /**
     * Queries salary file versions with the given filter and writes each matched file number into
     * the rows of its employee. Rows with no match keep their current file number.
     */
    private void setFileNumber(List<DynamicObject> dataList, QFilter filter,
            Map<Long, List<Long>> employeeTemparyRelMap) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Sorting by number and then by newest effective date puts the latest version of each file
        // number first, which is the one the duplicate check below keeps.
        DynamicObjectCollection fileHisData = helper.queryOriginalCollection("id,number,employee.id",
                new QFilter[] {filter}, "number asc,bsed desc");

        Map<Long, String> fileMap = new HashMap<>(fileHisData.size());
        Set<String> salaryFileNumberSet = new HashSet<>(fileHisData.size());
        List<Long> tempList = null;
        for (DynamicObject obj : fileHisData) {

            // Only the first row seen for each file number counts, so older versions of the same
            // file are skipped.
            if (salaryFileNumberSet.contains(obj.getString("number"))) {
                continue;
            }

            salaryFileNumberSet.add(obj.getString("number"));

            // A file whose employee has no imported rows in this batch is ignored.
            tempList = employeeTemparyRelMap.get(obj.getLong("employee.id"));
            if (tempList == null) {
                continue;
            }

            for (Long id : tempList) {
                fileMap.put(id, obj.getString("number"));
            }
        }

        // When no file matched, the rows are left untouched.
        if (fileMap.size() == 0) {
            return;
        }

        String fileNumber = null;
        for (DynamicObject temp : dataList) {
            fileNumber = fileMap.get(temp.getLong("id"));
            if (SWCStringUtils.isNotEmpty(fileNumber)) {
                temp.set("filenumber", fileNumber);
            }
        }

    }

    /**
     * Returns the ids of current, audited (status C) salary files in one payroll group for the
     * given employees.
     */
    private DynamicObjectCollection getSalaryFileList(Long payRollGrpId, Set<Long> employeeIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("payrollgroup.id", "=", payRollGrpId);
        filter.and("employee.id", "in", employeeIdSet);
        BaseDataHisHelper.addHisCurrFilter(filter);

        return helper.queryOriginalCollection("id", new QFilter[] {filter});
    }

    /**
     * Loads full temporary-data rows with only the requested fields, selected by id.
     */
    private DynamicObject[] getTemporaryData(List<Long> temporaryIdList, String fields) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("id", "in", temporaryIdList);

        DynamicObject[] temporaryList = helper.query(fields, new QFilter[] {filter});
        return temporaryList;

    }

    /**
     * Writes everything gathered by the matching steps in one new transaction: updated rows, new
     * tasks and verify details. If any save fails, none of them are kept.
     */
    private void saveData() {

        // A late cancellation still stops the write, even though matching has already finished.
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");

        // 开启事务
        TXHandle txHandle = TX.requiresNew();
        try {
            // The counters grow before the writes. An exception is rethrown, so a caller sees the
            // failure rather than these counts.
            successCount += successDataList.size();
            failCount += verifyDetailList.size();

            if (successDataList.size() > 0) {
                helper.update(successDataList.toArray(new DynamicObject[successDataList.size()]));
            }

            // The same helper is pointed at the task entity and then at the verify detail entity,
            // so the order of these blocks decides which entity each save reaches.
            if (calTaskList.size() > 0) {
                helper.setEntityName("hsas_calpayrolltask");
                helper.save(calTaskList);
            }

            // Each failed row gets one verify detail, so the failure count equals the number of
            // detail rows saved.
            if (verifyDetailList.size() > 0) {
                helper.setEntityName("hsas_verifydetail");
                helper.save(verifyDetailList);
            }
        } catch (Exception e) {
            logger.error("save error,", e);
            // Marking rollback before closing undoes the row update and the task save together.
            txHandle.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }

    }

    /**
     * 匹配已存在的薪资核算任务 如果匹配不到，则创建薪资核算任务 如果匹配到多个，则全部标识为预处理失败
     * 如果匹配到1个（或者已创建一个），则把薪资核算任务以及名称关联到导入结果表
     */
    private void checkDataForCalTaskNameIsEmpty(DynamicObjectCollection temporaryCollection, Set<Long> payRollGrpIdSet,
            Map<String, Long> periodTypeMap, Map<String, Map<Long, DynamicObject>> periodMap, Long creatorId,
            DynamicObjectCollection matchFileList) {
        // 用户取消，中断预处理
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return;
        }

        // Checks each row without a task, in this order: period type, payroll group,
        // scene-to-group link, scene-to-period-type link, period, period-to-type link. The first
        // check that fails adds one verify detail and skips the row. Rows that pass are grouped by
        // task key and resolved against existing tasks.
        logger.info("checkDataForCalTaskNameIsEmpty start");
        // 校验结果详情实体类型
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");

        // 获取薪资组及其关联的薪酬方案
        Map<Long, Map<Long, DynamicObject>> payRollGrpMap = getPayRollGrpMap(payRollGrpIdSet);

        Set<Long> payRollSceIdSet = new HashSet<>(16);
        // The group ids have already been used to load payRollGrpMap; clearing the set lets it
        // collect only the groups of valid rows for the task query.
        payRollGrpIdSet.clear();
        Set<Long> periodIdSet = new HashSet<>(16);
        Long periodTypeId = null;
        Long payRollSceId = null;
        DynamicObject periodObj = null;
        Map<Long, DynamicObject> tempMap = null;
        DynamicObject payRollGrpEntry = null;
        Map<String, List<DynamicObject>> temporaryMap = new HashMap<>(16);
        List<DynamicObject> tempList = null;
        String mapKey = null;

        // Values are read by name, so a name that does not resolve shows up as a missing-item
        // failure rather than an exception.
        for (DynamicObject temp : temporaryCollection) {
            // 申报期间类型
            periodTypeId = periodTypeMap.get(temp.getString("periodtype.name"));
            if (null == periodTypeId) {
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.CALPERIODTYPE_NOT_EXIST, verifyRecordId));
                continue;
            }

            // 校验薪资组
            tempMap = payRollGrpMap.get(temp.getLong("payrollgroup.id"));
            if (tempMap == null) {
                // 该核算任务，薪资组不存在
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.PAYROLLGROUP_NOT_EXIST, verifyRecordId));
                continue;
            }

            // 判断薪酬方案是否关联薪资组
            payRollSceId = temp.getLong("payrollscene.id");
            // A scene id of 0 means no scene was given, and the two scene checks are skipped.
            if (payRollSceId != 0) {
                payRollGrpEntry = tempMap.get(payRollSceId);
                if (null == payRollGrpEntry) {
                    // 薪资组和薪酬方案不存在对应关系
                    verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                            ImportTaskFailMsgEnum.PAYROLLSCENCE_AND_PAYROLLGROUP_NOT_MATCH, verifyRecordId));
                    continue;
                }

                // 判断申报类型和薪酬方案关联申报类型是否匹配
                if (!periodTypeId.equals(payRollGrpEntry.getLong("payrollsceneentry.payrollscene.periodtype.id"))) {
                    // 薪酬方案和申报类型不存在对应关系
                    verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                            ImportTaskFailMsgEnum.PAYROLLSCENCE_AND_CALPERIODTYPE_NOT_MATCH, verifyRecordId));
                    continue;
                }
            }

            // 判断期间是否存在
            tempMap = periodMap.get(temp.getString("period.name"));
            // The period name is found, but it may still lack a period under this row's period
            // type, which the next check looks for.
            if (null == tempMap) {
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_ISEXIST,
                        ImportTaskFailMsgEnum.CALPERIOD_NOT_EXIST, verifyRecordId));
                continue;
            }

            // 判断申报期间和申报类型是否对应
            if (null == tempMap.get(periodTypeId)) {
                // 申报期间和申报类型不存在对应关系
                verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_RELATION,
                        ImportTaskFailMsgEnum.CALPERIODTYPE_AND_CALPERIOD_NOT_MATCH, verifyRecordId));
                continue;
            }

            // 相关信息缓存，用于查询薪资核算任务
            periodObj = tempMap.get(periodTypeId);

            // The key uses the period's id rather than its name, so it lines up with the keys
            // getCalTaskMap builds from stored tasks.
            mapKey = getMapKey(temp.getLong("payrollgroup.id"),
                temp.getLong("payrollscene.id"),
                periodObj.getLong("id"),
                temp.getInt("calcount") == 0 ? 1 : temp.getInt("calcount"));
            // Rows with the same key end up in one list and later share one task.
            tempList = temporaryMap.getOrDefault(mapKey, new ArrayList<>());
            tempList.add(temp);
            temporaryMap.put(mapKey, tempList);

            payRollSceIdSet.add(temp.getLong("payrollscene.id"));
            payRollGrpIdSet.add(temp.getLong("payrollgroup.id"));
            periodIdSet.add(periodObj.getLong("id"));
        }

        // When every row failed validation, there is no task to look up or create.
        if (temporaryMap.size() == 0) {
            return;
        }

        // 查询薪资核算任务
        Map<String, List<DynamicObject>> calTaskMap = getCalTaskMap(payRollGrpIdSet, payRollSceIdSet, periodIdSet);
        // One name list is shared by every task created in this call, so two new tasks in the same
        // run cannot get the same name.
        List<String> existTaskNameList = new ArrayList<>(10);
        List<DynamicObject> calTaskTempList = null;
        Map<String, Object> taskMap = null;
        DynamicObject calTask = null;
        // Each key is resolved once: no task means create one, several tasks fail the whole group,
        // exactly one task is reused.
        for (Map.Entry<String, List<DynamicObject>> entry : temporaryMap.entrySet()) {
            calTaskTempList = calTaskMap.get(entry.getKey());
            // 如果不存在，直接创建
            if (calTaskTempList == null) {
                // The first row of the group supplies the group, scene, period and calcount for
                // the new task.
                taskMap = this.createCalTaskObj(entry.getKey(), periodMap, entry.getValue().get(0), periodTypeMap,
                        creatorId, existTaskNameList);

                // 真实的薪资核算任务ID
                this.setCalTaskName(entry.getValue(), (Long) taskMap.get("id"), (String) taskMap.get("name"),
                        matchFileList);
            } else if (calTaskTempList.size() > 1) {
                // 存在多个，提示错误信息
                this.addErrorData(entry.getValue(), type);
            } else {
                // 存在一个，直接使用
                calTask = calTaskTempList.get(0);
                // When exactly one task matches, its id and name are copied onto every row in the
                // group.
                this.setCalTaskName(entry.getValue(), calTask.getLong("id"), calTask.getString("name"), matchFileList);
            }
        }

        logger.info("checkDataForCalTaskNameIsEmpty end");
    }

    /**
     * 创建之前，先检查缓存中是否已创建
     */
    private Map<String, Object> createCalTaskObj(String key, Map<String, Map<Long, DynamicObject>> periodMap,
            DynamicObject temporary, Map<String, Long> periodTypeMap, Long creatorId, List<String> existTaskNameList) {
        // The lock name and cache key are both derived from the task key, and the cache is scoped
        // to verifyRecordId. Workers pre-processing the same import therefore reuse the id and
        // name of a task already created for that key instead of creating a second one.
        String lockKey = "_createCalTask_" + key;

        DLock lock = DLock.create(lockKey);

        // The cache holds only the id-and-name map; the task object itself stays in the
        // calTaskList of whichever instance created it.
        ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "datapredeal_cache_%s", verifyRecordId));

        try {
            // 同步创建
            if (lock.tryLock(10000L)) {
                // Inside the lock, a cached entry means another worker already created the task
                // for this key, so its id and name are returned as they are.
                Map<String, Object> calTaskMap = appCache.get(key, Map.class);
                if (calTaskMap == null) {
                    calTaskMap = this.createCalTask(periodMap, temporary, periodTypeMap, creatorId, existTaskNameList);

                    appCache.put(key, calTaskMap);
                }
                return calTaskMap;

            } else {
                // When the lock is not acquired within 10 seconds, a task is created without
                // checking or filling the cache.
                return this.createCalTask(periodMap, temporary, periodTypeMap, creatorId, existTaskNameList);
            }
        } finally {
            // Unlock always runs in the finally block, whichever branch was taken.
            lock.unlock();
        }
    }

    /**
     * Returns a task name no longer than 100 characters that is not already in existTaskNameList
     * or in the stored tasks. On a clash it adds a three-digit suffix and calls itself again until
     * the name is free. The inner flag is only logged.
     */
    private String checkAndSetTaskName(String taskName, List<String> existTaskNameList, boolean inner) {
        logger.info("checkAndSetTaskName start, taskName = {},inner = {}", taskName, inner);

        // Names longer than 100 characters are cut to 100 before any comparison.
        if (taskName.length() > 100) {
            taskName = taskName.substring(0, 100);
        }

        String[] split;
        int index = 0;
        // 当前已创建的任务中，在内存中存在名称重复的情况
        if (existTaskNameList.contains(taskName)) {

            // Sorting the in-memory list puts its greatest name last, and that name's suffix is
            // the starting point for the next index.
            Collections.sort(existTaskNameList);
            String tempTaskName = existTaskNameList.get(existTaskNameList.size() - 1);

            boolean isLastThreeDigits = tempTaskName.matches(".*\\d{3}$");

            split = tempTaskName.split("-");
            // A suffix counts only when the name ends in three digits and the part after the last
            // hyphen is exactly three characters. For example, "A-1-004" gives index 5, while
            // "A-1" gives index 1.
            if (isLastThreeDigits && split.length > 1 && split[split.length - 1].length() == 3) {
                index = Integer.parseInt(split[split.length - 1]) + 1;
            } else {
                index = 1;
            }
        } else {
            // The name is recorded before the database check. Clashes inside this run are then
            // found in memory, and clashes with stored tasks through the like query.
            existTaskNameList.add(taskName);

            // 当前已创建的任务中，与数据库存在的薪资核算重复
            QFilter nameFilter = new QFilter("name", "like", taskName + "%");

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObjectCollection taskObjs =
                    helper.queryOriginalCollection("id,name", new QFilter[] {nameFilter}, "name desc");

            // 生成新的，直接使用
            if (SWCListUtils.isEmpty(taskObjs)) {
                return taskName;
            }

            List<String> taskNameList = taskObjs.stream().map(single -> single.getString("name"))
                    .collect(Collectors.toList());

            // 不存在相同的名称
            if (!taskNameList.contains(taskName)) {
                return taskName;
            }

            // 匹配后三位是否为数字
            String maxName = taskNameList.get(0);

            // The query is sorted by name descending, so the first name is the greatest one
            // starting with this prefix. If it is "A-1-002", the next candidate becomes "A-1-003".
            boolean isLastThreeDigits = maxName.matches(".*\\d{3}$");

            split = maxName.split("-");
            if (isLastThreeDigits && split.length > 1 && split[split.length - 1].length() == 3) {
                index = Integer.parseInt(split[split.length - 1]) + 1;
            } else {
                index = 1;
            }
        }

        // The index is zero-padded to three digits, so 7 becomes "007".
        String indexStr = String.format(Locale.ROOT, "%03d", index);

        // Cutting to 96 characters leaves room for the hyphen and three digits, which keeps the
        // result within 100.
        if (taskName.length() > 96) {
            taskName = taskName.substring(0, 96);
        }
        taskName = taskName + "-" + indexStr;
        logger.info("checkAndSetTaskName end, taskName = {},inner = {}", taskName, inner);
        // The suffixed name is checked again, because it may itself already be in memory or in
        // stored tasks.
        return this.checkAndSetTaskName(taskName, existTaskNameList, true);

    }

    /**
     * Builds one new calculation task in memory, adds it to calTaskList for saveData, and returns
     * its id and name. The row passed in must have passed validation, because the period is looked
     * up without a null check.
     */
    @NotNull
    private Map<String, Object> createCalTask(Map<String, Map<Long, DynamicObject>> periodMap,
            DynamicObject temporary, Map<String, Long> periodTypeMap, Long creatorId, List<String> existTaskNameList) {
        logger.info("createCalTask start");

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        DynamicObject calTask = (DynamicObject) type.createInstance();
        // A calcount of 0 from the import means 1, both on the task and in its name.
        int calCount = temporary.getInt("calcount");
        if (calCount == 0) {
            // 默认值为1
            calCount = 1;
        }

        calTask.set("calcount", calCount);
        calTask.set("payrollgroup", temporary.getLong("payrollgroup.id"));
        calTask.set("payrollscene", temporary.getLong("payrollscene.id"));

        // 期间信息
        Map<Long, DynamicObject> tempMap = periodMap.get(temporary.getString("period.name"));
        Long periodTypeId = periodTypeMap.get(temporary.getString("periodtype.name"));
        // The period is chosen by both name and period type, the same way validation chose it.
        DynamicObject period = tempMap.get(periodTypeId);

        // 薪资组
        DynamicObject payRollGrp = temporary.getDynamicObject("payrollgroup");

        // 薪酬方案
        DynamicObject payRollSce = temporary.getDynamicObject("payrollscene");

        // 薪资组安排信息
        DynamicObject payRollGrpV = getPayRollGrpV(temporary.getLong("payrollgroup.id"), period);
        // Without a group version valid for the period, payrollgroupv and country stay unset.
        if (payRollGrpV != null) {
            calTask.set("payrollgroupv", payRollGrpV.getLong("id"));
            calTask.set("country", payRollGrpV.getLong("country.id"));
        }

        String name = "";

        DynamicObject payRollSceV = null;

        // 存在薪酬方案的情况
        if (payRollSce != null) {
            // With a scene, the name is group-scene-periodtype-period-count, for example
            // "G-S-Monthly-P01-1"; without a scene the scene part is left out.
            name = String.format("%s-%s-%s-%s-%s", payRollGrp.getString("name"), payRollSce.getString("name"),
                temporary.getString("periodtype.name"), period.getString("name"), calCount);

            // 薪酬方案信息
            payRollSceV = getPayRollSceV(temporary.getLong("payrollscene.id"), period);
            // The rule, list view and after-calculation values come from the scene version that
            // applies to the period.
            calTask.set("payrollscenev", payRollSceV.getLong("id"));
            calTask.set("calrule", payRollSceV.getLong("calrule.id"));

            // 算薪引擎信息
            Long calRuleVid = getCalRuleVid(payRollSceV.getLong("calrule.id"), period);
            calTask.set("calrulev", calRuleVid);

            calTask.set("callistviewv",
                    PayRollTaskHelper.queryCalListViewVId(payRollSceV.getLong("callistview.id")));
            calTask.set("aftercal", payRollSceV.getString("aftercal"));
            // 是否处理折日
            if (payRollGrpV != null) {
                calTask.set("ishandleproration", PayRollTaskHelper
                        .getProrationCalValue(payRollGrpV.getLong("id"), temporary.getLong("payrollscene.id")));
            } else {
                calTask.set("ishandleproration", "0");
            }
            
            // 开启个税代扣
            if (TaxCalServiceHelper.isOpenTaxCalByCalEngine(this.openTaxCalMap.get(calRuleVid))) {
                // Tax dates are copied only when the engine version's tax switch is on. That
                // switch is cached by getCalRuleVid, which must therefore run before this lookup.
                calTask.set("TAXSTARTDATE", period.getDate("taxstartdate"));
                calTask.set("TAXENDDATE" , period.getDate("taxenddate"));
            }
            
        } else {
            // Without a scene, no scene version is loaded, so the rule, proration, tax and
            // attendance settings are left as they are.
            name = String.format("%s-%s-%s-%s", payRollGrp.getString("name"), temporary.getString("periodtype.name"),
                period.getString("name"), calCount);

        }

        // The id is taken from the id generator ahead of saving, so it can be returned to the rows
        // and cached before the task is written; masterid gets the same value.
        long payrollTaskId = DB.genLongId("hsas_calpayrolltask");
        calTask.set("masterid", payrollTaskId);
        calTask.set("id", payrollTaskId);

        // Deduplication runs after the id is assigned, and the final, possibly suffixed name is
        // the one returned to the rows.
        name = this.checkAndSetTaskName(name, existTaskNameList, false);

        calTask.set("name", name);
        calTask.set("simplename", "");
        calTask.set("calpersoncount", 0);

        // New tasks start with a handle state of 0, a person count of 0, task type 2 and audited
        // status. getCalTaskMap only finds tasks of type 2, so a task created here can be matched
        // by later runs.
        calTask.set("handlestate", "0");

        // 查看因异动而影响的薪资字段值
        calTask.set("viewdetailfield", "0");

        // 任务类型
        calTask.set("tasktype", "2");

        calTask.set("islimitadd", Boolean.FALSE);

        // 同步新员工
        calTask.set("isautoaddperson", Boolean.FALSE);

        // The task's org is the org of the import task that the row came from.
        calTask.set("org", temporary.getLong("importtask.org.id"));

        calTask.set("tasknewtplhis", null);
        calTask.set("tasknewmethod", "2");
        calTask.set("taskstatus", CalPayrollTaskStateEnum.AUDIT.getCode());
        calTask.set("createtime", new Date());
        // The period, frequency, date and payroll-month fields, the tracker and the standard
        // base-data fields are filled in one call.
        setCalTaskPropValue(creatorId, calTask, period);

        // 设置考勤期间
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // Attendance dates are set only when the scene version has attendance turned on and the
        // service returns a range.
        if (payRollSceV != null && payRollSceV.getBoolean("isenableatt")) {
            DynamicObject attPeriodObj = payRollTaskService.getAttDateRange(payRollSceV, period, payRollSceV.getDynamicObject("periodtype"));
            if (!SWCObjectUtils.isEmpty(attPeriodObj)) {
                calTask.set("ATTSTARTDATE", attPeriodObj.getDate("STARTDATE"));
                calTask.set("ATTENDDATE", attPeriodObj.getDate("ENDDATE"));
            }
        }

        // The code rule number is requested once every other field is set, and is stored as the
        // task number.
        String number = CodeRuleHelper.getNumber(calTask, null);
        calTask.set("number", number);

        // The task is only queued here; it reaches the database in saveData, together with the
        // updated rows.
        calTaskList.add(calTask);
        Map<String, Object> taskMap = new HashMap<>(2);
        taskMap.put("id", payrollTaskId);
        taskMap.put("name", name);
        logger.info("createCalTask end");

        return taskMap;
    }

    /**
     * Copies the period's id, type, frequency and dates onto the task, derives the payroll year
     * and month fields, adds the tracker, and sets creator, status A, enable 1 and preset 0.
     */
    private void setCalTaskPropValue(Long creatorId, DynamicObject calTask, DynamicObject period) {
        calTask.set("period", period.getLong("id"));
        calTask.set("periodtype", period.getLong("periodtypeid"));
        calTask.set("calfrequency", period.getLong("periodcalfrequency.id"));
        calTask.set("STARTDATE", period.getDate("startdate"));
        calTask.set("ENDDATE", period.getDate("enddate"));
        calTask.set("exratedate", period.getDate("ratedate"));
        calTask.set("paydate", period.getDate("paydate"));

        // Without a period date, the payroll year, month and date fields are left unset.
        Date payRollDate = period.getDate("perioddate");
        if (payRollDate != null) {
            // 计算年
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            // 计算月值
            int month = SWCDateTimeUtils.getMonth(payRollDate);

            calTask.set("payrollyear", payrollYear);

            Calendar calendar = Calendar.getInstance();
            // The calendar is moved to the first day of the payroll month. Month is zero-based in
            // Calendar, hence month minus 1.
            calendar.set(payrollYear, month - 1, 1);

            calTask.set("payrollmonth", month);
            calTask.set("payrolldate", payRollDate);

            // payrollyearshow is written only for a non-zero year, as the first-of-month date
            // built above.
            if (payrollYear != 0) {
                calendar.set(Calendar.YEAR, payrollYear);
                calTask.set("payrollyearshow", calendar.getTime());
            }

        }
        // The creator id passed in becomes the tracker, while the creator field takes the current
        // request user.
        setMulBaseDataFieldValue(creatorId, calTask);
        calTask.set("creator", RequestContext.get().getCurrUserId());
        calTask.set("modifytime", null);
        calTask.set("modifier", 0L);
        calTask.set("status", "A");
        calTask.set("disabler", 0L);
        calTask.set("disabledate", null);
        calTask.set("enable", "1");
        calTask.set("index", 0);
        calTask.set("issyspreset", "0");
    }

    /**
     * Adds one row to the multi-value tracker field, holding the base-data object for the given
     * user id. Each call adds one more row.
     */
    private void setMulBaseDataFieldValue(Long currentUserId, DynamicObject calTaskDy) {
        MulBasedataProp mulBasedataProp = (MulBasedataProp) calTaskDy.getDataEntityType().getProperties().get("tracker");
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(calTaskDy);
        DynamicObject newRow = new DynamicObject(subEntityType);
        // The row joins the collection before its value is set; both happen on the same row
        // object.
        rows.add(newRow);
        DynamicObject newBasedataObj = BusinessDataServiceHelper.loadSingleFromCache(currentUserId,
                basedataProp.getDynamicComplexPropertyType());
        basedataProp.setValue(newRow, newBasedataObj);
    }

    /**
     * 获取有效的算薪引擎版本
     * 
     * @param calRuleId
     * @param period
     */
    private Long getCalRuleVid(Long calRuleId, DynamicObject period) {
        // Engine versions are cached per rule id and period id, so rows sharing a rule and period
        // make only one query. If no version matches, null is returned and nothing is cached, so
        // the next call queries again.
        Long calRuleVid = calRuleCacheMap.get(String.format("%s_%s", calRuleId, period.getLong("id")));
        if (calRuleVid != null) {
            return calRuleVid;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("boid", "=", calRuleId);

        // 当前期间
        filter.and(ImportTaskUtils.getDateFilter(period.getDate("startdate"), period.getDate("enddate")));
        // 数据状态过滤
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        // 当前版本
        BaseDataHisHelper.addHisVerFilter(filter);

        String fields = "id,opentaxcal";

        DynamicObject result = helper.queryOriginalOne(fields, new QFilter[] {filter}, "bsed desc");
        // When a version is found, its tax switch is stored under the version id; createCalTask
        // reads it from there.
        if (result == null) {
            calRuleVid = null;
        } else {
            calRuleVid = result.getLong("id");
            calRuleCacheMap.put(String.format("%s_%s", calRuleId, period.getLong("id")), calRuleVid);
            // 缓存个税代扣开关
            openTaxCalMap.put(calRuleVid, result.getString("opentaxcal"));
        }
        return calRuleVid;
    }

    private DynamicObject getPayRollSceV(Long payRollSceId, DynamicObject period) {
        // Scene versions are cached under the scene id and period id, although the query below
        // filters only by scene, current version and data status 1.
        DynamicObject payRollSce = payRollSceCacheMap.get(String.format("%s_%s", payRollSceId, period.getLong("id")));

        if (payRollSce != null) {
            return payRollSce;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("boid", "=", payRollSceId);
        filter.and(new QFilter("datastatus", "=", "1"));

        // 当前版本
        BaseDataHisHelper.addHisVerFilter(filter);

        String fields =
                "id,calrule.id,callistview.id,aftercal,callistrule.id, isenableatt,islimitadd,groupcontent,periodtype.id,matchattperiod";
        // queryOne is used here, so related values such as periodtype are read as objects;
        // createCalTask relies on that for the attendance range.
        payRollSce = helper.queryOne(fields, new QFilter[] {filter});

        // A null result is stored as well, but because a lookup then returns null, the next call
        // runs the query again.
        payRollSceCacheMap.put(String.format("%s_%s", payRollSceId, period.getLong("id")), payRollSce);

        return payRollSce;
    }

    private DynamicObject getPayRollGrpV(Long payRollGrpId, DynamicObject period) {

        // Returns the group version valid within the period, the one with the latest effective
        // start date, cached per group id and period id.
        DynamicObject payRollGrp = payRollGrpCacheMap.get(String.format("%s_%s", payRollGrpId, period.getLong("id")));

        if (payRollGrp != null) {
            return payRollGrp;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("boid", "=", payRollGrpId);

        // 当前期间
        filter.and(ImportTaskUtils.getDateFilter(period.getDate("startdate"), period.getDate("enddate")));
        // 数据状态过滤
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        // 当前版本
        BaseDataHisHelper.addHisVerFilter(filter);

        String fields = "id,country.id";
        // With several versions matching, sorting by bsed descending makes the most recently
        // effective one win.
        payRollGrp = helper.queryOriginalOne(fields, new QFilter[] {filter}, "bsed desc");

        payRollGrpCacheMap.put(String.format("%s_%s", payRollGrpId, period.getLong("id")), payRollGrp);

        return payRollGrp;
    }

    /**
     * Every row of a key that matched more than one existing task fails with the multiple-options
     * message; none of them gets a task.
     */
    private void addErrorData(List<DynamicObject> temporaryList, DynamicObjectType type) {
        for (DynamicObject obj : temporaryList) {
            verifyDetailList.add(ImportTaskUtils.getVerifyDetailObj(type, obj, FAILTYPE_ISEXIST,
                    ImportTaskFailMsgEnum.CALTASK_HAS_MULTIPLE_OPTIONS, verifyRecordId));
        }

    }

    /**
     * Attaches the task id to each row and marks the row pre-processed. The task name passed in is
     * not written to the rows here.
     */
    private void setCalTaskName(List<DynamicObject> temporaryList, Long calTaskId, String calTaskName,
            DynamicObjectCollection matchFileList) {

        for (DynamicObject obj : temporaryList) {
            obj.set("caltask", calTaskId);
            obj.set("datastatus", "1");
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("modifytime", new Date());

            successDataList.add(obj);

            // Rows handled here are queued for file matching only when their file number is empty,
            // the same rule used for rows that already named a task.
            if (SWCStringUtils.isEmpty(obj.getString("filenumber"))) {
                matchFileList.add(obj);
            }
        }

    }

    /**
     * Loads non-disused tasks of type 2 for the collected groups, scenes and periods, grouped by
     * the same key used for the rows. The three in-filters are checked separately, so the grouping
     * by key is what pairs each task with the right rows.
     */
    private Map<String, List<DynamicObject>> getCalTaskMap(Set<Long> payRollGrpIdSet, Set<Long> payRollSceIdSet,
            Set<Long> periodIdSet) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");

        String fields = "id,name,payrollgroup.id,payrollscene.id,period.id,calcount";

        QFilter filter = new QFilter("payrollgroup.id", "in", payRollGrpIdSet);
        filter.and("payrollscene.id", "in", payRollSceIdSet);
        filter.and("period.id", "in", periodIdSet);
        // 任务状态： 未作废
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        // 任务类型
        filter.and("tasktype", "=", "2");

        // The query can return tasks for group, scene and period combinations no row uses; their
        // keys are simply never looked up.
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {filter});

        // A key can hold several tasks, which is the case that sends a whole row group to
        // addErrorData.
        return result.stream().collect(Collectors.groupingBy(obj -> getMapKey(obj.getLong("payrollgroup.id"),
                obj.getLong("payrollscene.id"), obj.getLong("period.id"), obj.getInt("calcount"))));
    }

    /**
     * The default key is group, scene and period ids, for example "10_20_30". In multi-run mode
     * the run count is added, giving "10_20_30_2", so tasks differing only by calcount no longer
     * collide.
     */
    private String getMapKey(Long payRollGrpId, Long payRollSceId, Long periodId, int calCount) {
        if (isMulTimeOnePeriod) {
            return String.format("%s_%s_%s_%s", payRollGrpId, payRollSceId, periodId, calCount);
        }
        return String.format("%s_%s_%s", payRollGrpId, payRollSceId, periodId);
    }

    /**
     * Builds a map from payroll group id to scene id to row, using only current, audited, enabled
     * groups. A group id that is missing from the result is reported as a group that does not
     * exist.
     */
    private Map<Long, Map<Long, DynamicObject>> getPayRollGrpMap(Set<Long> payRollGrpIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        String fields = "id,name,payrollsceneentry.payrollscene.id,payrollsceneentry.payrollscene.periodtype.id";
        QFilter filter = new QFilter("id", "in", payRollGrpIdSet);
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        // 已启用并审核通过
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {filter});

        Map<Long, Map<Long, DynamicObject>> payRollGrpMap = new HashMap<>(result.size());
        Map<Long, DynamicObject> payRollSceMap = null;
        // The query returns one row per scene entry, so each group id collects one inner entry per
        // scene linked to it.
        for (DynamicObject obj : result) {
            payRollSceMap = payRollGrpMap.getOrDefault(obj.getLong("id"), new HashMap<>(16));

            payRollSceMap.put(obj.getLong("payrollsceneentry.payrollscene.id"), obj);

            payRollGrpMap.put(obj.getLong("id"), payRollSceMap);
        }
        return payRollGrpMap;
    }

    /**
     * Maps each enabled, audited period type name to its id. Names are expected to be unique,
     * since Collectors.toMap throws IllegalStateException on a repeated key.
     */
    private Map<String, Long> getPeriodTypeMap(Set<String> periodTypeNameSet) {
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        String fields = "id,name";
        QFilter filter = new QFilter("name", "in", periodTypeNameSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");

        DynamicObjectCollection result = periodHelper.queryOriginalCollection(fields, new QFilter[] {filter});
        // Names the query does not return are absent from the map, and callers treat that as a
        // missing period type.
        return result.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id")));
    }

    /**
     * Maps period name to period type id to period row, because the same period name can exist
     * under several period types.
     */
    public Map<String, Map<Long, DynamicObject>> getPeriodMap(Set<String> periodNameSet) {
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
        String fields =
                "id,name,periodtypeid,startdate,enddate,ratedate,periodyear,perioddate,paydate,periodcalfrequency.id,taxstartdate,taxenddate";
        QFilter filter = new QFilter("name", "in", periodNameSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");

        DynamicObjectCollection result = periodHelper.queryOriginalCollection(fields, new QFilter[] {filter});
        Map<String, Map<Long, DynamicObject>> periodMap = new HashMap<>(16);
        Map<Long, DynamicObject> tempMap = null;
        // Rows are grouped by name first and by period type second; when a name and type appear
        // twice, the later row replaces the earlier one.
        for (DynamicObject obj : result) {
            tempMap = periodMap.getOrDefault(obj.getString("name"), new HashMap<>(16));
            tempMap.put(obj.getLong("periodtypeid"), obj);

            periodMap.put(obj.getString("name"), tempMap);
        }
        return periodMap;

    }

}
