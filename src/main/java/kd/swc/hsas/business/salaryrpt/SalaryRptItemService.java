/*
 * Maps salary report item types to their base-data entities, and maps each entity to its select
 * fields, its grouping field and its scale field, using static tables filled once in the static
 * initializer. It queries items of each type by id, or every enabled item of each entity under the
 * caller's org or data-rule permission, sorted in an order chosen per entity. It also turns
 * statistics tag rows into a tree of report display columns. In that tree, buildStatisticstagNodes
 * creates the nodes and the child-to-parent links, assembleNodeData links children into parents,
 * and addSelfNode puts a leaf copy of each tag that is not at the bottom level in front of its own
 * children.
 */
package kd.swc.hsas.business.salaryrpt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.common.entity.RptDisplayFieldEntity;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 工资项service
 */
public class SalaryRptItemService {

    /**
     * Tag level treated as the bottom of the tree. Tags at this level become leaf columns only and
     * get no self copy.
     */
    private static final int LEVEL_FIVE = 5;

    /**
     * Linked maps keep insertion order. Code that walks itemEntityToFieldMap therefore always
     * visits the statistics tag entity first and the support item entity last.
     */
    static Map<String, String> itemTypeToEntityCodeMap = Maps.newLinkedHashMapWithExpectedSize(5);

    /**
     * Entity code to comma-separated select list. Its key set also decides which entities the
     * permission-based queryItemMap reads.
     */
    static Map<String, String> itemEntityToFieldMap = Maps.newLinkedHashMapWithExpectedSize(6);

    /**
     * Only these four entities have a group field. Statistics tags and support items have none, so
     * getItemGroupFieldCode returns null for them.
     */
    static Map<String, String> itemGroupFieldMap = Maps.newLinkedHashMapWithExpectedSize(4);

    /**
     * Business and attendance business items keep their precision in scalelimit, and all the
     * others use dataprecision.scale.
     */
    static Map<String, String> itemScaleFieldMap = Maps.newLinkedHashMapWithExpectedSize(4);

    static{
        // The tag select list includes parent.id, parent.name and taglevel.level, which
        // buildStatisticstagNodes reads to build the tree.
        itemEntityToFieldMap.put("hsbs_statisticstag", "id,number,name,parent.id,parent.number,parent.name,index,longnumber,taglevel.level,dataprecision.scale");
        itemEntityToFieldMap.put("hsbs_salaryitem", "id,number, name,index,enable,statisticstag,statisticstag.number,statisticstag.name,statisticstag.index, datatype.storagetype,datatype.showtype, datalength ,dataprecision.scale, dataround.number");
        itemEntityToFieldMap.put("hsbs_bizitem", "id,number,name,index,enable,datatype.storagetype,datatype.showtype, datalength,scalelimit,bizitemcategory,bizitemcategory.number,bizitemcategory.index,bizitemcategory.name");
        itemEntityToFieldMap.put("hsbs_attbizitem", "id,number,name,index,enable, datatype.storagetype,datatype.showtype, datalength,scalelimit,uniquecode,classification, attitemtype");
        itemEntityToFieldMap.put("hsbs_fetchitem", "id,number,name,index,enable,datatype.storagetype,datatype.showtype,fetchitemgroupid,fetchitemgroupid.number,fetchitemgroupid.index,fetchitemgroupid.name,dataprecision.scale,dataround.id");
        itemEntityToFieldMap.put("hsbs_supportitem", "id,number,name,index,enable,datatype.storagetype,datatype.showtype, datalength,dataprecision.scale, dataround.number");

        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEM.getCode(), "hsbs_salaryitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEMBS.getCode(), "hsbs_bizitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ATTITEMBS.getCode(), "hsbs_attbizitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEMBC.getCode(), "hsbs_fetchitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEMSP.getCode(), "hsbs_supportitem");
        itemTypeToEntityCodeMap.put(SalaryRptItemTypeEnum.ITEMTAG.getCode(), "hsbs_statisticstag");

