/*
 * Builds, for the formula editor, a catalogue of everything a payroll formula may reference:
 * functions, salary items, fetch items, business items and their properties, attendance business
 * items, support items, data grade results, accumulators and, when a certificate check passes,
 * standard items and adjustment-file properties. dealItemAndFuncData fills that catalogue as a map
 * from category key to a name-keyed map of entries. While doing so it fills a unique-code-to-name
 * map and a data-grade result map. The static methods cache the catalogue per page view or in an
 * app cache, then search it or turn it into editor keyword lists such as SL[name]. The instance
 * methods use the two code maps, topped up by direct queries, to rewrite a stored expression
 * written with unique codes into one written with current names.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.payroll.IFormulaPageExtPlugin;
import kd.sdk.swc.hsas.common.entity.ItemTreeNode;
import kd.sdk.swc.hsas.common.events.formula.BeforeBuildItemTreeEventArgs;
import kd.swc.hsas.business.formula.FormulaPageExtPlugin;
import kd.swc.hsas.business.salaryitem.SalaryItemQueryService;
import kd.swc.hsas.common.enums.AttBizItemtypeEnum;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsbp.business.adjfetch.AdjFetchHelper;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 公式数据查询类型
 */
public class FormulaDataServiceHelper {

    public final static String ATTBIZITEM = "1";
    private static final Log logger = LogFactory.getLog(FormulaDataServiceHelper.class);

    /**
     * 获取下拉选择数据源
     *
     * @param view        IFormView对象
     * @param itemName    下拉选项字段
     * @param formulaObj  formula对象
     * @return 下拉选择数据源
     */
    public static List<Map<String, Object>> getFuncData(IFormView view, String itemName, DynamicObject formulaObj) {
        // A null view gives an empty, mutable list without building anything, because the page
        // cache behind getAllItemAndFuncData is bound to a view.
        if (view == null) {
            return new ArrayList<>();
        }
        // Reuses the cached catalogue when present; an itemName that is not a category key yields
        // null here, which mapToList turns into an empty list.
        Map<String, Map<String, Map<String, Object>>> dataMap = getAllItemAndFuncData(view, formulaObj);

        return mapToList(dataMap.get(itemName));
    }

    /**
     * 查询item，func的所有数据
     *
     * @param view       IFormView对象
     * @param formulaObj formulaObj
     * @return item，func对应编码的数据列表
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemAndFuncData(IFormView view, DynamicObject formulaObj) {
        // The cache lives with the view's page, so each open formula page keeps its own catalogue.
        SWCPageCache pageCache = new SWCPageCache(view);
        // The usetype is appended so formulas of different use types never share a catalogue, e.g.
        // usetype "1" gives key "allItemAndFuncData1", whose salary item, support item and
        // accumulator categories are empty; a null formulaObj uses the bare key.
        String cacheKey = "allItemAndFuncData";
        if (formulaObj != null) {
            cacheKey += formulaObj.getString("usetype");
        }
        Map<String, Map<String, Map<String, Object>>> dataMap = pageCache.get(cacheKey, Map.class);
        // An empty cached map is treated like a miss and rebuilt, so an empty catalogue is never
        // served from the cache.
        if (null != dataMap && dataMap.size() > 0) {
            return dataMap;
        }
        dataMap = new HashMap<>(16);

        // Both maps start empty and are filled only as side effects of dealItemAndFuncData.
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        Map<String, Map<String, String>> dmResultRelMap = new HashMap<>(16);

        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap, dmResultRelMap);

        // 放置到cache
        pageCache.put(cacheKey, dataMap);
        // These two maps are stored under fixed keys without the usetype suffix, so each rebuild
        // on the page replaces the copies stored by the previous one.
        pageCache.put("uniqueCodeRelMap", uniqueCodeRelMap);
        pageCache.put("dmResultRelMap", dmResultRelMap);

        return dataMap;
    }

    /**
     * 查询item，func的所有数据
     *
     * @param formulaObj formulaObj
     * @param appKey app key
     * @param subKey sub key
     * @return item，func对应编码的数据列表
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemDataForSubmit(
        DynamicObject formulaObj, String appKey, String subKey) {

        // The caller picks both the app cache and the entry key; nothing from formulaObj goes into
        // the key, so subKey must differ for formulas whose use type, country, creating org or
        // calculation block differ.
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        Map<String, Map<String, Map<String, Object>>> dataMap =
            appCache.get(subKey, Map.class);
        // A missing or empty entry is rebuilt; unlike the page variant, the unique-code and data
        // grade maps built alongside are dropped and not cached.
        if (dataMap != null && dataMap.size() > 0) {
            return dataMap;
        }
        dataMap = new HashMap<>(16);

        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        Map<String, Map<String, String>> dmResultRelMap = new HashMap<>(16);

        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap, dmResultRelMap);

        // 放置到cache
        appCache.put(subKey, dataMap);

        return dataMap;
    }

    private static void dealItemAndFuncData(DynamicObject formulaObj, Map<String, Map<String, Map<String, Object>>> dataMap, Map<String, String> uniqueCodeRelMap, Map<String, Map<String, String>> dmResultRelMap) {
        // Without a formula every setting keeps its default: no country filter, org 0, country 0
        // and a null calculation block, and the queries run with those values.
        boolean isProrationFormula = false;
        QFilter countryQFilter = null;
        DynamicObject salaryItemObj = null;
        long orgID = 0L;
        long countryId = 0L;
        String calBlock = null;
        if (null != formulaObj) {
            // The area filter built from country and area type is used only by the data grade
            // query; the other queries receive the raw countryId.
            countryId = formulaObj.getLong("country.id");
            String areatype = formulaObj.getString("areatype");
            countryQFilter = AreaHelper.addAreaFilter(countryId, areatype);

            salaryItemObj = formulaObj.getDynamicObject("salaryitem");
            DynamicObject orgDyObj = formulaObj.getDynamicObject("createorg");
            if (orgDyObj != null) {
                // The cast assumes the creating org's primary key is a Long; a missing createorg
                // leaves orgID at 0, which getQFilter treats as no org restriction.
                orgID = (Long) orgDyObj.getPkValue();
            }
            if (null != salaryItemObj) {
                // The calculation block comes only from the formula's salary item and narrows the
                // salary item query; with no salary item it stays null.
                calBlock = salaryItemObj.getString("calblock");
            }

            // 用途为1或2的公式不引用薪资项目、支持项目和账户
            if ("1".equals(formulaObj.getString("usetype")) || "2".equals(formulaObj.getString("usetype"))) {
                // With usetype "1" or "2" the salary item, support item and accumulator categories
                // come back empty, and the function query also receives the flag.
                isProrationFormula = true;
            }
        }

        // Collects the properties of all business items; getBSItemList fills it, so that call must
        // run before the stream that builds bsItemPropMap.
        List<Map<String, Object>> bizItemPropList = new ArrayList<>(10);

        // Every getter both returns its name-keyed map and writes uniquecode to display name pairs
        // into uniqueCodeRelMap; if two categories share a unique code, the getter called later
        // wins.
        Map<String, Map<String, Object>> funcMap = getFuncList(isProrationFormula, uniqueCodeRelMap);

        Map<String, Map<String, Object>> salaryItemMap = getSalaryItemList(
            orgID, isProrationFormula, countryId, calBlock, uniqueCodeRelMap);

        Map<String, Map<String, Object>> ftItemMap = getFTItemList(countryId, uniqueCodeRelMap);

        // 依赖业务项
        Map<String, Map<String, Object>> bsItemMap = getBSItemList(orgID, countryId, bizItemPropList, uniqueCodeRelMap);

        // 依赖考勤业务项
        Map<String, Map<String, Object>> bsAttItemMap = getAttBSItemList(orgID, countryId, uniqueCodeRelMap);

        // 依赖支持项目
        Map<String, Map<String, Object>> spItemMap = getSPItemList(orgID, isProrationFormula, countryId, uniqueCodeRelMap);

        Map<String, Map<String, Object>> dmItemMap = getDMItemList(orgID, countryQFilter, uniqueCodeRelMap, dmResultRelMap);

        Map<String, Map<String, Object>> accMap = getAccDataMap(isProrationFormula, countryId, uniqueCodeRelMap, orgID);

        // 业务项扩展对象属性
        Map<String, Map<String, Object>> bsItemPropMap = bizItemPropList.stream().collect(
            Collectors.toMap(
                obj -> obj.get("bizItemName") + "_@_" + obj.get("name"),
                obj -> obj,
                (k1, k2) -> k2));

        // 标准项目及档案属性，需有对应许可
        if (SWCCertCommonHelper.checkHasCert("0VO5EV13=I9W", "hcdm_adjfileinfo")) {
            Map<String, Map<String, Object>> sdItemMap = getSdItemInfo(orgID, countryId, uniqueCodeRelMap);
            Map<String, Map<String, Object>> sdPropertyMap = getSdPropertyInfo(uniqueCodeRelMap);

            dataMap.put("sditemkey", sdItemMap);
            dataMap.put("sdpropertyitemkey", sdPropertyMap);
        }
        // These category keys are the itemName values accepted by getFuncData and read by
        // getEditorKey, findFuncById and findDataGradeById; renaming one breaks those lookups.
        dataMap.put("funcKey", funcMap);

        dataMap.put("salaryitemkey", salaryItemMap);
        dataMap.put("ftitemkey", ftItemMap);
        dataMap.put("bsitemkey", bsItemMap);
        dataMap.put("bsattitemkey", bsAttItemMap);
        dataMap.put("spitemkey", spItemMap);
        dataMap.put("dmkey", dmItemMap);
        dataMap.put("ackey", accMap);
        dataMap.put("bspropitemkey", bsItemPropMap);
    }

    /**
     * 获取账户数据map
     *
     * @param isProrationFormula 是否为用途1或2的公式
     * @param countryId          国家地区
     * @param uniqueCodeRelMap   uniqueCodeRelMap
     * @param orgId              orgId
     * @return 返回账户数据map
     */
    private static Map<String, Map<String, Object>> getAccDataMap(boolean isProrationFormula,
        long countryId, Map<String, String> uniqueCodeRelMap, long orgId) {

        // LinkedHashMap keeps the query's order for display; accumulators with the same name
        // collapse into the last one returned.
        Map<String, Map<String, Object>> accMap = new LinkedHashMap<>(16);
        // 此类公式不可以引入账户
        if (isProrationFormula) {
            return accMap;
        }
        // Filtered by org and country; the entries are stored as returned, so their keys are
        // whatever the query service supplies.
        List<Map<String, Object>> accDataList = SalaryItemQueryService.queryAccumulatorList(orgId, countryId);
        for (Map<String, Object> acc : accDataList) {
            accMap.put((String) acc.get("name"), acc);
            uniqueCodeRelMap.put((String) acc.get("uniquecode"), (String) acc.get("name"));
        }
        return accMap;
    }

