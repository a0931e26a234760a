/*
 * Builds the selectable-item lists for formula editing: salary items, fetch items, business items,
 * attendance business items, support items, accumulators, standard items, function definitions,
 * adjustment properties and data grades. Each public static method stacks QFilter conditions, runs
 * one query through SWCDataServiceHelper for one entity, and copies the chosen fields of each row
 * into a plain HashMap keyed by string. Most queries share the same base conditions: status "C",
 * enable "1", the country filter from getCountryFilter and, when an org id above zero is given,
 * the base-data filter from SWCPermissionServiceHelper. The methods keep no state between calls,
 * and the two API methods reshape the output of the others.
 */
package kd.swc.hsas.business.salaryitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.ProrationConstants;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description 薪酬福利项目查询
 */
public class SalaryItemQueryService {
    /**
     * Field list for querySalaryItemList. The dotted paths read the statistics tag and its parent
     * from the same row, and statisticstag.index is selected alongside the ORDER_BY that sorts on
     * it.
     */
    private static final String QUERY_FIELD = "id,number,name,statisticstag.number,statisticstag.name,uniquecode,datatype.showtype,statisticstag.index,statisticstag.parent.number,statisticstag.parent.name";
    
    /**
     * Sorts by statistics tag index, then tag number, then the item's own index and number, so
     * items of one tag come out together in a stable order even when two indexes tie.
     */
    private static final String ORDER_BY = "statisticstag.index asc,statisticstag.number asc,index asc,number asc";
    
    /**
     * The class has only static methods, so the constructor is private and nothing can create an
     * instance.
     */
    private SalaryItemQueryService() {
    }
    
    /**
     * 过滤国家
     */
    private static QFilter getCountryFilter(Long countryId) {
        

        // A null, zero or negative country id gives a filter on areatype equal to "1" rather than
        // on country. Only a positive id reaches the country branch.
        if (countryId == null || countryId <= 0L) {
            return new QFilter("areatype", QCP.equals, "1");
        } else {
            // Rows that carry country id 0 are accepted along with the requested country. For
            // example, countryId 5 gives country.id in {5, 0}.
            Set<Long> countryIds = new HashSet<>(2);
            countryIds.add(countryId);
            countryIds.add(0L);
            return new QFilter("country.id", QCP.in, countryIds);
        }
        
    }
    
    /**
     * 查询薪酬福利项目
     * @param orgId
     * @param countryId
     * @param calBlock
     * @return
     */
    public static List<Map<String, Object>> querySalaryItemList(Long orgId, Long countryId, String calBlock) {
        // Every condition added to this list goes to queryOriginalCollection as a separate filter,
        // and all of them must hold. Four slots cover the org, country, calblock and status
        // filters.
        List<QFilter> qFilters = new ArrayList<QFilter>(4);
        // The org filter is added only for a positive orgId and only when the permission helper
        // returns a non-null filter. Otherwise no org restriction applies.
        if ((orgId != null) && (orgId > 0L)) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem",orgId);
            if (null != useOrgQFilter) {
                qFilters.add(useOrgQFilter);
            }
        }

        // 国家过滤
        qFilters.add(getCountryFilter(countryId));
        // A calblock condition is added only when calBlock is exactly "0". Null, empty or any
        // other value adds no calblock filter, so items of every calblock come back.
        if ((calBlock != null) && !calBlock.isEmpty() && SWCStringUtils.equals("0",calBlock)) {
            qFilters.add(new QFilter("calblock", QCP.equals, calBlock));
        }
        // The code relies on and() extending filter in place, because its return value is
        // discarded. Here and in the other methods that is how conditions are combined.
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        qFilters.add(filter);
        
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        
        QFilter[] newFilters = qFilters.toArray(new QFilter[0]);
        // queryOriginalCollection returns flat rows whose keys are the dotted paths in
        // QUERY_FIELD, which is why the getters below read names such as
        // "statisticstag.parent.number".
        DynamicObjectCollection result = helper.queryOriginalCollection(QUERY_FIELD, newFilters,
            ORDER_BY);
        
