/*
 * Releases, re-releases and recovers payslips for one calculation task on request, and returns a
 * map-shaped result. Each public method first runs the shared checks. These cover retro tasks and
 * the after-calculation scheme for every operation, plus the configuration lock and encryption
 * settings for release. A failing check fills the response and returns it at once. Otherwise
 * CalSalarySlipService records the operation and yields a record id, and only a non-null id
 * triggers the remote hscs ISalarySlipService call. Per-person results from that call are merged
 * with a fallback failure entry for each requested person missing from them, so the data list has
 * one entry per input id, in input order.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.collections4.MapUtils;

/**
 * 工资条相关服务<br/>
 *
 */
public class SynSalarySlipService {

    /**
     * 正常发放
     *
     * @param calTaskId
     * @param calPersonIdList
     * @param calSalarySlipView
     * @return
     * @throws Exception
     */
    public Map<String, Object> releaseSalarySlipForSync(Long calTaskId, List<Long> calPersonIdList,
        CalSalarySlipViewDTO calSalarySlipView) throws Exception {
        // msg stays empty on the success path and becomes the top-level message; only the caption
        // check assigns it, and that check returns before it is used.
        String msg = "";
        // 1.判断是否能够发放
        Map<String, Object> response = this.checkReleaseSalarySlipCommon(calTaskId, calSalarySlipView);
        // A response with no success key counts as success, because the default passed here is
        // TRUE. Only fillErrorResultData writes FALSE, so a failed check returns its partly filled
        // map unchanged.
        if (!MapUtils.getBoolean(response, "success", Boolean.TRUE)) {
            return response;
        }
        // The caption is required only for normal release and is checked after the common checks;
        // the re-release path has no such check.
        if (SWCStringUtils.isEmpty(calSalarySlipView.getCaption())) {
            msg = ResManager.loadKDString("请填写工资条标题。", "SynSalarySlipService_5", "swc-hsas-business",
                    new Object[0]);
            fillErrorResultData(response, msg, calTaskId);
            return response;
        }
        // 2.保存发放状态
        CalSalarySlipOperationDTO salarySlipOperation = new CalSalarySlipOperationDTO(calSalarySlipView,
            Collections.singletonList(calTaskId), calPersonIdList, Boolean.FALSE, Boolean.TRUE);
        CalSalarySlipService salarySlipService = new CalSalarySlipService();
        // sendSalarySlip sets the record id on the operation DTO as a side effect. The fourth
        // constructor argument is FALSE here and TRUE for re-release, and the same flag is passed
        // to buildNotReleaseResult below.
        salarySlipService.sendSalarySlip(salarySlipOperation, "/UHMBBGZQ65X");
        Long recordId = salarySlipOperation.getRecordId();
        Map<Long, Map<String, Object>> resultMap;
        // A null record id means nothing was recorded, so the remote call is skipped. The empty
        // map then turns every requested person into the generic failure entry.
        if (recordId == null) {
            resultMap = new HashMap<>(16);
        } else {
            // 3.可以发放，发放工资条
            resultMap = (Map) SWCMServiceUtils.invokeSWCService("hscs", "ISalarySlipService",
                    "releaseSalarySlipForSync", new Object[]{recordId});
        }
        // Sized to the input list because buildNotReleaseResult adds exactly one entry per person
        // id.
        List<Map<String, Object>> dataList = new ArrayList<>(calPersonIdList.size());
        // 4.拼接未成功返回结果
        this.buildNotReleaseResult(calPersonIdList, resultMap, dataList, Boolean.FALSE);
        // 5.返回结果
        response.put("success", Boolean.TRUE);
        response.put("message", msg);
        response.put("calTaskId", calTaskId);
        // recordId can be null in a response that still reports success; in that case every entry
        // in data is a failure.
        response.put("recordId", recordId);
        response.put("data", dataList);
        return response;
    }

    /**
     * 重发
     *
     * @param calTaskId
     * @param calPersonIdList
     * @param calSalarySlipView
     * @return
     * @throws Exception
     */
    public Map<String, Object> repeatReleaseSalarySlipForSync(Long calTaskId, List<Long> calPersonIdList,
        CalSalarySlipViewDTO calSalarySlipView) throws Exception {
        String msg = "";
        // 1.判断是否能够发放
        Map<String, Object> response = this.checkReleaseSalarySlipCommon(calTaskId, calSalarySlipView);
        // Same early return as normal release: a failed common check comes back as is, with
        // success FALSE.
        if (!MapUtils.getBoolean(response, "success", Boolean.TRUE)) {
            return response;
        }
        // 2.保存发放状态
        CalSalarySlipOperationDTO salarySlipOperation = new CalSalarySlipOperationDTO(calSalarySlipView,
            Collections.singletonList(calTaskId), calPersonIdList, Boolean.TRUE, Boolean.TRUE);
        CalSalarySlipService salarySlipService = new CalSalarySlipService();
        // Same recording step as normal release, but with the re-release flag TRUE. That flag also
        // selects the failure text that mentions re-releasing a payslip that was never released.
        salarySlipService.sendSalarySlip(salarySlipOperation, "/UHMBBGZQ65X");
        Long recordId = salarySlipOperation.getRecordId();
        Map<Long, Map<String, Object>> resultMap;
        // As in release, a null record id skips the remote call and every person is reported as
        // failed.
        if (recordId == null) {
            resultMap = new HashMap<>(16);
        } else {
            // 3.可以重复发放，发放工资条
            resultMap = (Map) SWCMServiceUtils.invokeSWCService("hscs", "ISalarySlipService",
                    "releaseSalarySlipForSync", new Object[]{recordId});
        }
        List<Map<String, Object>> dataList = new ArrayList<>(calPersonIdList.size());
        // 4.拼接未成功返回结果
        this.buildNotReleaseResult(calPersonIdList, resultMap, dataList, Boolean.TRUE);
        // 5.返回结果
        response.put("success", Boolean.TRUE);
        response.put("message", msg);
        response.put("calTaskId", calTaskId);
        response.put("recordId", recordId);
        response.put("data", dataList);
        return response;
    }

