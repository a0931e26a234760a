/*
 * Helpers for the payroll calculation-person list (hsas_calperson): they build permission-filtered
 * id sets and list query filters, open the modal progress forms for refreshing and adding persons,
 * and manage refresh progress in an app cache. showGetRefreshProgress reads the progress entry
 * that createProgressInfo writes, under the same per-task key. It either reuses a running job or
 * starts a new one through the hscs service. dealCalListCfgExtField syncs field configs in
 * hsbs_callistfieldcfg from a field list in a param map, and syncRelExtProp wraps it in a
 * success/data result. The remaining methods choose between the expanded result query entity and
 * the raw person entity, and find its current translation scheme.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.RuleParamTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 *
 * 发薪流水的业务帮助类
 *
 */
public class CalPersonListHelper {

    private final static Log logger = LogFactory.getLog(CalPersonListHelper.class);
    /**
     * Resource project name passed to ResManager for every localized string in this class.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * 获取进度条动态表单视图
     * @param jobFormInfo
     * @param formId
     * @param closeCallBack
     * @return
     */
    public FormShowParameter getProgressView(Map<String, Object> jobFormInfo, String formId, CloseCallBack closeCallBack){
        // Every progress form opens modal, tagged with service app "hsas". The whole job map
        // travels as one JSON string under "sch_clientjobinfo", so the receiving form must
        // deserialize it to read the individual entries.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        formShowParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        formShowParameter.setCloseCallBack(closeCallBack);
        return formShowParameter;
    }