    private static QFilter getCalBlockFilter(String calBlock) {
        // Returns a filter only when calBlock is exactly "0"; any other value, null included,
        // gives null.
        QFilter calBlockFilter = null;

        if (SWCStringUtils.equals("0", calBlock)) {
            calBlockFilter = new QFilter("calblock", "=", calBlock);
        }

        return calBlockFilter;
    }

    /**
     * 获取公共函数
     *
     * @param isProrationFormula 是否为用途1或2的公式
     * @return 公共函数
     */
    private static Map<String, Map<String, Object>> getFuncList(boolean isProrationFormula, Map<String, String> uniqueCodeRelMap) {
        // The query service receives the use-type flag, so the function list can differ between
        // the two kinds of formula.
        List<Map<String, Object>> funcList = SalaryItemQueryService.queryFuncList(isProrationFormula);

        // Keyed by function name; functions sharing a name collapse into the last one returned.
        Map<String, Map<String, Object>> funcMap = new LinkedHashMap<>(funcList.size());
        for (Map<String, Object> tempMap : funcList) {
            funcMap.put((String) tempMap.get("name"), tempMap);
            uniqueCodeRelMap.put((String) tempMap.get("uniquecode"), (String) tempMap.get("name"));
        }
        return funcMap;
    }

    private static List<Map<String, String>> getParameters(DynamicObjectCollection entryList) {
        // A null or empty collection gives an empty list; otherwise each entry becomes a map
        // holding its data type, name and description strings.
        List<Map<String, String>> result = new ArrayList<>(10);
        if (entryList == null || entryList.size() == 0) {
            return result;
        }

        Map<String, String> tempMap = null;
        for (DynamicObject entry : entryList) {
            tempMap = new HashMap<>(3);
            tempMap.put("paramdatatype", entry.getString("paramdatatype"));
            tempMap.put("paramname", entry.getString("paramname"));
            tempMap.put("paramdesc", entry.getString("paramdesc"));

            result.add(tempMap);
        }

        return result;
    }

    /**
     * 获取薪资项目
     *
     * @param isProrationFormula 是否为用途1或2的公式
     * @return 薪资项目
     */
    private static Map<String, Map<String, Object>> getSalaryItemList(Long orgId, boolean isProrationFormula, long countryId, String calBlock, Map<String, String> uniqueCodeRelMap) {

        // With usetype "1" or "2" an empty map is returned, so the uniqueCodeRelMap gets no salary
        // item codes and the plugin hook is not invoked.
        Map<String, Map<String, Object>> salaryItemMap = new LinkedHashMap<>(16);
        // 此类公式不可以引入薪资项目
        if (isProrationFormula) {
            return salaryItemMap;
        }

        // Filtered by org, country and calculation block; a null block is passed through as is.
        List<Map<String, Object>> itemList = SalaryItemQueryService.querySalaryItemList(orgId, countryId, calBlock);

        // When duplicate names are allowed, the key becomes number, separator and name, e.g.
        // number "A01", a separator of "#" and name "Base" give "A01#Base"; otherwise the
        // separator is never read.
        boolean allowDuplicateName = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
        String separator = allowDuplicateName ? SWCSalaryParameterServiceHelper.getDuplicateNameSeparator() : "";
        List<ItemTreeNode> itemTreeNodeList = new ArrayList<>(itemList.size());
        for (Map<String, Object> tempMap : itemList) {
            String itemName = (String) tempMap.get("name");
                String itemNumber = (String) tempMap.get("number");
            String mapKey;
            String displayName;
            // The display name equals the map key, so expressions later show the composite form
            // inside SL[...]; without duplicate names, items that share a name collapse into the
            // last one.
            if (allowDuplicateName) {
                mapKey = itemNumber + separator + itemName;
                displayName = mapKey;
            } else {
                mapKey = itemName;
                displayName = itemName;
            }
            salaryItemMap.put(mapKey, tempMap);

            uniqueCodeRelMap.put((String) tempMap.get("uniquecode"), displayName);

                // The cast assumes the id is a Long; the node's parent starts as the item's
                // statistics tag and may be changed by an extension.
                ItemTreeNode treeNode = new ItemTreeNode((Long) tempMap.get("id"), itemName, itemNumber);
            treeNode.setParentName((String) tempMap.get("statisticstag_name"));
            treeNode.setParentNumber((String) tempMap.get("statisticstag_number"));
            itemTreeNodeList.add(treeNode);

        }

        // Runs after the map is complete because the hook writes parent data back into the map's
        // entries.
        invokeResetSalaryItemParentNode(itemTreeNodeList, salaryItemMap);

        return salaryItemMap;
    }

