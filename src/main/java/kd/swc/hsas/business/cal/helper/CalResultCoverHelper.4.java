/*
 * Builds the row data that a proration cover page caches, as flat string maps. It reads stored
 * cover values from hsas_proratecoverdata, person details from hsas_calperson, and item output
 * currencies from hsbs_salaryitem, and gets a tax lock flag from the remote individual tax
 * service. Rows are joined on an idstr key of the form "personid#itemid#startdate#enddate", with
 * dates formatted as yyyy-MM-dd; getProrationCoverDataMap and assembleProrationCoverCacheData must
 * build this key the same way. The two public assemble methods gather people, cover values and
 * currencies first, then pass them all to assembleProrationCoverCacheData. Separate helpers build
 * per-person simple data, raw calculation values and per-item selectable flags, and no state is
 * kept between calls.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * All members are static, and every method runs its own queries, so calls can be made in any
 * order.
 */
public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 根据选行情况组装差补缓存信息
     * @param taskId
     * @param selectedIdStrList
     * @param exportAll
     * @return
     */
    public static List<Map<String, String>> assembleSelectedProrationCoverDataList(Long taskId,
        List<String> selectedIdStrList, boolean exportAll) {
        // Each call creates its own helper bound to the cover data entity; no helper is shared
        // across methods.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter;
        // Export-all takes every cover row of the task, while a selection narrows the query to the
        // rows named by the idstr list.
        if (exportAll) {
            filter = new QFilter("caltaskid", "=", taskId);
        } else {
            filter = getProrationQFilterByIdstrList(selectedIdStrList);
        }
        // caltaskid(核算任务id)，calperson(核算人员id),salaryitem.id(薪资项目id),salaryitem.name，salaryitem.calblock，startdate，enddate，covervalue(差补额),datasource（数据来源）
        String fields =
            "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource";
        // Each returned row holds one cover amount for one person, one item and one date range.
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // 导出的行对应的人员，用于取人员数据和calstatus（薪酬核算状态）给缓存页面使用
        Set<Long> personIdSet = objects.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);
        // 选中行页面缓存数据Map，可能有些选中的行没有差补数据
        Map<String, String> prorationCoverDataMap = new HashMap<>(16);
        // With export-all, the key set is exactly the queried rows, so every queried row passes
        // the view filter later.
        if (exportAll) {
            prorationCoverDataMap.putAll(prorationCoverMap);
        } else {
            // Every selected idstr gets an entry, with a null value when no stored row matches it.
            // Queried rows whose idstr was not selected have no key, so they are dropped later;
            // selected keys with null values simply produce rows without covervalue.
            selectedIdStrList.stream().forEach(idstr -> {
                prorationCoverDataMap.put(idstr, prorationCoverMap.get(idstr));
            });
        }
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);
        // The rows to render are the queried cover rows themselves, so each row's person id is
        // read from calperson.
        List<DynamicObject> dataList = objects.stream().collect(Collectors.toList());
        // Currencies are resolved for the item ids parsed from the selected idstr list, using the
        // second '#'-separated field of each entry.
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(selectedIdStrList);
        // isView is passed as true, so rows are read by calperson and any row whose idstr is
        // absent from the cover map is skipped.
        return assembleProrationCoverCacheData(true, prorationCoverDataMap, personDataMap, dataList,
            itemOutCurrencyMap, taskId);
    }

    /**
     * 根据选行的idstr，获取选行薪资项目的外币信息
     * @param idList 选行idstr
     * @return
     */
    private static Map<Long, Pair<String, DynamicObject>> getItemOutCurrencyMap(List<String> idList) {
        Set<Long> itemIdSet = new HashSet<>(16);
        for (String idstr : idList) {
            // Each idstr must contain at least one '#' so that split[1], the item id, exists; for
            // example "101#7#..." yields item 7. Blank item parts are skipped, and duplicate ids
            // collapse in the set.
            String[] split = idstr.split("#");
            String itemId = split[1];
            if (SWCStringUtils.isNotEmpty(itemId)) {
                itemIdSet.add(Long.parseLong(itemId));
            }
        }
        return getItemOutCurrencyMap(itemIdSet);
    }



    /**
     * 组装独立差补缓存信息
     * @return
     */
    public static List<Map<String, String>> assembleProrationItemCoverDataList(Long taskId,
        List<DynamicObject> personProrationItemList, boolean isView) {
        // 页面上待处理数据的人员id
        Set<Long> personIdSet =
            personProrationItemList.stream().map(person -> person.getLong("calpersonid")).collect(Collectors.toSet());
        // 页面上待处理数据的薪资项目id
        Set<Long> itemIdSet =
            personProrationItemList.stream().map(data -> data.getLong("salaryitem.id")).collect(Collectors.toSet());
        // Lock flags come from the remote tax service. A person missing from the map, which is
        // every person when the call fails, is treated as unlocked.
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, new ArrayList<>(personIdSet));
        logger.info("assembleProrationItemCoverDataList_declareStatusMap:{}", declareStatusMap.toString());
        // 个税锁定的人员集合
        List<Long> lockedPersonIdList = new ArrayList<>(10);
        // Only the value "1" counts as locked; "0" and absent entries are kept.
        for (Map.Entry<Long, String> entry : declareStatusMap.entrySet()) {
            if (SWCStringUtils.equals("1", entry.getValue())) {
                lockedPersonIdList.add(entry.getKey());
            }
        }
        // 非查看时过滤掉个税锁定的人员
        if (!isView) {
            // Removing locked people here also leaves them out of personDataMap below.
            // assembleProrationCoverCacheData skips any row whose person has no data, so locked
            // people drop out of the result even though dataList still holds their rows.
            personIdSet.removeAll(lockedPersonIdList);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // 待处理人员id和薪资项目id取数
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        // The two in-conditions are independent, so the query returns every stored row for any
        // listed person and any listed item, not just the exact pairs; rows are matched to them
        // later through their idstr keys.
        filter.and("salaryitem.id", "in", itemIdSet);
        String fields =
            "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource";
        long start = System.currentTimeMillis();
        logger.info("queryProrationCoverData begin");
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        logger.info("queryProrationCoverData end cost:{} ms", System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        // 差补数据map
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);
        // 页面上待处理数据的人员数据map
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);
        logger.info("getProrationPersonDataMap cost:{} ms", System.currentTimeMillis() - start);

        // When viewing, rows come from the stored cover rows, with the person id under calperson.
        // Otherwise they come from the caller's pending rows, with the person id under
        // calpersonid, and stored values are attached by idstr where they exist.
        List<DynamicObject> dataList;
        // 查看时取查到的差补数据，否则取页面上的待处理数据
        if (isView) {
            dataList = objects.stream().collect(Collectors.toList());
        } else {
            dataList = personProrationItemList;
        }
        // Here currencies are looked up from the item ids of the pending rows, not from idstrs.
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIdSet);
        // isView decides which person id field is read and whether rows without a stored cover
        // value are dropped.
        return assembleProrationCoverCacheData(isView, prorationCoverMap, personDataMap, dataList, itemOutCurrencyMap,
            taskId);
    }

    /**
     * 获取薪资项目的外币金额信息（币别名称，币别对象）
     * @param itemIdSet 薪资项目id集合
     * @return
     */
    private static Map<Long, Pair<String, DynamicObject>> getItemOutCurrencyMap(Collection<Long> itemIdSet) {
        Map<Long, Pair<String, DynamicObject>> itemOutCurencyMap = new HashMap<>(itemIdSet.size());
        SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObject[] itemObjs = itemHelper.query("id,outputcurrency.name, outputcurrency",
            new QFilter[] {new QFilter("id", "in", itemIdSet)});
        for (DynamicObject itemObj : itemObjs) {
            // 币别名称和币别
            String currencyName = itemObj.getString("outputcurrency.name");
            DynamicObject currencyObj = itemObj.getDynamicObject("outputcurrency");
            // 避免空值
            if (SWCStringUtils.isEmpty(currencyName)) {
                currencyName = "";
            }
            // Keyed by item id; items not found in hsbs_salaryitem get no entry.
            itemOutCurencyMap.put(itemObj.getLong("id"), new Pair<>(currencyName, currencyObj));
        }
        return itemOutCurencyMap;
    }

    /**
     * 组装差补缓存信息
     * @return
     */
    private static List<Map<String, String>> assembleProrationCoverCacheData(boolean isView,
        Map<String, String> prorationCoverMap, Map<String, Map<String, String>> personDataMap,
        List<DynamicObject> dataList, Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap, Long taskId) {
        // 最外层的list对应页面有多少行
        List<Map<String, String>> prorationCoverDataList = Lists.newArrayListWithExpectedSize(10);
        // 获取任务核算币别
        DynamicObject taskCurrency = getTaskCurrencyObj(taskId);
        // Without a task currency, no row could get a fallback currency name, so the whole result
        // is empty rather than partial.
        if (taskCurrency == null) {
            return prorationCoverDataList;
        }
        // Output order follows dataList, and each accepted row becomes one string map.
        for (DynamicObject obj : dataList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            // 人员id
            String personId = isView ? obj.getString("calperson") : obj.getString("calpersonid");
            // 人员数据map，可能取出来是空
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            // Rows whose person was not found, or was removed as tax-locked, are skipped.
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            // 人员状态
            String calStatus = tempPersonMap.get("calstatus");
            // 薪资项目id
            String itemId = obj.getString("salaryitem.id");
            // 薪资项目外币金额的币别名称
            String itemCurrency = itemOutCurrencyMap.get(Long.parseLong(itemId)).getKey();
            // 薪资项目未设置输出币别时取任务币别名称
            String currencyName = SWCStringUtils.isNotEmpty(itemCurrency) ? itemCurrency : taskCurrency.getString("name");
            // The dates use the same yyyy-MM-dd pattern as getProrationCoverDataMap; otherwise the
            // idstr built below would never match a stored key.
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            // 按照idstr格式（personid#itemid#startdate#enddate）拼接
            StringBuilder rowsIdSb = new StringBuilder();
            // 拼接idstr
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#')
                .append(endDate);
            String idStr = rowsIdSb.toString();

            // 查看时屏蔽无差补额的行
            if (isView && !prorationCoverMap.containsKey(idStr)) {
                continue;
            }

            // Each row map carries only display and key fields; calstatus and calblock are copied
            // as raw strings.
            personItemMap.put("idstr", idStr);
            personItemMap.put("personid", personId);
            // 展示人员简单数据
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            // 薪资档案id
            personItemMap.put("salaryfileid", tempPersonMap.get("salaryfileid"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            // 展示薪资项目数据
            personItemMap.put("itemid", itemId);
            personItemMap.put("itemname", obj.getString("salaryitem.name"));
            // 展示开始/结束日期
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            // 人员状态
            personItemMap.put("calstatus", calStatus);
            personItemMap.put("calblock", obj.getString("salaryitem.calblock"));
            personItemMap.put("outcurrencyname", currencyName);
            // 差补金额，可能没有差补数据
            String coverValue = prorationCoverMap.get(idStr);
            // covervalue is left out rather than set to empty when no amount exists, so readers
            // must treat a missing key as no value.
            if (SWCStringUtils.isNotEmpty(coverValue)) {
                personItemMap.put("covervalue", coverValue);
            }
            prorationCoverDataList.add(personItemMap);
        }
        return prorationCoverDataList;
    }


    /**
     * 获取hsas_calperson的人员数据
     * @param personIdSet 人员id集合
     * @return
     */
    public static Map<String, Map<String, String>> getPersonDataMap(Collection<Long> personIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id,filenumber,name,empnumber,calstatus", new QFilter[] {filter});
        // Keys are the person id as a string, matching how assembleProrationCoverCacheData reads
        // ids; people not found in hsas_calperson get no entry.
        Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
        for (DynamicObject personObj : personObjs) {
            String pid = personObj.getString("id");
            Map<String, String> dataMap = new HashMap<>(3);
            dataMap.put("filenumber", personObj.getString("filenumber"));
            dataMap.put("name", personObj.getString("name"));
            dataMap.put("empnumber", personObj.getString("empnumber"));
            dataMap.put("calstatus", personObj.getString("calstatus"));
            dataMap.put("salaryfileid", personObj.getString("salaryfile.id"));
            personDataMap.put(pid, dataMap);
        }
        return personDataMap;
    }

    /**
     * 根据查到的差补明细数据，组装差补map
     * @param objects
     * @return
     */
    private static Map<String, String> getProrationCoverDataMap(DynamicObjectCollection objects) {
        // 差补额map，以idstr（personid#itemid#startdate#enddate）为key，covervalue为value
        Map<String, String> prorationCoverMap = Maps.newHashMapWithExpectedSize(10);
        // A null or empty collection yields an empty map.
        if (!SWCListUtils.isEmpty(objects)) {
            for (DynamicObject coverObj : objects) {
                StringBuilder idStrSb = new StringBuilder();
                String personId = coverObj.getString("calperson");
                String itemId = coverObj.getString("salaryitem.id");
                String startDate = SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd");
                String endDate = SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd");
                String coverValue = coverObj.getString("covervalue");
                // The key parts and their order must match assembleProrationCoverCacheData; for
                // example, person 101, item 7 and the two formatted dates give "101#7#start#end".
                // If two rows produce the same key, the later row's value replaces the earlier
                // one.
                idStrSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
                prorationCoverMap.put(idStrSb.toString(), coverValue);
            }
        }
        return prorationCoverMap;
    }

    /**
     * 组装人员表格数据（需要传递到前台缓存的人员简单数据），以减少前台传输数据量
     * @param validCalPersonList 有效人员列表
     * @param taskId 核算任务id
     * @param isView 是否查看，非查看时跳过个税锁定的人员
     * @return 人员表格数据Map <br>
     *         key为人员id；value为人员缓存值Map，包括id，name，filenumber，empnumber，calstatus，taxstatus，salaryfile，locked及排序字段
     */
    public static Map<String, Map<String, String>> assembleCalPersonSimpleDataMap(
            List<DynamicObject> validCalPersonList,Long taskId,boolean isView) {
        // A LinkedHashMap keeps the caller's list order, for example the file number order
        // returned by getCalPersonData.
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(validCalPersonList.size());
        // Empty input returns the empty map without calling the tax service.
        if (SWCListUtils.isEmpty(validCalPersonList)) {
            return calPersonSimpleDataMap;
        }
        // 人员id
        List<Long> personIdList = validCalPersonList.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());
        // One remote call covers all listed people.
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId,personIdList);
        
        //排序设置
        Map<String,String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        
        for (DynamicObject obj : validCalPersonList) {
            long personId = obj.getLong("id");
            String taxStatus = declareStatusMap.get(personId);
         // 查看差补数据的情况下，返回所有人
            if (!isView && SWCStringUtils.equals("1", taxStatus)) {
                continue;
            }
            // A repeated person id reuses the map already stored for it, and its fields are
            // overwritten.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("filenumber", obj.getString("filenumber"));
            dataMap.put("empnumber", obj.getString("empnumber"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            // taxstatus is the person's own stored field, separate from the locked flag derived
            // from the tax service.
            dataMap.put("taxstatus", obj.getString("taxstatus"));
            dataMap.put("salaryfile", obj.getString("salaryfile.id"));
            //存放个税锁定标识
            dataMap.put("locked", taxStatus);
            
            //排序字段存储
            if(null != sortColumnMap && sortColumnMap.size() > 0) {
                for(String sortKey : sortColumnMap.values()) {
                    // Each sort setting value holds the column name before the first '|'. For
                    // example, "empnumber|..." gives empnumber, which is already set and so is not
                    // overwritten; any other column is read from the person row.
                    String[] split = sortKey.split("\\|");
                    //排序字段
                    String column = split[0];
                    //排序字段不为空且表格中没有
                    if(!SWCStringUtils.isEmpty(column)) {
                        String sortKeyValue = dataMap.get(column);
                        // Only missing or empty columns are filled, so the fixed fields above
                        // always take precedence.
                        if(SWCStringUtils.isEmpty(sortKeyValue)) {
                            dataMap.put(column, obj.getString(column));
                        }
                    }
                }
            }
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }
        return calPersonSimpleDataMap;
    }

    /**
     * 获取核算结果表的所有因子数据
     * @param taskId 核算任务id
     * @param calResultIdList 核算结果行id集合
     * @return 按人员id和薪资项目id分组的核算结果数据
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getCalDataMap(Long taskId, List<Long> calResultIdList) {
        Map<Long, Map<Long, Map<String, Object>>> calDataMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String calTableFields =
                "id,calpersonid,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.isnull";
        QFilter calTableFilter = new QFilter("caltask", "=", taskId);
        calTableFilter.and("id", "in", calResultIdList);
        // Selecting entry fields returns one flat row per calculation entry, so one result id
        // appears once for each of its salary items.
        DynamicObject[] calTables = helper.queryOriginalArray(calTableFields, new QFilter[] {calTableFilter});
        for (DynamicObject object : calTables) {
            long personId = object.getLong("calpersonid");
            // getOrDefault does not store the new map, which is why the map is put back into
            // calDataMap after each row.
            Map<Long, Map<String, Object>> dataMap = calDataMap.getOrDefault(personId, new HashMap<>(16));
            Map<String, Object> data = new HashMap<>(16);
            // 薪资项目id
            data.put("itemId", object.getLong("hsas_caltableentry.salaryitem"));
            // 同时取四种类型的值
            data.put("numvalue", object.getBigDecimal("hsas_caltableentry.numvalue"));
            data.put("datevalue", object.getDate("hsas_caltableentry.datevalue"));
            data.put("textvalue", object.getString("hsas_caltableentry.textvalue"));
            data.put("calamountvalue", object.getBigDecimal("hsas_caltableentry.calamountvalue"));
            // A second entry for the same person and item replaces the first.
            dataMap.put(object.getLong("hsas_caltableentry.salaryitem"), data);
            calDataMap.put(personId, dataMap);
        }
        return calDataMap;
    }
    
    /**
     * Loads the selected calculation persons that the current user may see under the given app and
     * permission item, sorted by file number ascending.
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> selectedRowIdList,String permItemId,String appId) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields =
            "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";
        QFilter idCondition = new QFilter("id", "in", selectedRowIdList);
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId,
            "hsas_calperson", permItemId);
        // The data rule filters are combined with the id condition. When none are returned, the
        // always-false condition 1 != 1 makes the query return no rows.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", Integer.valueOf(1)));
        }
        filterList.add(idCondition);
        logger.info("getCalPersonData_filter:{}", filterList.toString());
        return calPersonHelper.queryOriginalCollection(fields, filterList.toArray(new QFilter[filterList.size()]), "filenumber asc" );
    }
    
    /**
     * 获取核算任务的人员排序字段设置
     */
    public static Map<String,String> assemblePersonSortColumnMap(Long calTaskId) {
        // assembleCalPersonSimpleDataMap reads the values of this map as strings of the form
        // "column|...".
        CalResultCoverService coverService = new CalResultCoverService();
        return coverService.getPersonSortColumnInfo(calTaskId);
    }
    
    /**
     * 获取人员的个税锁定标识（调个税接口）
     * @param taskId 核算任务id
     * @param calPersonIdList  人员id
     * @return Map<人员id，个税锁定标识(1锁定，0未锁定)>
     */
    public static Map<Long, String> getCalPersonTaxDeclareStatus(Long taskId, List<Long> calPersonIdList) {
        logger.info("getCalPersonTaxDeclareStatus begin");
        long start = System.currentTimeMillis();
        Map<Long, String> statusResultMap = new HashMap<>(16);
        // An empty list returns at once, without querying the task or calling the service.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return statusResultMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObjectCollection taskObjs =
            helper.queryOriginalCollection("paydate,country.id", new QFilter[] {filter});
        // The task must exist, because its country id and pay date are read from the first row and
        // sent with the request.
        String countryId = String.valueOf(taskObjs.get(0).getLong("country.id"));
        Date payDate = taskObjs.get(0).getDate("paydate");
        Map<String, Object> request = new HashMap<>(4);
        // 薪酬核算传 1
        request.put("srcType", "1");
        request.put("langCode", Lang.get().getLangTag());
        // The person ids go in as data, and the service reports each one back under srcDataKey.
        request.put("data", calPersonIdList);
        request.put("country", countryId);
        request.put("payDate", payDate);

        Map<String, Object> responese;
        try {
            // Any exception from the remote call is logged and turned into an empty map, so
            // callers then see nobody as locked.
            responese = (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService",
                "getDataStatus", new Object[] {request});
        } catch (Exception exception) {
            logger.error("getDataStatus error", exception);
            return statusResultMap;
        }
        if (responese != null && responese.size() != 0) {
            Boolean success = (Boolean)responese.get("success");
            // A response whose success is false, an empty data map, or a null response all give an
            // empty map as well.
            if (!success) {
                logger.error("getDataStatus error,msg={}", responese.get("message"));
                return statusResultMap;
            } else {
                // 获取data对应map
                Map<String, Object> dataMap = (Map<String, Object>)responese.get("data");
                if (null == dataMap || dataMap.size() == 0) {
                    logger.error("无个税返回数据");
                    return statusResultMap;
                }
                Map<String, Object> tempDataMap = null;
                // Each value in data is a per-person map whose srcDataKey holds the person id as a
                // string, parsed below with Long.valueOf.
                for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                    tempDataMap = (Map<String, Object>)entry.getValue();
                    String srcDataKey = (String)tempDataMap.get("srcDataKey");
                    // 个税接口返回的字符型的dataStatus
                    String dataState = (String)tempDataMap.get("dataStatus");
                    // 只处理返回成功的人员，srcDataKey为人员id
                    if (!(Boolean)tempDataMap.get("success")) {
                        continue;
                    }
                    String taxState;
                    // 个税数据状态不小于25视为锁定
                    if (SWCStringUtils.isNotEmpty(dataState) && (Integer.parseInt(dataState) >= 25)) {
                        taxState = "1";
                    } else {
                        taxState = "0";
                    }
                    statusResultMap.put(Long.valueOf(srcDataKey), taxState);
                }
                logger.info("getCalPersonTaxDeclareStatus end cost:{} ms", (System.currentTimeMillis() - start));
                return statusResultMap;
            }
        } else {
            logger.error("个税接口返回null");
            return statusResultMap;
        }
    }
    
    /**
     * 根据核算状态和个税状态，组装人员各薪资项目是否可选的标识（1可选，0不可选）
     * @param calPayRollTaskId 任务
     * @param salaryItemMap  所有的薪资项目
     * @param personSimpleDataMap 过滤处理后的人员
     */
    public static void assembleSelectedSalaryItemData(Long calPayRollTaskId, Map<Long, Map<String, String>> salaryItemMap,
        Map<Long, Map<String, String>> personSimpleDataMap) {
        // A null or empty person map leaves nothing to mark.
        if (personSimpleDataMap == null || personSimpleDataMap.size() == 0) {
            return;
        }
        // Read once per call; when it is disabled, every person and item is marked "1".
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTaskId);
        // Flags are written into each person's own map under the salary item id as a string,
        // changing personSimpleDataMap in place.
        for (Map.Entry<Long, Map<String, String>> personEntry : personSimpleDataMap.entrySet()) {
            for (Map.Entry<Long, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
                String itemKey = String.valueOf(itemEntry.getKey());
                if (taxCalEnable) {
                    // 待处理的人员核算状态和个税状态
                    String calStatus = personEntry.getValue().get("calstatus");
                    // taxstatus here is the person's stored field, not the locked flag from the
                    // tax service.
                    String taxStatus = personEntry.getValue().get("taxstatus");

                    String calBlock = itemEntry.getValue().get("calblock");
                    // For calblock "1", an item is blocked only when the person is audited and tax
                    // is confirmed. calblock values other than "1" and "0" write no key.
                    if (SWCStringUtils.equals("1", calBlock)) {
                        if (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus)
                            && SWCStringUtils.equals(TaxStateEnum.CONFIRM.getCode(), taxStatus)) {
                            personEntry.getValue().put(itemKey, "0");
                        } else {
                            personEntry.getValue().put(itemKey, "1");
                        }
                    }
                    if (SWCStringUtils.equals("0", calBlock)) {
                        // For calblock "0", the item is blocked when tax is calculated and the tax
                        // state is gone back or pulled, or when the person is audited and tax is
                        // confirmed. For example, TAX_CALED with PULLED gives "0", and TAX_CALED
                        // with CONFIRM gives "1".
                        boolean flag = (
                            (SWCStringUtils.equals(CalStateEnum.TAX_CALED.getCode(), calStatus)
                                && SWCStringUtils.equals(TaxStateEnum.GOBACK.getCode(), taxStatus))
                                ||
                                (SWCStringUtils.equals(CalStateEnum.TAX_CALED.getCode(), calStatus)
                                    && SWCStringUtils.equals(TaxStateEnum.PULLED.getCode(), taxStatus))
                                ||
                                (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus)
                                    && SWCStringUtils.equals(TaxStateEnum.CONFIRM.getCode(), taxStatus)));
                        if (flag) {
                            personEntry.getValue().put(itemKey, "0");
                        } else {
                            personEntry.getValue().put(itemKey, "1");
                        }
                    }
                } else {
                    personEntry.getValue().put(itemKey, "1");
                }

            }
        }
    }

}
