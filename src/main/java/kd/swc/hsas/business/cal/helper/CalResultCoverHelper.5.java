/*
 * Supports result cover. It loads salary item settings into caller maps, picks calculation persons
 * by status, data permission and tax declaration, builds proration row keys, reorders person and
 * proration data by configured sort columns, chooses a cover service by cover type and reads an
 * uploaded Excel file. Every read goes through SWCDataServiceHelper on a named entity.
 * Permission-aware person queries join the rules from SWCPermissionServiceHelper with the caller's
 * own filter. Sort columns arrive as "column|asc" or "column|desc" strings and become select
 * fields plus an order-by clause. Besides the logger, no state is shared, but several methods
 * change the maps or lists they receive.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.ResultCoverProrationService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.service.ResultCoverSumService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverHelper {
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * Fills the caller's maps in place, keyed by salary item id, with calblock, datatype, scale,
     * outscale, datalength and dataround read from hsbs_salaryitem. Rows are queried by the map's
     * own keys, so each returned id has a map to write into. Ids with no stored item keep their
     * maps unchanged.
     */
    public static void assembleSalaryItemData(Map<Long, Map<String, String>> salaryItemMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id,outputcurrency.amtprecision";
        QFilter filter = new QFilter("id", "in", salaryItemMap.keySet());
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        // An empty result leaves every map as it was.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }

        for (DynamicObject obj : dynamicObjects) {
            Map<String, String> itemMap = salaryItemMap.get(obj.getLong("id"));
            // The output currency precision is read as an int and stored as its decimal text, so
            // it is never absent the way the other string fields may be.
            int outScale = obj.getInt("outputcurrency.amtprecision");
            itemMap.put("calblock", obj.getString("calblock"));
            itemMap.put("datatype", obj.getString("datatype.storagetype"));
            itemMap.put("scale", obj.getString("dataprecision.scale"));
            itemMap.put("outscale", outScale + "");
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround.id"));
        }
    }

    /**
     * Returns the ids of persons that are visible under the data rules of the given permission
     * item and whose calstatus is allowed. With tax calculation on, the three tax error states
     * (push, tax calc, pull) also count as valid. A null or empty input gives an empty list, and
     * the output keeps the query's order.
     */
    public static List<Long> getValidPersonIdList(List<Long> personIdList, Boolean taxCalEnable, String appId) {
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),CalStateEnum.PARTIAL_CALED.getCode(),CalStateEnum.ALL_CALED.getCode(),
        		CalStateEnum.PRECAL_ERROR.getCode(),CalStateEnum.PUSHTAX_ERROR.getCode(),CalStateEnum.TAXCAL_ERROR.getCode(),CalStateEnum.PULLTAX_ERROR.getCode(),
        		CalStateEnum.AFTERCAL_ERROR.getCode(),CalStateEnum.CANCELCAL_ERROR.getCode());
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),CalStateEnum.PARTIAL_CALED.getCode(),CalStateEnum.ALL_CALED.getCode(),
        		CalStateEnum.PRECAL_ERROR.getCode(),
        		CalStateEnum.AFTERCAL_ERROR.getCode(),CalStateEnum.CANCELCAL_ERROR.getCode());
        //根据人员id，获取人员的状态
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        if (!SWCListUtils.isEmpty(personIdList)) {
            QFilter filter = new QFilter("id", "in", personIdList);
            List<QFilter> filterList = new ArrayList<>(10);
            filterList.add(filter);
            // The permission item id is fixed here, unlike getCalPersonData, which takes it from
            // the caller.
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", "4730fc9f000003ae");
            if (authorizedDataRuleQFilter != null) {
                filterList.addAll(authorizedDataRuleQFilter);
            } else {
                // With no rule list from the permission helper, this condition is always false, so
                // no person is returned rather than every person.
                filterList.add(new QFilter("1", "!=", 1));
            }
            filterList.add(filter);
            logger.info("getValidPersonIdList.filter:{}", filterList.toString());
            DynamicObjectCollection personObjs = calPersonHelper.queryOriginalCollection("id,calstatus", filterList.toArray(new QFilter[filterList.size()]));
            if(SWCListUtils.isEmpty(personObjs)) {
                return new ArrayList<>(0);
            }
            List<Long> idList = new ArrayList<>(personObjs.size());
            for (DynamicObject personObj : personObjs) {
                long personId = personObj.getLong("id");
                String calStatus = personObj.getString("calstatus");
                // Only one of the two status lists is consulted, chosen by taxCalEnable.
                boolean valid = (taxCalEnable && taxOnValidCalStatus.contains(calStatus)) || (!taxCalEnable && taxOffValidCalStatus.contains(calStatus));
                if (valid) {
                    idList.add(personId);
                }
            }
            return idList;
        }
        return new ArrayList<>(0);
    }

    /**
     * Loads calculation persons either for the whole task (selectAll) or for the selected row ids.
     * It always applies the data rules of permItemId and sorts by filenumber ascending. Columns
     * named by the task's sort settings are added to the selected fields, so later in-memory
     * sorting can read them from the returned objects.
     */
    public static DynamicObject[] getCalPersonData(List<Long> selectedRowIdList, Long taskId, boolean selectAll, String permItemId, String appId) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append(fields);
        if (sortColumnMap != null && sortColumnMap.size() > 0) {
            for (String sortKey : sortColumnMap.values()) {
                String[] split = sortKey.split("\\|");
                String column = split[0];
                // This is a substring test on the base field list, so a sort column whose text
                // already appears inside it, such as name, is not added twice.
                if (!fields.contains(column)) {
                    fieldSb.append(',').append(column);
                }
            }
        }

        QFilter filter;
        if (selectAll) {
            filter = new QFilter("caltask.id", "=", taskId);
        } else {
            // Outside select-all mode, an empty selection returns an empty array without querying.
            if (SWCListUtils.isEmpty(selectedRowIdList)) {
                return new DynamicObject[0];
            }
            filter = new QFilter("id", "in", selectedRowIdList);
        }
        List<QFilter> filterList = new ArrayList<>(10);
        //业务规则过滤
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", permItemId);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        logger.info("getCalPersonData_filter:{}", filterList.toString());
        DynamicObjectCollection dynamicObjects = calPersonHelper.queryOriginalCollection(fieldSb.toString(), filterList.toArray(new QFilter[filterList.size()]), "filenumber asc");
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new DynamicObject[0];
        }
        List<DynamicObject> objectList = dynamicObjects.stream().collect(Collectors.toList());
        return objectList.toArray(new DynamicObject[objectList.size()]);
    }

    /**
     * Narrows calPersons to those whose calstatus is allowed for the tax mode, using the same
     * status lists as getValidPersonIdList. It then drops anyone whose tax declare status for the
     * task is "1". Persons missing from the declare status map are kept.
     */
    public static List<DynamicObject> checkValidCalPersonList(Long taskId, Boolean taxCalEnable, DynamicObject[] calPersons) {
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),CalStateEnum.PARTIAL_CALED.getCode(),CalStateEnum.ALL_CALED.getCode(),
        		CalStateEnum.PRECAL_ERROR.getCode(),CalStateEnum.PUSHTAX_ERROR.getCode(),CalStateEnum.TAXCAL_ERROR.getCode(),CalStateEnum.PULLTAX_ERROR.getCode(),
        		CalStateEnum.AFTERCAL_ERROR.getCode(),CalStateEnum.CANCELCAL_ERROR.getCode());
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),CalStateEnum.PARTIAL_CALED.getCode(),CalStateEnum.ALL_CALED.getCode(),
        		CalStateEnum.PRECAL_ERROR.getCode(),
        		CalStateEnum.AFTERCAL_ERROR.getCode(),CalStateEnum.CANCELCAL_ERROR.getCode());
        List<DynamicObject> validCalPersonList;
        if (taxCalEnable) {
            validCalPersonList = Arrays.stream(calPersons).filter(data -> taxOnValidCalStatus.contains(data.getString("calstatus"))).collect(Collectors.toList());
        } else {
            validCalPersonList = Arrays.stream(calPersons).filter(data -> taxOffValidCalStatus.contains(data.getString("calstatus"))).collect(Collectors.toList());
        }
        if(validCalPersonList == null){
            validCalPersonList = new ArrayList<>(0);
        }
        //过滤申报状态为1。
        if (!SWCListUtils.isEmpty(validCalPersonList)) {
            List<Long> personIdList = validCalPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
            logger.info("checkValidCalPersonList_declareStatusMap:{}", declareStatusMap.toString());
            // An explicit iterator is used so entries can be removed from the list while it is
            // walked.
            Iterator<DynamicObject> iterator = validCalPersonList.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                Long personId = next.getLong("id");
                String taxStatus = declareStatusMap.get(personId);
                if (SWCStringUtils.equals("1", taxStatus)) {
                    iterator.remove();
                }
            }
        }
        return validCalPersonList;
    }

    /**
     * Builds one key per proration row whose salary item is in itemIdSet, in the form
     * calpersonid#itemId#startdate#enddate with dates formatted yyyy-MM-dd. For example, person 5
     * with item 7 gives "5#7#" followed by the two dates. The set removes repeated rows, so the
     * returned list has no duplicates and no defined order.
     */
    public static List<String> assembleNewVersionProrationList(List<DynamicObject> personProrationItemList, Set<Long> itemIdSet) {
        Set<String> validIdStrSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : personProrationItemList) {
            StringBuilder rowsIdSb = new StringBuilder();
            String personId = dynamicObject.getString("calpersonid");
            Long salaryItemId = dynamicObject.getLong("salaryitem.id");
            if (!itemIdSet.contains(salaryItemId)) {
                continue;
            }
            String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
            rowsIdSb.append(personId).append('#').append(salaryItemId).append('#').append(startDate).append('#').append(endDate);
            validIdStrSet.add(rowsIdSb.toString());
        }
        return new ArrayList<>(validIdStrSet);
    }

    /**
     * Returns proration records for the salary items that the calculation rule version allows to
     * be result-covered. They are limited to permitted persons of the task in select-all mode, or
     * to calPersonsIdList otherwise. An unknown rule version, or one with no item entries, gives
     * an empty list.
     */
    public  static  List<DynamicObject> getProrationItemDataList(Long calRuleVid, List<Long> calPersonsIdList, boolean selectAll, Long taskId, String appId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return new ArrayList<>(0);
        }

        List<Long> itemIdList = new ArrayList<>(10);
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject item : calRuleItemEntry) {
            //判断薪酬项目允许结果覆盖
            if (SWCStringUtils.equals("1", item.getString("allowresultcover")) && SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
                itemIdList.add(item.getLong("salaryitem.id"));
            }
        }
        helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        String fields = "calpersonid,salaryitem.id,salaryitem.calblock,salaryitem.name,salaryitem.number,startdate,enddate";
        QFilter filter;
        if (selectAll) {
            //先根据授权获取到住的人员
            SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
            List<QFilter> filterList = new ArrayList<>(10);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", "47150e89000000ac");
            if (authorizedDataRuleQFilter != null) {
                filterList.addAll(authorizedDataRuleQFilter);
            } else {
                filterList.add(new QFilter("1", "!=", 1));
            }
            // In select-all mode the person ids come from a separate permission-filtered query,
            // and the record filter is then rebuilt on calpersonid from that result.
            filter = new QFilter("caltask", "=", taskId);
            filterList.add(filter);
            logger.info("personDataAuthFilter:{}", filterList.toString());
            DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));
            if (SWCListUtils.isEmpty(personObjs)) {
                return new ArrayList<>(0);
            }
            List<Long> tempPersonIdList = personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            filter = new QFilter("calpersonid", "in", tempPersonIdList);
        } else {
            filter = new QFilter("calpersonid", "in", calPersonsIdList);
        }
        // When no entry allows result cover, no item condition is added, so records for every
        // salary item of those persons are returned.
        if (!SWCListUtils.isEmpty(itemIdList)) {
            filter.and(new QFilter("salaryitem.id", "in", itemIdList));
        }

        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        return objects.stream().collect(Collectors.toList());
    }

    /**
     * Reorders personDataInfo, keyed by person id text, into the database order given by the sort
     * columns. The result is a LinkedHashMap so iteration follows that order. Persons that the
     * query does not return are left out.
     */
    public static Map<String, Map<String, String>> sortSumPersonData(Map<String, String> personSortColumnMap, Map<String, Map<String, String>> personDataInfo) {
        Map<String, Map<String, String>> dataMap = new LinkedHashMap<>(16);
        //需要排序的列集合。
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        List<Long> personIdList = personDataInfo.keySet().stream().map(id -> Long.parseLong(id)).collect(Collectors.toList());
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        // For example, values ["filenumber|asc", "name|desc"] give fields "id,filenumber,name" and
        // the order-by clause "filenumber asc,name desc". Any direction other than "asc" sorts
        // descending.
        for (String sortKey : sortKeyList) {
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        // Cuts the trailing comma. With no sort columns, the order-by string stays empty.
        if (orderBySb.length() > 0) {
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);

        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return dataMap;
        }

        for (DynamicObject personObj : personObjs) {
            String idStr = personObj.getString("id");
            dataMap.put(idStr, personDataInfo.get(idStr));
        }
        return dataMap;
    }

    /**
     * Returns the ids in the order produced by getOrderByStr for the task. It gets the builder
     * already holding "id" and yields the order-by clause used here. If nothing is found, the
     * input list is returned as it is.
     */
    public static List<Long> getSortedPersonIdList(List<Long> personIdList, Long taskId) {
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        String orderByStr = getOrderByStr(taskId,fieldSb);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);

        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return personIdList;
        }
        List<Long> idList = Lists.newArrayListWithExpectedSize(personObjs.size());
        for (DynamicObject obj : personObjs) {
            idList.add(obj.getLong("id"));
        }
        return idList;
    }

    /**
     * Regroups proration rows by person and rewrites prorationCoverDataList so the groups follow
     * the database order of persons. Inside each group, rows keep their existing relative order.
     * This removes keys "6" and "7" from the caller's sort map before building the query, so the
     * map is changed for the caller too.
     */
    public static void sortProrationDataList(Map<String, String> personSortColumnMap, List<Map<String, String>> prorationCoverDataList) {
        List<Map<String, String>> dataList = Lists.newArrayListWithCapacity(prorationCoverDataList.size());
        personSortColumnMap.remove("6");
        personSortColumnMap.remove("7");
        //需要排序的列集合。
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        Set<Long> personIdSet = new HashSet<>(16);
        Map<Long, List<Map<String, String>>> dataMap = new HashMap<>(16);
        for (Map<String, String> map : prorationCoverDataList) {
            String idstr = map.get("idstr");
            // The first '#' part of idstr is taken as the person id, the same leading part that
            // assembleNewVersionProrationList writes.
            String[] split = idstr.split("#");
            long personId = Long.parseLong(split[0]);
            personIdSet.add(personId);
            List<Map<String, String>> list = dataMap.computeIfAbsent(personId, single -> new ArrayList<>(10));
            list.add(map);
        }

        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        for (String sortKey : sortKeyList) {
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);

        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        // If no person is found, the list is left exactly as given.
        if (SWCListUtils.isEmpty(personObjs)) {
            return;
        }

        for (DynamicObject personObj : personObjs) {
            Long personId = personObj.getLong("id");
            // Every returned id came from personIdSet, so each one has a group here. Persons the
            // query does not return lose their rows from the list.
            dataList.addAll(dataMap.get(personId));
        }
        // The list is cleared and refilled in place so the caller's own reference sees the new
        // order.
        prorationCoverDataList.clear();
        prorationCoverDataList.addAll(dataList);
    }

	/**
	 * Sorts in memory by each sort key in turn. The loop counts index down from size to 1, so
	 * sortKeyList.get(size - index) visits keys from first to last. For two keys, index 2 reads
	 * key 0 and index 1 reads key 1. The first key that tells the rows apart decides.
	 */
	private static void sortResultCoverData(List<Map<String, String>> collect, List<String> sortKeyList) {
		collect.sort((v1, v2) -> {
            int index = sortKeyList.size();
            int compare = 0;
            for (; index > 0; index--) {
                compare = getCompare(v1, v2, sortKeyList.get(sortKeyList.size() - index));
                if (compare != 0) {
                    break;
                }
            }
            return compare;
        });
	}

	/**
	 * Compares one column as strings, so the order is lexicographic: "10" sorts before "9". For
	 * ascending keys, a null in v1 makes the pair equal. For descending keys, a null in v2 does,
	 * and the operands are swapped to reverse the order.
	 */
	private static int getCompare(Map<String, String> v1, Map<String, String> v2, String sortKey) {
		int compare;
		String[] split = sortKey.split("\\|");
		String column = split[0];
		if (SWCStringUtils.equals("asc", split[1])) {
		    if (v1.get(column) == null) {
		        compare = 0;
		    } else  compare = v1.get(column).compareTo(v2.get(column));
		} else {
			if (v2.get(column) == null) {
				compare = 0;
			} else compare = v2.get(column).compareTo(v1.get(column));
		}
		return compare;
	}

    /**
     * First sorts the rows in memory by all sort keys. It then regroups them by person in database
     * order, which keeps each person's rows in that in-memory order. sortKeyList is built before
     * sortProrationDataList removes keys "6" and "7", so only the in-memory sort uses those two
     * columns.
     */
    public static void sortProrationPersonData(Map<String, String> personSortColumnMap, List<Map<String, String>> personDataList) {
        //需要排序的列集合。
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        sortResultCoverData(personDataList, sortKeyList);
        sortProrationDataList(personSortColumnMap, personDataList);
    }

    /**
     * Maps each person to the set of salary item ids that already have stored cover data. Cover
     * type "2" reads hsas_calresultcoverdata, and any other type reads hsas_proratecoverdata. The
     * item condition is added only when itemIds is not empty. Persons without stored data have no
     * entry.
     */
    public static Map<Long, Set<Long>> assembleExistPersonItemMap(List<Long> personIdList, List<Long> itemIds, String coverType) {
        Map<Long, Set<Long>> existPersonItemMap = new HashMap<>(16);
        QFilter filter = new QFilter("calperson", "in", personIdList);
        SWCDataServiceHelper helper;
        //结果直接覆盖
        if (SWCStringUtils.equals("2", coverType)) {
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        }
        String fields = "calperson,salaryitem.id";
        if(!SWCListUtils.isEmpty(itemIds)){
            filter.and("salaryitem.id", "in", itemIds);
        }
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields,new QFilter[]{filter});
        if(SWCListUtils.isEmpty(objects)){
        	return existPersonItemMap;
        }
        for (DynamicObject obj : objects) {
            long personId = obj.getLong("calperson");
            // Creates the set on the first record of a person; later records of the same item add
            // nothing new.
            Set<Long> itemSet = existPersonItemMap.computeIfAbsent(personId, value -> new HashSet<>(16));
            itemSet.add(obj.getLong("salaryitem.id"));
        }
        return existPersonItemMap;
    }

	/**
	 * Cover type "1" gets the proration service. "2" and every other value get the sum service.
	 */
	public static ResultCoverService getResultCoverService(String coverType) {
		ResultCoverService resultCoverService;
		if (SWCStringUtils.equals("2", coverType)) {
		    resultCoverService = new ResultCoverSumService();
		} else if (SWCStringUtils.equals("1", coverType)) {
			resultCoverService = new ResultCoverProrationService();
		} else {
            resultCoverService = new ResultCoverSumService();
        }
		return resultCoverService;
	}

    /**
     * Reads the attachment at url, sending rows numbered 2 or less to dataHead and every later row
     * to dataRow. Each row is a map from column index to cell text. The input stream is closed by
     * try-with-resources, and any failure, including a read error, is rethrown as a KDException
     * with code "readExcelData" and the original message.
     */
    public static void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in  = service.getInputStream(url)){
            ExcelReader reader = new ExcelReader();
            reader.read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    if (row.getRowNum()<=2){
                        dataHead.add(row.getData());
                    }else {
                        dataRow.add(row.getData());
                    }
                }
            });
        }catch (Exception ex){
            throw new KDException(ex,new ErrorCode("readExcelData",ex.getMessage()));
        }
    }
}