        // Result order follows ORDER_BY. Each map turns the dots in the paths into underscores, so
        // "statisticstag.number" becomes "statisticstag_number".
        List<Map<String, Object>> itemList = new ArrayList<>(result.size());
        Map<String, Object> tempMap;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(10);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("statisticstag_number", item.getString("statisticstag.number"));
            tempMap.put("statisticstag_name", item.getString("statisticstag.name"));
            tempMap.put("statisticstag_parent_number", item.getString("statisticstag.parent.number"));
            tempMap.put("statisticstag_parent_name", item.getString("statisticstag.parent.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            // The data type goes under the key "showtype" here, while the other item methods put
            // the same datatype.showtype value under "datatype". Callers that read these lists
            // depend on the difference.
            tempMap.put("showtype", item.getString("datatype.showtype"));
            itemList.add(tempMap);
        }
        return itemList;
    }
    
    /**
     * 查询取数项
     * @param countryId
     * @return
     */
    public static List<Map<String, Object>> queryFetchItemList(Long countryId) {
        // 先过滤取数项关联项
        SWCDataServiceHelper ftItemRelHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // First step: collect the fetch items referenced by enabled hsbs_fetchconfigitem rows.
        // Only those fetch items can appear in the result.
        DynamicObjectCollection fetchConfigItemData =
            ftItemRelHelper.queryOriginalCollection("fetchitem.id", new QFilter[] {new QFilter("enable", QCP.equals, "1")});
        // With no enabled configuration row the method returns an empty list at once, and the
        // hsbs_fetchitem query is never run.
        if (fetchConfigItemData.size() == 0) {
            return new ArrayList<>(0);
        }
        // One id per configuration row. If several rows point to the same fetch item the id
        // repeats, and the IN condition still matches that item once.
        List<Long> fetchItemIdList = fetchConfigItemData.stream().map(obj -> obj.getLong("fetchitem.id"))
            .collect(Collectors.toList());
        
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        String queryField = "id,number,name,fetchitemgroupid.number,fetchitemgroupid.name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        // Keeps only fetch items that at least one enabled configuration row references.
        filter.and(new QFilter("id", QCP.in, fetchItemIdList));
        QFilter countryFilter = getCountryFilter(countryId);
        filter.and(countryFilter);
        // Fetch items whose data type id equals DataTypeEnum.LONG's database id are left out of
        // the list.
        filter.and(new QFilter("datatype.id", QCP.not_equals, Long.valueOf(DataTypeEnum.LONG.getDbId())));
        
        // Unlike the salary item query, this has no org filter and sorts by index alone.
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField,new QFilter[] {filter},"index asc");
        List<Map<String, Object>> itemList = new ArrayList<>(result.size());
        Map<String, Object> tempMap;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(8);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("ftItemGroupNumber", item.getString("fetchitemgroupid.number"));
            tempMap.put("ftItemGroupName", item.getString("fetchitemgroupid.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            itemList.add(tempMap);
        }
        
        return itemList;
    }
    
