/*
 * Builds the data shown for a payroll calculation task's cover views, and caches it per task.
 * Person ids come from cover records or from calculation persons the current user may see, and
 * permission, task, cover-type and search filters narrow them. Person records are then loaded with
 * the task's sort columns, flattened into string maps keyed by person id or by a composite row id,
 * and people whose salary item data is all empty are dropped. Page results and counts are stored
 * in a per-task app cache named calResultCover_<taskId>. The put, get and remove methods must
 * build their keys in the same format or they will miss each other's entries.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Helpers that assemble and cache calculation result cover data (person, proration and salary item records) for tasks.
 */
public class CalResultCoverHelper {

    /**
     * Records the permission query filters and progress marks for the person id queries.
     */
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 组装人员小模型数据，包含锁定状态
     * 
     * @param itemDataMap
     *            已计算数据
     * @param calPersonDyObjList
     *            人员信息
     * @param taskId
     *            任务ID
     * @param personPageId
     *            页面ID
     * @return
     */
    private static Map<String, Map<String, String>> assemblePersonDataMap(Map<Long, Map<Long, Object>> itemDataMap,
        List<DynamicObject> calPersonDyObjList, Long taskId, String personPageId) {
        // 所有人员小模型数据Map，key personid,value person info
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(calPersonDyObjList.size());
        // The map is sized from calPersonDyObjList before this check, so the list must be
        // non-null; an empty list yields an empty map.
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return calPersonSimpleDataMap;
        }
        // 本次查询人员ID
        List<Long> personIdList =
            calPersonDyObjList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        // The lock state comes from the tax declare status per person id and is stored under
        // "locked"; a person missing from that map gets a null value.
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);

        // 组装本次查询人员数据
        for (DynamicObject obj : calPersonDyObjList) {
            long personId = obj.getLong("id");
            String taxStatus = declareStatusMap.get(personId);
            // Keys are the person id as a string, while itemDataMap is keyed by Long. If the list
            // holds the same person twice, the existing map is reused and the later object's
            // values overwrite the earlier ones.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(String.valueOf(personId), new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("filenumber", obj.getString("filenumber"));
            dataMap.put("empnumber", obj.getString("empnumber"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            dataMap.put("taxstatus", obj.getString("taxstatus"));
            // The salary file id is read from the related "salaryfile.id" field and stored under
            // the key "salaryfile".
            dataMap.put("salaryfile", obj.getString("salaryfile.id"));
            dataMap.put("locked", taxStatus);
            calPersonSimpleDataMap.put(String.valueOf(personId), dataMap);
        }

        // 查询缓存的子项信息
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);

        // With no cached salary items for this page, every person is returned and the non-empty
        // item filter is skipped.
        if (salaryItemMap == null || salaryItemMap.size() == 0) {
            return calPersonSimpleDataMap;
        }
        // Cached item keys are numeric strings; a non-numeric key makes parseLong throw
        // NumberFormatException.
        List<Long> itemIds = salaryItemMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        // 查询本次格式化的人员的已使用字段数据
        Map<Long, Map<Long, Object>> itemDataMapTemp =
            assembleCoverResultMap(new ArrayList<>(0), personIdList, itemIds);
        // 合并已计算数据
        itemDataMap.putAll(itemDataMapTemp);
        // 过滤子项数据全部为空的人员
        return assembleSumItemDataMap(itemDataMap, calPersonSimpleDataMap);
    }

    /**
     * 组装人员已使用子项记录的唯一标识idstr(key)与记录详细数据(value)的Map
     * 
     * @param calPersonSimpleDataMap
     * @param objects
     * @param taskId
     * @return
     */
    private static Map<String, Map<String, String>> assembleProrationObjDataMap(
        Map<String, Map<String, String>> calPersonSimpleDataMap, List<DynamicObject> objects, Long taskId) {
        // 转换为<人员ID#子项ID#开始日期#结束日期,子项Map>的数据结构
        // 定义组装后的数据Map
        Map<String, Map<String, String>> prorationDataMap = Maps.newLinkedHashMapWithExpectedSize(objects.size());
        // 查询子项货币
        Set<Long> itemIdSet = objects.stream().map(single -> single.getLong("salaryitem.id")).collect(Collectors.toSet());
        // Each pair's key is read as the item's output currency name; the task currency's name is
        // the fallback when that key is empty.
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIdSet);
        // 默认币别，当查询不到指定货币时使用默认货币
        DynamicObject taskCurrency = getTaskCurrencyObj(taskId);
        // 任务币别为空时直接返回
        if (taskCurrency == null) {
            // Without a task currency, no rows are built even when objects is non-empty.
            return prorationDataMap;
        }

        // Each record becomes or joins one row, in record order, because the result is a
        // LinkedHashMap.
        for (DynamicObject obj : objects) {
            String personId = obj.getString("calperson");
            // 表示当前组装的人员已被查询条件过滤，不组装对应的数据
            Map<String, String> tempPersonMap = calPersonSimpleDataMap.get(personId);
            // Records for persons absent from calPersonSimpleDataMap were removed by the person
            // query filters, so they produce no row.
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            String calStatus = tempPersonMap.get("calstatus");

            String itemId = obj.getString("salaryitem.id");
            // Every item id in objects is expected to have an entry in itemOutCurrencyMap, since
            // getKey is called on the lookup result directly.
            String itemCurrency = itemOutCurrencyMap.get(Long.parseLong(itemId)).getKey();
            // 子项货币为空时，取默认
            String currencyName = SWCStringUtils.isNotEmpty(itemCurrency) ? itemCurrency : taskCurrency.getString("name");

            // Both dates are formatted as yyyy-MM-dd text, so the same period always gives the
            // same row id.
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            StringBuilder rowsIdSb = new StringBuilder();
            // 拼接行id，需保持唯一
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
            // For example, person 1001 and item 2002 give "1001#2002#<start>#<end>". A row is
            // unique only per person, item and period.
            String idStr = rowsIdSb.toString();

            // 组装行数据
            Map<String, String> personItemMap = prorationDataMap.computeIfAbsent(idStr, single -> new HashMap<>(16));
            personItemMap.put("idstr", idStr);
            personItemMap.put("personid", personId);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("salaryfileid", tempPersonMap.get("salaryfileid"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            personItemMap.put("itemid", itemId);
            personItemMap.put("itemname", obj.getString("salaryitem.name"));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            personItemMap.put("calstatus", calStatus);
            // 工资项目计算块
            personItemMap.put("calblock", obj.getString("salaryitem.calblock"));
            // The cover value is kept as the record's raw string, with no currency or number
            // formatting applied.
            personItemMap.put("covervalue", obj.getString("covervalue"));
            personItemMap.put("outcurrencyname", currencyName);
        }
        return prorationDataMap;
    }

    /**
     * 组装汇总铺底明细
     * 
     * @param itemDataMap
     *            已使用的子项Map
     * @param calPersonSimpleDataMap
     *            已用人员信息Map
     * @return
     */
    private static Map<String, Map<String, String>> assembleSumItemDataMap(Map<Long, Map<Long, Object>> itemDataMap,
        Map<String, Map<String, String>> calPersonSimpleDataMap) {
        // 过滤子项数据全部为空的人员
        Map<String, Map<String, String>> resultDataMap = new LinkedHashMap<>(16);
        // Walking the person map in its own order and writing into a LinkedHashMap keeps the
        // person order of the input.
        for (Map.Entry<String, Map<String, String>> entry : calPersonSimpleDataMap.entrySet()) {
            // Person keys are strings here and item data keys are Long, so the key is parsed to
            // match.
            Map<Long, Object> dataMap = itemDataMap.get(Long.parseLong(entry.getKey()));
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            // A person is kept only if it has at least one item entry and checkItemDataEmpty
            // reports that the entries are not all empty.
            boolean isEmpty = checkItemDataEmpty(dataMap);
            if (isEmpty) {
                continue;
            }
            resultDataMap.put(entry.getKey(), entry.getValue());
        }
        return resultDataMap;
    }

    /**
     * 查询符合过滤条件的人员ID（根据任务、权限项、搜索文本和覆盖类型过滤）
     * 
     * @param taskId
     *            任务ID
     * @param permItemId
     *            权限项ID
     * @param calPersonIdList
     *            已有的人员ID列表
     * @param searchText
     *            搜索文本
     * @param coverType
     *            覆盖类型
     * @param appId
     *            应用编码
     * @return
     */
    public static List<Long> getCoverDataPersonIdList(Long taskId, String permItemId, List<Long> calPersonIdList,
        String searchText, String coverType, String appId) {
        // Cover records live in hsas_coverdata. Each record carries one person, so a person with
        // several records appears several times before de-duplication.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_coverdata");
        // 查询铺底数据-查询人员
        List<QFilter> filterList =
            getCoverDataFilter(taskId, permItemId, calPersonIdList, searchText, coverType, appId);

        // Only the calperson field is selected, because the result is just person ids; all filters
        // are combined with AND.
        DynamicObjectCollection coverDataObjs =
            helper.queryOriginalCollection("calperson", filterList.toArray(new QFilter[filterList.size()]));
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return new ArrayList<>(0);
        }
        // De-duplicating through a set removes repeated person ids, but the order of the returned
        // list is not defined.
        Set<Long> personIdSet =
            coverDataObjs.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());
        return new ArrayList<>(personIdSet);
    }

    /**
     * 获取过滤条件
     * 
     * @param taskId
     *            任务ID
     * @param permItemId
     *            权限项ID
     * @param calPersonIdList
     *            人ID过滤
     * @param searchText
     *            搜索框文本
     * @param coverType
     *            覆盖类型
     * @param appId
     *            应用编码
     * @return
     */
    private static List<QFilter> getCoverDataFilter(Long taskId, String permItemId, List<Long> calPersonIdList,
        String searchText, String coverType, String appId) {
        // The returned filters are applied together with AND by the query that uses them.
        List<QFilter> filterList = new ArrayList<>(10);

        // 获取当前登录人有权限的人员ID列表
        List<Long> validDataAuthPersonIdList =
            getValidDataAuthPersonIdList(taskId, permItemId, calPersonIdList, appId);
        // With no permitted persons, the always-false condition "1 != 1" makes the query match
        // nothing instead of leaving persons unrestricted.
        if (!SWCListUtils.isEmpty(validDataAuthPersonIdList)) {
            filterList.add(new QFilter("calperson", "in", validDataAuthPersonIdList));
        } else {
            // 没有权限，查询不到
            filterList.add(new QFilter("1", "!=", 1));
        }
        // 覆盖类型
        filterList.add(new QFilter("covertype", "=", coverType));
        // Search text is matched as a substring against the file number, the employee name or the
        // employee number. For example, "abc" becomes "%abc%" on each of the three fields, and
        // these are joined with OR.
        if (SWCStringUtils.isNotEmpty(searchText)) {
            QFilter filterLike = new QFilter("salaryfile.number", "like", '%' + searchText + '%');
            filterLike.or("salaryfile.employee.name", "like", '%' + searchText + '%');
            filterLike.or("salaryfile.employee.empnumber", "like", '%' + searchText + '%');

            filterList.add(filterLike);
        }
        return filterList;
    }

    /**
     * 查询当前用户有数据权限的人员ID
     * 
     * @param taskId
     * @param permItemId
     * @param appId
     * @return
     */
    public static List<Long> getValidDataAuthPersonIdList(Long taskId, String permItemId, String appId) {
        // Passing null for the person id list means the result is limited only by permission and
        // task.
        return getValidDataAuthPersonIdList(taskId, permItemId, null, appId);
    }

    /**
     * 查询当前用户有数据权限且符合业务过滤的人员ID, 在查询铺底数据时使用
     * 
     * @param taskId
     * @param permItemId
     * @param calPersonIdList
     * @param appId
     * @return
     */
    public static List<Long> getValidDataAuthPersonIdList(Long taskId, String permItemId, List<Long> calPersonIdList, String appId) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> filterList = new ArrayList<>(10);
        // 获取用户有权限的人员信息Id
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
            .getAuthorizedDataRuleQFilter(appId, "hsas_calperson", permItemId);
        // A null permission filter makes the query match nothing. A non-null empty list adds no
        // condition, so only the task filter applies.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        // The optional id restriction is ANDed into the task filter, so the results are this
        // task's persons within the given ids.
        QFilter filter = new QFilter("caltask", "=", taskId);
        if (!SWCListUtils.isEmpty(calPersonIdList)) {
            filter.and(new QFilter("id", "in", calPersonIdList));
        }
        filterList.add(filter);
        // The full filter list, permission rules included, is written to the info log on every
        // call.
        logger.info("getValidDataAuthPersonIdList.filter:{}", filterList.toString());
        DynamicObjectCollection personObjs =
            personHelper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));
        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        // Ids are returned in the order the query returns them; no rows gives an empty list, never
        // null.
        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据任务查询覆盖数据中的人员ID
     * 
     * @param taskId
     * @param coverType
     *            2-查询hsas_calresultcoverdata，其他-查询hsas_proratecoverdata
     * @return
     */
    public static List<Long> getResultCoverDataPersonIdList(Long taskId, String coverType) {
        SWCDataServiceHelper helper;
        QFilter filter;
        // Cover type "2" reads hsas_calresultcoverdata, whose task field is caltask. Any other
        // value reads hsas_proratecoverdata, whose task field is caltaskid.
        if (SWCStringUtils.equals("2", coverType)) {
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            filter = new QFilter("caltask", "=", taskId);
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
            filter = new QFilter("caltaskid", "=", taskId);
        }
        DynamicObjectCollection coverPersonObjs =
            helper.queryOriginalCollection("calperson", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(coverPersonObjs)) {
            return new ArrayList<>(0);
        }
        logger.info("query person end");
        // Ids are not de-duplicated, so a person appears once per cover record of the task.
        List<Long> personIdList = new ArrayList<>(coverPersonObjs.size());
        for (DynamicObject coverPersonObj : coverPersonObjs) {
            personIdList.add(coverPersonObj.getLong("calperson"));
        }
        logger.info("assemble personid end");
        return personIdList;
    }

    /**
     * 组装铺底明细数据，最终只显示部分人员
     * 
     * @param personDataList
     *            人员信息小模型列表
     * @param taskId
     *            任务ID
     * @param prorationDataList
     *            要组装的本次分页数据
     * @return
     */
    public static List<Map<String, String>> assembleProrationDataList(List<DynamicObject> personDataList, Long taskId,
        List<DynamicObject> prorationDataList) {
        // 组装人员小模型Map，key:personId
        Map<String, Map<String, String>> tempDataMap = assembleCalPersonSimpleDataMap(personDataList, taskId, true);
        // 整合子项记录到人员信息Map中，key:"idstr"
        Map<String, Map<String, String>> prorationDataMap =
            assembleProrationObjDataMap(tempDataMap, prorationDataList, taskId);
        // Rows come back in the order they were first built, which is the order of
        // prorationDataList.
        return prorationDataMap.values().stream().collect(Collectors.toList());
    }

    /**
     * 只在查看时查询使用
     * 
     * @param personIdList
     *            人员ID过滤
     * @param taskId
     *            任务ID
     * @param searchText
     *            搜索框文本
     * @param personPageId
     *            页面ID
     * @param appId
     *            应用编码
     */
    public static List<Map<String, String>> assembleProrationDataList(List<Long> personIdList, Long taskId,
        String searchText, String personPageId, String appId) {
        // The task's calrulev object supplies the rule id used to look up proration item data
        // below.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");

        // 查询人员小模型
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjList(personIdList, taskId, searchText, appId);
        // When search or permission leaves no person, the rule and item queries below are not run.
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return new ArrayList<>(0);
        }

        // 封装参数
        List<Long> idList =
            calPersonDyObjList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        // Only the ids that passed the search and permission filters are used, not the caller's
        // original personIdList.
        List<DynamicObject> prorationItemDataList =
            getProrationItemDataList(calRuleHisObj.getLong("id"), idList, false, taskId, appId);
        List<Map<String, String>> list = CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, prorationItemDataList, true);
        return list;
    }

    /**
     * 获取缓存的覆盖数据数量，无缓存时为0
     * 
     * @param taskId
     * @param personPageId
     * @param coverType
     * @return
     */
    private static int getCacheResultCoverDataCount(Long taskId, String personPageId, String coverType) {
        // The cache region holds one task; the key also carries the page id and cover type. For
        // example, task 7, page "p1" and type "2" give "resultcoverdatacount_7_p1_2".
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s_%s", taskId, personPageId, coverType);
        if (appCache == null) {
            return 0;
        }
        Integer count = appCache.get(cacheKey, Integer.class);
        // A missing count and a missing cache region both read as 0.
        return count == null ? 0 : count;
    }

    /**
     * The search text key holds only task and page id, so each page keeps one saved search text;
     * an absent value is returned as an empty string.
     */
    private static String getCacheViewSearchText(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String searchCacheKey = String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, personPageId);
        String searchText = appCache.get(searchCacheKey, String.class);
        return searchText == null ? "" : searchText;
    }

    /**
     * 缓存覆盖数据数量
     * 
     * @param taskId
     * @param personPageId
     * @param count
     * @param coverType
     */
    private static void cacheResultCoverDataCount(Long taskId, String personPageId, int count, String coverType) {
        // This key format must match getCacheResultCoverDataCount and
        // removeResultCoverDataCountCache exactly, or counts are written where they are never read
        // or removed.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s_%s", taskId, personPageId, coverType);
        appCache.put(cacheKey, count);
    }

    /**
     * 移除缓存cnt
     * 
     * @param taskId
     * @param personPageId
     * @param coverType
     */
    public static void removeResultCoverDataCountCache(Long taskId, String personPageId, String coverType) {
        // Removing only this page's and cover type's count forces the next read to return 0 until
        // a new count is cached.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s_%s", taskId, personPageId, coverType);
        appCache.remove(cacheKey);
    }

    /**
     * 获取人员排序字段及排序信息（任务），排序字段追加到fieldSb
     *
     * @param taskId
     * @param fieldSb
     * @return
     */
    private static String getOrderByStr(Long taskId, StringBuilder fieldSb) {
        // Each sort column value must have the form "column|sortType", and the pipe is escaped
        // because split takes a regex. For example, "name|asc" and "empnumber|desc" append
        // ",name,empnumber" to fieldSb and give "name asc,empnumber desc".
        StringBuilder orderBySb = new StringBuilder();

        // 人员字段排序
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        List<String> sortKeyList = new ArrayList<>(sortColumnMap.values());
        for (String sortKey : sortKeyList) {
            // column|sortType
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            if (SWCStringUtils.isEmpty(column)) {
                continue;
            }
            // Sort columns are added to the select list so that the load also fetches the columns
            // it orders by.
            fieldSb.append(',').append(column);
            // Only the exact text "asc" sorts ascending; any other sort type, empty included,
            // gives descending.
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            // This drops the trailing comma. With no usable column the result is an empty string,
            // meaning no ordering.
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }
        return orderByStr;
    }

    /**
     * 查看时组装汇总结果的人员信息，过滤子项数据全部为空的人员
     * 
     * @param personIdList
     *            人员ID过滤
     * @param taskId
     *            任务ID
     * @param searchText
     *            搜索框文本
     * @param personPageId
     *            页面ID
     * @param appId
     *            应用编码
     * @return
     */
    public static Map<String, Map<String, String>> assembleSumPersonDataMapForView(List<Long> personIdList, Long taskId,
        String searchText, String personPageId, String appId) {
        // 条件查询的人员信息
        System.currentTimeMillis();
        // The query applies permission, task and search filters to the given ids; when nothing
        // matches, the item data query below is skipped.
        List<DynamicObject> personDataList = getCalPersonDyObjList(personIdList, taskId, searchText, appId);
        if (SWCListUtils.isEmpty(personDataList)) {
            return new HashMap<>(0);
        }

        Map<String, Map<String, String>> tempDataMap = assembleCalPersonSimpleDataMap(personDataList, taskId, true);

        // 获取缓存子项信息
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        // Unlike assemblePersonDataMap, this path assumes the cached salary item map is present.
        List<Long> itemIds = salaryItemMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        // 查询人员子项数据
        Map<Long, Map<Long, Object>> itemDataMap = assembleCoverResultMap(new ArrayList<>(0), personIdList, itemIds);
        // 过滤子项数据全部为空的人员
        Map<String, Map<String, String>> resultDataMap = assembleSumItemDataMap(itemDataMap, tempDataMap);
        return resultDataMap;
    }

    /**
     * 根据点击页码的页码大小和人员ID查询铺底数据
     * 
     * @param personIdList
     *            本页的人员ID
     * @param pageSize
     *            页码大小
     * @param pageIndex
     *            页码
     * @return
     */
    private static List<DynamicObject> getProrationDataDyObjListByPageSize(List<Long> personIdList, int pageSize,
        int pageIndex) {
        // These fields are what the proration row builders read, including the salary item
        // calblock and the cover value.
        String fields =
            "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource,salaryfile.number";
        QFilter filter = new QFilter("calperson", "in", personIdList);
        DynamicObject[] prorationDataObjs =
            BusinessDataServiceHelper.load("hsas_proratecoverdata", fields, new QFilter[] {filter},
                "salaryfile.number asc", pageIndex - 1, pageSize);
        if (prorationDataObjs == null || prorationDataObjs.length == 0) {
            return new ArrayList<>(0);
        }
        // 已排序
        return new ArrayList<>(Arrays.asList(prorationDataObjs));
    }

    /**
     * 根据分页数量和页码查询本页的人员信息
     * 
     * @param personIdList
     *            总人员列表
     * @param taskId
     *            任务ID
     * @param pageSize
     *            页码大小
     * @param pageIndex
     *            页码
     * @return
     */
    private static List<DynamicObject> getCalPersonDyObjListByPageSize(List<Long> personIdList, Long taskId, int pageSize,
        int pageIndex) {
        // The select list is mutable because getOrderByStr appends the task's sort columns to it.
        QFilter personFilter = new QFilter("id", "in", personIdList);

        // 页面虽未显示，但查询中需要，列表不展示
        StringBuilder fields = new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");

        // This must run before fields.toString(), or the sort columns would be ordered by without
        // being selected.
        String orderByStr = getOrderByStr(taskId, fields);

        DynamicObject[] personObjs =
            BusinessDataServiceHelper.load("hsas_calperson", fields.toString(), new QFilter[] {personFilter},
                orderByStr, pageIndex - 1, pageSize);
        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    /**
     * Loads all given persons in a single query with the task's sort order, with no paging and no
     * batching.
     */
    private static List<DynamicObject> getCalPersonDyObjList(Long taskId, List<Long> personIdList) {
        // 查询人员数据
        QFilter personFilter = new QFilter("id", "in", personIdList);
        // 页面虽未显示，但查询中需要，列表不展示
        StringBuilder fields =
            new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");
        // 获取排序字段及排序信息
        String orderByStr = getOrderByStr(taskId, fields);

        DynamicObject[] personObjs = BusinessDataServiceHelper.load("hsas_calperson", fields.toString(),
            new QFilter[] {personFilter}, orderByStr);
        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    /**
     * Ids are queried in batches of 10000; for example, 25000 ids run three loads of 10000, 10000
     * and 5000. Sorting applies within each batch, so the result is the batches joined in order.
     */
    private static List<DynamicObject> getCalPersonDyObjList(List<Long> personIdList, Long taskId, String searchText, String appId) {
        // 人员过多时，分多次查询
        List<List<Long>> split = SWCListUtils.split(personIdList, 10000);
        // 所有人员小模型数据
        List<DynamicObject> personObjList = new ArrayList<>(personIdList.size());
        for (List<Long> personIds : split) {
            List<QFilter> calPersonFilters = getCalPersonFilters(personIds, taskId, searchText, appId);
            // 页面虽未显示，但查询中需要，列表不展示
            StringBuilder fields =
                new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");
            String orderByStr = getOrderByStr(taskId, fields);
            QFilter[] filters = calPersonFilters.toArray(new QFilter[calPersonFilters.size()]);
            DynamicObject[] personObjs = BusinessDataServiceHelper.load("hsas_calperson", fields.toString(), filters, orderByStr);
            // Empty batches add nothing, so the result may be shorter than personIdList or empty,
            // but never null.
            if (personObjs != null && personObjs.length > 0) {
                personObjList.addAll(Arrays.asList(personObjs));
            }
        }
        return personObjList;
    }

    public static Map<String, Map<String, String>> getCachePersonSimpleDataMap(Long taskId, String personPageId,
        boolean isView) {
        // The region name must match the one used by updateSumCachePersonDataMap for the same
        // task.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));

        if (appCache == null) {
            return new HashMap<>(0);
        }

        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, personPageId);
        // The cached value is read back as a raw Map and assumed to hold person id keys mapped to
        // string field maps.
        Map<String, Map<String, String>> personSimpleDataMap = appCache.get(cacheKey, Map.class);
        if (personSimpleDataMap == null) {
            return new HashMap<>(0);
        }
        // For viewing, persons whose cached salary items are all empty are filtered out. Otherwise
        // the cached map is returned unchanged, which is the same object held in the cache.
        if (isView) {
            // 查询缓存子项信息
            Map<String, Map<String, String>> salaryItemMap =
                getCacheSalaryItemMap(taskId, personPageId);

            // The pending delete entries for this page are passed to the item data query; the
            // other callers pass an empty list.
            List<String> waitDeleteData = getWaitDeleteData(personPageId, taskId);
            List<Long> itemIds = salaryItemMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
            // 子项数据不全为空的人员
            Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
            // 查询相关子项的数据
            List<Long> personIdList = new ArrayList<>(0);
            Map<Long, Map<Long, Object>> coverDataMap = assembleCoverResultMap(waitDeleteData, personIdList, itemIds);
            // The view result is a HashMap, so the cached person order is not kept in this branch.
            for (Map.Entry<String, Map<String, String>> entry : personSimpleDataMap.entrySet()) {
                Map<Long, Object> dataMap = coverDataMap.get(Long.parseLong(entry.getKey()));
                if (dataMap == null || dataMap.size() == 0) {
                    continue;
                }
                boolean isEmpty = checkItemDataEmpty(dataMap);
                if (isEmpty) {
                    continue;
                }
                personDataMap.put(entry.getKey(), entry.getValue());
            }
            return personDataMap;
        } else {
            return personSimpleDataMap;
        }
    }

    /**
     * 更新人员小模型缓存
     * 
     * @param personMap
     *            更新数据
     * @param taskId
     *            任务ID
     * @param personPageId
     *            页面ID
     */
    public static void updateSumCachePersonDataMap(Map<String, Map<String, String>> personMap, Long taskId,
        String personPageId) {
        // The whole map replaces whatever this page held before; getCachePersonSimpleDataMap reads
        // the same key.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));

        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, personMap);
    }

    /**
     * 更新子项明细缓存
     * 
     * @param personDataList
     * @param taskId
     * @param personPageId
     */
    public static void updateProrationCachePersonDataMap(List<Map<String, String>> personDataList, Long taskId,
        String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));

        // Stored apart from the person map under its own prorationCoverData key, one list per task
        // and page.
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, personDataList);
    }
}
