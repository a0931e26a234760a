/*
 * Supports the payroll result-cover flow. It sizes the paged grid from per-task app cache entries,
 * finds form controls, and builds salary-item and task-info maps from stored records. It also
 * narrows a list of calculation-person ids to those the current user may view. From each person's
 * calculation status and the calculation block of changed salary items, it picks persons for the
 * cancel and recalculate lists and starts runs through CalTableCalService with parameters from
 * CalResultCoverService. All methods are static, and shared data lives in the page cache and in an
 * app cache region keyed by task id.
 */
package kd.swc.hsas.business.cal.helper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonCalResultCoverExtPlugin;
import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEventArgs;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.impl.CalPersonCalResultCoverExtPlugin;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsbp.business.service.sys.ISysParamService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Every member is static and the only field is the logger, so calls share no mutable state through
 * this class.
 */
public class CalResultCoverHelper {
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 获取行数
     * @param pageCache
     * @param taskId
     * @param personPageId
     * @param coverType
     * @param isView
     * @return
     */
    public static int getRowCount(IPageCache pageCache, Long taskId, String personPageId, String coverType, boolean isView) {
        // The three cache reads are keyed by task and page id; isView selects the person map and
        // proration list, while the search text read ignores it.
        Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(taskId, personPageId, isView);
        List<Map<String, String>> prorationCoverDataList = getCacheProrationCoverDataList(taskId, personPageId, isView);
        String searchText = getCacheSearchText(taskId, personPageId);
        int rowCount;
        // Cover type "2" counts entries of the person map, narrowed by the search text when one is
        // set. Any other cover type counts the proration rows that match the search text, which is
        // passed on even when empty.
        if (SWCStringUtils.equals("2", coverType)) {
            if (personSimpleDataMap.size() == 0) {
                // An empty person map returns 0 here without writing "rowCount" to the page cache,
                // so a value stored by an earlier call stays there.
                return 0;
            }
            if (SWCStringUtils.isNotEmpty(searchText)) {
                personSimpleDataMap = getMatchSumPersonDataMap(personSimpleDataMap, searchText);
            }
            rowCount = personSimpleDataMap.size();
        } else {
            List<Map<String,String>> matchProrationPersonDataList = getMatchProrationPersonDataList(prorationCoverDataList, searchText);
            rowCount = matchProrationPersonDataList.size();
        }
        // The count is stored as a decimal string, e.g. 37 becomes "37", for later reads from the
        // page cache.
        pageCache.put("rowCount", rowCount + "");
        return rowCount;
    }
    /**
     * 获取缓存结转薪资项目信息
     * @param calTaskId
     * @param pageId
     * @return
     */
    public static Map<String, Map<String, String>> getCacheSalaryItemMap(Long calTaskId, String pageId) {
        // Each task has its own app cache region named after its id; if the region does not exist,
        // the salary-item map is empty.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        if (appCache == null) {
            return new HashMap<>(0);
        } else {
            // The entry key combines task id and page id, so two pages on the same task keep
            // separate maps. A missing entry also yields an empty map, so callers never receive
            // null.
            String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", calTaskId, pageId);
            Map<String, Map<String, String>> salaryItemMap = (Map)appCache.get(cacheKey, Map.class);
            return salaryItemMap == null ? new HashMap<>(0) : salaryItemMap;
        }
    }
    /**
     * Depth-first search that checks each control's own key before its children. A container whose
     * key matches wins over a matching child, and the first hit in list order is returned; null
     * means no match at any depth.
     */
    public static Control findControl(List<Control> controls, String key) {
        Iterator controlIterator = controls.iterator();
        while(controlIterator.hasNext()) {
            Control control = (Control)controlIterator.next();
            String target = control.getKey();
            if (StringUtils.equals(target, key)) {
                return control;
            }
            if (control instanceof Container) {
                Control subResult = findControl(((Container)control).getItems(), key);
                if (subResult != null) {
                    return subResult;
                }
            }
        }
        return null;
    }
    /**
     * Unlike findControl, this looks only at the given list and not inside containers. It returns
     * the position of the first match, or -1 when nothing matches or the list is empty.
     */
    public static int findControlIndex(List<Control> controls, String key) {
        int index = -1;

        String target;
        for (int i = 0; i < controls.size(); ++i) {
            Control control = controls.get(i);
            target = control.getKey();
            if (StringUtils.equals(target, key)) {
                index = i;
                break;
            }
        }

        return index;
    }
    /**
     * Returns positions 0 to size-1 in order, e.g. three rows give {0, 1, 2}; an empty collection
     * gives an empty array.
     */
    public static int[] getRowIndex(DynamicObjectCollection rows) {
        int[] rowIndexes = new int[rows.size()];

        for (int i = 0; i < rows.size(); ++i) {
            rowIndexes[i] = i;
        }

        return rowIndexes;
    }
    public static Map<String, Object> assembleCoverSalaryItemMap(Long calRuleVid) {
        // LinkedHashMap keeps the order of the rule's item entries; a salary item listed twice
        // keeps its first position but takes the later name.
        Map<String, Object> salaryItemMap = new LinkedHashMap(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        // A missing rule version, or one with no item entries, gives an empty map rather than
        // null.
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return salaryItemMap;
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");

        for (DynamicObject item : calRuleItemEntry) {
            // Only entries whose allowresultcover flag is "1" and that carry a salary item id are
            // offered for covering; keys are the item id as a string and values are the item name.
            if (SWCStringUtils.equals("1", item.getString("allowresultcover"))
                    && SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
                salaryItemMap.put(item.getString("salaryitem.id"), item.getString("salaryitem.name"));
            }
        }
        return salaryItemMap;
    }

    /**
     * Keeps only ids that belong to the task and pass the user's data rules for hsas_calperson.
     * personIdList is changed in place and returned, so it must be a modifiable list.
     */
    public static List<Long> getValidPersonIdList(long taskId, List<Long> personIdList, String appId) {

        final List<QFilter> filterList = new ArrayList<>(10);
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        // 列表权限
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter(appId, "hsas_calperson", "2DXPSF5JTISP");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {// 没有查看权限则设置不可能满足，为了后面相应的业务处理
            filterList.add(new QFilter("1", "!=", 1));
        }
        // The task filter joins the permission filters in a single query that loads only the id
        // field.
        filterList.add(filter);
        logger.info("CalResultCoverHelper.getValidPersonIdList_filter:{}", filterList.toString());
        final DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id",
                filterList.toArray(new QFilter[filterList.size()]));
        // When no person of the task is visible, a new empty list is returned and the caller's
        // list is left untouched.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new ArrayList<>(0);
        }
        List<Long> idList = dynamicObjects.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        Iterator<Long> iterator = personIdList.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();

            // Long ids are compared with equals through contains. For example, input [11, 12, 13]
            // with visible ids [11, 13] leaves [11, 13].
            if (!idList.contains(id)) {
                iterator.remove();
            }
        }
        return personIdList;
    }
    /**
     * Fields are read through reference paths such as payrollgroup.name; taskType and calCount
     * keep their stored string form.
     */
    public static Map<String, String> assembleTaskInfo(Long calTaskId) {
        Map<String, String> taskInfoMap = new HashMap(16);
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        taskInfoMap.put("taskName", taskInfo.getString("name"));
        taskInfoMap.put("taskNumber", taskInfo.getString("number"));
        taskInfoMap.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        taskInfoMap.put("payrollScene", taskInfo.getString("payrollscene.name"));
        taskInfoMap.put("taskType", taskInfo.getString("tasktype"));
        // The payroll date becomes a six-digit year-and-month string in yyyyMM form.
        taskInfoMap.put("payrollDate", SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"), "yyyyMM"));
        taskInfoMap.put("calCount", taskInfo.getString("calcount"));
        taskInfoMap.put("currency", taskInfo.getString("payrollgroupv.currency.number"));
        taskInfoMap.put("currencyName", taskInfo.getString("payrollgroupv.currency.name"));
        return taskInfoMap;
    }

    /**
     *
     * @desc 检查人员状态，对已算、部分已算人员执行doCalBack
     * @param personIdList
     * @param taskId
     */
    public static void checkAndCalBack(List<Long> personIdList, Long taskId, String appId) {
        // Rows come from getCalPersonData with the same permission item string used in
        // getValidPersonIdList; taskId does not filter them here and is only passed on to
        // doCalBack.
        DynamicObjectCollection calPersonData = getCalPersonData(personIdList, "2DXPSF5JTISP", appId);
        if (SWCListUtils.isEmpty(calPersonData)) {
            return;
        }
        List<Long> needCalbackPersonIds = new ArrayList<>(10);


        // 已算、部分已算
        List<String> caledStatusList = Arrays.asList(CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.PARTIAL_CALED.getCode());

        for (DynamicObject person : calPersonData) {
            long personId = person.getLong("id");
            String calStatus = person.getString("calstatus");
            // Only fully or partially calculated persons are sent back; every other status is left
            // as it is.
            if (caledStatusList.contains(calStatus)) {
                needCalbackPersonIds.add(personId);
            }
        }
        // doCalBack runs only when at least one person qualifies, so a list with no calculated
        // persons triggers no call.
        if (needCalbackPersonIds.size() > 0) {
            logger.info("doCalBack personIdList.size:{}", needCalbackPersonIds.size());
            doCalBack(taskId, needCalbackPersonIds);
        }
    }

    /**
     * 导入之后自动进行计算、计税
     * @param view
     * @param taskId
     * @param personIdList
     */
    public static void doReCal(IFormView view, Long taskId, List<Long> personIdList, CalPayRollTask calPayRollTask,
                               String appId, CalPersonSplit calPersonSplit) {
        // A null or empty list returns before any query or prompt.
        if (CollectionUtils.isEmpty(personIdList)) {
            return;
        }
        // The task's calculation version number is read first and passed unchanged to the
        // calculation run.
        String versionNo = queryTaskCalVersionNo(taskId);
        List<CalPayRollTask> calPayRollTaskList = new ArrayList<>(1);
        calPayRollTaskList.add(calPayRollTask);
        // 校验证件信息
        Map<String, Object> checkCertResult = CalHelper.checkCert(personIdList, calPayRollTaskList);
        // Anything other than Boolean TRUE under "success", including a missing key, counts as
        // failure: prompts are shown on the view and no calculation starts.
        if (!Boolean.TRUE.equals(checkCertResult.get("success"))) {
            CalHelper.handlePrompts(checkCertResult, view);
            return;
        }

        // "cal" is only the type requested when building parameters; the type actually passed to
        // the run is read back from the returned map.
        String calType = "cal";
        CalTableCalService calService = new CalTableCalService();
        CalResultCoverService coverService = new CalResultCoverService();
        Map<String, Object> CalParamMap = coverService.assembleCalParamMap(calType, personIdList, taskId);
        String taxItemSchemeVid = (String) CalParamMap.get("taxitemschemev");
        // The tax item scheme version arrives as a string and is converted to Long; when it is
        // absent, the run receives null.
        Long taxItemSchId =  taxItemSchemeVid == null ? null : Long.valueOf(taxItemSchemeVid);
        // These mode values differ from the other doReCal only for partially calculated persons,
        // which get "1" here instead of "3".
        Map<String,String> calModeMap = new HashMap<>(4);
        calModeMap.put("uncalstate", "3");
        calModeMap.put("partialcaledstate", "1");
        calModeMap.put("errorstate", "3");
        calModeMap.put("caledstate", "3");
        // The salary item count is read through toString, so the map may hold any value whose text
        // parses as an int.
        Integer salaryItemCount = Integer.valueOf(CalParamMap.get("salaryItemCount").toString());
        calType = CalParamMap.get("calType").toString();
        assemblePersonSplitCalMap(personIdList,appId);
        try {
            // Any exception from the run is logged and swallowed, so the caller gets no signal
            // that the calculation failed.
            calService.cal(personIdList, taskId, calType, salaryItemCount, versionNo, calModeMap, taxItemSchId, true, calPersonSplit, null,  null,  false, null, false, false, false);
        } catch (Exception exception) {
            logger.error("CalResultCoverHelper doImportAndCalculate error", exception);
        }
    }

    /**
     * Splits persons by calculation status into two lists; both keys are always put in the map,
     * even when a list is empty.
     */
    private static Map<String, List<Long>> assemblePersonSplitCalMap(List<Long> calPersonIdList, String appId) {
        Map<String,List<Long>> calModeGroupIdListMap = new HashMap<>(3);
        List<Long> calOrReCalIdList = new ArrayList<>(10);
        List<Long> onlyPreCalIdList = new ArrayList<>(10);


        DynamicObjectCollection calPersonData = getCalPersonData(calPersonIdList, "2DXPSF5JTISP", appId);
        for (DynamicObject calPerson : calPersonData) {
            String calStatus = calPerson.getString("calstatus");
            // Uncalculated, fully calculated, after-calculation failure and cancel failure go to
            // calOrReCalIdList. Partially calculated and trial-calculation failure go to
            // onlyPreCalIdList, and any other status lands in neither list.
            if (SWCStringUtils.equals(calStatus,CalStateEnum.UNCAL.getCode())) {
                // 未算
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.PARTIAL_CALED.getCode())) {
                // 部分算，只做试算
                onlyPreCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.ALL_CALED.getCode())) {
                // 已算，需要重算
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.PRECAL_ERROR.getCode())) {
                // 试算失败，只做试算
                onlyPreCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.AFTERCAL_ERROR.getCode())) {
                // 后算失败，需重算
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.CANCELCAL_ERROR.getCode())) {
                // 取消计算失败，需重算
                calOrReCalIdList.add(calPerson.getLong("id"));
            }
        }
        calModeGroupIdListMap.put("calOrReCalIdList",calOrReCalIdList);
        calModeGroupIdListMap.put("onlyPreCalIdList",onlyPreCalIdList);
        logger.info("calModeGroupIdListMap:{}", calModeGroupIdListMap.toString());
        return calModeGroupIdListMap;
    }

    /**
     * Builds an event carrying the task id and passes it through the HR plugin proxy, created with
     * the default CalPersonCalResultCoverExtPlugin, so onFillExtSalaryItem can fill the list of
     * salary items to exclude.
     */
    public static List<Long> invokeResultCoverSalaryItemExtPoint(Long taskId) {
        CalResultCoverSalaryItemEventArgs event = new CalResultCoverSalaryItemEventArgs();
        event.setCalTaskId(taskId);
        ICalPersonCalResultCoverExtPlugin resultCoverExtPlugin = new CalPersonCalResultCoverExtPlugin();
        HRPluginProxy<ICalPersonCalResultCoverExtPlugin> hrPluginProxy = HRPlugInProxyFactory
            .create(resultCoverExtPlugin, ICalPersonCalResultCoverExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonCalResultCoverExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.onFillExtSalaryItem(event);
            return null;
        });
        Long calTaskId = event.getCalTaskId();
        // If the plugin cleared or changed the task id on the event, null is returned instead of a
        // list, so callers must handle null apart from an empty list.
        if (calTaskId == null || calTaskId.compareTo(taskId) != 0) {
            logger.info("invokeResultCoverSalaryItemExtPoint taskid:{} error", calTaskId);
            return null;
        }
        return event.getExcludeItemIdList();
    }

    /**
     * 重新计算
     *
     * @param calType
     * @param taskId
     * @param caledPersonIdList
     */
    public static void doReCal(String calType, Long taskId, List<Long> caledPersonIdList) throws Exception {
        CalTableCalService calService = new CalTableCalService();
        CalResultCoverService coverService = new CalResultCoverService();
        String versionNo = queryTaskCalVersionNo(taskId);
        // Parameters are built from the caller's calType, which is also passed to the run
        // unchanged, unlike the other overload that reads the type back from the map.
        Map<String, Object> CalParamMap = coverService.assembleCalParamMap(calType, caledPersonIdList, taskId);
        try {
            String taxItemSchemeVid = (String) CalParamMap.get("taxitemschemev");
            Long taxItemSchId =  taxItemSchemeVid == null ? null : Long.valueOf(taxItemSchemeVid);
            Map<String,String> calModeMap = new HashMap<>(4);
            calModeMap.put("uncalstate", "3");
            // All four states use mode "3" here, partially calculated persons included.
            calModeMap.put("partialcaledstate", "3");
            calModeMap.put("errorstate", "3");
            calModeMap.put("caledstate", "3");
            Integer salaryItemCount = Integer.valueOf(CalParamMap.get("salaryItemCount").toString());
            Map<String,List<Long>> personSplitCalMap = new HashMap<>(2);
            // The whole list goes under one key regardless of each person's status.
            // "onlyPreTaxCal" marks everyone for trial calculation only, and any other type marks
            // everyone for calculation or recalculation.
            if (SWCStringUtils.equals("onlyPreTaxCal", calType)) {
                // 只做试算
                personSplitCalMap.put("onlyPreCalIdList", caledPersonIdList);
            } else {
                // 重算
                personSplitCalMap.put("calOrReCalIdList", caledPersonIdList);
            }
            calService.cal(caledPersonIdList, taskId, calType, salaryItemCount, versionNo, calModeMap, taxItemSchId, true,
                    (calPersons, modeMap, calrecordList, needCal, calTaskId, calRecordId, calcSum) -> {
                        for (DynamicObject singleCalPerson : calPersons) {
                            singleCalPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        }
                        return personSplitCalMap;
                    }, null, null, false, null, false);
        } catch (Exception ex) {
            logger.error("CalResultCoverListPlugin doReCal error", ex);
            // The error is logged and rethrown, so callers must handle the failure, unlike the
            // other overload, which swallows it.
            throw ex;
        }
    }
    private static String queryTaskCalVersionNo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Only the calversionno field of the task is loaded.
        DynamicObject taskObj = helper.queryOriginalOne("calversionno", calTaskId);
        return taskObj.getString("calversionno");
    }

    /**
     * 获取默认全选阈值
     * @return 默认全选阈值
     */
    public static int getDefaultSelectAllThreshold() {
        try {
            // 从系统参数中读取，如果没有则使用默认值500
            String value = ISysParamService.getInstance().getParamValue(
                    "RESULT_COVER_DEFAULT_SELECT_THRESHOLD",
                    String.valueOf(500)
            );

            if (SWCStringUtils.isNotEmpty(value)) {
                // A non-numeric value throws NumberFormatException here, which the catch turns
                // into a warning and the default 500.
                int threshold = Integer.parseInt(value);
                // Values from 1 to 2000 are used as they are, zero or negative gives 500, and
                // anything above 2000 is capped at 2000. For example, "3000" gives 2000 and "-5"
                // gives 500.
                if (threshold > 0 && threshold <= 2000) {
                    return threshold;
                } else if (threshold <= 2000) {
                    return 500;
                } else {
                    // 如果配置值大于最大阈值，使用最大阈值2000
                    return 2000;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to get threshold from sys param, use default", e);
        }

        // 如果系统参数为空或读取失败，使用默认值500
        return 500;
    }

    /**
     * A person is selected when fully calculated, or when partially calculated with at least one
     * changed item in calculation block "0"; any other status is skipped.
     */
    public static Set<Long> getCancelCalListForResultCover(Map<Long, Set<Long>> changeItemMap,
            Map<Long, String> personStatusMap, Map<Long, String> itemCalblockMap) {
        if (changeItemMap == null || changeItemMap.size() == 0) {
            return new HashSet<>(0);
        }
        Set<Long> cancelCalList = new HashSet<>(changeItemMap.size());
        for (Map.Entry<Long, Set<Long>> entry : changeItemMap.entrySet()) {
            Long calPersonId = entry.getKey();
            Set<Long> itemIdSet = entry.getValue();
            // Null or zero person ids and persons with no changed items are skipped.
            if (calPersonId == null || calPersonId == 0L || kd.bos.util.CollectionUtils.isEmpty(itemIdSet)) {
                continue;
            }
            Set<String> calblockSet = new HashSet<>(2);
            for (Long itemId : itemIdSet) {
                // Items absent from itemCalblockMap count as block "0". Example: partially
                // calculated person 101 changed items 5 and 6, with only 5 mapped to "1"; item 6
                // defaults to "0", so 101 is selected.
                String calblock = itemCalblockMap.getOrDefault(itemId, "0");
                calblockSet.add(calblock);
            }
            // A person missing from personStatusMap has a null status and matches neither check.
            String calStatus = personStatusMap.get(calPersonId);
            if (CalStateEnum.PARTIAL_CALED.getCode().equals(calStatus) && calblockSet.contains("0")) {
                cancelCalList.add(calPersonId);
                continue;
            }
            if (CalStateEnum.ALL_CALED.getCode().equals(calStatus)) {
                cancelCalList.add(calPersonId);
            }
        }
        return cancelCalList;
    }

    /**
     * Selects persons with changed items whose status is one of the eight codes below. Statuses
     * outside the set, such as calculating or cancel failure, and persons with no known status are
     * left out.
     */
    public static Set<Long> getReCalListForResultCover(Map<Long, Set<Long>> changeItemMap,
            Map<Long, String> personStatusMap) {
        if (changeItemMap == null || changeItemMap.size() == 0) {
            return new HashSet<>(0);
        }
        Set<String> caledStatusSet = new HashSet<>();
        caledStatusSet.add(CalStateEnum.UNCAL.getCode());
        caledStatusSet.add(CalStateEnum.PRECAL_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.PARTIAL_CALED.getCode());
        caledStatusSet.add(CalStateEnum.PUSHTAX_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.TAXCAL_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.PULLTAX_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.ALL_CALED.getCode());

        Set<Long> allCalList = new HashSet<>(changeItemMap.size());
        for (Map.Entry<Long, Set<Long>> entry : changeItemMap.entrySet()) {
            Long calPersonId = entry.getKey();
            Set<Long> itemIdSet = entry.getValue();
            // Uses the same skip rule as the cancel selector: null or zero ids and empty item
            // sets.
            if (calPersonId == null || calPersonId == 0L || kd.bos.util.CollectionUtils.isEmpty(itemIdSet)) {
                continue;
            }
            String calStatus = personStatusMap.get(calPersonId);
            if (caledStatusSet.contains(calStatus)) {
                allCalList.add(calPersonId);
            }
        }
        return allCalList;
    }

    /**
     * Returns id to calstatus for the given calculation persons; an empty set returns an empty map
     * without a query, and ids with no stored row are absent.
     */
    public static Map<Long, String> getCalPersonCalStatusMap(Set<Long> calPersonIdSet) {
        Map<Long, String> resultMap = new HashMap<>(calPersonIdSet.size());
        if (CollectionUtils.isEmpty(calPersonIdSet)) {
            return resultMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calPersonObjs = helper.queryOriginalCollection("id,calstatus",new QFilter[]{new QFilter("id", "in", calPersonIdSet)});
        for (DynamicObject obj : calPersonObjs) {
            resultMap.put(obj.getLong("id"), obj.getString("calstatus"));
        }
        return resultMap;
    }

    /**
     * Builds the item id to calblock map that getCancelCalListForResultCover expects; items with
     * no stored row are absent and are then treated there as block "0".
     */
    public static Map<Long, String> getSalaryItemCalBlockMap(Set<Long> salaryItemIdSet) {
        Map<Long, String> resultMap = new HashMap<>(salaryItemIdSet.size());
        if (CollectionUtils.isEmpty(salaryItemIdSet)) {
            return resultMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection salaryItemObjs = helper.queryOriginalCollection("id,calblock",new QFilter[]{new QFilter("id", "in", salaryItemIdSet)});
        for (DynamicObject obj : salaryItemObjs) {
            resultMap.put(obj.getLong("id"), obj.getString("calblock"));
        }
        return resultMap;
    }
}