    /**
     * 查询业务项目
     * @param orgId
     * @param countryId
     * @return
     */
    public static List<Map<String, Object>> queryBizItemList(Long orgId, Long countryId) {
        // load is used rather than queryOriginalCollection because each result is read as an
        // object with its bizitempropentry collection, and that collection is walked below.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        String queryField =
            "id,number,name,bizitemcategory.number,bizitemcategory.name,uniquecode,datatype.showtype,isextprop,"
                + "classification,bizitempropentry,bizitempropentry.bizitemprop,bizitempropentry.bizitemprop.name,"
                + "bizitempropentry.bizitemprop.number,bizitempropentry.bizitemprop.datatype.id,"
                + "bizitempropentry.bizitemprop.propuniquecode";
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        // Only items whose classification is not "1" are kept. queryAttBizItemList keeps the
        // opposite set, classification equal to "1", from hsbs_attbizitem.
        filter.and(new QFilter("classification", QCP.not_equals, "1"));
        if ((orgId != null) && (orgId > 0L)) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem",orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        QFilter countryFilter = getCountryFilter(countryId);
        filter.and(countryFilter);
        // The org filter (when present) and the country filter are both ANDed into the single
        // filter before this load.
        DynamicObject[] result = helper.load(queryField,new QFilter[] {filter},"index asc");
        List<Map<String, Object>> itemList = new ArrayList<>(result.length);
        Map<String, Object> tempMap;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(10);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("bizTypeNumber", item.getString("bizitemcategory.number"));
            tempMap.put("bizTypeName", item.getString("bizitemcategory.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("classification", item.getString("classification"));
            
            // 业务项目属性分录取值
            DynamicObjectCollection entryList = item.getDynamicObjectCollection("bizitempropentry");
            // When the entry collection is null the map gets no "bizitempropentry" key at all. An
            // empty collection gives an empty list instead.
            if (entryList != null) {
                List<Map<String, Object>> propList = new ArrayList<>(entryList.size());
                for (DynamicObject entry : entryList) {
                    Map<String, Object> propMap = new HashMap<>(4);
                    propMap.put("name", entry.getString("bizitemprop.name"));
                    propMap.put("number", entry.getString("bizitemprop.number"));
                    // The property's data type is given as its id turned into a String, not as a
                    // showtype code as the item's own "datatype" is.
                    propMap.put("datatype", String.valueOf(entry.getLong("bizitemprop.datatype.id")));
                    propMap.put("propuniquecode", entry.getString("bizitemprop.propuniquecode"));
                    propList.add(propMap);
                }
                tempMap.put("bizitempropentry", propList);
            }
            itemList.add(tempMap);
        }
        
        return itemList;
    }
    
    /**
     * 查询考勤业务项目
     * @param orgId
     * @param countryId
     * @return
     */
    public static List<Map<String, Object>> queryAttBizItemList(Long orgId, Long countryId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
        String queryField = "id,number,name,uniquecode,datatype.showtype,classification,attitemtype";
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        // Only attendance items whose classification is "1" are kept, which complements the
        // business item filter above.
        filter.and(new QFilter("classification", QCP.equals, "1"));
        if ((orgId != null) && (orgId > 0L)) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem",orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        QFilter countryFilter = getCountryFilter(countryId);
        filter.and(countryFilter);
        // Each map also carries classification and attitemtype, the two fields that only this list
        // has.
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField,new QFilter[] {filter},"index asc");
        List<Map<String, Object>> itemList = new ArrayList<>(result.size());
        Map<String, Object> tempMap;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(9);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("classification", item.getString("classification"));
            tempMap.put("attitemtype", item.getString("attitemtype"));
            itemList.add(tempMap);
        }
        
