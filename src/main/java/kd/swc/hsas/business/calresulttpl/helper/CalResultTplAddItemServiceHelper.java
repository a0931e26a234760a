/*
 * Collects the items that can be picked for a calculation result template and returns them in one
 * map keyed by item category. getAllItemData queries several base-data entities: fetch items,
 * business items, attendance business items, support items, salary items and, optionally,
 * accumulators. Each query keeps only rows with status "C" and enable "1", and may be narrowed
 * further by a caller-supplied country filter and by the organisation's base-data permission
 * filter. Each row becomes a small attribute map inside a LinkedHashMap keyed by item name, so
 * iteration follows the query's sort order. A later row with the same name replaces the earlier
 * value but keeps the first position. getCalResultTpl separately lists the usable templates for
 * one payroll group.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AttBizItemtypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算结果模板 -> 增加项目的Helper类
 * 
 */
public class CalResultTplAddItemServiceHelper {

    // 考勤业务项目分类
    public static final String ATTBIZITEM = "1";

    /**
     * 	获取全部的项目数据
     * @param orgId 组织ID
     * @param needAccItem 是否需要累计器
     * @return
     */
    public Map<String, Map<String, Map<String, Object>>> getAllItemData(long orgId, boolean needAccItem, QFilter countryQFilter) {
        // Outer keys are salaryitemkey, ftitemkey, bsitemkey, bsattitemkey, spitemkey and, when
        // requested, ackey. Each key maps item name to attribute map.
        Map<String, Map<String, Map<String, Object>>> dataMap = new HashMap<>(4);
        // 获取人力项目
        Map<String, Map<String, Object>> ftItemMap = getFTItemList(countryQFilter);
        // 获取业务项目
        Map<String, Map<String, Object>> bsItemMap = getBSItemList(countryQFilter, orgId);
        // 获取考勤业务项目
        Map<String, Map<String, Object>> bsAttItemMap = getAttBSItemList(countryQFilter, orgId);
        // 获取支持项目
        Map<String, Map<String, Object>> spItemMap = getSPItemList(countryQFilter, orgId);
        // 获取薪酬项目
        Map<String, Map<String, Object>> salaryItemMap = getSalaryItemList(false, countryQFilter, null, orgId);
        // 获取累计器信息
        Map<String, Map<String, Object>> accItemMap;
        // When needAccItem is false, "ackey" is absent from the result rather than mapped to null,
        // so callers must check for the key.
        if (needAccItem) {
            accItemMap = this.getAccDataMap(countryQFilter, orgId);
        } else {
            accItemMap = null;
        }

        dataMap.put("salaryitemkey", salaryItemMap);
        dataMap.put("ftitemkey", ftItemMap);
        dataMap.put("bsitemkey", bsItemMap);
        dataMap.put("bsattitemkey", bsAttItemMap);
        dataMap.put("spitemkey", spItemMap);
        if (accItemMap != null) {
            dataMap.put("ackey", accItemMap);
        }
        return dataMap;
    }

    /**
     *     获取全部的项目数据
     * @param orgId 组织ID
     * @param needAccItem 是否需要累计器
     * @deprecated 使用带countryQFilter参数的方法
     * @return
     */
    @Deprecated
    public Map<String, Map<String, Map<String, Object>>> getAllItemData(long orgId, boolean needAccItem) {
        // Delegates with a null country filter, which every query method treats as "no country
        // restriction".
        return getAllItemData(orgId, needAccItem, null);
    }

