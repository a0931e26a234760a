/*
 * When a new salary file version is inserted, finds other salary files under the same organisation
 * assignment whose periods overlap it and switches them to stop-pay from the new file's start
 * date. handle runs the checks and collects, for each conflicting file group, the version in force
 * on the new start date. processSalaryFile then rewrites those versions and saves them through the
 * saveafteraudit operation. The policy must be set through setPolicy before handle is called.
 * While policy is not INSERT, including while it is still null, handle returns success and changes
 * nothing.
 */
package kd.swc.hsas.business.coordination;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.coordination.api.ext.CoordBizSaveHandler;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.swc.hsas.business.coordination.impl.SalaryFileDataCoordHandler;
import kd.swc.hsas.common.constants.SalaryFileConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 同一组织分配，同一时间段内只能存在一份正常算薪的档案数据，冲突的档案自动停止算薪
 */
public class EmployeeUniqueConflictHandler implements CoordBizSaveHandler {

    private static final Log LOGGER = LogFactory.getLog(EmployeeUniqueConflictHandler.class);

    /**
     * Only the INSERT value lets handle do any work.
     */
    private SalaryFileDataCoordHandler.SalaryFileCoordPolicyEnum policy;

    public void setPolicy(SalaryFileDataCoordHandler.SalaryFileCoordPolicyEnum policy) {
        this.policy = policy;
    }

