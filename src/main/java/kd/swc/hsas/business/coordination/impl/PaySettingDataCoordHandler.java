/*
 * Updates salary pay settings for the salary files tied to a coordination bill's assignment.
 * validate turns the handler off when the context's update setting is "1", and init records
 * whether the setting is "2", which becomes the bank-card flag passed to the update service.
 * saveOrUpdateData uses the given file id, or, when it is null or zero, matches files by
 * assignment and effect time. It then runs the synchronous update and sorts the error results into
 * errors and warnings, which form the returned message.
 */
package kd.swc.hsas.business.coordination.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.coordination.IHsasCoordDataHandler;
import kd.swc.hsas.business.coordination.SalaryCoordContext;
import kd.swc.hsas.business.coordination.SalaryFileCoordHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 更新薪资发放设置数据处理器
 */
public class PaySettingDataCoordHandler implements IHsasCoordDataHandler {

    private static final Log LOGGER = LogFactory.getLog(PaySettingDataCoordHandler.class);
    private Map<String, Map<String, Object>> verifBillData;
    private SalaryCoordContext salaryCoordContext;
    /**
     * 是否更新银行卡
     */
    private boolean isHandUpdateBankCard;

    @Override
    public boolean validate(Map<String, Map<String, Object>> verifBillData,
                            SalaryCoordContext salaryCoordContext, String entityNumber) {
        // Any value other than "1", null included, enables the handler.
        String updatePaySetting = salaryCoordContext.getUpdatePaySetting();
        if ("1".equals(updatePaySetting)) {
            return false;
        }
        return true;
    }


    @Override
    public void init(Map<String, Map<String, Object>> verifBillData, SalaryCoordContext salaryCoordContext,
                     String entityNumber) {
        String updatePaySetting = salaryCoordContext.getUpdatePaySetting();
        this.verifBillData = verifBillData;
        this.salaryCoordContext = salaryCoordContext;
        // Only "2" sets the flag; every other value that passed validate leaves it false.
        this.isHandUpdateBankCard = "2".equals(updatePaySetting);
    }


    @Override
    public Map<String, Object> saveOrUpdateData(Long fileId) {
        List<Long> salaryFileIds = new ArrayList<>(10);

        // Without a usable file id, files are matched by assignment id, with endDate set to the
        // effect time, and the matched objects are requested back.
        if (fileId == null || fileId == 0L) {
            Map<String, Object> fileParam = new HashMap<>(2);
            DynamicObject assignment = salaryCoordContext.getAssignment();
            Date effectTime = salaryCoordContext.getEffectTime();
            fileParam.put("assignmentId", assignment.getLong("id"));
            fileParam.put("endDate", effectTime);
            fileParam.put("return_matchSalaryFileDyObj", "true");
            SalaryFileServiceHelper fileHelper = new SalaryFileServiceHelper();
            // 匹配是否存在薪资档案
            List<Map<String, Object>> fileResult = fileHelper.matchSalaryFile(Collections.singletonList(fileParam));
            // Only the first result is read because a single parameter map was sent; a missing
            // count is treated as zero.
            int queryRowCount = (int) fileResult.get(0).getOrDefault("queryRowCount", 0);
            DynamicObject employee = salaryCoordContext.getEmployee();
            // When nothing matches, an error is returned and the update does not run. The message
            // names the employee, employee number, assignment number and effect date (yyyy-MM-dd,
            // or empty when the time is null).
            if (queryRowCount == 0) {
                return SalaryFileCoordHelper.error(null, ResManager.loadKDString("{0}（{1}）：岗位({2})在{3}不存在薪资档案，无法更新薪资发放设置。", "PaySettingDataCoordHandler_2",
                        "swc-hsas-formplugin", employee.getString("name"), employee.getString("empnumber"), assignment.getString("number"), Optional.ofNullable(effectTime).map(item -> SWCDateTimeUtils.format(effectTime, "yyyy-MM-dd")).orElse("")));
            }
            List<DynamicObject> salaryFiles = (List<DynamicObject>) fileResult.get(0).get("matchSalaryFileBos");
            // Every matched file is updated, not only the first.
            salaryFileIds = salaryFiles.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }
        else {
            salaryFileIds.add(fileId);
        }

        UpdatePaySettingService service = new UpdatePaySettingService();
        UpdatePaySettingResult updatePaySettingResult = service.synUpdatePaySetting(salaryFileIds, isHandUpdateBankCard);
        List<UpdateErrorResult> errorResultList = updatePaySettingResult.getErrorList();
        List<String> errorList = new ArrayList<>(errorResultList.size());
        List<String> warnList = new ArrayList<>(errorResultList.size());
        if (CollectionUtils.isNotEmpty(errorResultList)) {
            LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.errorList size: {}...", errorResultList.size());
            for (UpdateErrorResult errorResult : errorResultList) {
                String errCode = errorResult.getErrorEnum().getCode();
                // Error and FatalError results count as errors, except the codes NOT_UPDATE_RULE
                // and NOT_UPDATE_BANK_CARD, which are moved to warnings. Warning and Info results
                // become warnings, and other levels are ignored.
                switch (errorResult.getErrorLevel()) {
                    case Error:
                    case FatalError:
                        // 如果是规则未配置警告 或 不需更新银行卡警告 需要单独处理成警告
                        if (UpdatePaySettingErrorEnum.NOT_UPDATE_RULE.getCode().equals(errCode)
                                || UpdatePaySettingErrorEnum.NOT_UPDATE_BANK_CARD.getCode().equals(errCode)) {
                            warnList.add(errorResult.getErrorReason());
                        }
                        else {
                            errorList.add(errorResult.getErrorReason());
                        }
                        break;
                    case Warning:
                    case Info:
                        warnList.add(errorResult.getErrorReason());
                        break;
                    default:
                        break;
                }
            }
            LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin. errorList.size  = {}, warnList.size = {}",
                    errorList.size(), warnList.size());
        }

        List<String> allMsgList = new ArrayList<>(10);
        // A non-zero fail count is only logged; whether the result is an error depends solely on
        // errorList.
        if (updatePaySettingResult.getFailNum() != 0) {
            LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin. Invoke synUpdatePaySetting Fail!");
        }

        if (!CollectionUtils.isEmpty(warnList)) {
            allMsgList.addAll(warnList);
            LOGGER.info("[colla][paysetting] PaySettingDataCoordHandler warn message list : {}", warnList.stream().collect(Collectors.joining(System.lineSeparator())));
        }

        // If any error exists, the result is an error whose message lists the warnings first and
        // then the errors, one per line. Otherwise success carries just the warnings, or an empty
        // string when there are none.
        if (!CollectionUtils.isEmpty(errorList)) {
            allMsgList.addAll(errorList);
            return error(null, allMsgList.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        return success(null, allMsgList.stream().collect(Collectors.joining(System.lineSeparator())));
    }

    @Override
    public List<String> getEntityNumberSet() {
        return Collections.singletonList("hsas_paysetting");
    }

    @Override
    public int getOrder() {
        // Returns 10, while the individual-tax handler returns 0.
        return 10;
    }
}