    /**
     * 获取状态栏列表
     * @return
     */
    public Map<String, String> getStatusMap() {
        // A LinkedHashMap keeps the five status fields in insertion order, the same order as
        // getStatusList, so callers can walk both in step.
        Map<String, String> statusMap = new LinkedHashMap<>(16);
        statusMap.put("calstatus", ResManager.loadKDString("核算状态", "CalPersonListHelper_0", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("taxstatus", ResManager.loadKDString("个税数据状态", "CalPersonListHelper_1", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("paystatus", ResManager.loadKDString("发放状态", "CalPersonListHelper_2", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("allotstatus", ResManager.loadKDString("分摊状态", "CalPersonListHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
        statusMap.put("salarystatus", ResManager.loadKDString("工资条状态", "CalPersonListHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
        return statusMap;
    }

    /**
     * Same status field keys and order as getStatusMap, without the localized captions.
     */
    public static List<String> getStatusList() {
        List<String> statusList = new ArrayList<>();
        statusList.add("calstatus");
        statusList.add("taxstatus");
        statusList.add("paystatus");
        statusList.add("allotstatus");
        statusList.add("salarystatus");
        return statusList;
    }

    /**
     * Returns the subset of the given ids that still exist in hsas_calperson; ids with no row are
     * simply absent from the result.
     */
    public static Set<Long> checkDataIsExist(Set<Long> fitDataRuleIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", fitDataRuleIds);
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[] {filter});
        return result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取权限过滤条件
     * @param userId
     * @param appId
     * @param entityNumber
     * @param permItemId
     * @param ids
     * @return
     */
    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entityNumber, String permItemId, Object ids){
        // All collected filters are passed together to one query, so a row is returned only if it
        // meets the data rule and, when given, the id restriction.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);

        QFilter qFilter; // 数据规则
        // Super-user status is checked for the user of the current request, not for the userId
        // argument. When it holds, the always-true filter 1=1 stands in for the data rule, so no
        // rows are excluded by permission.
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the current user is supper user.");
            qFilter = new QFilter("1", "=", Integer.valueOf(1));
            qFilters.add(qFilter);
        } else {
            // For other users the data rule comes from the hrcs
            // IHRCSDataPermissionService.getDataRule call for the given user, app, entity and
            // permission item, with an empty map as the last argument.
            qFilter =  (QFilter)SWCMServiceUtils.invokeHRMPService("hrcs",
                    "IHRCSDataPermissionService", "getDataRule", new Object[]{
                            userId, appId, entityNumber, permItemId, new HashMap<>()
                    });
            // A null rule from the service is treated as no restriction and replaced by 1=1. It is
            // not treated as "no access".
            if(qFilter == null){
                qFilter = new QFilter("1", "=", 1);
            }
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the filter info is [{}]", qFilter.toString());
            qFilters.add(qFilter);
        }

        // With ids == null the result covers every row of entityNumber the rule admits. Otherwise
        // it is the intersection, e.g. ids {1,2,3} with rule-visible {2,3,9} gives {2,3}.
        if(ids != null){
            QFilter qFilter2 = new QFilter("id", "in", ids);
            qFilters.add(qFilter2);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id", qFilters.toArray(new QFilter[0]));
        return objs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取权限过滤条件
     * @param userId
     * @param appId
     * @param permItemId
     * @param calPersonIds 过虑查询条件
     * @param calTaskId
     * @return
     */
    public static Set<Long> getCalPersonFitDataRuleIdsByCalTask(long userId, String appId, String permItemId, Object[] calPersonIds, Long calTaskId){
        // Same permission logic as getFitDataRuleIds, fixed to hsas_calperson.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        QFilter qFilter; // 数据规则
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            qFilter = new QFilter("1", "=", Integer.valueOf(1));
            qFilters.add(qFilter);
        } else {
            qFilter =  (QFilter)SWCMServiceUtils.invokeHRMPService("hrcs",
                    "IHRCSDataPermissionService", "getDataRule", new Object[]{
                            userId, appId, "hsas_calperson", permItemId, new HashMap<>()
                    });
            if(qFilter == null){
                qFilter = new QFilter("1", "=", 1);
            }
            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the filter info is [{}]", qFilter.toString());
            qFilters.add(qFilter);
        }

        // Explicit person ids take priority. A null or empty array falls back to every person of
        // calTaskId, so an empty selection means the whole task, not nothing.
        if (calPersonIds != null && calPersonIds.length != 0) {
            QFilter qFilter2 = new QFilter("id", "in", calPersonIds);
            qFilters.add(qFilter2);
        } else {
            QFilter qFilter2 = new QFilter("caltask.id", "in", calTaskId);
            qFilters.add(qFilter2);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = helper.queryOriginalCollection("id", qFilters.toArray(new QFilter[0]));
        return objs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Variant that also ANDs caller-supplied filters and queries either the expanded result entity
     * or the raw person entity, depending on the system parameter.
     */
    public static Set<Long> getCalPersonFitDataRuleIdsByCalTask(long userId, String appId, String permItemId, Object[] calPersonIds, Long calTaskId, QFilter[] extraFilters) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        QFilter qFilter;
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            qFilter = new QFilter("1", "=", Integer.valueOf(1));
            qFilters.add(qFilter);
        } else {
            qFilter = (QFilter)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", new Object[]{userId, appId, "hsas_calperson", permItemId, new HashMap()});
            if (qFilter == null) {
                qFilter = new QFilter("1", "=", 1);
            }

            logger.info("SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter: the filter info is [{}]", qFilter.toString());
            qFilters.add(qFilter);
        }

        // The extra filters are added as they are; a null array is skipped, but null elements
        // inside it are not checked here.
        if (extraFilters != null) {
            qFilters.addAll(Arrays.asList(extraFilters));
        }

        if (calPersonIds != null && calPersonIds.length != 0) {
            QFilter qFilter2 = new QFilter("id", "in", calPersonIds);
            qFilters.add(qFilter2);
            logger.info("[getCalPersonFitDataRuleIdsByCalTask] filter by calPersonIds, count={}", calPersonIds.length);
        } else {
            QFilter qFilter2 = new QFilter("caltask.id", "in", calTaskId);
            qFilters.add(qFilter2);
            logger.info("[getCalPersonFitDataRuleIdsByCalTask] filter by calTaskId={}", calTaskId);
        }

        logger.info("[getCalPersonFitDataRuleIdsByCalTask] qFilters.size={}, qFilter1={}", qFilters.size(), extraFilters != null ? Arrays.toString(extraFilters) : "null");

        // The entity queried depends on the SWC_HSAS_CALRESULTTRANSQUERY system parameter. The
        // filters built above must therefore name fields that exist on whichever entity
        // getCalResultBillType returns.
        boolean isUserQueryFlag = isUseTransQuery();
        String billName = getCalResultBillType(isUserQueryFlag);
        logger.info("[getCalPersonFitDataRuleIdsByCalTask] billName={}, isUseTransQuery={}", billName, isUserQueryFlag);

        SWCDataServiceHelper helper = new SWCDataServiceHelper(billName);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id", qFilters.toArray(new QFilter[0]));
        logger.info("[getCalPersonFitDataRuleIdsByCalTask] result size={}", objs.size());

        // Ids are read from the "id" column of the chosen entity and collected into a set, so
        // duplicate ids from the query collapse to one.
        return (Set)objs.stream().map((o) -> {
            return o.getLong("id");
        }).collect(Collectors.toSet());
    }

    /**
     * 从前端动态表单控件组装过滤条件
     * @param view
     * @param calTaskId
     * @param selectRows
     * @return
     */
    public static QFilter[] buildCalPersonQueryFilters(IFormView view, Long calTaskId, long[] selectRows, String permissionItemId, String appId) {
        // 解析过滤容器中的方案、快速和自定义过滤条件
        HSASCalListFilterParser parser = new HSASCalListFilterParser();
        // Reads the filter values the user last applied in the filter container, split into
        // scheme, fast and custom groups. A group that is absent stays an empty list, so the
        // parser always gets a non-null list.
        FilterContainer filterContainer = view.getControl("filtercontainerap");

        Map<String, List<Map<String, List<Object>>>> filterValues = filterContainer.getCachedFilterValues().createMapFilterValues();
        List<LinkedHashMap<String, List<Object>>> schemeFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> customFilter = new ArrayList<>();
        if (filterValues.get("schemefilter") != null) {
            schemeFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("schemefilter");
        }
        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");
        }
        if (filterValues.get("customfilter") != null) {
            customFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("customfilter");
        }

        QFilter[] sFilter = parser.parseSchemeFilter(schemeFilter);
        QFilter[] fFilter = parser.parseFastFilter(fastFilter);
        QFilter[] cFilter = parser.parseCustomFilter(customFilter);
        // Base condition restricts the list to the current calculation task; every other condition
        // is ANDed onto it.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);

        //添加权限过滤
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", permissionItemId);
        // Each permission rule for hsas_calperson is ANDed in turn; a null list adds nothing.
        if(authorizedDataRuleQFilter != null){
            for(QFilter qFilter : authorizedDataRuleQFilter){
                filter = filter.and(qFilter);
            }
        }
        // Fast, custom and scheme filters are merged in that order. Since all are ANDed, the order
        // does not change which rows match.
        filter = mergeFilter(filter, fFilter);
        filter = mergeFilter(filter, cFilter);
        filter = mergeFilter(filter, sFilter);
        // 列表过滤条件
        BillList billList = view.getControl("billlistap");
        // Conditions already applied to the bill list control are added so the result matches what
        // the list shows.
        if (billList != null) {
            List<QFilter> billListFilters = billList.generalFilterParameter().getQFilters();
            if (billListFilters != null && !billListFilters.isEmpty()) {
                for (QFilter qFilter : billListFilters) {
                    filter = filter.and(qFilter);
                }
            }
        }
        // When rows are selected, the result narrows to them; with no selection the whole filtered
        // list is covered.
        if (selectRows != null && selectRows.length > 0) {
            filter = filter.and("id", "in", selectRows);
        }
        // Everything is folded into one combined QFilter, returned as a one-element array.
        QFilter[] filters = new QFilter[] {
                filter
        };
        return filters;
    }

    /**
     * ANDs each element of filters onto filter. A null base takes the first element, and a null
     * array returns the base unchanged, e.g. base A with [B,C] gives A and B and C.
     */
    private static QFilter mergeFilter(QFilter filter, QFilter[] filters){
        if(filters != null) {
            for (QFilter qFilter : filters) {
                if (filter == null) {
                    filter = qFilter;
                } else {
                    filter = filter.and(qFilter);
                }
            }
        }
        return filter;
    }

    /**
     * Primary keys of the selected list rows, in selection order; each key is cast to Long, so a
     * non-Long key throws ClassCastException.
     */
    public static List<Long> getSelectedPkid(BillList billList) {
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List selectedRowIdList = new ArrayList(10);

        for (Object selectedRow : selectedRows) {
            ListSelectedRow row = (ListSelectedRow) selectedRow;
            selectedRowIdList.add((Long) row.getPrimaryKeyValue());
        }
        return selectedRowIdList;
    }

    /**
     * A null endDate measures up to now, so a running job shows live elapsed time.
     */
    public static void setCostTime(Date startDate, Label timeLabel, Date endDate, Boolean isFinish) {
        Date end = new Date();
        if (endDate != null) {
            end = endDate;
        }
        long between = end.getTime() - startDate.getTime();
        // The elapsed milliseconds are formatted as a time of day in GMT, which reads as a
        // duration, e.g. 3725000 ms gives 01:02:05. The caption is "耗时" when finished and "已耗时"
        // while running.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String hms = formatter.format(between);
        if (isFinish) {
            timeLabel.setText(String.format(Locale.ROOT, ResManager.loadKDString("耗时%s", "CalPersonListHelper_6", SWC_HSAS_BUSINESS, new Object[0]),hms));
        } else {
            timeLabel.setText(String.format(Locale.ROOT, ResManager.loadKDString("已耗时%s", "CalPersonListHelper_5", SWC_HSAS_BUSINESS, new Object[0]),hms));
        }
    }

    /**
     * Recounts the persons linked to the task and writes the count into the task's calpersoncount
     * field. It should be called after persons are added or deleted so the stored count matches
     * the rows.
     */
    public static void updatePersonCount(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        int count = calpersonHelper.count(new QFilter[] {taskFilter});
        DynamicObject task = taskHelper.queryOne("id,calpersoncount", calTaskId);
        task.set("calpersoncount", count);
        taskHelper.updateOne(task);
    }

    /**
     * 核算人员/接口的显示 处理的是人力云领域的进度条
     * @param refreshType
     * @param view
     */
    public static void showGetRefreshProgress(String refreshType, IFormView view) {
        // The progress form's close callback goes to getRefreshListBack of the list plugin named
        // in the CloseCallBack.
        CalPersonListHelper calPersonListHelper = new CalPersonListHelper();
        CloseCallBack closeCallBack = new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonViewListPlugin", "getRefreshListBack");
        Long calTaskId = (Long)view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        // The task name is taken from the page cache when present; otherwise it is loaded from
        // hsas_calpayrolltask by task id.
        if(SWCStringUtils.isEmpty(calTaskName)) {
            SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject calTask = calTaskHelper.queryOne("name", calTaskId);
            calTaskName = calTask.getString("name");
        }
        String title = String.format(Locale.ROOT, ResManager.loadKDString("获取更新内容_%s", "CalPersonOperateList_6", "swc-hsas-formplugin", new Object[0]), calTaskName);
        Map<String, Object> jobFormInfo = new HashMap<>(16);
        jobFormInfo.put("calTaskId", calTaskId);
        jobFormInfo.put("calTaskName", calTaskName);
        jobFormInfo.put("refreshType", refreshType);
        jobFormInfo.put("parentId", view.getPageId());
        jobFormInfo.put("taskName", title);
        // Task id, name and refresh type go both into the JSON job info and as separate custom
        // params, so the form can read either.
        FormShowParameter formShowParameter = calPersonListHelper.getProgressView(jobFormInfo, "hsas_calgetrefreshprog", closeCallBack);
        formShowParameter.setCustomParam("refreshType", refreshType);
        formShowParameter.setCustomParam("calTaskId", calTaskId);
        formShowParameter.setCustomParam("calTaskName", calTaskName);
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The primary keys of the selected rows go to the refresh service; the service receives an
        // empty list when nothing is selected.
        List<Long> selectIds =  selectedRows.stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo progressInfo = appCache.get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), CalPersonRefreshProgressInfo.class);
        // An existing entry counts as a running job only if its progress is below 100 and it
        // started less than 30 minutes ago. For example, a start at 10:00 with 60% progress is
        // reused at 10:20 (isHasTask = true, no new call), but at 10:35 a new refresh starts.
        if(progressInfo != null && progressInfo.getProgress() < 100 && (new Date()).before(SWCDateTimeUtils.addMinute(progressInfo.getStartDate(), 30L))){
            formShowParameter.setCustomParam("isHasTask", Boolean.TRUE);
        }else{
            // The progress entry is written before the hscs getCalRefreshList call, so the
            // progress form and the service find an entry for this task when they look it up.
            createProgressInfo(calTaskId);
            //调用获取更新核算人员和所有核算项目的增加的方法
            SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "getCalRefreshList",
                    new Object[]{calTaskId, selectIds, refreshType});
        }
        // The form is shown in both branches; only the isHasTask flag and whether a new job was
        // started differ.
        view.showForm(formShowParameter);
    }

    /**
     * 获取人力云的核算人员和核算项目的增加方法
     * @param view 界面对象
     */
    public static void showGetAddProgress(IFormView view){
        // Opens the add-person progress form with the task id and the cached task name; the task
        // name may be null if the page cache has none.
        Long calTaskId = (Long)view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("payrolltaskdataid",calTaskId);
        formShowParameter.setCustomParam("calTaskName",calTaskName);
        //通过后台调用hsas_getaddperprogress核算列表-增加方法-获取增加内容的方法
        formShowParameter.setFormId("hsas_getaddperprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");
        view.showForm(formShowParameter);
    }

    /**
     *显示重新获取增加的方法
     * @param view 视图
     * @param isHastask 是否重新获取
     */
    public static void showGetAddProgress(IFormView view, boolean isHastask){
        // Same as the one-argument overload, but also passes isHasTask, so the form is told
        // whether a job is already running for this task.
        Long calTaskId = (Long)view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = view.getPageCache().get("calTaskName");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("payrolltaskdataid",calTaskId);
        formShowParameter.setCustomParam("calTaskName",calTaskName);
        //通过后台调用hsas_getaddperprogress核算列表-增加方法-获取增加内容的方法
        formShowParameter.setFormId("hsas_getaddperprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("ServiceAppId", "hsas");
        formShowParameter.setCustomParam("isHasTask",isHastask);
        view.showForm(formShowParameter);
    }

    /**
     * 创建cache进度条对象
     * @param calTaskId 核算任务id
     */
    public static void createProgressInfo(Long calTaskId) {
        // Writes a fresh progress entry (status 1, start time now, shown in progress) under the
        // per-task key that showGetRefreshProgress reads. The new start time restarts its
        // 30-minute window.
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo calPersonRefreshProgressInfo = new CalPersonRefreshProgressInfo();
        calPersonRefreshProgressInfo.setStatus(1);
        calPersonRefreshProgressInfo.setStartDate(new Date());
        calPersonRefreshProgressInfo.setShowInProgress(true);
        cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), calPersonRefreshProgressInfo);
    }

    /**
     * 根据核算人员id获取核算人员名称
     * @param calPersonId 核算人员id
     * @return 核算人员名称
     */
    public String getCalPersonNameByCalPersonId(long calPersonId) {
        // Returns the person's name, or an empty string when no hsas_calperson row has that id.
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String field = "name";
        QFilter filter = new QFilter("id", "=", calPersonId);
        DynamicObject calPersonObj = calpersonHelper.queryOriginalOne(field, new QFilter[] {filter}, null);
        if(calPersonObj != null){
            return calPersonObj.getString("name");
        }
        return "";
    }

    /**
     * 校验规则版本，当前始终校验通过
     * @param taskId
     * @param view
     * @param isAdd
     * @return
     */
    public static boolean validateRuleVersion(Long taskId, IFormView view, boolean isAdd) {
        // All arguments are ignored; the result is always true.
        return true;
    }

    public static void showDelResult(int total, List<String> errMsgList, IFormView view) {
        // Without a view there is nothing to show, so the method returns before refreshing.
        if (view == null){
            return;
        }
        int fail = errMsgList.size();
        // The list is refreshed before any message, so deleted rows disappear whether or not some
        // deletions failed.
        view.invokeOperation("refresh");
        if (fail == 0) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功。", "CalPersonListHelper_7", SWC_HSAS_BUSINESS, new Object[0]));
            return;
        }
        // When a single person was deleted, the one error message is shown directly. Otherwise a
        // result form shows counts, e.g. total 5 with 2 messages gives "共5人，删除成功3人，失败2人。" plus the
        // message list.
        if (total == 1) {
            view.showErrorNotification(errMsgList.get(0));
        } else {
            String title = ResManager.loadKDString("共{0}人，删除成功{1}人，失败{2}人。", "CalPersonListHelper_8", SWC_HSAS_BUSINESS, new Object[]{total, total - fail, fail});
            FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(CalPersonOperationEnum.OP_DELCALPERSON.getOperationName(), title, errMsgList);
            view.showForm(resultParameter);
        }
    }

    /**
     * Never throws: the result holds success=true with data, or success=false with the exception
     * message after logging.
     */
    public static Map<String, Object> syncRelExtProp(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();

        try {
            if (result.containsKey("success")) {
                return result;
            }

            Map<String, Object> datas = syncRelExtPropCore(param);

            result.put("success", Boolean.TRUE);
            result.put("data", datas);
        } catch (Exception ex) {
            logger.error("CalPersonListHelper...syncRelExtProp.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
        }

        return result;
    }

    /**
     * The "data" payload is a map with one key, presetDataMap, which dealCalListCfgExtField fills.
     */
    private static Map<String, Object> syncRelExtPropCore(Map<String, Object> param){
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> presetDataMap = new HashMap<>();
        dealCalListCfgExtField(param, presetDataMap);
        result.put("presetDataMap",presetDataMap);
        return result;
    }

    /**
     * param must hold "bizEntityNumber" and a "data" list of field maps with "number", "type" and
     * "delete". The method adds configs for new fields, deletes configs flagged for deletion, and
     * reports kept and new config ids.
     */
    public static void dealCalListCfgExtField(Map<String, Object> param,Map<String, Object> presetDataMap) {
        logger.info("param:{}", param);
        String bizEntityNumber = String.valueOf(param.get("bizEntityNumber"));

        List<Long> setIds=new ArrayList<>(10);
        List<Long> delIds=new ArrayList<>(10);
        List<DynamicObject> saveCfgs=new ArrayList<>(10);
        SWCDataServiceHelper cfgHelper=new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter filter = new QFilter("perruleobj.number","=",bizEntityNumber);
        // Loads every existing config of the business entity; with none the method returns, since
        // there is no template to copy perruleobj and the field prefix from.
        DynamicObject[] cfgs = cfgHelper.query(SWCEntityServiceHelper.getSelectProperties(cfgHelper.getEntityName()),filter.toArray());
        if (cfgs == null || cfgs.length < 1) { // 核算列表没有配置这些字段
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizEntityNumber);

        // Existing configs keyed by their number; if two share a number, the first one is kept.
        Map<String,DynamicObject> paramMap=Arrays.stream(cfgs).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy,(v1, v2) -> v1));

        // 点号前面的内容，如果工号是 person.jobnumber，这里是person
        String preKey = null;
        // 模板
        DynamicObject cfgtpl=null;
        // The prefix comes from the first config whose field is a dotted path other than
        // "org.name", e.g. "person.jobnumber" gives "person". The config where the loop stops also
        // serves as the template for perruleobj.
        for (DynamicObject cfg : cfgs) {
            cfgtpl = cfg;
            String calpersonField = cfgtpl.getString("field");
            if (calpersonField.contains(".") && !"org.name".equals(calpersonField)) {
                preKey = calpersonField.split("\\" + ".")[0];
                break;
            }
        }
        // With no dotted field there is no prefix to build new field paths, so nothing is synced.
        if (SWCStringUtils.isEmpty(preKey)) {
            return;
        }

        // 个人相关业务表对应 hsas_employee, hsas_personhr, hsas_pernontsprop
        // 如果是个人信息单据，索引在这些单据的所有字段后追加，否则在本单据的字段后追加
        int index= cfgs.length + 1;
        // For the three person-info entities, new configs are numbered after all configs of those
        // entities combined. Otherwise they follow this entity's own count. For example, 4
        // existing configs make the first new index 5.
        List<String> personInfoEntitys= Arrays.asList("hsas_personhr", "hsas_employee", "hsas_pernontsprop");
        if(personInfoEntitys.contains(bizEntityNumber)){
            index=cfgHelper.count(new QFilter[]{new QFilter("perruleobj.number", "in", personInfoEntitys)})+1;
        }

        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

        List<Map<String, Object>> fields= (List<Map<String, Object>>) param.get("data");
        for (Map<String, Object> field : fields) {
            // fieldkey 可以是是基础资料的父，比如 ywy，或者 分公司
            String fieldkey = String.valueOf(field.get("number"));

            // 人力模型中字段类型
            String type = String.valueOf(field.get("type"));

            Boolean isDelete= (Boolean) field.get("delete");

            IDataEntityProperty property = allFields.get(fieldkey);

            // Fields missing from the entity metadata are skipped, as are basedata,
            // multi-basedata, attachment-panel and datetime types in the incoming list.
            if(property==null
                    || "BasedataPropField".equals(type) || "MulBasedataField".equals(type)
                    || "AttachmentPanelAp".equals(type) || "DateTimeField".equals(type)){
                continue;
            }
            DynamicObject cfgDb = paramMap.get(fieldkey);
            // An existing config is kept and its id reported unless the field is flagged for
            // deletion, in which case its id is queued for delete. Either way no new config is
            // built for that field.
            if(cfgDb!=null && !Boolean.TRUE.equals(isDelete)){
                setIds.add(cfgDb.getLong("id"));
                continue;
            }else if(cfgDb!=null){
                delIds.add(cfgDb.getLong("id"));
                continue;
            }else if(Boolean.TRUE.equals(isDelete)){
                continue;
            }

            // New config built from the entity property; its field path is prefix plus field key,
            // e.g. "person.dept".
            DynamicObject cfg = cfgHelper.generateEmptyDynamicObject();
            cfg.set("name", property.getDisplayName());
            cfg.set("isusedbyrule",Boolean.FALSE);
            cfg.set("isusedbyviewsch",Boolean.FALSE);
            cfg.set("perruleobj",cfgtpl.get("perruleobj"));
            cfg.set("number",fieldkey);
            cfg.set("index",index);
            cfg.set("field",preKey + '.' + fieldkey);
            // The property class decides the rule param type. Basedata fields point at their name,
            // e.g. "person.dept.name".
            if(property instanceof BasedataProp){
                // 基础资料字段取其 name
                cfg.set("type", RuleParamTypeEnum.DYNAMICOBJECT.getValue());
                String value = preKey + '.' + fieldkey + '.' + "name";
                cfg.set("field",value);
            }else if(property instanceof TextProp){
                cfg.set("type", RuleParamTypeEnum.STRING.getValue());
            }else if(property instanceof DateTimeProp){
                cfg.set("type", RuleParamTypeEnum.DATE.getValue());
            }else if(property instanceof ComboProp){
                cfg.set("type", RuleParamTypeEnum.ENUM.getValue());
            }else if(property instanceof BooleanProp){
                cfg.set("type", RuleParamTypeEnum.BOOLEAN.getValue());
            }else if(property instanceof DecimalProp){
                cfg.set("type", RuleParamTypeEnum.NUMBER.getValue());
            }else {
                // Unsupported property types produce no config and do not consume an index, so
                // indexes stay consecutive.
                continue;// 其他类型的字段跳过
            }
            saveCfgs.add(cfg);
            index++;
        }
        // Saves run before deletes, and ids of the new configs are read only after save. The
        // reported set then holds kept and newly saved ids, keyed by the config entity name.
        cfgHelper.save(saveCfgs.toArray(new DynamicObject[0]));
        cfgHelper.delete(delIds.toArray());
        saveCfgs.forEach(saveCfg->setIds.add(saveCfg.getLong("id")));

        presetDataMap.put(cfgHelper.getEntityName(), setIds);
    }

    /**
     * Sets the control's "fc" metadata entry to the given color through updateControlMetadata.
     */
    public static void updateLabelStyle(IFormView view, String key, String color){
        HashMap<String, Object> fieldMap = new HashMap(1);
        fieldMap.put("fc", color);
        view.updateControlMetadata(key, fieldMap);
    }

    /**
     * Reads the custom system parameter through the parameter cache; a missing key or map yields
     * false, so the raw person entity is the default.
     */
    public static boolean isUseTransQuery() {
        String systemParamKey = "SWC_HSAS_CALRESULTTRANSQUERY";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        return MapUtils.getBoolean(systemParam, systemParamKey, Boolean.valueOf(false));
    }

    // true - 查询展开宽表；false - 查询原始表
    public static String getCalResultBillType(boolean isUseTransQuery){
        String billName;
        if (isUseTransQuery) {
            billName = "hsas_calresulttransquery";
        } else {
            billName = "hsas_calperson";
        }

        return billName;
    }

    /**
     * Returns the first join entity of hsas_calresulttransquery, in join order, that has a
     * current-version record in hsbs_caltabletransch. It returns null if the query entity metadata
     * is missing or no join entity matches.
     */
    public static String getQuerySubBillName() {
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_calresulttransquery");
        if (queryEntityType== null) {
            return null;
        }
        List<JoinEntity> joinEntityList = queryEntityType.getJoinEntitys();
        List<String> displayNameList = new ArrayList<>(10);
        for (JoinEntity joinEntity : joinEntityList) {
            String displayName = joinEntity.getEntityName();
            displayNameList.add(displayName);
        }
        SWCDataServiceHelper transChHelper = new SWCDataServiceHelper("hsbs_caltabletransch");
        QFilter filter = new QFilter("number", "in", displayNameList);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] transChQueryArray = transChHelper.load("number", new QFilter[]{filter});
        Set<String> tranNumberSet = new HashSet<>(16);
        // Numbers of the current-version schemes found; null numbers are skipped so the membership
        // check below compares only real names.
        for (DynamicObject transChQueryDy : transChQueryArray){
            String number = transChQueryDy.getString("number");
            if (number != null) {
                tranNumberSet.add(number);
            }
        }
        // The loop walks joinEntityList, not the set, so the first matching join entity is
        // returned when several match.
        for (JoinEntity joinEntity : joinEntityList){
            String transBillName = joinEntity.getEntityName();
            if (tranNumberSet.contains(transBillName)) {
                return transBillName;
            }
        }
        return null;
    }

    /**
     * Loads id and sourcevid of the current-version hsbs_caltabletransch record with the given
     * number, using the same current-version condition as getQuerySubBillName.
     */
    public static DynamicObject getQuerySubDy(String calTableTranSchNumber) {
        SWCDataServiceHelper transChHelper = new SWCDataServiceHelper("hsbs_caltabletransch");
        QFilter filter = new QFilter("number", "=", calTableTranSchNumber);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        return transChHelper.loadOne("id,sourcevid", new QFilter[]{filter});
    }
}
