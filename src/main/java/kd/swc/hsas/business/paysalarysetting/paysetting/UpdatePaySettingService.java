/*
 * Updates pay settings for salary files, either by handing the batch to a thread pool or by
 * running it on the calling thread and returning per-file results, and it opens the progress and
 * result views in the form UI. The employee-facing API turns employee ids into salary-file ids
 * through a current-version query, which can be narrowed by data permission. It then runs the
 * synchronous update and merges successes and errors onto one result per salary file, plus one
 * error entry per employee who has no file. Opening the progress view runs three steps in order:
 * cache the counters and lock flag by page id, create a background task whose id is cached under
 * the same page id, then show the modal progress form.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateSdkResultDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.thread.PaySettingBatchThread;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 更新发放设置service
 */
public class UpdatePaySettingService {
    private static final Log logger = LogFactory.getLog(UpdatePaySettingService.class);
    /**
     * Keys read from the parameter map in synUpdateEmployeePaySetting; when a key is absent, the
     * value falls back to an empty list or FALSE.
     */
    private static final String EMPLOYEEIDLIST = "employeeIdList";
    private static final String ISVERIFYPERM = "isVerifyPerm";
    private static final String ISHANDUPDATEBANKCARD = "isHandUpdateBankCard";

    /**
     * 异步更新发放设置信息
     *
     * @param salaryFileIds          发放档案id
     * @param recordId               业务主键ID
     * @param isHandUpdateBankCard   是否为手动更改银行卡
     */
    public void updatePaySetting(List<Long> salaryFileIds, String recordId, Boolean isHandUpdateBankCard) {
        // The caller's request context is captured here and handed to the thread object, which
        // runs later on a pool thread, so nothing is returned to the caller.
        RequestContext requestContext = RequestContext.get();
        // 异步更新
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_UPDATE_PAY_SETTING_ASYNC",
                new PaySettingBatchThread(requestContext, recordId, salaryFileIds, isHandUpdateBankCard));
    }

    /**
     * 同步更新发放设置
     *
     * @param salaryFileIds         发放档案id列表
     * @return {UpdatePaySettingResult}
     */
    public UpdatePaySettingResult synUpdatePaySetting(List<Long> salaryFileIds, Boolean isHandUpdateBankCard) {
        RequestContext requestContext = RequestContext.get();
        // 同步更新
        PaySettingBatchThread thread = new PaySettingBatchThread(requestContext, salaryFileIds, isHandUpdateBankCard);
        // Runs the batch on the calling thread, so the caller blocks until the result holding
        // success ids and errors is ready.
        return thread.synRun();
    }

    /**
     * 同步更新发放设置
     * @param employeeIdList    人员id
     * @param isVerifyPerm      是否校验权限
     * @return {UpdatePaySettingResult}
     */
    public UpdatePaySettingResult synUpdatePaySetting(List<Long> employeeIdList, Boolean isVerifyPerm,
                                                      Boolean isHandUpdateBankCard, String appId) {
        // An employee with several current salary files contributes every one of those file ids.
        // With the permission check on and no data-rule filter available, the list is empty.
        DynamicObjectCollection salaryFileCol = getSalaryFileColByEmployeeId(employeeIdList, isVerifyPerm, appId);
        return this.synUpdatePaySetting(salaryFileCol.stream().map(data -> data.getLong("id"))
                .collect(Collectors.toList()), isHandUpdateBankCard);
    }

    /**
     * 同步更新人员发放设置
     * @param param    employeeIdList、isVerifyPerm、isHandUpdateBankCard
     * @return {ApiResult}
     */
    public ApiResult synUpdateEmployeePaySetting(Map<String, Object> param) {
        // 在服务端设定AppId
        String appId = "/UHMBBGZQ65X";
        // The casts are unchecked, so list elements are not verified as Long here. getOrDefault
        // substitutes the default only when the key is absent, so an explicit null list still
        // reaches the null check below.
        List<Long> employeeIdList = (List<Long>) param.getOrDefault(EMPLOYEEIDLIST, new ArrayList<>());
        Boolean isVerifyPerm = (Boolean) param.getOrDefault(ISVERIFYPERM, Boolean.FALSE);
        Boolean isHandUpdateBankCard = (Boolean) param.getOrDefault(ISHANDUPDATEBANKCARD, Boolean.FALSE);
        if (employeeIdList == null || employeeIdList.isEmpty()) {
            return ApiResult.fail("employeeIdList is empty");
        }
        // 返回结果
        Map<Long, Long> salaryFileEmployeeIdMap = getSalaryFileEmployeeIdMap(employeeIdList, isVerifyPerm, appId);
        // Keyed by salary file id, so success ids and error records can be matched back to their
        // preloaded DTO.
        Map<Long, UpdateSdkResultDTO> salaryFileUpdateMap = new HashMap<>(salaryFileEmployeeIdMap.size());
        Set<Long> employeeIdSet = new HashSet<>(employeeIdList);
        List<UpdateSdkResultDTO> resultList = new ArrayList<>(salaryFileEmployeeIdMap.size());
        // 将salaryFileId对应的employeeId预先写入
        salaryFileEmployeeIdMap.forEach((salaryFileId, employeeId) -> {
            // Every found file gets a DTO up front, so a file that appears in neither the success
            // list nor the error list is still reported with default fields.
            UpdateSdkResultDTO resultDTO = UpdateSdkResultDTO.getInstance(employeeId, salaryFileId);
            salaryFileUpdateMap.put(salaryFileId, resultDTO);
            employeeIdSet.remove(employeeId);
        });
        // 同步更新发放设置
        UpdatePaySettingResult updatePaySettingResult =
                this.synUpdatePaySetting(new ArrayList<>(salaryFileEmployeeIdMap.keySet()), isHandUpdateBankCard);
        // Only ids already present in the preloaded map are updated; any other id in the success
        // or error lists is skipped by the null checks.
        List<Long> successSalaryFileIdList = updatePaySettingResult.getSuccessSalaryFileIdList();
        List<UpdateErrorResult> errorList = updatePaySettingResult.getErrorList();
        // 更新success的结果标记
        successSalaryFileIdList.forEach(salaryFileId -> {
            UpdateSdkResultDTO resultDTO = salaryFileUpdateMap.get(salaryFileId);
            if (resultDTO != null) {
                resultDTO.setUpdateSuccess(Boolean.TRUE);
            }
        });
        errorList.forEach(error -> {
            Long salaryFileId = error.getSalaryFileId();
            UpdateSdkResultDTO resultDTO = salaryFileUpdateMap.get(salaryFileId);
            if (resultDTO != null) {
                // The error record supplies the employee name, employee number and file number as
                // well as the code, level and message, because the preloaded DTO only carries the
                // two ids.
                UpdatePaySettingErrorEnum errorEnum = error.getErrorEnum();
                resultDTO.setEmployeeName(error.getEmployeeName());
                resultDTO.setEmployeeNumber(error.getEmployeeNumber());
                resultDTO.setSalaryFileNumber(error.getSalaryFileNumber());
                resultDTO.setErrorCode(errorEnum.getErrorEnum());
                resultDTO.setErrorLevel(error.getErrorLevel());
                resultDTO.setErrorMsg(error.getErrorReason());
            }
        });
        // HashMap values come out in no fixed order, and entries for employees without files are
        // appended after them.
        resultList.addAll(salaryFileUpdateMap.values());
        // 解析存在员工，却没有关联发放档案的员工
        Map<Long, DynamicObject> employeeMapByEmployeeId = getEmployeeMapByEmployeeId(employeeIdSet);
        employeeIdSet.forEach(employeeId -> {
            UpdateSdkResultDTO result = UpdateSdkResultDTO.getInstance(employeeId, null);
            result.setErrorCode(UpdatePaySettingErrorEnum.NOT_SALARY_FILE.getErrorEnum());
            result.setErrorMsg(UpdatePaySettingErrorEnum.NOT_SALARY_FILE.getDesc());
            result.setErrorLevel(ErrorLevel.Error);
            DynamicObject employee = employeeMapByEmployeeId.get(employeeId);
            if (employee != null) {
                result.setEmployeeName(employee.getString("name"));
                result.setEmployeeNumber(employee.getString("empnumber"));
            }
            resultList.add(result);
        });
        // 组装dataMap
        JSONObject data = new JSONObject();
        // Each DTO is serialized to a JSON string and parsed back, so the payload holds fastjson
        // structures rather than DTO instances.
        data.put("resultList", resultList.stream().map(result -> JSON.parse(JSON.toJSONString(result)))
                .collect(Collectors.toList()));
        return ApiResult.success(data);
    }

    /**
     * 根据人员id获取薪资档案id
     * @param employeeIdList    人员id
     * @param isVerifyPerm  是否校验权限
     * @return {DynamicObjectCollection}
     */
    private DynamicObjectCollection getSalaryFileColByEmployeeId(List<Long> employeeIdList, Boolean isVerifyPerm,
                                                          String appId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter filter = new QFilter("employee.id", "in", employeeIdList);
        filterList.add(filter);
        // Restricts the salary-file query to current history versions, so older versions of a file
        // are not returned.
        filterList.add(BaseDataHisHelper.getHisCurrFilter());
        // 如果校验权限，则增加权限过滤条件
        if (isVerifyPerm) {
            // When the permission helper returns null, no salary files are returned at all.
            // Otherwise its filters join the employee and current-version filters in the same
            // query.
            List<QFilter> dataRuleFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId,
                    "hsas_salaryfile", "2=R55S=NFOZB");
            if (dataRuleFilter == null) {
                return new DynamicObjectCollection();
            }
            filterList.addAll(dataRuleFilter);
        }
        // Only id and employee.id are selected, which is all that the callers map.
        return helper.queryOriginalCollection("id,employee.id", filterList.toArray(new QFilter[0]));
    }

    /**
     * 根据人员id获取员工信息
     * @param employeeIdList    人员id
     * @return {Map<Long, DynamicObject>}
     */
    private Map<Long, DynamicObject> getEmployeeMapByEmployeeId(Set<Long> employeeIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employee");
        QFilter filter = new QFilter("id", "in", employeeIdList);
        // No permission filter is applied here; the lookup only fills in display fields for
        // employees already known to lack a file.
        DynamicObjectCollection collection = helper.queryOriginalCollection("id,name,empnumber", filter.toArray());
        // If the same id appears twice, the first row is kept.
        return collection.stream()
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data, (o1, o2) -> o1));
    }

    /**
     * 根据人员id获取薪资档案map
     * @param employeeIdList    人员id
     * @param isVerifyPerm      是否校验权限
     * @return Map<Long, Long>  <salaryFileId, employeeId>
     */
    public Map<Long, Long> getSalaryFileEmployeeIdMap(List<Long> employeeIdList, Boolean isVerifyPerm, String appId) {
        DynamicObjectCollection salaryFileCol = getSalaryFileColByEmployeeId(employeeIdList, isVerifyPerm, appId);
        // Keyed by file id with the first value kept on duplicates. Several keys may map to the
        // same employee id when an employee has more than one file.
        return salaryFileCol.stream()
                .collect(Collectors.toMap(data -> data.getLong("id"),
                        data -> data.getLong("employee.id"),
                        (o1, o2) -> o1));
    }

    /**
     * 更新发放账号结果面板打开
     *
     * @param totalNum      总记录数
     * @param view          当前视图
     * @param closeCallBack 关闭回调
     */
    public void openUpdatePaySettingProgress(int totalNum, IFormView view, CloseCallBack closeCallBack) {
        // The page id ties together the cache keys, the background task and the progress form, so
        // all three refer to one update run.
        String pageId = view.getPageId();
        ISWCAppCache appCache = SWCAppCache.get("hsas");

        // 设置进度信息
        setPaySettingUpdateProgressInfo(totalNum, pageId, appCache);

        // 创建进度
        createProgress(pageId, appCache, totalNum);

        // 显示通用进度面板
        openPaySettingProgressForm(totalNum, pageId, view, closeCallBack);
    }

    /**
     * 打开更新发放设置结果列表页面
     *
     * @param view               当前视图
     * @param progressReturnData 成功数据
     */

    public void openPaySettingList(IFormView view, Map<String, Object> progressReturnData) {
        // A null or empty map opens nothing.
        if (SWCObjectUtils.isEmpty(progressReturnData)) {
            return;
        }
        // Expects the progress data to carry the successful ids under successIdList; they become
        // an id-in filter so the list shows only those rows.
        List<Long> successIdList = (List<Long>) progressReturnData.get("successIdList");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_paysetting");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // This custom parameter is passed to the hsas_paysetting list opened in a new main tab.
        showParameter.setCustomParam("viewupdateresult", Boolean.TRUE);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        QFilter qFilter = new QFilter("id", "in", successIdList);
        listFilterParameter.setFilter(qFilter);
        showParameter.setListFilterParameter(listFilterParameter);
        view.showForm(showParameter);
    }

    /**
     * 设置进度信息
     *
     * @param totalNum 总记录数
     * @param pageId   页面id
     * @param appCache hsas应用缓存
     */
    private void setPaySettingUpdateProgressInfo(int totalNum, String pageId, ISWCAppCache appCache) {
        // Counters start at zero with status 0, and only the total is set from the caller.
        PaySettingUpdateProgressInfo progress = new PaySettingUpdateProgressInfo();
        progress.setTotal(totalNum);
        progress.setStatus(0);
        progress.setFail(0);
        progress.setFinish(0);
        progress.setSuccess(0);
        // For page id "abc" the key becomes "paySettingUpdateProgress_abc"; Locale.ROOT keeps the
        // formatting independent of the server locale.
        String key = String.format(Locale.ROOT, "paySettingUpdateProgress_%s", pageId);
        SWCAppCache.get("hsas").put(key, progress);
        // The lock flag key is not page-scoped, so every page writing to this hsas cache shares
        // it.
        appCache.put("updatepaysettinglock", "1");
    }

    /**
     * 创建进度
     *
     * @param pageId   页面id
     * @param appCache hsas应用缓存
     * @param totalNum 总记录数
     */
    private void createProgress(String pageId, ISWCAppCache appCache, int totalNum) {
        // The task name is a localized resource string, and the Chinese text is its fallback.
        String name = ResManager.loadKDString("更新发放设置", "UpdatePaySettingService_0",
                "swc-hsas-business", new Object[0]);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("recordId", pageId);
        customMap.put("totalnum", totalNum);
        // The page id is passed as the task key and also as recordId in the custom map, matching
        // the recordId later given to the progress form.
        String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_paysetting", name, true, pageId, customMap);
        // The background task id is cached under paySettingUpdateJob_<pageId> so that code holding
        // only the page id can find the task.
        appCache.put(String.format(Locale.ROOT, "paySettingUpdateJob_%s", pageId), floatingTaskId);
    }

    /**
     * 打开发放设置更新进度表单
     *
     * @param totalNum      总记录数
     * @param pageId        页面id
     * @param view          当前视图
     * @param closeCallBack 关闭回调
     */
    private void openPaySettingProgressForm(int totalNum, String pageId, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter para = new FormShowParameter();
        // The progress form opens as a modal and receives the same recordId and totalnum as the
        // background task. The close callback hands control back to the caller's view when the
        // form closes.
        para.setFormId("hsas_paysettingupdateprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<Object, Object> customMap = new HashMap<>(16);
        customMap.put("recordId", pageId);
        customMap.put("totalnum", totalNum);
        para.setCustomParam("customMap", customMap);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }
}