        itemGroupFieldMap.put("hsbs_salaryitem", "statisticstag");
        itemGroupFieldMap.put("hsbs_bizitem", "bizitemcategory");
        itemGroupFieldMap.put("hsbs_attbizitem", "attitemtype");
        itemGroupFieldMap.put("hsbs_fetchitem", "fetchitemgroupid");

        itemScaleFieldMap.put("hsbs_statisticstag", "dataprecision.scale");
        itemScaleFieldMap.put("hsbs_salaryitem", "dataprecision.scale");
        itemScaleFieldMap.put("hsbs_bizitem", "scalelimit");
        itemScaleFieldMap.put("hsbs_attbizitem", "scalelimit");
        itemScaleFieldMap.put("hsbs_supportitem", "dataprecision.scale");
        itemScaleFieldMap.put("hsbs_fetchitem", "dataprecision.scale");
    }

    public static String getItemGroupFieldCode(String entityCode){
        return itemGroupFieldMap.get(entityCode);
    }

    /**
     * Returns the live static map rather than a copy, so a caller that changes it also changes
     * every later query.
     */
    public static Map<String, String> getItemEntityToFieldMap(){
        return itemEntityToFieldMap;
    }

    public static String getItemScaleFieldCode(String entityCode){
        return itemScaleFieldMap.get(entityCode);
    }

    /**
     * 按薪酬项目类型对应基础资料，批量查询基础项目
     * @param itemIdMap
     * @return
     */
    public static Map<String/* 薪酬项目类型 */, Map<Long/* 薪酬项目ID */, DynamicObject>> queryItemMap(Map<String/* 薪酬项目类型 */, List<Long>/* 薪酬项目ID */ > itemIdMap){
        // A null or empty map returns an empty map, and no query is run.
        if(CollectionUtils.isEmpty(itemIdMap)){
            return new HashMap<>(0);
        }
        Map<String/* 薪酬项目类型 */, Map<Long/* 薪酬项目ID */, DynamicObject>> ItemTypeToItemDynMap = Maps.newHashMapWithExpectedSize(itemIdMap.size());
        for(Map.Entry<String/* 薪酬项目类型 */, List<Long>/* 薪酬项目ID */ > itemTypeEntry : itemIdMap.entrySet()){
            String itemType = itemTypeEntry.getKey();
            List<Long> itemIds = itemTypeEntry.getValue();
            String  entityCode = itemTypeToEntityCodeMap.get(itemType);
            String selectFields = itemEntityToFieldMap.get(entityCode);
            QFilter filter = new QFilter("id", "in", itemIds);
            SWCDataServiceHelper serviceHelper =new  SWCDataServiceHelper(entityCode);
            // One query is run per item type. For example, a type mapped to ids [10, 11] runs id
            // in [10, 11] against that type's entity. Types with no rows get no key in the result,
            // so callers must allow for missing types.
            DynamicObject[] itemArry = serviceHelper.query(selectFields,new QFilter[]{filter});
            if(itemArry == null || itemArry.length == 0){
                continue;
            }
            Map<Long, DynamicObject> itemDynMap = Maps.newHashMapWithExpectedSize(itemArry.length);
            ItemTypeToItemDynMap.put(itemType, itemDynMap);
            Arrays.stream(itemArry).forEach(
                    obj -> {
                        DynamicObject object = itemDynMap.put(obj.getLong("id"), obj);
                    }
            );
        }
        return ItemTypeToItemDynMap;
    }

    /**
     * 查询工资项
     * @param reportPermEntityCode 权限实体编码
     * @return
     */
    public static Map<String/* &薪酬项目实体 */, DynamicObjectCollection> queryItemMap(String reportPermEntityCode, String appId){
        // The result is keyed by entity code and follows itemEntityToFieldMap order, so tags come
        // first.
        Map<String, DynamicObjectCollection> itemMap = Maps.newLinkedHashMapWithExpectedSize(itemEntityToFieldMap.size());

        //获取权限
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(appId, reportPermEntityCode);

        for(Map.Entry<String, String> itemEntry : itemEntityToFieldMap.entrySet()){
            String entityCode = itemEntry.getKey();
            String fieldCodes = itemEntry.getValue();
            QFilter filter = getItemFilter(reportPermEntityCode, entityCode,hasPermOrgResult,appId);
            String groupFieldCode = itemGroupFieldMap.get(entityCode);
            String orderBys;
            // Tags sort by long number, so parents come before children. Attendance business items
            // ignore their group field. Any other entity with a group field sorts by group, then
            // item. For the salary item entity the order is
            // "statisticstag.index,statisticstag.number,index,number".
            if("hsbs_statisticstag".equals(entityCode)){
                orderBys = "longnumber asc, number asc";//长编码，编码
            } else if("hsbs_attbizitem".equals(entityCode)){
                orderBys = "index,number";
            } else if(!StringUtils.isEmpty(groupFieldCode)){
                StringBuilder orderBysBuilder = new StringBuilder();
                orderBys = orderBysBuilder.append(groupFieldCode)
                        .append(".index,")
                        .append(groupFieldCode)
                        .append(".number,index,number")
                        .toString();
            }else {
                orderBys = "index,number";
            }
            SWCDataServiceHelper serviceHelper =new  SWCDataServiceHelper(entityCode);
            DynamicObjectCollection collection = serviceHelper.queryColl(fieldCodes,new QFilter[]{filter},orderBys);
            itemMap.put(entityCode, collection);
        }
        return itemMap;
    }

    private static QFilter getItemFilter(String reportPermEntityCode, String entityCode, HasPermOrgResult hasPermOrgResult,String appId){
        // Only items with status C are read. For the department monthly summary report, every
        // entity except tags is also limited to amount and num storage types.
        QFilter defaultFilter = new QFilter("status", "=", "C");
        //部门月度薪资汇总报表中，除统计标签外只查询金额和数值类型的项目
        if(StringUtils.equals(reportPermEntityCode, "hsas_monthdeptsalsumrptquery") &&
        		!"hsbs_statisticstag".equals(entityCode))
        {
            defaultFilter.and(new QFilter("datatype.storagetype", "in", Lists.newArrayList("amount", "num")));
        }
        QFilter permFilter;
        // Fetch items are limited by data rules rather than by orgs, and items of the LONG data
        // type are left out. Every other entity uses the org permission result.
        switch (entityCode) {
            case "hsbs_fetchitem":
                permFilter = getNoControlItemFilter(entityCode,appId);
                //排除长整型数据类型
                defaultFilter.and(new QFilter("datatype.id", "!=", DataTypeEnum.LONG.getDbId()));
                break;
            default:
                permFilter = getControlItemFilter(entityCode,hasPermOrgResult);
                break;
        }
        // A null permission filter means the user is not limited for that entity.
        if (permFilter != null) {
            defaultFilter.and(permFilter);
        }
        // The two business item entities split rows by classification: rows with "1" are shown
        // only as attendance items, and all other rows only as business items.
        if("hsbs_bizitem".equals(entityCode)){
            defaultFilter.and(new QFilter("classification", "!=", "1"));//非考勤
        }else if("hsbs_attbizitem".equals(entityCode)){
            defaultFilter.and(new QFilter("classification", "=", "1"));//考勤
        }
        return defaultFilter;
    }

    private static QFilter getControlItemFilter(String entityCode, HasPermOrgResult hasPermOrgResult){
        // A user with permission on all orgs gets null, so no org condition is added.
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return null;
        }
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        // The condition 1 = 2 is always false. A user with no permitted orgs therefore gets an
        // empty result instead of an unfiltered one.
        QFilter permFilter = new QFilter("1","=",2); //无组织时返回一个false的过滤条件
        if(hasPermOrgs.size() > 0){
            permFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityCode, hasPermOrgs, true);
        }
        return permFilter;
    }

    private static QFilter getNoControlItemFilter(String entityCode,String appId){
        // 通过数据规则权限作条件控制
        List<QFilter> filters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, entityCode, "47150e89000000ac");
        if (CollectionUtils.isEmpty(filters)) {
            return null;
        }
        // Every later rule is ANDed into the first filter object, so that object itself is changed
        // and returned.
        QFilter filter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            filter.and(filters.get(i));
        }
        return filter;
    }

    /**
     * 构建统计标签字段树
     * @param firstNodeMap
     * @param itemEntry 薪酬项目实体&&薪酬项目集合
     */
    public static void buildStatisticstagNodes(Map<String/* 薪酬项目类型 */, RptDisplayColumnEntity> firstNodeMap,
                                               Map.Entry<String/* 薪酬项目实体 */, DynamicObjectCollection> itemEntry,
                                               int defaultColWidth) {
        String entityCode = itemEntry.getKey();
        DynamicObjectCollection itemDyns = itemEntry.getValue();

        // Gives each column key a prefix of the type code and an underscore. With a prefix of
        // <code>_, a non-bottom tag with id 7 gets the key parent_<code>_7 and its leaf copy gets
        // <code>_7.
        String itemPre = SalaryRptItemTypeEnum.getCodeByEntityCode(entityCode) + "_";

        // 父子关系实体，生成字段树
        // 根节点转化为字段值，生成字段的根节点
        List<RptDisplayColumnEntity> nodeList = new ArrayList<>(itemDyns.size());
        // Top-level tags point to the entity code as their parent key. The root node's field value
        // must therefore equal entityCode, or those tags are never attached to it.
        RptDisplayColumnEntity rootNode = firstNodeMap.get(entityCode);
        if (rootNode != null) {
            nodeList.add(rootNode);
        }

        RptDisplayColumnEntity itemNode = null;
        RptDisplayColumnEntity childrenNode = null;
        Map<String, List<RptDisplayColumnEntity>> dataMap = new HashMap<>(itemDyns.size());
        Map<String, String> nodeRelMap = new HashMap<>(itemDyns.size());
        long parentId = 0L;
        Map<String, RptDisplayColumnEntity> selfNodeMap = new HashMap<>(itemDyns.size());
        String parentValue = null;
          for(DynamicObject obj : itemDyns){
            itemNode = getRptDisplayColumnEntityObj(defaultColWidth, itemPre, obj,false);
            parentId = obj.getLong("parent.id");
            // A parent id of 0 marks a top-level tag. Its parent key is the entity code, so it
            // attaches to the root.
            if (parentId != 0) {
                // The parent key is built with the parent_ prefix because only non-bottom tags get
                // that key. A parent at level five would have no matching node.
                parentValue = "parent_" + itemPre + parentId;
                itemNode.setSecondaryHeader(obj.getString("parent.name"));
            } else {
                parentValue = entityCode;
            }
            // nodeRelMap records the parent key of each child, and dataMap collects the children
            // under each parent key in query order, that is by long number.
            nodeRelMap.put(itemNode.getFieldValue(), parentValue);
            List<RptDisplayColumnEntity> childrenList =
                dataMap.computeIfAbsent(parentValue, single -> {
                    return new ArrayList<>(10);
                });
            childrenList.add(itemNode);

            nodeList.add(itemNode);

            // Every tag that is not at the bottom level gets a second, leaf-keyed node that shares
            // its secondary header. This node is stored under the tag's own key so addSelfNode can
            // insert it later.
            if (LEVEL_FIVE != obj.getInt("taglevel.level")) {
                childrenNode = getRptDisplayColumnEntityObj(defaultColWidth, itemPre, obj,true);
                childrenNode.setSecondaryHeader(itemNode.getSecondaryHeader());
                selfNodeMap.put(itemNode.getFieldValue(), childrenNode);

            }
        }

        // Collectors.toMap throws IllegalStateException on duplicate keys, for example when the
        // same tag row is returned twice.
        Map<String, RptDisplayColumnEntity> nodeMap = nodeList.stream().collect(
            Collectors.toMap(RptDisplayFieldEntity::getFieldValue, Function.identity()));

        // Each node links itself to its parent. Because dataMap holds the same list objects,
        // repeated assignment for sibling nodes does no harm.
        for (RptDisplayColumnEntity node : nodeList) {
            assembleNodeData(node, nodeMap, dataMap, nodeRelMap);
        }


        // Without a root, or when no tag was linked to it, the self copies are never added.
        if (rootNode == null || rootNode.getChildren() == null) {
            return;
        }
        for (RptDisplayColumnEntity node : rootNode.getChildren()) {
            addSelfNode(selfNodeMap, node.getChildren(), node);
        }

    }

    @NotNull
    private static RptDisplayColumnEntity getRptDisplayColumnEntityObj(int defaultColWidth, String itemPre, DynamicObject obj,
                                                                       boolean isChildNode) {
        RptDisplayColumnEntity itemNode = new RptDisplayColumnEntity();
        // Passing isChildNode as true forces the leaf key, which is how the self copy of a
        // non-bottom tag gets the key without the prefix.
        if (!isChildNode&& LEVEL_FIVE != obj.getInt("taglevel.level")){ //如果是非最底层节点

            itemNode.setFieldValue("parent_" + itemPre + obj.getLong("id"));
        }else {
            itemNode.setFieldValue(itemPre + obj.getLong("id"));
        }
        itemNode.setFieldName(obj.getString("name"));
        itemNode.setColumnWidth(defaultColWidth);
        itemNode.setFieldAlias(itemNode.getFieldValue());
        // Every tag column is typed as a number, using the num entry of SalaryRptService's type
        // map.
        itemNode.setFieldType(SalaryRptService.getRlsMap().get("num")); // 类型固定为数值
        return itemNode;
    }

    private static void assembleNodeData(RptDisplayColumnEntity node,
                                         Map<String, RptDisplayColumnEntity> nodeMap,
                                         Map<String, List<RptDisplayColumnEntity>> dataMap, Map<String, String> nodeRelMap) {
        String id = node.getFieldValue();
        String parentId = nodeRelMap.get(id);
        // Nodes with no parent key, which is the root, are skipped. A parent key that has no node,
        // such as a bottom-level parent, leaves the node unattached.
        if (SWCStringUtils.isNotEmpty(parentId)) {
            RptDisplayColumnEntity parentNode = nodeMap.get(parentId);
            if (parentNode == null) {
                return;
            }
            List<RptDisplayColumnEntity> parentChildList =
                dataMap.computeIfAbsent(parentId, single -> {
                    return new ArrayList<>(10);
                });
            parentNode.setChildren(parentChildList);
            List<RptDisplayColumnEntity> childList = dataMap.get(id);
            // A node without children stops here and does not climb further. Its parent is handled
            // when the loop reaches that parent itself.
            if (SWCListUtils.isEmpty(childList)) {
                return;
            }
            node.setChildren(childList);
            // This literal equals the tag entity code, which is the root's key. The climb upward
            // therefore stops once the parent is the root.
            String itemPre = "hsbs_statisticstag";
            if (!SWCStringUtils.equals(itemPre, parentId)) {
                assembleNodeData(parentNode, nodeMap, dataMap, nodeRelMap);
            }
        }
    }
    
    private static void addSelfNode(Map<String, RptDisplayColumnEntity> selfNodeMap,
                                    List<RptDisplayColumnEntity> nodeList, RptDisplayColumnEntity node) {
        // Only non-bottom tags have a self copy. Bottom-level leaves return here.
        RptDisplayColumnEntity selfNode = selfNodeMap.get(node.getFieldValue());
        if (selfNode == null) {
            return;
        }
        // A tag with no linked children gets a list holding only its self copy. For example,
        // parent_<code>_7 gets the single child <code>_7.
        if (nodeList == null) {
            nodeList = new ArrayList<>(10);
            nodeList.add(selfNode);
            node.setChildren(nodeList);
            return;
        }
        // Child lists are walked before the self copy is inserted, so the copy itself is never
        // visited. The list is then changed in place, and because these lists are shared with
        // dataMap, the change is visible there too.
        for (RptDisplayColumnEntity temp : nodeList) {
            addSelfNode(selfNodeMap, temp.getChildren(), temp);
        }
        // Inserting at index 0 places the tag's own column before the columns of its children.
        nodeList.add(0, selfNode);
    }

}