    /**
     * Returns accumulators sorted by number ascending, keyed by name. The datatype entry holds the
     * data type's showtype string.
     */
    private Map<String, Map<String, Object>> getAccDataMap(QFilter countryQFilter, long orgId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        // 查询所有已审核累加器
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        // The permission filter is applied only when the permission helper returns one. With no
        // filter, accumulators from every organisation are included.
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", Long.valueOf(orgId));
        if (useOrgFilter != null) {
            filter.and(useOrgFilter);
        }
        Map<String, Map<String, Object>> accMap = new LinkedHashMap<>(16);
        String fields = "id,number,name,datatype.showtype,uniquecode";
        DynamicObjectCollection accDataList = helper.queryOriginalCollection(fields, new QFilter[] { filter }, "number asc");
        Map<String, Object> tempMap = null;
        for (DynamicObject acc : accDataList) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", acc.getLong("id"));
            tempMap.put("name", acc.getString("name"));
            tempMap.put("number", acc.getString("number"));
            tempMap.put("datatype", acc.getString("datatype.showtype"));
            tempMap.put("uniquecode", acc.getString("uniquecode"));
            // Keyed by name, so two accumulators with the same name collapse into one entry
            // holding the later row, which has the higher number.
            accMap.put(acc.getString("name"), tempMap);
        }
        return accMap;
    }

    /**
     * 获取当前组织下所有薪酬项目
     * @param isProrationFormula 是否用以维护固定值 按日均摊公式 的分子表达式
     * @param countryQFilter  国家区域的QFilter
     * @param calBlockQFilter 核算模块的QFilter
     * @return
     */
    private Map<String, Map<String, Object>> getSalaryItemList(boolean isProrationFormula, QFilter countryQFilter, QFilter calBlockQFilter, long orgId) {
        // The country, module, permission and status filters are collected in a list and passed to
        // the query together as one filter array.
        Map<String, Map<String, Object>> salaryItemMap = new LinkedHashMap<>(16);
        // getAllItemData always passes false and a null module filter, so from that path salary
        // items are always queried and never limited by module.
        if (isProrationFormula) {// 若是为了维护固定值 按日均摊公式 的分子表达式 则不返回薪酬项目数据
            return salaryItemMap;
        }
        List<QFilter> qFilters = new ArrayList<>();
        if (null != countryQFilter) {
            qFilters.add(countryQFilter);
        }
        if (null != calBlockQFilter) {
            qFilters.add(calBlockQFilter);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String queryField = "id,number,name,statisticstag.number,statisticstag.name,statisticstag.parent.number,statisticstag.parent.name,uniquecode,datatype.showtype,statisticstag.index";
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));

        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", Long.valueOf(orgId));

        qFilters.add(useOrgFilter);
        qFilters.add(filter);
        QFilter[] newFilters = new QFilter[qFilters.size()];
        newFilters = qFilters.toArray(newFilters);

        // Sorting by tag index and tag number before the item's own index and number keeps items
        // of the same statistics tag next to each other in the ordered result.
        String orderBy = "statisticstag.index asc,statisticstag.number asc,index asc,number asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, newFilters, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(6);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("statisticstag_number", item.getString("statisticstag.number"));
            tempMap.put("statisticstag_name", item.getString("statisticstag.name"));
            // 添加父级分组标签
            tempMap.put("statisticstag_parent_number", item.getString("statisticstag.parent.number"));
            tempMap.put("statisticstag_parent_name", item.getString("statisticstag.parent.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("showtype", item.getString("datatype.showtype"));
            // Besides the item fields, each entry carries its statistics tag and that tag's parent
            // tag, both number and name, so a caller can group items two levels deep. The data
            // type is stored under "showtype".
            salaryItemMap.put(item.getString("name"), tempMap);
        }
        return salaryItemMap;
    }

    /**
     * 获取人力项目数据
     * @return
     */
    private Map<String, Map<String, Object>> getFTItemList(QFilter countryQFilter) {
        Map<String, Map<String, Object>> ftItemMap = new LinkedHashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        String queryField = "id,number,name,datatype,fetchitemgroupid.name,fetchitemgroupid.number,uniquecode";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        // Fetch items whose data type id equals DataTypeEnum.LONG's database id are left out of
        // the list.
        filter.and(new QFilter("datatype.id", "!=", DataTypeEnum.LONG.getDbId()));
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] { filter }, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            // Unlike the other categories, datatype here is the data type's id as a long, not a
            // showtype string. Consumers must read "datatype" according to the category.
            tempMap.put("datatype", item.getLong("datatype"));
            tempMap.put("ftItemGroupNumber", item.getString("fetchitemgroupid.number"));
            tempMap.put("ftItemGroupName", item.getString("fetchitemgroupid.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            ftItemMap.put(item.getString("name"), tempMap);
        }
        return ftItemMap;
    }

    /**
     * 获取业务项目数据
     * @param countryQFilter
     * @param orgId
     * @return
     */
    private Map<String, Map<String, Object>> getBSItemList(QFilter countryQFilter, long orgId) {
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        String queryField = "id,number,name,bizitemcategory.number,bizitemcategory.name,uniquecode,datatype.showtype,classification";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // Business items of classification ATTBIZITEM are excluded here. Attendance items are
        // collected separately from hsbs_attbizitem, which requires that classification.
        filter.and(new QFilter("classification", "!=", ATTBIZITEM));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", Long.valueOf(orgId));
        filter.and(useOrgFilter);
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] { filter }, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(8);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("bizTypeNumber", item.getString("bizitemcategory.number"));
            tempMap.put("bizTypeName", item.getString("bizitemcategory.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            bsItemMap.put(item.getString("name"), tempMap);
        }
        return bsItemMap;
    }

    /**
     * 获取全部的项目数据--考勤业务项目
     * @param countryQFilter 国家区域的QFilter
     * @param orgId 组织ID
     * @return
     */
    private static Map<String, Map<String, Object>> getAttBSItemList(QFilter countryQFilter, long orgId) {
        // Each entry uses the same bizTypeNumber and bizTypeName keys as the business item maps.
        // It also adds the classification value.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
        String queryField = "id,number,name,uniquecode,datatype.showtype,isextprop,bizitemprop,classification,attitemtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("classification", "=", ATTBIZITEM));
        // The permission filter is applied only for a positive orgId and only when one is
        // returned. An orgId of 0 means no organisation restriction for attendance items.
        if (orgId > 0) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", Long.valueOf(orgId));
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObject[] result = helper.query(queryField, new QFilter[] { filter }, orderBy);
        @SuppressWarnings("unused")
        List<Map<String, Object>> tempPropList = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(9);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("bizTypeNumber", item.getString("attitemtype"));
            // The type name is not a stored column. It is derived from the attitemtype code
            // through AttBizItemtypeEnum.getDesc.
            tempMap.put("bizTypeName", AttBizItemtypeEnum.getDesc(item.getString("attitemtype")));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("classification", item.getString("classification"));
            bsItemMap.put(item.getString("name"), tempMap);
        }
        return bsItemMap;
    }

    /**
     * 获取支持项目数据
     * @param countryQFilter
     * @param orgId
     * @return
     */
    private Map<String, Map<String, Object>> getSPItemList(QFilter countryQFilter, long orgId) {
        // Same shape as the business item query but with no category fields. Entries carry id,
        // number, name, datatype showtype and uniquecode.
        Map<String, Map<String, Object>> spItemMap = new LinkedHashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_supportitem");
        String queryField = "id,number,name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_supportitem", Long.valueOf(orgId));
        filter.and(useOrgFilter);
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] { filter }, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            spItemMap.put(item.getString("name"), tempMap);
        }
        return spItemMap;
    }

    /**
     * 获取薪资核算组下可用的结果模板
     * @param payRollGroupId
     * @return
     */
    public DynamicObjectCollection getCalResultTpl(Long payRollGroupId) {
        // Returns id, number, name and isdefault for every template usable by the given payroll
        // group. No sort order is applied.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        String queryField = "id,number,name,isdefault";
        QFilter filter = new QFilter("status", "=", "C");// 状态：已审核
        filter.and(new QFilter("enable", "=", "1"));// 可用？是
        // Matches a template if the group appears in its payroll group list.
        filter.and("payrollgroups.fbasedataid_id", "=", payRollGroupId);// 包含薪资核算组
        // Templates whose effective date is after the current date are excluded. The date is taken
        // through SWCDateTimeUtils.getDateWithoutMinTs.
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));// 生效日期<=今天;
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(filter);
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, filterList.toArray(new QFilter[0]));
        return result;
    }
}