    /**
     * 回收
     *
     * @param calTaskId
     * @param calPersonIdList
     * @return
     * @throws Exception
     */
    public Map<String, Object> recoverSalarySlipForSync(Long calTaskId, List<Long> calPersonIdList) throws Exception {
        String msg = "";
        // 1.判断是否能够回收
        Map<String, Object> response = this.validateSalarySlipOperation(calTaskId);
        // Recovery runs only the task-level checks; the configuration lock and encryption checks
        // apply to release alone.
        if (!MapUtils.getBoolean(response, "success", Boolean.TRUE)) {
            return response;
        }
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        calPayRollTask.setCalPayRollTaskId(calTaskId);
        // 2.保存回收状态
        CalSalarySlipService salarySlipService = new CalSalarySlipService();
        // recoverSalarySlip returns the record id directly instead of through a DTO; null means no
        // recovery record was created.
        Long recordId = salarySlipService.recoverSalarySlip(Collections.singletonList(calTaskId), calPersonIdList,
                "/UHMBBGZQ65X", Boolean.TRUE);
        Map<Long, Map<String, Object>> resultMap;
        if (recordId == null) {
            resultMap = new HashMap<>(16);
        } else {
            // 3.可以回收，回收工资条
            resultMap = (Map) SWCMServiceUtils.invokeSWCService("hscs", "ISalarySlipService",
                    "recoverSalarySlipForSync", new Object[]{recordId});
        }
        List<Map<String, Object>> dataList = new ArrayList<>(calPersonIdList.size());
        // 4.拼接未成功返回结果
        this.buildNotRecoverResult(calPersonIdList, resultMap, dataList, Boolean.TRUE);
        // 5.返回结果
        response.put("success", Boolean.TRUE);
        response.put("message", msg);
        response.put("calTaskId", calTaskId);
        response.put("recordId", recordId);
        response.put("data", dataList);
        return response;
    }

    /**
     * For each requested person, uses the remote result entry as is when present, otherwise adds
     * calPersonId, success FALSE and failMessage. Example: ids 1, 2, 3 and a result map holding
     * only 2 give data of fail 1, result 2, fail 3. A duplicated id yields duplicated entries.
     * isUserOldView TRUE picks the four-cause message.
     */
    private void buildNotReleaseResult(List<Long> calPersonIdList, Map<Long, Map<String, Object>> resultMap,
        List<Map<String, Object>> dataList, Boolean isUserOldView) {
        String msg;
        if (isUserOldView) {
            msg = ResManager.loadKDString(
                "发布失败，可能的情况有：1、核算名单工资条状态为已发布、不发布；2、未达到或未设置发布时点；3、核算名单id与核算任务id不匹配；4、未发布过工资条，就操作重发工资条。",
                "SynSalarySlipService_7", "swc-hsas-business", new Object[0]);
        } else {
            msg = ResManager.loadKDString(
                "发布失败，可能的情况有：1、核算名单工资条状态为已发布、不发布；2、未达到或未设置发布时点；3、核算名单id与核算任务id不匹配。",
                "SynSalarySlipService_6", "swc-hsas-business", new Object[0]);
        }
        for (Long calPersonId : calPersonIdList) {
            // Lookup is by Long key, so a result keyed by any other type is not found and becomes
            // a failure entry.
            Map<String, Object> dataMap = resultMap.get(calPersonId);
            if (dataMap == null) {
                Map<String, Object> map = new HashMap<>(6);
                map.put("calPersonId", calPersonId);
                map.put("success", Boolean.FALSE);
                map.put("failMessage", msg);
                dataList.add(map);
            } else {
                dataList.add(dataMap);
            }
        }
    }

