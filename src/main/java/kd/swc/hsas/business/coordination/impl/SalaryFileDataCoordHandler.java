/*
 * Coordinates one salary file record from a change bill. init stores the bill's changed data and
 * the coordination context, then parses them to choose one of three outcomes. It does nothing for
 * a non-primary case whose policy is not "1", overwrites the existing file matched by assignment
 * and payroll group, or builds a new file. The outcome and target objects live in instance fields,
 * so saveOrUpdateData only works after init and turns them into a "save" or "saveafteraudit"
 * operation. Each handler instance therefore carries the state of one bill at a time.
 */
package kd.swc.hsas.business.coordination.impl;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.coordination.model.VerifBillDealWayEnum;
import kd.swc.hsas.business.coordination.IHsasCoordDataHandler;
import kd.swc.hsas.business.coordination.SalaryCoordContext;
import kd.swc.hsas.business.coordination.SalaryFileCoordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections4.MapUtils;

/**
 *
 * <br>薪资档案</br>
 * <p>
 * 主要内容展示两部分：<br/>
 *    一，异动单对应数据是否主职，主职不同会导致不同处理逻辑<br/>
 *    二，协作数据的处理逻辑：<br/>
 *      |-非主职处理逻辑：非主职策略为“1”时按变动信息处理薪资档案，否则不对薪资档案进行操作<br/>
 *      |-主职处理逻辑：按变动信息新增或确认变动薪资档案<br/>
 *
 */