        return itemList;
    }
    
    /**
     * 查询辅助项目
     * @param countryId
     * @param orgId
     * @return
     */
    public static List<Map<String, Object>> querySupportItemList(Long orgId, Long countryId) {
        // Support items use the same base conditions. The country filter is added before the org
        // filter here, and since all conditions are ANDed, that order does not change the result.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_supportitem");
        String queryField = "id,number,name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        QFilter countryFilter = getCountryFilter(countryId);
        filter.and(countryFilter);
        if ((orgId != null) && (orgId > 0L)) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_supportitem",orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        
        
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField,new QFilter[] {filter},"index asc");
        List<Map<String, Object>> itemList = new ArrayList<>(result.size());
        Map<String, Object> tempMap;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(6);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            itemList.add(tempMap);
        }
        
        return itemList;
    }
    
    /**
     * 查询累计器列表
     * @param countryId
     * @param orgId
     * @return
     */
    public static List<Map<String, Object>> queryAccumulatorList(Long orgId, Long countryId) {
        // The same filter pattern is applied to hsas_accumulator.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        String queryField = "id,number,name,datatype.showtype,uniquecode";
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        QFilter countryFilter = getCountryFilter(countryId);
        filter.and(countryFilter);
        if ((orgId != null) && (orgId > 0L)) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator",orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }

        // Accumulators are sorted by number alone, not by index as the other item lists are.
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField,new QFilter[] {filter},"number asc");
        List<Map<String, Object>> itemList = new ArrayList<>(result.size());
        Map<String, Object> tempMap;
        for (DynamicObject acc : result) {
            tempMap = new HashMap<>(6);
            tempMap.put("id", acc.getLong("id"));
            tempMap.put("number", acc.getString("number"));
            tempMap.put("name", acc.getString("name"));
            tempMap.put("datatype", acc.getString("datatype.showtype"));
            tempMap.put("uniquecode", acc.getString("uniquecode"));
            itemList.add(tempMap);
        }
        
        return itemList;
    }
    
    /**
     * 查询函数定义列表
     * @param isProrationFormula
     * @return
     */
    public static List<Map<String, Object>> queryFuncList(boolean isProrationFormula) {
        // Passing null for name means no name condition is added.
        return queryFuncList(isProrationFormula, null);
    }

    /**
     * 查询函数定义列表
     * @param isProrationFormula
     * @param name 函数名，模糊过滤
     * @return
     */
    public static List<Map<String, Object>> queryFuncList(boolean isProrationFormula, String name) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_funcdefine");
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        filter.and(new QFilter("status", QCP.equals, "C"));
        // Unless a proration formula is being edited, functions whose functype.id equals
        // ProrationConstants.PRORATION_FUNC_TYPE_ID are excluded.
        if (!isProrationFormula) {
            filter.and(new QFilter("functype.id", QCP.not_equals, ProrationConstants.PRORATION_FUNC_TYPE_ID));
        }
        if (name != null && !name.isEmpty()) {
            // Wraps name in '%' on both sides, so for example "SUM" matches any name containing
            // SUM. A null or empty name adds no condition.
            filter.and(new QFilter("name", QCP.like, '%' + name + '%'));
        }
        String queryField =
            "id,name,number,uniquecode,define,functype.number,functype.name,funcdatatype," + "entryentity.paramdatatype,"
                + "entryentity.paramname,entryentity.paramdesc," + "description,example";
        
        // load returns whole objects, so each function's parameter rows in entryentity can be
        // read. They are ordered by function type index and number, then by the function's own
        // index and number.
        DynamicObject[] result = helper.load(queryField, new QFilter[] {filter},
            "functype.index asc,functype.number asc,index asc,number asc");
        List<Map<String, Object>> funcList = new ArrayList<>(result.length);
        Map<String, Object> tempMap;
        for (DynamicObject func : result) {
            tempMap = new HashMap<>(12);
            tempMap.put("id", func.getLong("id"));
            tempMap.put("number", func.getString("number"));
            tempMap.put("name", func.getString("name"));
            tempMap.put("uniquecode", func.getString("uniquecode"));
            tempMap.put("functypeNumber", func.getString("functype.number"));
            tempMap.put("functypeName", func.getString("functype.name"));
            tempMap.put("funcdatatype", func.getString("funcdatatype"));
            tempMap.put("description", func.getString("description"));
            tempMap.put("define", func.getString("define"));
            tempMap.put("example", func.getString("example"));
            DynamicObjectCollection entryList = func.getDynamicObjectCollection("entryentity");
            // The parameter rows are copied in collection order into a list of string maps. That
            // order is what queryFuncListForApi uses to build the parameter list of the
            // expression.
            List<Map<String, String>> params = new ArrayList<>(entryList.size());
            for (DynamicObject entry : entryList) {
                Map<String, String> paramMap = new HashMap<>(3);
                paramMap.put("paramdatatype", entry.getString("paramdatatype"));
                paramMap.put("paramname", entry.getString("paramname"));
                paramMap.put("paramdesc", entry.getString("paramdesc"));
                params.add(paramMap);
            }
            // The parameter list is stored under "entryentity" in the same shape that
            // queryFuncListForApi reads and casts back.
            tempMap.put("entryentity", params);
            
            funcList.add(tempMap);
        }
        return funcList;
    }
    
    /**
     * 给API调用定义特定的函数返回结构
     */
    public static List<Map<String, Object>> queryFuncListForApi(boolean isProrationFormula, String name) {
        // Reuses queryFuncList so filtering and ordering stay the same, then keeps only the fields
        // the API returns and adds the call expression "funcexp".
        List<Map<String,Object>> rawList = queryFuncList(isProrationFormula,name);
        List<Map<String,Object>> apiList = new ArrayList<>(rawList.size());
        
        for (Map<String,Object> func : rawList) {
            Map<String,Object> apiMap = new HashMap<>(6);
            String funcName = (String)func.get("name");
            String number = (String)func.get("number");
            apiMap.put("name", funcName);
            apiMap.put("number",number);
            apiMap.put("funcdatatype", func.get("funcdatatype"));
            apiMap.put("example",func.get("example"));
            apiMap.put("description",func.get("description"));
            @SuppressWarnings("unchecked")
            List<Map<String,String>> params = (List<Map<String,String>>)func.get("entryentity");
            apiMap.put("params", params);
            StringBuilder funcexp = new StringBuilder();
            funcexp.append("FC[").append(funcName).append("](");
            if (params != null && !params.isEmpty()) {
                // A space goes before the first parameter name and ", " before each later one. For
                // example, name "MAX" with parameters a and b gives "FC[MAX]( a, b)", and a
                // function with no parameters gives "FC[MAX]()".
                for (int i = 0; i < params.size(); i++) {
                    if (i != 0) {
                        funcexp.append(", ");
                    } else {
                        funcexp.append(' ');
                    }
                    funcexp.append(params.get(i).get("paramname"));
                }
            }
            funcexp.append(')');
            apiMap.put("funcexp", funcexp.toString());
            apiList.add(apiMap);
        }
        
        return apiList;
    }
    
    /**
     * 查询标准类薪酬项目
     * @param orgId
     * @param countryId
     * @return
     */
    public static List<Map<String, Object>> queryStandardItemList(Long orgId, Long countryId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_standarditem");
        String queryFields = "id,number,name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        // Besides status and enable, only rows whose type is "STANDARD" are kept.
        filter.and(new QFilter("type", QCP.equals, "STANDARD"));
        if ((orgId != null) && (orgId > 0L)) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem",orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        QFilter countryFilter = getCountryFilter(countryId);
        filter.and(countryFilter);
        DynamicObjectCollection result = helper.queryOriginalCollection(queryFields,new QFilter[] {filter},"index asc");
        List<Map<String, Object>> itemList = new ArrayList<>(result.size());
        Map<String, Object> tempMap;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(6);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            itemList.add(tempMap);
        }
        return itemList;
    }
    
    /**
     * 查询调薪属性
     * @return
     */
    public static List<Map<String, Object>> queryAdjPropertyList() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_adjproperty");
        // Only the enable flag is filtered here: no status, country or org condition applies to
        // adjustment properties.
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        
        // The "adjproperty" field is copied out as a string alongside id, number, name and
        // uniquecode.
        DynamicObjectCollection sdPropertys = helper.queryOriginalCollection("id,number,name,uniquecode,adjproperty", new QFilter[] {filter}, "index asc");
        
        List<Map<String, Object>> itemList = new ArrayList<>(sdPropertys.size());
        Map<String, Object> tempMap;
        
        for (DynamicObject property : sdPropertys) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", property.getLong("id"));
            tempMap.put("number", property.getString("number"));
            tempMap.put("name", property.getString("name"));
            tempMap.put("uniquecode", property.getString("uniquecode"));
            tempMap.put("adjproperty", property.getString("adjproperty"));
            itemList.add(tempMap);
        }
        
        return itemList;
    }

    /**
     * 便于api调用的数据档次查询
     */
    public static List<Map<String, Object>> queryDataGradeListForApi(Long orgId, Long countryId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
        QFilter filter = new QFilter("status", QCP.equals, "C");
        filter.and(new QFilter("enable", QCP.equals, "1"));
        QFilter countryFilter = getCountryFilter(countryId);
        filter.and(countryFilter);
        if ((orgId != null) && (orgId > 0L)) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_datagrade", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        // Called for its effect on filter, since its return value is not used. It adds the
        // history-version condition that BaseDataHisHelper supplies.
        BaseDataHisHelper.addHisCurrFilter(filter);
        
        DynamicObject[] gradeArray =
            helper.load(SWCEntityServiceHelper.getSelectProperties("hsas_datagrade"), new QFilter[] {filter}, "index asc");

        // The list holds one map per result entry, not one per grade. A grade with no result
        // entries therefore adds nothing.
        List<Map<String,Object>> apiList = new ArrayList<>();
        
        for (DynamicObject grade : gradeArray) {
            String gradeName = grade.getString("name");

            // 条件
            DynamicObjectCollection condEntries = grade.getDynamicObjectCollection("conditionentryidentify");
            // The condition list is built once per grade, and the same list instance goes into the
            // map of every result entry of that grade.
            List<Map<String,String>> conditions = new ArrayList<>(condEntries.size());
            for (DynamicObject entry : condEntries) {
                Map<String,String> cond = new HashMap<>(5);
                cond.put("conditionitemname", entry.getString("conditionitemname"));
                cond.put("conditionvaltype", entry.getString("conditionvaltype.number"));
                cond.put("conditionaccuracy", entry.getString("conditionaccuracy"));
                cond.put("conditionlength", entry.getString("conditionlength"));
                cond.put("conditioncurrency", entry.getString("conditioncurrency.name"));
                conditions.add(cond);
            }
            
            // 结果
            DynamicObjectCollection resultEntries = grade.getDynamicObjectCollection("resultentryidentify");
            for (DynamicObject entry : resultEntries) {
                String resultName = entry.getString("resultitemname");
                Map<String,Object> apiMap = new HashMap<>(5);
                
                // 数据档次名_结果名
                apiMap.put("name", gradeName + '_' +resultName);
                
                // 条件
                apiMap.put("conditionentryidentify", conditions);
                
                // 结果
                Map<String,String> resultEntry = new HashMap<>(6);
                resultEntry.put("resultitemname",resultName);
                resultEntry.put("resultvaltype", entry.getString("resultvaltype.number"));
                resultEntry.put("resultaccuracy", entry.getString("resultaccuracy"));
                resultEntry.put("resultlength", entry.getString("resultlength"));
                resultEntry.put("resultcurrency",entry.getString("resultcurrency.name"));
                resultEntry.put("resultdefaultval", entry.getString("resultdefaultval"));
                apiMap.put("resultentryidentify",resultEntry);
                
                // 函数表达式：每个条件留一个占位，最后是结果名
                StringBuilder funcexp = new StringBuilder();
                funcexp.append("BR[").append(gradeName).append("](");
                // Each condition adds " ," as an empty slot before the result name. Two conditions
                // give "BR[G]( , ,R)", and no conditions give "BR[G](R)".
                for (int i = 0; i < conditions.size(); i++) {
                    funcexp.append(' ').append(',');
                }
                funcexp.append(resultName).append(')');
                apiMap.put("funcexp", funcexp.toString());
                
                apiList.add(apiMap);
            }
        }
        
        return apiList;
    }

}