    private static void invokeResetSalaryItemParentNode(List<ItemTreeNode> itemTreeNodeList, Map<String, Map<String, Object>> salaryItemMap) {
        // The event carries the node list to extensions; FormulaPageExtPlugin is the default
        // implementation handed to the proxy factory.
        BeforeBuildItemTreeEventArgs event = new BeforeBuildItemTreeEventArgs(itemTreeNodeList);
        IFormulaPageExtPlugin formulaItemTreeExtPlugin = new FormulaPageExtPlugin();

        HRPluginProxy<IFormulaPageExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(formulaItemTreeExtPlugin, IFormulaPageExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.payroll.IFormulaPageExtPlugin", null);

        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.beforeResetSalaryItemParentNode(event);
            return null;
        });

        // The list is read back from the event because an extension may have put a different list
        // there.
        itemTreeNodeList = event.getItemTreeNodeList();
        Map<String, Object> tempMap = null;
        boolean allowDuplicateName = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
        // With duplicate names the map keys are composite and cannot be looked up by item name, so
        // an index from plain name to entries is built; every entry sharing a name receives the
        // parent of the last node with that name.
        if (allowDuplicateName) {
            SWCSalaryParameterServiceHelper.getDuplicateNameSeparator();
            Map<String, List<Map<String, Object>>> nameToValuesMap = new HashMap<>(salaryItemMap.size());
            for (Entry<String, Map<String, Object>> entry : salaryItemMap.entrySet()) {
                Map<String, Object> val = entry.getValue();
                String name = (String)val.get("name");
                // Entries without a name are left out of the index and so keep no salaryitemtype
                // values.
                if(name != null){
                    nameToValuesMap.computeIfAbsent(name, k -> new ArrayList<>()).add(val);
                }
            }
            for (ItemTreeNode node : itemTreeNodeList) {
                List<Map<String, Object>> candidates = nameToValuesMap.get(node.getItemName());
                if(candidates == null){
                    continue;
                }
                for (Map<String, Object> candidate : candidates) {
                    candidate.put("salaryitemtype_name", node.getParentName());
                    candidate.put("salaryitemtype_number", node.getParentNumber());
                }
            }
        } else {
            // Direct lookup by plain name; a node whose name is not a key, e.g. one renamed by an
            // extension, is skipped.
            for (ItemTreeNode node : itemTreeNodeList) {
                tempMap = salaryItemMap.get(node.getItemName());
                if (tempMap != null) {
                    tempMap.put("salaryitemtype_name", node.getParentName());
                    tempMap.put("salaryitemtype_number", node.getParentNumber());
                }
            }
        }
    }

    private static Map<String, Map<String, Object>> getSdItemInfo(long orgId, long countryId, Map<String, String> uniqueCodeRelMap) {
        // Standard items are filtered by org and country and keyed by name, and their unique codes
        // are registered under the item name.
        Map<String, Map<String, Object>> sdItemMap = new LinkedHashMap<>(16);
        List<Map<String, Object>> itemList = SalaryItemQueryService.queryStandardItemList(orgId, countryId);

        for (Map<String, Object> itemParams : itemList) {
            sdItemMap.put((String) itemParams.get("name"), itemParams);
            uniqueCodeRelMap.put((String) itemParams.get("uniquecode"), (String) itemParams.get("name"));
        }
        return sdItemMap;
    }

    /**
     * 档案信息属性
     */
    private static Map<String, Map<String, Object>> getSdPropertyInfo(Map<String, String> uniqueCodeRelMap) {
        Map<String, Map<String, Object>> sdPropertyMap = new LinkedHashMap<>(16);
        // The data type is looked up in the "codeMap" entry of AdjFetchHelper's property class map
        // using the property's adjproperty value.
        List<Map<String, Object>> propertyList = SalaryItemQueryService.queryAdjPropertyList();
        Map<String, String> dataTypeMap = (Map) AdjFetchHelper.getPropertyClassMap().get("codeMap");
        for (Map<String, Object> property : propertyList) {
            String dataType = dataTypeMap.get(property.get("adjproperty"));
            // Properties with no mapped data type are left out of both the category and
            // uniqueCodeRelMap, so their names must later be queried by getUniqueCodeRelMap.
            if (SWCStringUtils.isEmpty(dataType)) {
                continue;
            }
            // Only five fields are copied, with the mapped data type instead of the raw
            // adjproperty value.
            Map<String, Object> propertyParams = new HashMap<>(5);
            propertyParams.put("id", property.get("id"));
            propertyParams.put("number", property.get("number"));
            propertyParams.put("name", property.get("name"));
            propertyParams.put("datatype", dataType);
            propertyParams.put("uniquecode", property.get("uniquecode"));
            sdPropertyMap.put((String) property.get("name"), propertyParams);
            uniqueCodeRelMap.put((String) property.get("uniquecode"), (String) property.get("name"));
        }
        return sdPropertyMap;
    }

    /**
     * 业务项
     */
    private static Map<String, Map<String, Object>> getBSItemList(long orgId, long countryId, List<Map<String, Object>> bizItemPropList, Map<String, String> uniqueCodeRelMap) {
        // Each entry copies eight fields from the query row and adds its own property list under
        // bizItemPropList.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        List<Map<String, Object>> result = SalaryItemQueryService.queryBizItemList(orgId, countryId);

        Map<String, Object> tempMap = null;
        List<Map<String, Object>> tempPropList = null;
        for (Map<String, Object> item : result) {
            tempMap = new HashMap<>(9);
            tempMap.put("id", item.get("id"));
            tempMap.put("number", item.get("number"));
            tempMap.put("name", item.get("name"));
            tempMap.put("bizTypeNumber", item.get("bizTypeNumber"));
            tempMap.put("bizTypeName", item.get("bizTypeName"));
            tempMap.put("datatype", item.get("datatype"));
            tempMap.put("uniquecode", item.get("uniquecode"));
            tempMap.put("classification", item.get("classification"));

            // Unchecked cast; the query service is expected to return the property rows as a list
            // of maps, and null is handled by getBsItemPropFromEntry.
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) item.get("bizitempropentry");

            // The same property maps go both into the shared list, which feeds the bspropitemkey
            // category, and onto this item's own entry.
            tempPropList = getBsItemPropFromEntry(entryList, (String) item.get("name"), (String) item.get("uniquecode"), uniqueCodeRelMap);
            bizItemPropList.addAll(tempPropList);

            tempMap.put("bizItemPropList", tempPropList);

            // Items sharing a name collapse into the last one, in both the category and the name
            // recorded for its unique code.
            bsItemMap.put((String) item.get("name"), tempMap);
            uniqueCodeRelMap.put((String) item.get("uniquecode"), (String) item.get("name"));
        }

        return bsItemMap;
    }

    /**
     * 考勤业务项
     */
    private static Map<String, Map<String, Object>> getAttBSItemList(long orgId, long countryId, Map<String, String> uniqueCodeRelMap) {
        // Entries have the same shape as business items, so the editor lists both under the BS
        // prefix; attendance items carry no property list.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        List<Map<String, Object>> result = SalaryItemQueryService.queryAttBizItemList(orgId, countryId);

        Map<String, Object> tempMap = null;
        for (Map<String, Object> item : result) {

            tempMap = new HashMap<>(9);
            tempMap.put("id", item.get("id"));
            tempMap.put("number", item.get("number"));
            tempMap.put("name", item.get("name"));
            // The attendance item type fills the bizTypeNumber slot, and its description from
            // AttBizItemtypeEnum fills bizTypeName.
            tempMap.put("bizTypeNumber", item.get("attitemtype"));
            tempMap.put("bizTypeName", AttBizItemtypeEnum.getDesc((String) item.get("attitemtype")));
            tempMap.put("datatype", item.get("datatype"));
            tempMap.put("uniquecode", item.get("uniquecode"));
            tempMap.put("classification", item.get("classification"));

            bsItemMap.put((String) item.get("name"), tempMap);
            uniqueCodeRelMap.put((String) item.get("uniquecode"), (String) item.get("name"));
        }
        return bsItemMap;
    }

    /**
     * 从业务项分录中获取业务项属性
     */
    private static List<Map<String, Object>> getBsItemPropFromEntry(List<Map<String, Object>> entryList, String itemName, String itemUniqueCode, Map<String, String> uniqueCodeRelMap) {
        // A null or empty entry list gives an empty list, so items without properties contribute
        // nothing.
        List<Map<String, Object>> propList = new ArrayList<>(10);
        if (entryList == null || entryList.isEmpty()) {
            return propList;
        }

        Map<String, Object> tempMap = null;
        for (Map<String, Object> entry : entryList) {

            tempMap = new HashMap<>(8);
            // Each property keeps its owning item's name and unique code; the key
            // "bizItemUiqueCode" must be read with this exact spelling.
            tempMap.put("bizItemName", itemName);
            tempMap.put("name", entry.get("name"));
            tempMap.put("number", entry.get("number"));
            tempMap.put("datatype", entry.get("datatype"));
            tempMap.put("bizItemUiqueCode", itemUniqueCode);
            // The property's own code comes from propuniquecode and is registered with the
            // property name alone, matching the ".[name]" form used by replaceItemName.
            tempMap.put("uniquecode", entry.get("propuniquecode"));

            propList.add(tempMap);

            uniqueCodeRelMap.put((String) entry.get("propuniquecode"), (String) entry.get("name"));
        }
        return propList;
    }

    /**
     * 取数项目
     */
    private static Map<String, Map<String, Object>> getFTItemList(long countryId, Map<String, String> uniqueCodeRelMap) {
        // Fetch items are filtered by country only, not by org; a null or empty result gives an
        // empty map.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        List<Map<String, Object>> result = SalaryItemQueryService.queryFetchItemList(countryId);

        if (result == null || result.isEmpty()) {
            return bsItemMap;
        }

        Map<String, Object> tempMap = null;
        for (Map<String, Object> item : result) {
            tempMap = new HashMap<>(8);
            tempMap.put("id", item.get("id"));
            tempMap.put("number", item.get("number"));
            tempMap.put("name", item.get("name"));
            // The fetch item group number and name are carried so the editor can group fetch
            // items.
            tempMap.put("ftItemGroupNumber", item.get("ftItemGroupNumber"));
            tempMap.put("ftItemGroupName", item.get("ftItemGroupName"));
            tempMap.put("datatype", item.get("datatype"));
            tempMap.put("uniquecode", item.get("uniquecode"));

            bsItemMap.put((String) item.get("name"), tempMap);
            uniqueCodeRelMap.put((String) item.get("uniquecode"), (String) item.get("name"));
        }

        return bsItemMap;
    }

    /**
     * 支持项目
     */
    private static Map<String, Map<String, Object>> getSPItemList(long orgId, boolean isProrationFormula, long countryId, Map<String, String> uniqueCodeRelMap) {
        // Like salary items and accumulators, support items are excluded for usetype "1" or "2".
        Map<String, Map<String, Object>> spItemMap = new LinkedHashMap<>(16);
        // 此类公式不可以引入
        if (isProrationFormula) {
            return spItemMap;
        }

        // Filtered by org and country; each entry copies five fields, and items sharing a name
        // collapse into the last one.
        List<Map<String, Object>> result = SalaryItemQueryService.querySupportItemList(orgId, countryId);

        Map<String, Object> tempMap = null;
        for (Map<String, Object> item : result) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", item.get("id"));
            tempMap.put("number", item.get("number"));
            tempMap.put("name", item.get("name"));
            tempMap.put("datatype", item.get("datatype"));
            tempMap.put("uniquecode", item.get("uniquecode"));

            spItemMap.put((String) item.get("name"), tempMap);
            uniqueCodeRelMap.put((String) item.get("uniquecode"), (String) item.get("name"));
        }

        return spItemMap;
    }

    /**
     * 数据等级
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<String, Map<String, Object>> getDMItemList(long orgId, QFilter countryQFilter, Map<String, String> uniqueCodeRelMap, Map<String, Map<String, String>> dmResultRelMap) {
        // Runs two queries on the data grade entity with the same filter, one row per grade and
        // condition entry, then one row per grade and result entry, and merges them per grade id.
        // It then emits one catalogue entry per grade result.
        Map<String, Map<String, Object>> dmItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
        String queryField = "id,number,name,uniquecode,description,conditionentryidentify.conditionitemname,conditionentryidentify.conditionid,conditionentryidentify.conditionvaltype.number,conditionentryidentify.conditionvaltype.name,conditionentryidentify.conditionaccuracy,conditionentryidentify.conditionlength,conditionentryidentify.conditioncurrency.name";
        QFilter filter = getQFilter(orgId, countryQFilter);
        // Ordering by grade index, then entry sequence, keeps each grade's condition and result
        // lists in entry order.
        String orderBy = "index asc,conditionentryidentify.seq asc";

        DynamicObjectCollection conditionInfo = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);

        // Keyed by grade id; each value is a Map<String, Object> holding header fields plus
        // conditionList and, after the second pass, resultList.
        Map<Long, Object> dmMap = new HashMap<>(16);
        dealConditionData(conditionInfo, dmMap);
        //  获取结果值维度
        queryField = "id,number,name,uniquecode,description,resultentryidentify.resultitemname,resultentryidentify.resultid,resultentryidentify.resultvaltype.number,resultentryidentify.resultvaltype.name,resultentryidentify.resultaccuracy,resultentryidentify.resultlength,resultentryidentify.resultcurrency.name,resultentryidentify.resultdefaultval";
        orderBy = "index asc,resultentryidentify.seq asc";

        DynamicObjectCollection resultInfo = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, orderBy);
        Map<String, Object> tempMap;
        for (DynamicObject obj : resultInfo) {
            Long id = obj.getLong("id");
            // A grade that has results but no condition rows gets a fresh map here, so its
            // conditionList stays absent and later entries carry null for it.
            tempMap = (Map<String, Object>) dmMap.getOrDefault(id, new HashMap<>(16));
            // The list is stored back into tempMap on every row, so a freshly created list is kept
            // after the first result row.
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) tempMap.getOrDefault("resultList", new ArrayList<>(10));
            Map<String, Object> resultMap = new HashMap<>(16);
            resultMap.put("resultId", obj.getLong("resultentryidentify.resultid"));
            resultMap.put("resultName", obj.getString("resultentryidentify.resultitemname"));
            resultMap.put("resultValType", obj.getString("resultentryidentify.resultvaltype.number"));
            resultMap.put("resultValTypeName", obj.getString("resultentryidentify.resultvaltype.name"));
            resultMap.put("resultAccuracy", obj.getString("resultentryidentify.resultaccuracy"));
            resultMap.put("resultLength", obj.getString("resultentryidentify.resultlength"));
            resultMap.put("resultCurrency", obj.getString("resultentryidentify.resultcurrency.name"));
            resultMap.put("resultDefaultVal", obj.getString("resultentryidentify.resultdefaultval"));
            resultList.add(resultMap);

            // The header fields are rewritten on every row of the same grade, with the same values
            // each time.
            tempMap.put("id", obj.getLong("id"));
            tempMap.put("number", obj.getString("number"));
            tempMap.put("name", obj.getString("name"));
            tempMap.put("uniquecode", obj.getString("uniquecode"));
            tempMap.put("description", obj.getString("description"));
            tempMap.put("resultList", resultList);

            dmMap.put(id, tempMap);
        }

        Map<String, String> resultRelMap;
        // dmMap is a HashMap, so data grade entries reach the LinkedHashMap in hash order, not in
        // grade index order.
        for (Entry<Long, Object> entry : dmMap.entrySet()) {
            Map<String, Object> valueMap = (Map<String, Object>) entry.getValue();
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) valueMap.get("resultList");

            // One entry per result: grade number "DG01" and result id 1001 give id "DG01_1001";
            // grade name "Level" and result "Rate" give key "Level_Rate". The conditionList and
            // resultList objects are shared by all results of a grade.
            for (Map<String, Object> resultMap : resultList) {
                String resultName = (String) resultMap.get("resultName");
                Long resultId = (Long) resultMap.get("resultId");
                Map<String, Object> map = new HashMap<>(16);
                map.put("conditionList", valueMap.get("conditionList"));
                map.put("resultList", resultList);
                String uniquecode = (String) valueMap.get("uniquecode");
                map.put("uniquecode", uniquecode);
                map.put("name", resultName);
                String gradeName = (String) valueMap.get("name");
                map.put("gradeName", gradeName);
                String gradeNamber = (String) valueMap.get("number");
                map.put("gradeNumber", gradeNamber);
                map.put("gradeId", valueMap.get("id"));
                map.put("id", gradeNamber + "_" + resultId);
                map.put("description", valueMap.get("description"));
                map.put("resultValType", resultMap.get("resultValType"));
                map.put("resultId", String.valueOf(resultId));
                // The grade's unique code maps to the grade name rather than the result name,
                // because expressions reference the grade as BR[code] and its results separately.
                uniqueCodeRelMap.put(uniquecode, gradeName);
                dmItemMap.put(gradeName + "_" + resultName, map);

                // Builds grade unique code to (result id as text to result name), which
                // replaceItemNameForDataGrade uses to rename result ids.
                resultRelMap = dmResultRelMap.get(uniquecode);
                if (resultRelMap == null) {
                    resultRelMap = new HashMap<>(16);
                    dmResultRelMap.put(uniquecode, resultRelMap);
                }
                resultRelMap.put(String.valueOf(resultId), resultName);
            }
        }

        return dmItemMap;
    }

    private static void dealConditionData(DynamicObjectCollection conditionInfo, Map<Long, Object> dmMap) {
        // Groups condition rows by grade id: the first row of a grade creates the header map with
        // a one-element list, and later rows append to it, keeping query order.
        Map<String, Object> conditionMap;
        Map<String, Object> tempMap;
        List<Map<String, Object>> conditionList;
        for (DynamicObject obj : conditionInfo) {
            Long id = obj.getLong("id");
            Object idObj = dmMap.get(id);
            if (idObj != null) {
                tempMap = (Map<String, Object>) idObj;
                Object conditionListObj = tempMap.get("conditionList");
                if (conditionListObj != null) {
                    conditionList = (List<Map<String, Object>>) conditionListObj;
                    conditionMap = new HashMap<>(16);
                    conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                    conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                    conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                    conditionMap.put("conditionValTypeName", obj.getString("conditionentryidentify.conditionvaltype.name"));
                    conditionMap.put("conditionAccuracy", obj.getString("conditionentryidentify.conditionaccuracy"));
                    conditionMap.put("conditionLength", obj.getString("conditionentryidentify.conditionlength"));
                    conditionMap.put("conditionCurrency", obj.getString("conditionentryidentify.conditioncurrency.name"));
                    conditionList.add(conditionMap);
                } else {
                    conditionList = new ArrayList<>(10);
                    conditionMap = new HashMap<>(16);
                    conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                    conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                    conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                    conditionMap.put("conditionValTypeName", obj.getString("conditionentryidentify.conditionvaltype.name"));
                    conditionMap.put("conditionAccuracy", obj.getString("conditionentryidentify.conditionaccuracy"));
                    conditionMap.put("conditionLength", obj.getString("conditionentryidentify.conditionlength"));
                    conditionMap.put("conditionCurrency", obj.getString("conditionentryidentify.conditioncurrency.name"));
                    conditionList.add(conditionMap);
                    tempMap.put("conditionList", conditionList);
                }
            } else {
                tempMap = new HashMap<>(16);
                tempMap.put("id", obj.getLong("id"));
                tempMap.put("number", obj.getString("number"));
                tempMap.put("name", obj.getString("name"));
                tempMap.put("uniquecode", obj.getString("uniquecode"));
                tempMap.put("description", obj.getString("description"));
                conditionList = new ArrayList<>(10);
                conditionMap = new HashMap<>(10);
                conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                conditionMap.put("conditionValTypeName", obj.getString("conditionentryidentify.conditionvaltype.name"));
                conditionMap.put("conditionAccuracy", obj.getString("conditionentryidentify.conditionaccuracy"));
                conditionMap.put("conditionLength", obj.getString("conditionentryidentify.conditionlength"));
                conditionMap.put("conditionCurrency", obj.getString("conditionentryidentify.conditioncurrency.name"));
                conditionList.add(conditionMap);
                tempMap.put("conditionList", conditionList);
                dmMap.put(id, tempMap);
            }
        }
    }

    /**
     * 获取数据等级QFilter
     *
     * @param orgId            组织Id
     * @param countryQFilter 国家地区
     * @return 数据等级QFilter
     */
    private static QFilter getQFilter(long orgId, QFilter countryQFilter) {
        // Only grades with status "C" and enable "1" are kept, narrowed further by the area filter
        // when one was built.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        // An org id of 0 or less adds no org restriction; a null base-data filter from the
        // permission helper is also skipped.
        if (orgId > 0L) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_datagrade", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        // 数据等级取有效期内数据(当前可用)
        BaseDataHisHelper.addHisCurrFilter(filter);
        // Both data grade queries share this one filter object.
        return filter;
    }

    /**
     * 根据nodeId拿到相对应的func
     *
     * @param nodeId     funcID
     * @param view       IFormView对象
     * @param formulaObj formula对象
     * @return nodeId对应的func
     */
    public static Map<String, Object> findFuncById(String nodeId, IFormView view, DynamicObject formulaObj) {
        // A null nodeId or view gives null rather than an empty map.
        if (nodeId == null || view == null) {
            return null;
        }
        List<Map<String, Object>> result = getFuncData(view, "funcKey", formulaObj);
        // Matches the function's uniquecode, converted with String.valueOf, against nodeId; only
        // the first match is returned.
        List<Map<String, Object>> filterFuncs = result.stream().filter(func -> nodeId.equals(String.valueOf(func.get("uniquecode")))).collect(Collectors.toList());

        if (filterFuncs != null && filterFuncs.size() > 0) {
            return filterFuncs.get(0);
        }
        return null;
    }

    /**
     * 根据parentNodeId,id 拿到相应的数据等级
     *
     * @param id           数据等级结果ID
     * @param parentNodeId 父节点ID
     * @param view         IFormView对象
     * @param formulaObj   formula对象
     * @return parentNodeId，id对应的数据等级
     */
    public static Map<String, Object> findDataGradeById(String id, String parentNodeId, IFormView view, DynamicObject formulaObj) {
        // The id has the form gradeNumber_resultId built in getDMItemList, and a null id or view
        // gives null.
        if (id == null || view == null) {
            return null;
        }
        List<Map<String, Object>> result = getFuncData(view, "dmkey", formulaObj);

        // Several grades can yield the same id, so the match whose gradeNumber equals parentNodeId
        // is preferred, and otherwise the first match in list order is returned.
        List<Map<String, Object>> filterDm = result.stream().filter(func -> id.equals(String.valueOf(func.get("id")))).collect(Collectors.toList());
        if (filterDm != null && filterDm.size() > 0) {
            for (Map<String, Object> filter : filterDm) {
                String gradeNumber = (String) filter.get("gradeNumber");
                if (SWCStringUtils.equals(parentNodeId, gradeNumber)) {
                    return filter;
                }
            }
            return filterDm.get(0);
        }

        return null;
    }

    /**
     * 获取一级菜单数据
     */
    public static Set<String> getItemOrFuncList(String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Returns the category map's live key set, not a copy, so removing from it changes the
        // cached catalogue; a missing or empty category gives a new empty set.
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        if (result == null || result.size() == 0) {
            return new HashSet<>();
        }

        return result.keySet();
    }

    /**
     * 获取数据等级
     */
    public static Set<String> getDMList(String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Entries are per result, so the grade names are collected into a set to list each grade
        // once.
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        if (result == null || result.size() == 0) {
            return new HashSet<>();
        }

        Set<String> dmSet = new HashSet<>(16);
        for (Entry<String, Map<String, Object>> entry : result.entrySet()) {
            Map<String, Object> value = entry.getValue();
            dmSet.add((String) value.get("gradeName"));
        }
        return dmSet;
    }

    /**
     * 搜索数据
     *
     * @param name       关键字
     * @param itemName   类目值
     * @param dataMap    数据源
     * @return 搜索到的数据
     */
    public static List<Map<String, Object>> findItemByName(String name, String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // itemName must name a category present in dataMap, because its map is iterated without a
        // null check.
        List<Map<String, Object>> filterItemsList = new ArrayList<>();

        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        for (Entry<String, Map<String, Object>> entry : result.entrySet()) {
            // Case-sensitive substring match on the map key; an empty name matches every entry,
            // and data grade keys "gradeName_resultName" match on either part.
            if (entry.getKey().contains(name)) {
                filterItemsList.add(entry.getValue());
            }
        }

        return filterItemsList;
    }

    public static Map<String, Object> getEditorKey(IFormView view, Map<String, Map<String, Map<String, Object>>> dataMap, DynamicObject formulaObj) {
        // A null or empty dataMap falls back to the page-cached catalogue, so the view must be
        // non-null in that case.
        if (dataMap == null || dataMap.size() == 0) {
            dataMap = getAllItemAndFuncData(view, formulaObj);
        }
        Map<String, Object> json = new HashMap<>(16);

        // The keyword set is a HashSet, so the order of conditionKey values is not fixed; preKey
        // and itemKey keep insertion order.
        Set<String> keyList = new HashSet<>(16);
        List<String> preKeyList = new ArrayList<>();
        List<String> itemKeyList = new ArrayList<>(10);

        //基本属性成分
        keyList.add(FormulaKeyEnum.IF.getCode());
        keyList.add(FormulaKeyEnum.ELSEIF.getCode());
        keyList.add(FormulaKeyEnum.ELSE.getCode());
        keyList.add(FormulaKeyEnum.THEN.getCode());
        keyList.add(FormulaKeyEnum.LIKE.getCode());
        keyList.add(FormulaKeyEnum.RESULT.getCode());
        keyList.add(FormulaKeyEnum.AND.getCode());
        keyList.add(FormulaKeyEnum.OR.getCode());
        keyList.add(FormulaKeyEnum.ENDIF.getCode());

        keyList.add(FormulaKeyEnum.NUM.getCode());
        keyList.add(FormulaKeyEnum.DATE.getCode());
        keyList.add(FormulaKeyEnum.TEXT.getCode());

        // 退出
        keyList.add(FormulaKeyEnum.EXIT.getCode());
        keyList.add(FormulaKeyEnum.NULL.getCode());

        json.put("conditionKey", keyList);

        // preKey
        preKeyList.add("SL");
        preKeyList.add("SP");
        preKeyList.add("FC");
        preKeyList.add("BS");
        preKeyList.add("BR");
        preKeyList.add("FT");
        preKeyList.add("AC");
        preKeyList.add("SD");
        preKeyList.add(OperatorEnum.FULLSTOP.getAlias());

        json.put("preKey", preKeyList);


        // Attendance items share the BS prefix with business items; data grades appear once per
        // grade name under BR; business item and adjustment properties use the full-stop alias as
        // their prefix.
        collectItemKey(itemKeyList, getItemOrFuncList("salaryitemkey", dataMap), "SL");
        collectItemKey(itemKeyList, getItemOrFuncList("spitemkey", dataMap), "SP");
        collectItemKey(itemKeyList, getItemOrFuncList("funcKey", dataMap), "FC");
        collectItemKey(itemKeyList, getItemOrFuncList("bsitemkey", dataMap), "BS");
        collectItemKey(itemKeyList, getItemOrFuncList("bsattitemkey", dataMap), "BS");
        collectItemKey(itemKeyList, getDMList("dmkey", dataMap), "BR");
        collectItemKey(itemKeyList, getItemOrFuncList("ftitemkey", dataMap), "FT");
        collectItemKey(itemKeyList, getItemOrFuncList("ackey", dataMap), "AC");
        // Property names come without their item, so properties with the same name under different
        // items produce one key.
        collectItemKey(itemKeyList, getBsPropNameSet(dataMap.get("bspropitemkey")), OperatorEnum.FULLSTOP.getAlias());
        collectItemKey(itemKeyList, getItemOrFuncList("sditemkey", dataMap), "SD");
        collectItemKey(itemKeyList, getItemOrFuncList("sdpropertyitemkey", dataMap), OperatorEnum.FULLSTOP.getAlias());
        json.put("itemKey", itemKeyList);
        return json;
    }

    private static Set<String> getBsPropNameSet(Map<String, Map<String, Object>> bspItemMap) {

        // A null or empty property category gives an empty set, which collectItemKey then skips.
        if (bspItemMap == null || bspItemMap.size() == 0) {
            return new HashSet<>(0);
        }

        return bspItemMap.values().stream().map(obj -> (String) obj.get("name")).collect(Collectors.toSet());
    }

    private static void collectItemKey(List<String> itemKeyList, Set<String> keySet, String preKey) {

        // A null or empty key set adds nothing to itemKeyList.
        if (keySet == null || keySet.isEmpty()) {
            return;
        }

        for (String key : keySet) {

            // Wraps each key in the prefix and brackets, e.g. "SL" and "Base Pay" give "SL[Base
            // Pay]".
            StringBuilder sb = new StringBuilder();
            sb.append(preKey);
            sb.append('[');
            sb.append(key);
            sb.append(']');

            itemKeyList.add(sb.toString());
        }
    }

    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> dataMap) {
        // A null or empty map gives a new empty list.
        if (dataMap == null || dataMap.size() == 0) {
            return new ArrayList<>();
        }

        // The list holds the same entry maps as the catalogue, so editing an entry from the list
        // edits the cached data.
        List<Map<String, Object>> result = new ArrayList<>(dataMap.size());
        for (Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            result.add(entry.getValue());
        }

        return result;
    }

    /**
     * 通过自定义或系统调用接口编码从而引用相应的取数配置
     *
     * @param uniqueCode 编码
     * @return 取数配置字段
     */
    public static DynamicObjectCollection getFetchConfigEntryByUniqueCode(String uniqueCode) {
        // Follows the chain of enabled fetch item, its enabled config item, then a custom fetch
        // config for configtype "2" or a standard one for "0". Returns that config's field entries
        // narrowed to the one the config item points at; a missing step or any other configtype
        // gives null.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        QFilter filter = new QFilter("uniquecode", "=", uniqueCode);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject result = helper.queryOne("id", new QFilter[]{filter});
        if (ObjectUtils.isEmpty(result)) {
            return null;
        }
        SWCDataServiceHelper fetchConfigItemHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter fetchConfigItemFilter = new QFilter("fetchitem", "=", result.getLong("id"));
        fetchConfigItemFilter.and(new QFilter("enable", "=", "1"));

        String fetchConfigItemField = "fetchconfig,fetchfieldentry,custfetchconfig,configtype";
        DynamicObject fetchConfigItemResult = fetchConfigItemHelper.queryOne(fetchConfigItemField, new QFilter[]{fetchConfigItemFilter});

        if (ObjectUtils.isEmpty(fetchConfigItemResult)) {
            return null;
        }

        // The config item's field entry reference is read as a long id and used to keep only that
        // entry.
        long fetchFieldEntryId = fetchConfigItemResult.getLong("fetchfieldentry");
        String configType = fetchConfigItemResult.getString("configtype");
        if (SWCStringUtils.equals("2", configType)) {
            long custFetchConfigId = fetchConfigItemResult.getLong("custfetchconfig.id");
            // The custom config exposes the entry's outputparam where the standard config exposes
            // field; the other selected entry fields are the same.
            String fetchConfigField = "fetchfieldentry.id ,fetchfieldentry.srctype, fetchfieldentry.srcenum,fetchfieldentry.srcfield,fetchfieldentry.srcentity, fetchfieldentry.outputparam";
            return selectFetchEntity(custFetchConfigId, fetchFieldEntryId, fetchConfigField, "hsbs_custfetchconfig");
        } else if (SWCStringUtils.equals("0", configType)) {
            long fetchConfigId = fetchConfigItemResult.getLong("fetchconfig.id");
            String fetchConfigField = "fetchfieldentry.id ,fetchfieldentry.srctype, fetchfieldentry.srcenum,fetchfieldentry.srcfield,fetchfieldentry.srcentity, fetchfieldentry.field";
            return selectFetchEntity(fetchConfigId, fetchFieldEntryId, fetchConfigField, "hsbs_fetchconfig");
        }
        return null;
    }

    private static DynamicObjectCollection selectFetchEntity(long id, long fetchFieldEntryId, String fetchConfigField, String entity) {
        // The config must still be enabled; a missing or disabled config gives null.
        QFilter fetchConfigFilter = new QFilter("id", "=", id);
        fetchConfigFilter.and(new QFilter("enable", "=", "1"));
        SWCDataServiceHelper fetchConfigHelper = new SWCDataServiceHelper(entity);
        DynamicObject fetchConfigResult = fetchConfigHelper.queryOne(fetchConfigField, new QFilter[]{fetchConfigFilter});
        if (ObjectUtils.isEmpty(fetchConfigResult)) {
            return null;
        }

        DynamicObjectCollection fetchfieldentry = fetchConfigResult.getDynamicObjectCollection("fetchfieldentry");
        // Removes every entry whose id differs, using the iterator so removal during iteration
        // does not throw ConcurrentModificationException; the collection returned holds one entry,
        // or none if the id is absent.
        Iterator<DynamicObject> iterator = fetchfieldentry.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            if (dynamicObject.getLong("id") != fetchFieldEntryId) {
                iterator.remove();
            }
        }

        return fetchfieldentry;
    }

    public String getCurrentLangFormulaExp(DynamicObject formulaData,
        Map<String, String> uniqueCodeRelMap,
        Map<String, Map<String, String>> dmResultRelMap) {

        // Each dependency column is a comma-separated list of unique codes. Each step replaces
        // prefix[code] with prefix[name] for its category, e.g. "SL[abc]+FC[def]" with abc mapped
        // to "Base" becomes "SL[Base]+FC[def]" after the salary item step.
        String uniqueCodeExp = formulaData.getString("uniquecodeexp");

        // 替换所依赖工资项
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonsitem"), uniqueCodeRelMap, "hsbs_salaryitem", "SL");

        // 替换所依赖业务项
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonbsitem"), uniqueCodeRelMap, "hsbs_bizitem", "BS");

        // 替换所依赖公共函数
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonfunc"), uniqueCodeRelMap, "hsbs_funcdefine", "FC");

        // 替换所依赖支持项目
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonspitem"), uniqueCodeRelMap, "hsbs_supportitem", "SP");

        // 替换所依赖账户
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonacc"), uniqueCodeRelMap, "hsas_accumulator", "AC");

        // 替换所依赖取数项目
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonftitem"), uniqueCodeRelMap, "hsbs_fetchitem", "FT");

        // 替换所依赖业务项属性
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("bsitemprop"), uniqueCodeRelMap, "hsbs_bizitemprop", "BS");

        // 替换所依赖标准项目
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonsditem"), uniqueCodeRelMap, "hsbs_standarditem", "SD");

        // 替换所依赖档案属性
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonadjproperty"), uniqueCodeRelMap, "hsbs_adjproperty", "SD");

        // 替换所依赖数据等级
        uniqueCodeExp = replaceItemNameForDataGrade(uniqueCodeExp, formulaData.getString("dependondatagrade"),
            uniqueCodeRelMap, dmResultRelMap);

        return uniqueCodeExp;
    }

    private String replaceItemNameForDataGrade(String uniqueCodeExp, String itemCodeStr,
        Map<String, String> uniqueCodeRelMap,
        Map<String, Map<String, String>> dmResultRelMap) {

        // A null or empty list of grade codes leaves the expression unchanged.
        if (SWCStringUtils.isEmpty(itemCodeStr)) {
            return uniqueCodeExp;
        }

        String[] itemCodeArr = itemCodeStr.split(",");
        Map<String, String> itemCodeRelMap = new HashMap<>(itemCodeArr.length);
        // 需要从数据库中查询名字的编码
        Set<String> uniqueCodeSet = new HashSet<>(itemCodeArr.length);

        Map<String, Map<String, String>> resultRelMap = new HashMap<>(itemCodeArr.length);
        // Codes known from the catalogue take their result names from dmResultRelMap; unknown
        // codes are collected for one database query.
        for (String itemCode : itemCodeArr) {
            if (uniqueCodeRelMap.containsKey(itemCode)) {
                itemCodeRelMap.put(itemCode, uniqueCodeRelMap.get(itemCode));

                // A grade without results maps to null here, and the renaming loop skips it.
                resultRelMap.put(itemCode, dmResultRelMap.get(itemCode));
            } else {
                uniqueCodeSet.add(itemCode);
            }
        }

        Map<String, String> tempMap = null;
        // 存在需要查询名称的编码
        if (uniqueCodeSet.size() > 0) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
            // Only grade versions within the current history period are queried; each row carries
            // one result, so names and result pairs accumulate row by row.
            QFilter filter = new QFilter("uniqueCode", "in", uniqueCodeSet);
            filter.and(BaseDataHisHelper.getHisCurrFilter());

            String fields = "uniqueCode,name,resultentryidentify.resultitemname,resultentryidentify.resultid";
            DynamicObjectCollection resultList = helper.queryOriginalCollection(fields, new QFilter[]{filter});
            for (DynamicObject result : resultList) {
                itemCodeRelMap.put(result.getString("uniqueCode"), result.getString("name"));

                tempMap = resultRelMap.get(result.getString("uniqueCode"));
                if (tempMap == null) {
                    tempMap = new HashMap<>(16);
                    resultRelMap.put(result.getString("uniqueCode"), tempMap);
                }
                tempMap.put(result.getString("resultentryidentify.resultid"),
                    result.getString("resultentryidentify.resultitemname"));
            }
        }

        // For each grade, BR[code] becomes BR[name], then every occurrence of each result id text
        // becomes the result name. For example, grade code g1 with name "Level" and result 1001
        // named "Rate" turns "BR[g1]" into "BR[Level]" and "1001" into "Rate".
        for (Entry<String, String> entry : itemCodeRelMap.entrySet()) {
            uniqueCodeExp = uniqueCodeExp.replace("BR" + "[" + entry.getKey() + "]",
                "BR" + "[" + entry.getValue() + "]");

            tempMap = resultRelMap.get(entry.getKey());
            if (tempMap == null) {
                continue;
            }

            for (Entry<String, String> resultEntry : tempMap.entrySet()) {

                uniqueCodeExp = uniqueCodeExp.replace(resultEntry.getKey(), resultEntry.getValue());
            }
        }

        return uniqueCodeExp;
    }

    private String replaceItemName(String uniqueCodeExp, String itemCodeStr, Map<String, String> uniqueCodeRelMap,
        String entityName, String itemType) {

        // A null map comes only from an empty code list and leaves the expression unchanged.
        Map<String, String> itemCodeRelMap = getUniqueCodeRelMap(itemCodeStr, uniqueCodeRelMap, entityName);
        if (itemCodeRelMap == null) {
            return uniqueCodeExp;
        }

        for (Entry<String, String> entry : itemCodeRelMap.entrySet()) {
            // 业务项属性和档案属性特殊处理
            if ("hsbs_bizitemprop".equals(entityName)
                || "hsbs_adjproperty".equals(entityName)) {

                uniqueCodeExp = uniqueCodeExp.replace(".[" + entry.getKey() + "]",
                    ".[" + entry.getValue() + "]");
            } else {
                // Only occurrences carrying this category's prefix are replaced, so the same code
                // inside another category's brackets stays untouched.
                uniqueCodeExp = uniqueCodeExp.replace(itemType + "[" + entry.getKey() + "]",
                    itemType + "[" + entry.getValue() + "]");
            }
        }

        return uniqueCodeExp;
    }

    private Map<String, String> getUniqueCodeRelMap(String itemCodeStr, Map<String, String> uniqueCodeRelMap,
        String entityName) {

        // Returns null, not an empty map, for a null or empty code list; replaceItemName relies on
        // that to skip the work.
        if (SWCStringUtils.isEmpty(itemCodeStr)) {
            return null;
        }

        String[] itemCodeArr = itemCodeStr.split(",");
        Map<String, String> itemCodeRelMap = new HashMap<>(16);
        // 需要从数据库中查询名字的编码
        Set<String> uniqueCodeSet = new HashSet<>(itemCodeArr.length);

        // 从缓存中拿到已存在的数据，并保留不存在的数据
        for (String itemCode : itemCodeArr) {
            // 档案属性编码带前缀，取 _@_ 之后的唯一码
            if ("hsbs_adjproperty".equals(entityName)) {
                // Adjustment property codes carry a prefix, so "item_@_code" becomes "code" before
                // the lookup.
                itemCode = itemCode.substring(itemCode.indexOf("_@_") + 3);
            }

            if (uniqueCodeRelMap.containsKey(itemCode)) {
                itemCodeRelMap.put(itemCode, uniqueCodeRelMap.get(itemCode));
            } else {
                uniqueCodeSet.add(itemCode);
            }
        }

        // 存在需要查询资源的唯一码
        if (uniqueCodeSet.size() > 0) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
            QFilter filter = null;
            String fields;
            // Business item properties keep their code in propuniquecode; every other entity is
            // queried by uniquecode. Codes found neither in the map nor in the database stay
            // unreplaced in the expression.
            if ("hsbs_bizitemprop".equals(entityName)) {
                filter = new QFilter("propuniquecode", "in", uniqueCodeSet);
                fields = "propuniquecode,name";
            } else {
                filter = new QFilter("uniqueCode", "in", uniqueCodeSet);
                fields = "uniquecode,name";
            }
            DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});
            for (DynamicObject obj : result) {

                if ("hsbs_bizitemprop".equals(entityName)) {
                    itemCodeRelMap.put(obj.getString("propuniquecode"), obj.getString("name"));
                } else {
                    itemCodeRelMap.put(obj.getString("uniquecode"), obj.getString("name"));
                }
            }
        }
        return itemCodeRelMap;
    }

    public Map<Long, String> getCurrentLangFormulaExpForList(Set<Long> formulaIdSet) {

        // Formulas whose ids are not found are absent from the result, as are formulas whose
        // replaced expression is null.
        Map<Long, String> formulaExpMap = new HashMap<>(formulaIdSet.size());

        DynamicObject[] formulaDataArr = getFormulaData(formulaIdSet);

        // These caches live only for this call, so formulas sharing a cache key reuse one
        // catalogue build instead of one build per formula.
        Map<String, Map<String, String>> cacheUniqueCodeRelMap = new HashMap<>(16);
        Map<String, Map<String, Map<String, String>>> cacheDmResultRelMap = new HashMap<>(16);

        for (DynamicObject formulaData : formulaDataArr) {

            // 替换公式编码为名称
            String formulaExp = replaceFormula(cacheUniqueCodeRelMap, cacheDmResultRelMap, formulaData);
            if (formulaExp != null) {
                formulaExpMap.put(formulaData.getLong("id"), formulaExp);
            }
        }
        return formulaExpMap;
    }

    private String replaceFormula(Map<String, Map<String, String>> cacheUniqueCodeRelMap, Map<String, Map<String, Map<String, String>>> cacheDmResultRelMap, DynamicObject formula) {

        try {
            String useType = formula.getString("usetype");
            long countryId = formula.getLong("country.id");
            long orgId = formula.getLong("createorg.id");

            String uniqueCodeKey = null;
            String dmKey = null;
            // Use type "1" or "2" keys the maps by country and org, e.g. "uniqueCode_1001_2002"; any
            // other use type adds the salary item's calculation block, e.g.
            // "uniqueCode_0_1001_2002" for block "0".
            if ("1".equals(useType) || "2".equals(useType)) {
                uniqueCodeKey = String.format(Locale.ROOT, "uniqueCode_%s_%s", countryId, orgId);
                dmKey = String.format(Locale.ROOT, "dm_%s_%s", countryId, orgId);
            } else {
                String calBlock = formula.getString("salaryitem.calblock");
                uniqueCodeKey = String.format(Locale.ROOT, "uniqueCode_%s_%s_%s", calBlock, countryId, orgId);
                dmKey = String.format(Locale.ROOT, "dm_%s_%s_%s", calBlock, countryId, orgId);
            }

            Map<String, String> uniqueCodeRelMap = cacheUniqueCodeRelMap.get(uniqueCodeKey);
            Map<String, Map<String, String>> dmResultRelMap = cacheDmResultRelMap.get(dmKey);
            // If either map is missing, both are rebuilt together so they always come from the
            // same catalogue build; dmResultRelMap is filled in place.
            if (uniqueCodeRelMap == null || dmResultRelMap == null) {
                dmResultRelMap = new HashMap<>(16);
                uniqueCodeRelMap = getAllItemDataForList(formula, dmResultRelMap);

                cacheUniqueCodeRelMap.put(uniqueCodeKey, uniqueCodeRelMap);
                cacheDmResultRelMap.put(dmKey, dmResultRelMap);
            }

            String formulaExp = getCurrentLangFormulaExp(formula, uniqueCodeRelMap, dmResultRelMap);
            return formulaExp;
        } catch (Exception ex) {
            // The exception is logged along with the formula number, then rethrown as KDException
            // with code "replaceFormula_error", so one failing formula aborts the whole list.
            logger.error("replaceFormula error", ex);
            logger.error("formula {} replace error.", formula.getString("number"));
            throw new KDException(ex, new ErrorCode("replaceFormula_error", ex.getMessage()));
        }
    }

    private Map<String, String> getAllItemDataForList(DynamicObject formulaObj,
        Map<String, Map<String, String>> dmResultRelMap) {

        // The full catalogue is built but only the code maps are kept; dataMap is discarded once
        // the method returns.
        Map<String, Map<String, Map<String, Object>>> dataMap = new HashMap<>(16);
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap, dmResultRelMap);

        return uniqueCodeRelMap;
    }

    private DynamicObject[] getFormulaData(Set<Long> formulaIdSet) {

        // Loads exactly the fields that replaceFormula and getCurrentLangFormulaExp read:
        // salaryitem for its calculation block, country and createorg for their ids, plus the
        // expression and every dependency column.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        QFilter filter = new QFilter("id", "in", formulaIdSet);
        String fields = "id,number,boid,salaryitem,name,country,areatype,createorg,"
            + "usetype,uniquecodeexp,dependonsitem,dependonbsitem,dependonfunc,"
            + "dependonspitem,dependonacc,dependonftitem,bsitemprop,"
            + "dependondatagrade,dependonsditem,dependonadjproperty";

        DynamicObject[] formulaDataArr = helper.query(fields, new QFilter[] {filter});
        return formulaDataArr;
    }

}