public class SalaryFileDataCoordHandler implements IHsasCoordDataHandler {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileDataCoordHandler.class);

    /**
     * Entity number used three ways: the key into the bill data map, the entity of the freshly
     * generated file, and the only entry returned by getEntityNumberSet.
     */
    private static final String HSAS_SALARYFILE = "hsas_salaryfile";

    /**
     * 异动单变动后薪资档案数据集合
     */
    private Map<String, Map<String, Object>> verifBillData;

    /**
     * Set in init and read by every later step for the bill, assignment, employee,
     * employee-position relation and the configured policies, so it must be non-null before
     * parseSalaryFile runs.
     */
    private SalaryCoordContext salaryCoordContext;

    /**
     * 数据处理策略
     */
    private SalaryFileCoordPolicyEnum policy;

    /**
     * Object that saveOrUpdateData writes: the generated record for INSERT, the same instance as
     * existSalaryFile for CHANGE, and null for NO_DEAL.
     */
    private DynamicObject newSalaryFile;

    /**
     * Non-null only on the CHANGE path, where it is the matched file after the bill data has been
     * copied onto it.
     */
    private DynamicObject existSalaryFile;

    /**
     * Sets all three decision fields together so that a later read never mixes a policy with
     * objects from another outcome.
     */
    private void setSalaryFileAndPolicy(SalaryFileCoordPolicyEnum policy, DynamicObject newSalaryFile, DynamicObject existSalaryFile) {
        this.policy = policy;
        this.newSalaryFile = newSalaryFile;
        this.existSalaryFile = existSalaryFile;
    }

    @Override
    public List<String> getEntityNumberSet() {
        return Collections.singletonList(HSAS_SALARYFILE);
    }

    @Override
    public boolean validate(Map<String, Map<String, Object>> verifBillData, SalaryCoordContext salaryCoordContext, String entityNumber) {
        // Only the emptiness of the data map is checked here, and failure is reported by returning
        // false rather than throwing; the context and entity number are not examined.
        if (CollectionUtils.isEmpty(verifBillData)) {
            LOGGER.info("SalaryFileDataCoordHandler init error, verifBillData and commonParam is required");
            return false;
        }
        return true;
    }

    @Override
    public void init(Map<String, Map<String, Object>> verifBillData, SalaryCoordContext salaryCoordContext, String entityNumber) {
        // The context must be assigned before parseSalaryFile, which reads it immediately.
        this.salaryCoordContext = salaryCoordContext;
        this.verifBillData = verifBillData;
        this.parseSalaryFile();
    }

    public SalaryFileCoordPolicyEnum getPolicy() {
        return policy;
    }

    public DynamicObject getNewSalaryFile() {
        return newSalaryFile;
    }

    public DynamicObject getExistSalaryFile() {
        return existSalaryFile;
    }

    private void parseSalaryFile() {
        // A missing entry for the salary file entity gives an empty map, which then fails the
        // check on the next line with a business message.
        Map<String, Object> newFileMap = (Map<String, Object>) MapUtils.getMap(verifBillData, HSAS_SALARYFILE, Collections.emptyMap());
        validateTrue(!CollectionUtils.isEmpty(newFileMap),
                ResManager.loadKDString("变动后薪资档案信息未填写，无法进行薪资档案协作。",
                        "SalaryFileDataCoordHandler_15", "swc-hsas-business"));
        // The primary flags for the assignment and for the employee position both come from the
        // bill's coordruleparam fields and are combined with the non-primary policies below.
        boolean isAssignPrimary = salaryCoordContext.getVerifBill().getBoolean("coordruleparam.isprimary_b");
        boolean isEmpPrimary = salaryCoordContext.getVerifBill().getBoolean("coordruleparam.isprimary_c");

        LOGGER.info("[veriBillId={}] isAssignPrimary = {} isEmpPrimary = {}",
                salaryCoordContext.getVerifBill().getLong("id"),
                isAssignPrimary, isEmpPrimary);

        // The payroll group is expected to be stored as a DynamicObject; its id drives the match
        // against existing files.
        DynamicObject payRollGroupObject = (DynamicObject) MapUtils.getObject(newFileMap, "payrollgroup");
        // 薪资核算组是必填项，若为空没有必要生成
        validateNotNull(payRollGroupObject, ResManager.loadKDString("薪资核算组为空，无法进行薪资档案协作。",
                "SalaryFileDataCoordHandler_16", "swc-hsas-business"));

        // 非主职且对应的非主职策略不是“1”时，不需要处理薪资档案。
        String nonPrimaryAssignmentPolicy = salaryCoordContext.getNonPrimaryAssignmentPolicy();
        String nonPrimaryEmpPosPolicy = salaryCoordContext.getNonPrimaryEmpPosPolicy();
        // Both dimensions must pass, and each passes if it is primary or its non-primary policy
        // equals "1". Example: assignment primary, employee position non-primary with policy "0",
        // so the second test fails and the result is NO_DEAL.
        if ((isAssignPrimary || StringUtils.equals(nonPrimaryAssignmentPolicy, "1"))
                && (isEmpPrimary || StringUtils.equals(nonPrimaryEmpPosPolicy, "1"))) {
            processFile(newFileMap, payRollGroupObject);
            return;
        }
        // NO_DEAL clears both file fields, so saveOrUpdateData takes its default branch and writes
        // nothing.
        setSalaryFileAndPolicy(SalaryFileCoordPolicyEnum.NO_DEAL, null, null);
        LOGGER.info("[veriBillId={}] nonPrimaryAssignmentPolicy = {} nonPrimaryEmpPosPolicy = {}",
                salaryCoordContext.getVerifBill().getLong("id"),
                nonPrimaryAssignmentPolicy, nonPrimaryEmpPosPolicy);

    }

    private void processFile(Map<String, Object> newFileMap, DynamicObject payRollGroupObject) {
        DynamicObject assignmentObject = salaryCoordContext.getAssignment();
        // An existing file is looked up by assignment id plus payroll group id; an empty result
        // sends the flow to the insert branch.
        Optional<DynamicObject> existSalaryFile = SalaryFileCoordHelper.
                matchSalaryFileByAssignAndPayRollGroup(assignmentObject.getLong("id"),
                        payRollGroupObject.getLong("id"));
        long verifBillId = salaryCoordContext.getVerifBill().getLong("id");
        LOGGER.info("[coord][verifBillId={}], processPrimaryAssignmentFile isExistSalaryFile={}",
                salaryCoordContext.getVerifBill().getLong("id"),
                existSalaryFile.isPresent());
        if (existSalaryFile.isPresent()) {
            //有历史薪资档案，确认变动
            DynamicObject existFile = existSalaryFile.get();
            LOGGER.info("[coord][verifBillId={}], existFile.id = {}", verifBillId, existFile.getLong("id"));
            // The effective date is required only when overwriting; the insert branch does not
            // check it here.
            Date bsed = (Date) MapUtils.getObject(newFileMap, "bsed");
            validateNotNull(bsed, ResManager.loadKDString("生效日期为空，无法进行薪资档案协作。",
                    "SalaryFileDataCoordHandler_10", "swc-hsas-business"));
            String versionOverridePolicy = salaryCoordContext.getVersionOverridePolicy();
            // 历史薪资档案生效日期
            Date existFileDate = existFile.getDate("bsed");
            // 根据配置策略，进行不同合并操作
            switch (versionOverridePolicy) {
                // Policy "0" accepts only a strictly later effective date. If the latest version
                // starts on day D, a bill dated D is rejected with the date in the message.
                case "0":
                    if (bsed.after(existFileDate)) {
                        this.copyConfirmChangeData(newFileMap, existFile);
                        setSalaryFileAndPolicy(SalaryFileCoordPolicyEnum.CHANGE, existFile, existFile);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("生效日期早于等于档案最新版本生效日期（"
                                + "{0}）"
                                + "，不允许覆盖。", "SalaryFileDataCoordHandler_11", "swc-hsas-business", SWCDateTimeUtils.formatDate(existFileDate)));
                    }
                    break;
                // Policy "1" also accepts an equal date, so a bill dated D overwrites a version
                // starting on D, while a bill dated before D is rejected.
                case "1":
                    if (!bsed.before(existFileDate)) {
                        this.copyConfirmChangeData(newFileMap, existFile);
                        setSalaryFileAndPolicy(SalaryFileCoordPolicyEnum.CHANGE, existFile, existFile);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("生效日期早于档案最新版本生效日期（"
                                + "{0}）"
                                + "，不允许覆盖。", "SalaryFileDataCoordHandler_14", "swc-hsas-business", SWCDateTimeUtils.formatDate(existFileDate)));
                    }
                    break;
                // Policy "2" overwrites regardless of how the dates compare, including an earlier
                // effective date.
                case "2":
                    this.copyConfirmChangeData(newFileMap, existFile);
                    setSalaryFileAndPolicy(SalaryFileCoordPolicyEnum.CHANGE, existFile, existFile);
                    break;
                // Any other configured value stops the coordination with a message naming that
                // value.
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的允许版本覆盖策略配置：{0}。",
                            "SalaryFileDataCoordHandler_12", "swc-hsas-business", versionOverridePolicy));
            }
        } else {
            // An insert records no existing file, so only the generated object is kept.
            setSalaryFileAndPolicy(SalaryFileCoordPolicyEnum.INSERT, this.generateNewSalaryFileObject(newFileMap), null);
        }
        LOGGER.info("[coord][verifBillId={}], processPrimaryAssignmentFile end , policy = {}",
                verifBillId, this.getPolicy());
    }

    /**
     * 把“调动变动确认”信息 copy 到“现有薪资档案”
     *
     * @param newFileMap    变动确认后薪资档案与人员关联信息
     * @param existRelation 现有薪资档案与人员关联信息
     */
    private void copyConfirmChangeData(Map<String, Object> newFileMap, DynamicObject existRelation) {
        // 更新
        Map<String, Object> updateMap = newFileMap;
        // updateMap is the same map object, and every entry is set on the existing file by its
        // key, so each key must be a property of the salary file entity. The assignments after
        // this one override matching keys.
        updateMap.forEach(existRelation::set);
        // 属性发薪方式转换
        DynamicObject salaryCalStatus = (DynamicObject) MapUtils.getObject(newFileMap, "salarycalcstyle");
        // Pay status is taken from the salarycalstyle field of the calculation style object, or an
        // empty string when the bill has none.
        existRelation.set("paystatus", Optional.ofNullable(salaryCalStatus).map(item ->
                item.getString("salarycalstyle")).orElse(""));

        // 结束日期为空时默认使用SWCDateTimeUtils.getMaxBsled()
        existRelation.set("bsled", MapUtils.getObject(newFileMap, "bsled", SWCDateTimeUtils.getMaxBsled()));
        // 任职经历、员工、员工岗位组织关系
        existRelation.set("assignment", salaryCoordContext.getAssignment());
        existRelation.set("employee", salaryCoordContext.getEmployee());
        DynamicObject empPosOrgRel = salaryCoordContext.getEmpPosOrgRel();
        existRelation.set("empposorgrel", empPosOrgRel);
        // The adminorg compared here may have just been replaced by the bill data. Example:
        // relation admin org id 100 and file admin org id 200 give "1"; equal ids give "0".
        existRelation.set("isescrowstaff", empPosOrgRel.getLong("adminorg.id") !=
                existRelation.getLong("adminorg.id") ? "1" : "0");
    }


    /**
     * 生成待插入的新薪资档案与人员关联信息
     *
     * @param newFileMap 变动确认后薪资档案与人员关联信息
     * @return 待插入的新薪资档案与人员关联信息
     */
    private DynamicObject generateNewSalaryFileObject(Map<String, Object> newFileMap) {

        // Calculation style and admin org are mandatory only when creating a file; the later
        // Optional.of and adminOrg.getLong calls rely on these checks having passed.
        validateNotNull(MapUtils.getObject(newFileMap, "salarycalcstyle"), ResManager.loadKDString("算发薪方式为空，无法新增薪资档案。",
                "SalaryFileDataCoordHandler_4", "swc-hsas-business"));
        validateNotNull(MapUtils.getObject(newFileMap, "adminorg"), ResManager.loadKDString("管理组织为空，无法新增薪资档案。",
                "SalaryFileDataCoordHandler_5", "swc-hsas-business"));

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(HSAS_SALARYFILE);
        DynamicObject newFileObject = serviceHelper.generateEmptyDynamicObject();

        // Bill values are copied first, and the context-derived fields below then take precedence
        // over the same keys.
        newFileMap.forEach(newFileObject::set);
        DynamicObject salaryCalStatus = newFileObject.getDynamicObject("salarycalcstyle");
        DynamicObject payRollGroupObject = newFileObject.getDynamicObject("payrollgroup");
        DynamicObject adminOrg = newFileObject.getDynamicObject("adminorg");

        DynamicObject assignmentObject = salaryCoordContext.getAssignment();
        DynamicObject empPosOrgRel = salaryCoordContext.getEmpPosOrgRel();
        newFileObject.set("assignment", assignmentObject);
        newFileObject.set("employee", salaryCoordContext.getEmployee());
        newFileObject.set("empposorgrel", empPosOrgRel);
        newFileObject.set("payrollgroup", payRollGroupObject);
        // Accounting org and payroll region are derived from the payroll group rather than from
        // the bill data.
        newFileObject.set("org", payRollGroupObject.getDynamicObject("org"));
        newFileObject.set("payrollregion", payRollGroupObject.get("country"));
        newFileObject.set("paystatus", Optional.of(salaryCalStatus).map(item ->
                item.getString("salarycalstyle")).orElse(null));
        newFileObject.set("isescrowstaff", empPosOrgRel.getLong("adminorg.id") !=
                adminOrg.getLong("id") ? "1" : "0");
        // The object is built with status "A", while the save option below asks for status "C"
        // after saving.
        newFileObject.set("status", "A");
        return newFileObject;
    }

    @Override
    public Map<String, Object> saveOrUpdateData(Long fileId) {
        // policy stays null when init was never run or parseSalaryFile threw before choosing, and
        // the method then reports success with no data.
        if (null == policy) {
            LOGGER.info("salary files is empty.");
            return success(null);
        }
        // DELETE and INSERT_ENTRY are never assigned in this class and, like NO_DEAL, fall through
        // to a plain success.
        switch (policy) {
            case INSERT:
                return insertSalaryData(newSalaryFile);
            case CHANGE:
                return confirmChangeSalaryData(newSalaryFile);
            default:
                return SalaryFileCoordHelper.success(null);
        }
    }


    /**
     * 插入新薪资档案
     *
     * @param salaryFile 待插入的薪资档案
     * @return 插入结果
     */
    public Map<String, Object> insertSalaryData(DynamicObject salaryFile) {
        if (salaryFile == null) {
            return SalaryFileCoordHelper.success(null);
        }
        // The stamps are applied to the newSalaryFile field, which saveOrUpdateData passes in as
        // salaryFile, so both names refer to the same object on that path.
        newSalaryFile.set("creator", RequestContext.get().getCurrUserId());
        newSalaryFile.set("modifier", RequestContext.get().getCurrUserId());
        DynamicObject verifBill = salaryCoordContext.getVerifBill();
        String dealWay = verifBill.getString("dealway");
        // 保存薪资档案
        OperateOption opOption = OperateOption.create();
        // 需日志标识
        opOption.setVariableValue("isFromCoord", "true");
        //设置保存后状态，直接生效
        opOption.setVariableValue("status", "C");
        opOption.setVariableValue("verifBillId", verifBill.getString("id"));
        LOGGER.info("[coord] insertSalaryData dealWay={}", dealWay);
        // Manual-deal bills keep the save permission check, while every other deal way sets flags
        // that skip the right and data permission checks.
        if (VerifBillDealWayEnum.MANUAL_DEAL.getValue().equalsIgnoreCase(dealWay)) {
            opOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
        } else {
            opOption.setVariableValue("ishasright", "true");
            opOption.setVariableValue("skipCheckDataPermission", "true");
            opOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        }
        //不更新薪资设置
        opOption.setVariableValue("needUpdatePaySetting", "false");
        OperationServiceImpl operationService = new OperationServiceImpl();
        // The file is saved through a local "save" operation with one object, so at most one
        // primary key is returned on success.
        OperationResult saveOpResult = operationService.localInvokeOperation("save", new DynamicObject[]{salaryFile}, opOption);

        List<String> errorLog = new ArrayList<>(10);
        if (!saveOpResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = saveOpResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            String message = saveOpResult.getMessage();
            // When the result carries no detailed validation entries, its summary message is used
            // so the error text is never empty.
            if (CollectionUtils.isEmpty(errorLog)) {
                errorLog.add(message);
            }
            LOGGER.info("[colla]: local Invoke salaryfile save Operation error. msg = {}", errorLog);
            // All collected messages are joined with the platform line separator into a single
            // error string.
            return error(null, errorLog.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        // The id of the one saved file is returned under "successId".
        return success(ImmutableMap.of("successId", saveOpResult.getSuccessPkIds().get(0)));
    }

    /**
     * 确认变动薪资档案
     *
     * @param salaryFile 待确认的薪资档案记录
     * @return 确认变动结果
     */
    public Map<String, Object> confirmChangeSalaryData(DynamicObject salaryFile) {
        if (salaryFile == null) {
            return success(null);
        }
        // Only the modifier is stamped here, so the creator already on the existing file is kept.
        newSalaryFile.set("modifier", RequestContext.get().getCurrUserId());
        OperationServiceImpl operationService = new OperationServiceImpl();

        // 保存薪资档案
        OperateOption opOption = OperateOption.create();

        opOption.setVariableValue("isFromCoord", "true");
        opOption.setVariableValue("verifBillId", salaryCoordContext.getVerifBill().getString("id"));

        //设置保存后状态，直接生效
        opOption.setVariableValue("status", "C");

        DynamicObject verifBill = salaryCoordContext.getVerifBill();
        String dealWay = verifBill.getString("dealway");
        LOGGER.info("[coord] confirmChangeSalaryData dealWay={}", dealWay);
        if (VerifBillDealWayEnum.MANUAL_DEAL.getValue().equalsIgnoreCase(dealWay)) {
            //人工处理
            opOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
        } else {
            //自动处理
            opOption.setVariableValue("ishasright", "true");
            opOption.setVariableValue("skipCheckDataPermission", "true");
            opOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        }
        //不更新薪资设置
        opOption.setVariableValue("needUpdatePaySetting", "false");
        // Existing files go through "saveafteraudit" instead of "save", with the same option flags
        // as an insert.
        OperationResult opResult = operationService.localInvokeOperation("saveafteraudit", new DynamicObject[]{salaryFile}, opOption);

        // 单据是否更新成功
        List<String> errorLog = new ArrayList<>(10);
        if (!opResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            String message = opResult.getMessage();
            if (CollectionUtils.isEmpty(errorLog)) {
                errorLog.add(message);
            }
            LOGGER.info("[colla]:confirmChangeSalaryData saveTimeVersion getErrorMessage={0}", opResult.getMessage());

            return error(null, errorLog.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        return success(ImmutableMap.of("successId", opResult.getSuccessPkIds().get(0)));
    }


    /**
     * Outcomes of parsing; only INSERT, CHANGE and NO_DEAL are assigned by this handler.
     */
    public enum SalaryFileCoordPolicyEnum {
        INSERT,
        CHANGE,
        DELETE,
        INSERT_ENTRY,
        NO_DEAL
    }

    @Override
    public int getOrder() {
        // A fixed order of 0 is reported for this handler.
        return 0;
    }
}