    /**
     * Same merge as buildNotReleaseResult, with one fixed recovery failure text for every missing
     * person.
     */
    private void buildNotRecoverResult(List<Long> calPersonIdList, Map<Long, Map<String, Object>> resultMap,
        List<Map<String, Object>> dataList, Boolean isUserOldView) {
        String msg = ResManager.loadKDString(
            "回收失败，可能的情况有：1、核算名单工资条状态为未发布,已回收或已失效；2、核算名单id与核算任务id不匹配。",
            "SynSalarySlipService_8", "swc-hsas-business", new Object[0]);
        for (Long calPersonId : calPersonIdList) {
            Map<String, Object> dataMap = resultMap.get(calPersonId);
            if (dataMap == null) {
                Map<String, Object> map = new HashMap<>(6);
                map.put("calPersonId", calPersonId);
                map.put("success", Boolean.FALSE);
                map.put("failMessage", msg);
                dataList.add(map);
            } else {
                dataList.add(dataMap);
            }
        }
    }

    /**
     * 工资条发放共用的校验
     *
     * @param calTaskId
     * @param calSalarySlipView
     * @return
     */
    private Map<String, Object> checkReleaseSalarySlipCommon(Long calTaskId, CalSalarySlipViewDTO calSalarySlipView) {
        // Checks run in this order and stop at the first failure: task checks, then the
        // configuration lock, then the encryption level and secret key.
        String msg;
        Map<String, Object> response = new HashMap<>(16);
        // 1.判断是否能够发放
        response = this.validateSalarySlipOperation(calTaskId);
        if (!MapUtils.getBoolean(response, "success", Boolean.TRUE)) {
            return response;
        }
        // 2.查看是否有正在进行加密配置的提示
        if (PaySalarySlipHelper.checkSalarySlipParameterLock()) {
            // While the payslip encryption configuration lock is held, release is refused with a
            // retry-later message.
            msg = ResManager.loadKDString("正在进行工资条数据加密方式配置，请稍后再试。", "SynSalarySlipService_2",
                    "swc-hsas-business", new Object[0]);
            fillErrorResultData(response, msg, calTaskId);
            return response;
        }
        // 3.判断加密设置条件
        String encryptLevel = PaySalarySlipHelper.getEncryptLevel();
        // Mutates the caller's view DTO: the configured encryption level and the fixed
        // international encryption type are set on it. The operation DTO built afterwards carries
        // them.
        calSalarySlipView.setEncryptLevel(EncryptLevelEnum.getEncryptLevelEnumByCode(encryptLevel));
        calSalarySlipView.setEncryptType(EncryptTypeEnum.ENCRYPT_TYPE_INTERNATIONAL);
        // An empty level means no data encryption method is configured, so release stops here.
        if (SWCStringUtils.isEmpty(encryptLevel)) {
            msg = ResManager.loadKDString("发布工资条失败，请先在“薪酬基础服务>参数配置>工资条>工资条加密”中选择数据加密方式。",
                    "SynSalarySlipService_3", "swc-hsas-business", new Object[0]);
            fillErrorResultData(response, msg, calTaskId);
            return response;
        }
        // Level "1" also requires a secret key to exist; other non-empty levels pass without one.
        if ("1".equals(encryptLevel) && !PaySalarySlipHelper.isHaveSecretKey()) {
            msg = ResManager.loadKDString("发布工资条失败，请先进行工资条安全设置。", "SynSalarySlipService_4",
                    "swc-hsas-business", new Object[0]);
            fillErrorResultData(response, msg, calTaskId);
            return response;
        }
        return response;
    }

    /**
     * 校验工资条操作
     *
     * @param calTaskId
     * @return
     */
    private Map<String, Object> validateSalarySlipOperation(Long calTaskId) {
        String msg;
        // On success the map is returned with no keys at all, which callers read as success
        // through the TRUE default.
        Map<String, Object> response = new HashMap<>(16);
        // 1.判断是否为回溯计算任务
        RetroCalService retroCalService = new RetroCalService();
        // Retro calculation tasks are rejected first, before the scheme lookup runs.
        boolean retroType = retroCalService.checkTaskIsRetroType(calTaskId);
        if (retroType) {
            msg = ResManager.loadKDString("该核算任务为回溯任务，不支持进行发放及工资条相关操作。", "SynSalarySlipService_0", "swc-hsas-business", new Object[0]);
            fillErrorResultData(response, msg, calTaskId);
            return response;
        }
        // 2.核算后处理类型为非薪资发放时不能操作
        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
        DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(calTaskId);
        // A task with no after-calculation object passes this check. When one exists, its id must
        // equal COMMON_SCHEME_ID or every payslip operation is refused.
        if (schemeAfterCalObj != null) {
            Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
            if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0) {
                msg = ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                        "SynSalarySlipService_1", "swc-hsas-business", new Object[0]);
                fillErrorResultData(response, msg, calTaskId);
                return response;
            }
        }
        return response;
    }

    /**
     * Writes the failure shape into the given map: data is null rather than a list, and the record
     * id is written as a null calRecordId key.
     */
    private static void fillErrorResultData(Map<String, Object> response, String msg, Long calTaskId) {
        response.put("success", Boolean.FALSE);
        response.put("message", msg);
        response.put("calTaskId", calTaskId);
        response.put("calRecordId", null);
        response.put("data", null);

    }
}