    /**
     * @param bizObject      发薪档案主数据
     * @param paramsOfEntity key为实体编码
     * @param verifBill
     * @param context
     * @return
     */
    @Override
    public Map<String, Object> handle(Map<String, DynamicObject> bizObject, Map<String, Map<String, Object>> paramsOfEntity, DynamicObject verifBill, CoordBizContext context) {
        // A null bill is logged as id 0; the id is used only in log lines.
        Long verifBillId = Optional.ofNullable(verifBill).map(item -> item.getLong("id")).orElse(0L);
        String sameEmpPosRule = SalaryFileCoordHelper.getSameEmpPosRule(paramsOfEntity);
        LOGGER.info("[coord][verifBillId={} sameEmpPosRule={}] EmployeeUniqueConflictHandler handle start.", verifBillId, sameEmpPosRule);
        // The handler skips, returning success, when there is no biz data, when the policy is not
        // INSERT, or when the same-organisation-assignment rule is "2".
        if (CollectionUtils.isEmpty(bizObject) || policy != SalaryFileDataCoordHandler.SalaryFileCoordPolicyEnum.INSERT || StringUtils.equals(sameEmpPosRule, "2")) {
            LOGGER.info("[coord][verifBillId={} sameEmpPosRule={}] EmployeeUniqueConflictHandler handle bizobject is empty.", verifBillId, sameEmpPosRule);
            return SalaryFileCoordHelper.success(null);
        }
        // The new file is read under the hsas_salaryfile key. Its bsed, bsled and organisation
        // assignment define the window in which conflicts are searched.
        DynamicObject salaryFile = bizObject.get("hsas_salaryfile");
        //计薪方式为"0"时直接跳过
        if ("0".equals(salaryFile.getString("salarycalcstyle.salarycalstyle"))) {
            LOGGER.info("[coord][verifBillId={}] EmployeeUniqueConflictHandler handle salarycalcstyle.salarycalstyle = 0.", verifBillId);
            return SalaryFileCoordHelper.success(null);
        }
        Date bsed = salaryFile.getDate("bsed");
        Date bsled = salaryFile.getDate("bsled");
        Long empPosOrgRelId = salaryFile.getLong("empposorgrel.id");
        // Each key is a conflicting file, read for its firstbsed and number. Each value is that
        // file's list of versions, searched below for the one containing bsed.
        Map<DynamicObject, List<DynamicObject>> groupSalaryFileMap = SalaryFileCoordHelper.matchConflictSalaryFile(empPosOrgRelId, bsed, bsled);
        if (CollectionUtils.isEmpty(groupSalaryFileMap)) {
            LOGGER.info("[coord][verifBillId={}] EmployeeUniqueConflictHandler handle CollectionUtils.isEmpty(groupSalaryFileMap).", verifBillId);
            return SalaryFileCoordHelper.success(null);
        }
        List<DynamicObject> conflictSalaryFiles = new ArrayList<>(10);
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : groupSalaryFileMap.entrySet()) {
            //生效日期不晚于档案最早生效日期时无法停止算薪，返回错误
            DynamicObject boidFile = entry.getKey();
            Date firstBsed = boidFile.getDate("firstbsed");
            // This failure is returned as an error result rather than thrown, and it is returned
            // at the first failing group, so no file is stopped when any group fails. Example:
            // firstbsed on day 10 with a new bsed on day 10 fails; a new bsed on day 11 passes.
            if (!bsed.after(firstBsed)) {
                return SalaryFileCoordHelper.error(null, ResManager.loadKDString("同一组织分配下已有正常算薪的档案（{0}），且自动停止算薪失败：生效日期早于等于档案最早生效日期（{1}）。", "EmployeeUniqueConflictHandler_0", "swc-hsas-business",
                        new Object[]{boidFile.getString("number"), SWCDateTimeUtils.formatDate(firstBsed)}));
            }
            List<DynamicObject> salaryFileList = entry.getValue();
            DynamicObject tempSalaryFile = null;
            for (DynamicObject item : salaryFileList) {
                // Both bounds are inclusive: a version running from day 1 to day 20 is picked for
                // a new bsed of day 1, 15 or 20. A group with no such version contributes nothing.
                if (!bsed.before(item.getDate("bsed")) && !bsed.after(item.getDate("bsled"))) {
                    tempSalaryFile = item;
                    break;
                }
            }
            if (tempSalaryFile != null) {
                conflictSalaryFiles.add(tempSalaryFile);
            }
        }
        Map<String, Object> conflictResult = processSalaryFile(conflictSalaryFiles, salaryFile);
        // A failed save is thrown as KDBizException carrying the joined message, unlike the
        // firstbsed case, which returns an error map.
        if (!MapUtils.getBoolean(conflictResult, "success")) {
            LOGGER.info("[coord][verifBillId={}] EmployeeUniqueConflictHandler handle conflictResult.success = false.", verifBillId);
            throw new KDBizException(MapUtils.getString(conflictResult, "message"));
        }
        return SalaryFileCoordHelper.success(null);
    }

    /**
     * 将冲突的档案自新档案生效日期起置为停止算薪并保存
     * @param salaryFiles
     * @param newSalaryFile
     * @return
     */
    private Map<String, Object> processSalaryFile(List<DynamicObject> salaryFiles, DynamicObject newSalaryFile) {
        // Every conflicting file is restarted at the new file's bsed, with bsled set to
        // SWCDateTimeUtils.getMaxBsled, so stop-pay runs open-ended from that day.
        Date bsed = newSalaryFile.getDate("bsed");
        Date bsled = newSalaryFile.getDate("bsled");
        // The stop-pay calculation style is queried once and the same object is set on every
        // conflicting file.
        DynamicObject stopPayStatus = new SWCDataServiceHelper("hsas_salarycalcstyle").queryOne(SalaryFileConstants.STOP_CAL_SALARY_OBJECT_ID);
        for (DynamicObject salaryFile : salaryFiles) {
            salaryFile.set("salarycalcstyle", stopPayStatus);
            salaryFile.set("paystatus", "0");
            salaryFile.set("bsed", bsed);
            salaryFile.set("bsled", SWCDateTimeUtils.getMaxBsled());
            long boid = salaryFile.getLong("boid");
            // Copying boid into id makes each saved object carry its boid as its id.
            // iscurrentversion is set to "1" on the values being saved.
            salaryFile.set("id", boid);
            salaryFile.set("iscurrentversion", "1");
        }
        LOGGER.info("[coord] EmployeeUniqueConflictHandler.processSalaryFile files ={}", salaryFiles.stream().map(item -> item.getLong("id")).collect(Collectors.toList()));
        List<String> errorLog;
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption opOption = OperateOption.create();
        // These option variables, all set to "true", are handed to the saveafteraudit operation.
        // Their names mark the call as coming from coordination and as skipping the right and data
        // permission checks.
        opOption.setVariableValue("isFromCoord", "true");
        opOption.setVariableValue("ishasright", "true");
        opOption.setVariableValue("skipCheckDataPermission", "true");
        opOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        // All conflicting files are saved in one local call within the current process.
        OperationResult opResult = operationService.localInvokeOperation("saveafteraudit", salaryFiles.toArray(new DynamicObject[0]), opOption);
        errorLog = new ArrayList<>(10);
        if (!opResult.isSuccess()) {
            String message = opResult.getMessage();
            List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
            // Each error or validation entry becomes one line of the message. If there are none,
            // the overall operation message is used, so the error text never comes from an empty
            // list.
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorLog.add(iOperateInfo.toString());
            }
            if (CollectionUtils.isEmpty(errorLog)) {
                errorLog.add(message);
            }
            return SalaryFileCoordHelper.error(null, errorLog.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        // On success, the ids the operation saved are returned under successIds. handle only
        // checks the success flag and does not read them.
        return SalaryFileCoordHelper.success(ImmutableMap.of("successIds", opResult.getSuccessPkIds()));
    }
}
