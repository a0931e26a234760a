/*
 * Builds the trees of formula items and functions from a preloaded lookup map. Each public loader
 * takes one category out of dataMap (salary, pay adjustment, business, fetch, accumulator,
 * support, function or data grade items). It takes the whole category, or only the rows
 * FormulaDataServiceHelper.findItemByName matches, and returns a one-element list holding that
 * category's root TreeNode. Most loaders work in two passes: item nodes are gathered per group key
 * in a HashMap and group nodes in a LinkedHashMap that keeps first-seen order, then each group
 * gets its items and expansion flags. Every child is built with its parent's id as first argument,
 * so the literal ids of parents and children must stay in step.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Description:公式项目&函数TreeNode映射Helper
 *
 */
public class FormulaItemOrFuncTreeHelper {


    /**
     * Builds the salary item tree: root "SL", statistics-tag group nodes, optional parent tags
     * above them, and item leaves. The first loop creates item and tag nodes and records each
     * child-to-parent tag pair. Later steps attach items to tags, nest child tags in their
     * parents, put top-level tags and untagged items under the root, and sort the result by depth.
     * An empty item list returns the root with no children.
     */
    public static List<TreeNode> loadSLItemChildNode(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> childNodes = new ArrayList<>(10);
        List<Map<String, Object>> salaryItemList;
        if (SWCStringUtils.isEmpty(name)) {
            // Both null and "" load every salary item here, while the other loaders fall back to
            // the full list only when name is null.
            salaryItemList = FormulaDataServiceHelper.mapToList(dataMap.get("salaryitemkey"));
        } else {
            salaryItemList = FormulaDataServiceHelper.findItemByName(name, "salaryitemkey", dataMap);
        }
        // The id "SL" is the first argument of untagged items and of every tag node, so it must
        // match those literals below.
        TreeNode itemRoot = new TreeNode("", "SL", ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business", new Object[0]));
        itemRoot.setExpend(isExpend);
        itemRoot.setIsOpened(isExpend);
        childNodes.add(itemRoot);
        if (salaryItemList.size() == 0) {
            return childNodes;
        }
        // 使用LinkedHashMap保持插入顺序，确保同一根节点下的树形菜单保持有序
        Map<String, TreeNode> tagNodeMap = new LinkedHashMap<>(salaryItemList.size());
        // Tag number to the item nodes that sit directly under that tag, in input order.
        Map<String, List<TreeNode>> tagItemNodeMap = new HashMap<>(16);
        // Child tag number to parent tag number. If rows with the same tag name different parents,
        // the later row overwrites the pair, so the last one wins.
        Map<String, String> tagParentMap = new HashMap<>(16);
        // 没有关联统计标签的薪酬项目节点，直接加入根节点
        List<TreeNode> noTagItemNodes = new ArrayList<>(10);
        for (Map<String, Object> map : salaryItemList) {
            String tagNum = (String) map.get("statisticstag_number");
            String tagName = (String) map.get("statisticstag_name");
            String parentTagNum = (String) map.get("statisticstag_parent_number");
            String parentTagName = (String) map.get("statisticstag_parent_name");
            // The item id is its uniquecode, and its first argument is the id of its group node.
            // For tag "T1" that is "T1_@_SL", the same id given to the tag node built below, so
            // the two line up.
            TreeNode itemNode = new TreeNode(
                    // 如果没有分组，薪酬项TreeNode的父节点为SL
                    SWCStringUtils.isEmpty(tagNum) ? "SL" : tagNum + "_@_" + "SL",
                    String.valueOf(map.get("uniquecode")), buildSLItemDisplayText(map));
            if (SWCStringUtils.isEmpty(tagNum)) {
                // 没有关联统计标签的节点直接加入根节点
                noTagItemNodes.add(itemNode);
                continue;
            }
            // The list is created on the first item of a tag and reused for every later item with
            // the same tag number.
            List<TreeNode> treeNodeList = tagItemNodeMap.computeIfAbsent(tagNum,
                k -> new ArrayList<>(10));
            // 如果存在挂在当前标签的薪酬项，则添加到标签下
            treeNodeList.add(itemNode);
            // 存在标签
            if (!tagNodeMap.containsKey(tagNum)) {
                // 当前标签不存在，则需要创建标签分组节点
                TreeNode tagTreeNode = new TreeNode("SL", tagNum + "_@_" + "SL", tagName);
                tagTreeNode.setExpend(isExpend);
                tagTreeNode.setIsOpened(isExpend);
                tagNodeMap.put(tagNum, tagTreeNode);
            }
            // 存在父节点，则需要设置树形关系
            if (SWCStringUtils.isNotEmpty(parentTagNum)) {
                tagParentMap.put(tagNum, parentTagNum);
                // A parent tag that owns no items still gets a node here, so it can appear in the
                // tree holding nothing but child tags.
                if (!tagNodeMap.containsKey(parentTagNum)) {
                    // 如果父标签不存在，需要先创建父标签
                    TreeNode parentTagNode =
                            new TreeNode("SL", parentTagNum + "_@_" + "SL", parentTagName);
                    parentTagNode.setExpend(isExpend);
                    parentTagNode.setIsOpened(isExpend);
                    tagNodeMap.put(parentTagNum, parentTagNode);
                }
            }
        }
        // 遍历tagNodeMap 
        for (Map.Entry<String, TreeNode> entry : tagNodeMap.entrySet()) {
            List<TreeNode> items = tagItemNodeMap.get(entry.getKey());
            if (items != null) {
                // A copy is set, so the child tags added in the next loop go into the node's own
                // list and leave tagItemNodeMap untouched.
                entry.getValue().setChildren(new ArrayList<>(items));
            }
        }
        // Every tag that has a recorded parent. These tags are kept off the root level below and
        // appear only under their parent.
        Set<String> childTagNums = new HashSet<>(tagParentMap.keySet());
        for (Map.Entry<String, String> parentEntry : tagParentMap.entrySet()) {
            String childTagNum = parentEntry.getKey();
            String parentTagNum = parentEntry.getValue();
            TreeNode parentNode = tagNodeMap.get(parentTagNum);
            TreeNode childNode = tagNodeMap.get(childTagNum);
            if (parentNode != null && childNode != null) {
                List<TreeNode> parentChildren = parentNode.getChildren();
                // A parent tag that owns no items still has null children at this point, so a list
                // is made before the child tag is added.
                if (parentChildren == null) {
                    parentChildren = new ArrayList<>(10);
                    parentNode.setChildren(parentChildren);
                }
                // Child tags land after the tag's own items. Their final position is set later by
                // sortByDepthDesc.
                parentChildren.add(childNode);
            }
        }
        // 构建根节点的子节点：包含 tagNodeMap 中的所有顶级标签节点 + noTagItemNodes 中的无标签节点
        List<TreeNode> rootChildren =
                new ArrayList<>(tagNodeMap.size() + noTagItemNodes.size());
       
        // A tag reaches the root only if it was never recorded as a child. Before sorting, tags
        // keep the order in which they were first seen.
        for (Map.Entry<String, TreeNode> entry : tagNodeMap.entrySet()) {
            if (!childTagNums.contains(entry.getKey())) {
                rootChildren.add(entry.getValue());
            }
        }
 
        // Untagged items are appended after the tags. They have depth 0, so the sort keeps them
        // after any tag that has children.
        rootChildren.addAll(noTagItemNodes);
        // 递归对根节点子节点及每层子节点按子树深度降序排列
        sortByDepthDesc(rootChildren);
        itemRoot.setChildren(rootChildren);
        return childNodes;
    }

    /**
     * Builds the pay adjustment tree: root "_@_SD", one node per item, and under each item one
     * node for every property in "sdpropertyitemkey". With no "sditemkey" entry it returns an
     * empty list with no root at all, unlike the other loaders. Only a null name loads every item;
     * an empty string still goes through findItemByName.
     */
    public static List<TreeNode> loadSDTreeNodeList(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> nodeList = new ArrayList<>(10);
        if (!dataMap.containsKey("sditemkey")) {
            return nodeList;
        }
        List<Map<String, Object>> propertyList = FormulaDataServiceHelper
                .mapToList(dataMap.get("sdpropertyitemkey"));
        List<Map<String, Object>> itemList;
        if (name == null) {
            itemList = FormulaDataServiceHelper.mapToList(dataMap.get("sditemkey"));
        } else {
            itemList = FormulaDataServiceHelper.findItemByName(name, "sditemkey", dataMap);
        }
        TreeNode node = new TreeNode("", "_@_SD",
                ResManager.loadKDString("定调薪项目-SD", "FormulaItemOrFuncTreeHelper_15",
                        "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        // With no matching items the root is returned without a children list.
        if (itemList.size() == 0) {
            return nodeList;
        }

        List<TreeNode> sdNodeList = new ArrayList<>(itemList.size());
        node.setChildren(sdNodeList);
        for (Map<String, Object> item : itemList) {
            // The item id is its uniquecode, and "_@_SD" ties it to the root.
            TreeNode sdNode = new TreeNode("_@_SD", String.valueOf(item.get("uniquecode")),
                    (String) item.get("name"));
            sdNodeList.add(sdNode);
            if (CollectionUtils.isEmpty(propertyList)) {
                continue;
            }
            // Each item gets its own new list of property nodes, so the same property appears once
            // under every item.
            List<TreeNode> propertyNodeList = new ArrayList<>(propertyList.size());
            int index = 0;
            for (Map<String, Object> property : propertyList) {
                // The property id joins the item id and the property uniquecode with a dot, e.g.
                // item "S1" and property "P2" give "S1.P2". This keeps the ids distinct across
                // items that share a property.
                TreeNode propertyNode = new TreeNode(sdNode.getId(),
                        sdNode.getId() + "." + String.valueOf(property.get("uniquecode")),
                        (String) property.get("name"));

                propertyNodeList.add(propertyNode);
            }
            // Only an item that has property children is given expansion flags.
            if (CollectionUtils.isNotEmpty(propertyNodeList)) {
                sdNode.setChildren(propertyNodeList);
                sdNode.setIsOpened(isExpend);
                sdNode.setExpend(isExpend);
            }
        }
        return nodeList;
    }

    /**
     * Builds the business item tree under root "_@_ALL". Rows come from "bsitemkey", and also from
     * "bsattitemkey" when isEnableWtcInte returns true. With that setting on, the root gets the
     * sub-roots "_@_BS" and "ATT_@_BS", each added only when its list has rows. With it off, the
     * business groups hang directly under the root. When both lists are empty the root is returned
     * alone.
     */
    public static List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(0);

        List<Map<String, Object>> attResult = new ArrayList<Map<String, Object>>(0);

        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("bsitemkey"));
            // 启用了考勤集成，加载考勤业务项目
            if (isEnableWtcInte()) {
                attResult = FormulaDataServiceHelper.mapToList(dataMap.get("bsattitemkey"));
            }
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "bsitemkey", dataMap);
            // 启用了考勤集成，加载考勤业务项目
            if (isEnableWtcInte()) {
                attResult = FormulaDataServiceHelper.findItemByName(name, "bsattitemkey", dataMap);
            }
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        TreeNode node = new TreeNode("", "_@_ALL",
                ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business",
                        new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        // With the setting off attResult stays an empty list, so only the business rows decide the
        // early return.
        if (result.size() == 0 && attResult.size() == 0) {
            return nodeList;
        }

        List<TreeNode> bsNodeList = null;
        String bizTypNumber = null;

        // 获取业务项目数据
        List<TreeNode> treeNodeList = getTreeNodes(isExpend, result);

        // 启用了考勤集成
        if (isEnableWtcInte()) {
            // 需要新增一个考勤业务项目的节点
            List<TreeNode> childrenList = new ArrayList<>(10);

            TreeNode bizItemNode = new TreeNode("_@_ALL", "_@_BS",
                    ResManager.loadKDString("业务项目", "FormulaItemOrFuncTreeHelper_13", "swc-hsas-business",
                            new Object[0]));
            bizItemNode.setExpend(isExpend);
            bizItemNode.setIsOpened(isExpend);
            // The sub-root is shown only when there are business rows, although its children are
            // still set below.
            if (result != null && result.size() > 0) {
                childrenList.add(bizItemNode);
            }

            TreeNode attItemNode = new TreeNode("_@_ALL", "ATT_@_BS",
                    ResManager.loadKDString("考勤业务项目", "FormulaItemOrFuncTreeHelper_14",
                            "swc-hsas-business", new Object[0]));
            attItemNode.setExpend(isExpend);
            attItemNode.setIsOpened(isExpend);
            // The attendance sub-root is shown only when there are attendance rows.
            if (attResult != null && attResult.size() > 0) {
                childrenList.add(attItemNode);
            }

            node.setChildren(childrenList);
            bizItemNode.setChildren(treeNodeList);

            // 获取考勤业务项目数据
            Map<String, List<TreeNode>> attBsNodeMap = new HashMap<>(result.size());
            Map<String, TreeNode> attBsTypeNodeMap = new LinkedHashMap<>(result.size());
            String attRandomId = "ATT_@_";
            if (!ObjectUtils.isEmpty(attResult)) {
                for (Map<String, Object> bsItem : attResult) {
                    bizTypNumber = (String) bsItem.get("bizTypeNumber");

                    getTreeNodeList(isExpend, attBsNodeMap, attBsTypeNodeMap,
                            bizTypNumber, bsItem, attRandomId);
                }
            }

            TreeNode bsTypeNode1 = null;
            List<TreeNode> attTreeNodeList = new ArrayList<>(attBsTypeNodeMap.size());
            // Each attendance group, in first-seen order, receives its item list and expansion
            // flags before being listed under attItemNode.
            for (Entry<String, TreeNode> entry : attBsTypeNodeMap.entrySet()) {
                bsTypeNode1 = entry.getValue();
                bsNodeList = attBsNodeMap.get(entry.getKey());
                bsTypeNode1.setChildren(bsNodeList);
                bsTypeNode1.setExpend(isExpend);
                bsTypeNode1.setIsOpened(isExpend);
                attTreeNodeList.add(bsTypeNode1);
            }
            attItemNode.setChildren(attTreeNodeList);
        }  else {
            // With the setting off the groups sit directly under "_@_ALL".
            node.setChildren(treeNodeList);
        }
        return nodeList;
    }
    
    /**
     * Builds the business item tree without attendance rows: root "_@_BS", group nodes by
     * bizTypeNumber, and item nodes with property children. A null or empty row list returns the
     * root alone.
     */
    public static List<TreeNode> loadBSTreeNodeListWithoutAttBizItem(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {

        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("bsitemkey"));
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "bsitemkey", dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        TreeNode node = new TreeNode("", "_@_BS",
                ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business",
                        new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }

        Map<String, List<TreeNode>> bsNodeMap = new HashMap<String, List<TreeNode>>(result.size());
        Map<String, TreeNode> bsTypeNodeMap = new LinkedHashMap<String, TreeNode>(result.size());
        List<TreeNode> bsNodeList = null;
        TreeNode bsNode = null;
        String bizTypNumber = null;
        for (Map<String, Object> bsItem : result) {
            bizTypNumber = (String) bsItem.get("bizTypeNumber");
            // A group's list is created on its first row and put back after every add. The
            // repeated put replaces the list with itself.
            bsNodeList = bsNodeMap.get(bizTypNumber);
            if (bsNodeList == null) {
                bsNodeList = new ArrayList<TreeNode>(10);
            }
            // 添加业务项目节点
            bsNode = new TreeNode(
                    bizTypNumber + "_@_" + "BS",
                    String.valueOf(bsItem.get("uniquecode")), (String) bsItem.get("name"));
            // Properties are attached before the item is listed; buildBsItemPropNodeList leaves
            // the item a leaf when it has none.
            buildBsItemPropNodeList(bsNode, bsItem, isExpend);
            bsNodeList.add(bsNode);
            bsNodeMap.put(bizTypNumber, bsNodeList);

            // 添加业务项目分组节点
            if (!bsTypeNodeMap.containsKey(bizTypNumber)) {
                // The group label comes from bizTypeName on the first row of that type.
                bsTypeNodeMap.put(
                        bizTypNumber,
                        new TreeNode("_@_BS", bizTypNumber + "_@_" + "BS",
                                (String) bsItem.get("bizTypeName")));
            }
        }

        TreeNode bsTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<TreeNode>(bsTypeNodeMap.size());
        // Groups follow first-seen order from the LinkedHashMap, and items keep input order within
        // each group.
        for (Entry<String, TreeNode> entry : bsTypeNodeMap.entrySet()) {
            bsTypeNode = entry.getValue();
            bsNodeList = bsNodeMap.get(entry.getKey());
            bsTypeNode.setChildren(bsNodeList);
            bsTypeNode.setExpend(isExpend);
            bsTypeNode.setIsOpened(isExpend);
            treeNodeList.add(bsTypeNode);
        }
        node.setChildren(treeNodeList);
        return nodeList;
    }

    /**
     * 获取业务项目树节点
     */
    private static List<TreeNode> getTreeNodes(boolean isExpend, List<Map<String, Object>> result) {
        // Groups the business rows by bizTypeNumber through getTreeNodeList and returns the group
        // nodes in first-seen order, each holding its items in input order. result must not be
        // null, since its size is read first.
        Map<String, List<TreeNode>> bsNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> bsTypeNodeMap = new LinkedHashMap<>(result.size());
        for (Map<String, Object> bsItem : result) {
            String bizTypNumber = (String) bsItem.get("bizTypeNumber");
            String randomId = "_@_";

            getTreeNodeList(isExpend, bsNodeMap, bsTypeNodeMap,
                    bizTypNumber, bsItem, randomId);
        }

        TreeNode bsTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(bsTypeNodeMap.size());
        for (Entry<String, TreeNode> entry : bsTypeNodeMap.entrySet()) {
            bsTypeNode = entry.getValue();
            List<TreeNode> bsNodeList = bsNodeMap.get(entry.getKey());
            bsTypeNode.setChildren(bsNodeList);
            bsTypeNode.setExpend(isExpend);
            bsTypeNode.setIsOpened(isExpend);
            treeNodeList.add(bsTypeNode);
        }
        return treeNodeList;
    }

    /**
     * 业务项目子属性
     */
    private static void buildBsItemPropNodeList(TreeNode bsNode, Map<String, Object> bsItem,
            boolean isExpend) {
        // Reads the property rows stored under "bizItemPropList". When the key is missing the item
        // stays a leaf.
        List<Map<String, Object>> propList = (List<Map<String, Object>>) bsItem.get("bizItemPropList");
        if (propList == null) {
            return;
        }
        List<TreeNode> propNodeList = new ArrayList<>(propList.size());
        TreeNode propNode = null;
        for (Map<String, Object> tempMap : propList) {
            // Property nodes hang under the item's id. Their ids are cast rather than converted,
            // so a uniquecode that is not a String throws ClassCastException.
            propNode = new TreeNode(bsNode.getId(), (String) tempMap.get("uniquecode"),
                    (String) tempMap.get("name"));
            propNodeList.add(propNode);
        }
        // An empty property list also leaves the item a leaf with no expansion flags.
        if (propNodeList.size() > 0) {
            bsNode.setChildren(propNodeList);
            bsNode.setExpend(isExpend);
            bsNode.setIsOpened(isExpend);
        }
    }


    /**
     * Builds the fetch item tree: root "_@_FT", group nodes by ftItemGroupNumber, and item leaves.
     * A null group number is a valid HashMap key, and string concatenation turns it into the id
     * "null_@_FT".
     */
    public static List<TreeNode> loadFTTreeNodeList(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ftitemkey"));
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "ftitemkey", dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        TreeNode node = new TreeNode("", "_@_FT",
                ResManager.loadKDString("取数项目-FT", "FormulaItemOrFuncTreeHelper_8",
                        "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }

        Map<String, List<TreeNode>> ftNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> ftGroupNodeMap = new LinkedHashMap<>(result.size());
        List<TreeNode> ftNodeList = null;
        String ftItemGroupNumber = null;
        for (Map<String, Object> ftItem : result) {
            // 添加取数项目节点
            ftItemGroupNumber = (String) ftItem.get("ftItemGroupNumber");
            ftNodeList = ftNodeMap.get(ftItemGroupNumber);
            if (ftNodeList == null) {
                ftNodeList = new ArrayList<>(10);
            }
            // The item's first argument equals its group node's id, e.g. group "G1" gives
            // "G1_@_FT".
            ftNodeList.add(new TreeNode(
                    ftItemGroupNumber + "_@_" + "FT",
                    String.valueOf(ftItem.get("uniquecode")), (String) ftItem.get("name")));
            ftNodeMap.put(ftItemGroupNumber, ftNodeList);

            // 添加取数项目分组节点
            if (!ftGroupNodeMap.containsKey(ftItemGroupNumber)) {
                // The group label comes from ftItemGroupName on the first row of that group.
                ftGroupNodeMap.put(
                        ftItemGroupNumber,
                        new TreeNode("_@_FT", ftItemGroupNumber + "_@_" + "FT",
                                (String) ftItem.get("ftItemGroupName")));
            }
        }

        TreeNode ftGroupNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(ftGroupNodeMap.size());
        for (Entry<String, TreeNode> entry : ftGroupNodeMap.entrySet()) {
            ftGroupNode = entry.getValue();
            ftNodeList = ftNodeMap.get(entry.getKey());
            ftGroupNode.setChildren(ftNodeList);
            ftGroupNode.setExpend(isExpend);
            ftGroupNode.setIsOpened(isExpend);
            treeNodeList.add(ftGroupNode);
        }
        node.setChildren(treeNodeList);
        return nodeList;
    }

    /**
     * Builds the accumulator tree: a flat list of leaves under "_@_AC", in the order the rows
     * come.
     */
    public static List<TreeNode> loadACTreeNodeList(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ackey"));
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "ackey", dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        TreeNode node = new TreeNode("", "_@_AC",
                ResManager.loadKDString("累加器-AC", "FormulaItemOrFuncTreeHelper_11",
                        "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }

        List<TreeNode> treeNodeList = new ArrayList<>(result.size());
        for (Map<String, Object> acc : result) {
            treeNodeList.add(new TreeNode("_@_AC", String.valueOf(acc.get("uniquecode")),
                    (String) acc.get("name")));
        }
        node.setChildren(treeNodeList);
        return nodeList;
    }

    /**
     * Builds the support item tree: a flat list of leaves under "_@_SP", in the order the rows
     * come.
     */
    public static List<TreeNode> loadSPTreeNodeList(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("spitemkey"));
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "spitemkey", dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        TreeNode node = new TreeNode("", "_@_SP",
                ResManager.loadKDString("支持项目-SP", "FormulaItemOrFuncTreeHelper_5",
                        "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }

        List<TreeNode> treeNodeList = new ArrayList<>(result.size());
        for (Map<String, Object> spItem : result) {
            treeNodeList.add(new TreeNode("_@_SP", String.valueOf(spItem.get("uniquecode")),
                    (String) spItem.get("name")));
        }
        node.setChildren(treeNodeList);
        return nodeList;
    }

    /**
     * Builds the function tree: root "_@_FC", type nodes by functypeNumber, and function leaves
     * whose first argument is the type id, e.g. type "M" gives "M_@_FC".
     */
    public static List<TreeNode> queryFuncDefineList(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("funcKey"));
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "funcKey", dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        TreeNode node = new TreeNode("", "_@_FC",
                ResManager.loadKDString("函数-FC", "FormulaItemOrFuncTreeHelper_6",
                        "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }

        Map<String, List<TreeNode>> funcNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> funcTypeNodeMap = new LinkedHashMap<>(result.size());
        List<TreeNode> funcList = null;
        String funcTypeNumber = null;
        for (Map<String, Object> funcData : result) {
            funcTypeNumber = (String) funcData.get("functypeNumber");
            funcList = funcNodeMap.get(funcTypeNumber);
            if (funcList == null) {
                funcList = new ArrayList<>(10);
                funcNodeMap.put(funcTypeNumber, funcList);
            }
            funcList.add(
                    new TreeNode(funcTypeNumber + "_@_" + "FC",
                            String.valueOf(funcData.get("uniquecode")),
                            (String) funcData.get("name")));
            // Unlike the other group nodes, this one is built with an empty first argument and is
            // placed under the root only by the setChildren call below.
            if (!funcTypeNodeMap.containsKey(funcTypeNumber)) {
                funcTypeNodeMap.put(
                        funcTypeNumber,
                        new TreeNode("", funcTypeNumber + "_@_" + "FC",
                                (String) funcData.get("functypeName")));
            }
        }

        TreeNode funcTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(funcTypeNodeMap.size());
        for (Entry<String, TreeNode> entry : funcTypeNodeMap.entrySet()) {
            funcTypeNode = entry.getValue();
            funcList = funcNodeMap.get(entry.getKey());
            funcTypeNode.setChildren(funcList);
            funcTypeNode.setExpend(isExpend);
            funcTypeNode.setIsOpened(isExpend);
            treeNodeList.add(funcTypeNode);
        }
        node.setChildren(treeNodeList);
        return nodeList;
    }

    /**
     * Builds the data grade tree: root "_@_BR", grade nodes, and leaves. Grade ids are the bare
     * gradeNumber with no "_@_" suffix, and leaf ids come from "id" rather than "uniquecode".
     */
    public static List<TreeNode> queryDataGradeDefineList(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("dmkey"));
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "dmkey", dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        TreeNode node = new TreeNode("", "_@_BR",
                ResManager.loadKDString("数据分级-BR", "FormulaItemOrFuncTreeHelper_7",
                        "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }

        Map<String, List<TreeNode>> dmNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> dmTypeNodeMap = new LinkedHashMap<>(result.size());
        List<TreeNode> dmList = null;
        String dmTypeNumber = null;
        for (Map<String, Object> dmData : result) {
            dmTypeNumber = (String) dmData.get("gradeNumber");
            dmList = dmNodeMap.get(dmTypeNumber);
            if (dmList == null) {
                dmList = new ArrayList<>(10);
                dmNodeMap.put(dmTypeNumber, dmList);
            }
            // The leaf's first argument is the bare grade number, matching the grade node created
            // just below.
            dmList.add(new TreeNode(dmTypeNumber, String.valueOf(dmData.get("id")),
                    (String) dmData.get("name")));
            if (!dmTypeNodeMap.containsKey(dmTypeNumber)) {
                dmTypeNodeMap.put(
                        dmTypeNumber,
                        new TreeNode("", dmTypeNumber, (String) dmData.get("gradeName")));
            }
        }

        TreeNode dmTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(dmTypeNodeMap.size());
        for (Entry<String, TreeNode> entry : dmTypeNodeMap.entrySet()) {
            dmTypeNode = entry.getValue();
            dmList = dmNodeMap.get(entry.getKey());
            dmTypeNode.setChildren(dmList);
            dmTypeNode.setExpend(isExpend);
            dmTypeNode.setIsOpened(isExpend);
            treeNodeList.add(dmTypeNode);
        }
        node.setChildren(treeNodeList);
        return nodeList;
    }

    /**
     * Opens form formId in the given show type and passes args as the custom parameter "content"
     * for that form to read.
     */
    public static void openFormulaExamplePage(IFormView view, String formId, ShowType type, String args) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(type);
        showParameter.setCustomParam("content", args);
        view.showForm(showParameter);
    }

    /**
     * Returns the formulacontent of one hsbs_formulaexample record with status "C" and enable "1".
     * When nothing is found it returns the localized text saying no example is configured.
     */
    public static String getFormulaExample() {
        String example = "";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_formulaexample");
        String queryField = "id,number,formulacontent";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));

        DynamicObject result = helper.queryOne(queryField, new QFilter[] { filter });
        if (StringUtils.isNotBlank(result)) {
            example = result.getString("formulacontent");
        } else {
            example = ResManager.loadKDString("没有配置公式示例。",
                    "FormulaItemOrFuncTreeHelper_12", "swc-hsas-business", new Object[0]);
        }
        return example;
    }
    
    /**
     * 获取选中项目的树节点列表
     */
    public static List<TreeNode> getCheckTreeNodeList(List<TreeNode> nodeList, Set<String> uniqueCodeSet){

        // A null or empty code set returns a new empty list without walking the tree.
        if(CollectionUtils.isEmpty(uniqueCodeSet)){
            return new ArrayList<>(0);
        }

        // Walks the tree breadth first. nodeList must not be null, because addAll would throw.
        Queue<TreeNode> waitToCheckQueue = new LinkedList<>();
        waitToCheckQueue.addAll(nodeList);
        List<TreeNode> checkNodeList = new ArrayList<>(10);
        while (waitToCheckQueue.size() > 0){
            TreeNode treeNode = waitToCheckQueue.poll();
            List<TreeNode> childeList = treeNode.getChildren();
            // Nodes with children are only expanded and never matched, so a group whose id is in
            // the set is never returned; only leaves are. Results come out in breadth-first order.
            if(CollectionUtils.isNotEmpty(childeList)){
                waitToCheckQueue.addAll(childeList);
            } else {
                // 如果树节点中包含项目的唯一码，则添加进入选中的项目列表中
                if(uniqueCodeSet.contains(treeNode.getId())){
                    checkNodeList.add(treeNode);
                }
            }
        }
        return checkNodeList;
    }
    
    /**
     * 考勤集成是否开启，前提是启用了集成且集成方案为方案一或方案二
     */
    private static boolean isEnableWtcInte() {
        // Reads the "wtcinte" salary parameter; a null map leaves the result false.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        boolean enableWtcInte = Boolean.FALSE;
        if (paramMap != null) {
            Boolean wtcinte = (Boolean) paramMap.get("enableWtcInte");
            // A missing scheme defaults to scheme three, which fails the test below, so only
            // scheme one or two turns the setting on.
            Integer scheme = (Integer) paramMap.getOrDefault("scheme",
                    WtcInteCfgConstants.FIELD_SCHEME_THREE);
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme) || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }
        return enableWtcInte;
    }
    
    /**
     * Adds one business row. It builds the item node under group id bizTypNumber_@_BS with its
     * property children, appends it to that group's list, and creates the group node on first
     * sight. prefixKey + "BS" becomes the group's first argument: "_@_" gives "_@_BS" and "ATT_@_"
     * gives "ATT_@_BS".
     */
    private static void getTreeNodeList(boolean isExpend, Map<String, List<TreeNode>> bsNodeMap,
            Map<String, TreeNode> bsTypeNodeMap, String bizTypNumber, Map<String, Object> bsItem,
            String prefixKey) {
        TreeNode bsNode = new TreeNode(bizTypNumber + "_@_" + "BS", String.valueOf(bsItem.get("uniquecode")),
                (String) bsItem.get("name"));
        // getOrDefault makes a throwaway list when the type already exists. The put below stores
        // the list only for a new type and otherwise puts back the same one.
        List<TreeNode> bsNodeList = bsNodeMap.getOrDefault(bizTypNumber, new ArrayList<>(10));

        // 添加业务项目属性节点
        buildBsItemPropNodeList(bsNode, bsItem, isExpend);

        bsNodeList.add(bsNode);
        bsNodeMap.put(bizTypNumber, bsNodeList);

        // 添加业务项目分组节点
        if (!bsTypeNodeMap.containsKey(bizTypNumber)) {
            // The group label comes from bizTypeName on the first row of that type.
            bsTypeNodeMap.put(bizTypNumber,
                    new TreeNode(prefixKey + "BS", bizTypNumber + "_@_" + "BS",
                            (String) bsItem.get("bizTypeName")));
        }    
    
    }
    
    
    
    
    /**
     * 计算树节点的子树深度
     * @param node 树节点
     * @return 深度（无子节点时为0）
     */
    public static int getTreeDepth(TreeNode node) {
        // Depth counts edges down to the deepest leaf: a leaf is 0, a tag holding items is 1, and
        // a parent tag holding that tag is 2.
        List<TreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            return 0;
        }
        int maxChildDepth = 0;
        for (TreeNode child : children) {
            int childDepth = getTreeDepth(child);
            if (childDepth > maxChildDepth) {
                maxChildDepth = childDepth;
            }
        }
        return maxChildDepth + 1;
    }

    /**
     * 构建薪酬项目展示名称，是否需要编码-名称格式取决于是否允许薪酬项目重名。
     *
     * @param map 薪酬项
     * @return 展示名称
     */
    public static String buildSLItemDisplayText(Map<String, Object> map) {
        // The parameter is read on every call, so once per salary item while the SL tree is built.
        boolean allowDuplicateName = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
        // 如果不允许重名,直接返回薪酬项名称
        String name = (String) map.get("name");
        if (!allowDuplicateName) {
            return name;
        }
        String separator = SWCSalaryParameterServiceHelper.getDuplicateNameSeparator();
        String number = (String) map.get("number");
        // With duplicate names allowed, number "A01", separator "-" and name "Base" give
        // "A01-Base".
        return number + separator + name;
    }

    /**
     * 递归对子节点列表按子树深度降序排列，深度相同时按 id 中 _@_ 前的编码忽略大小写升序排列。
     * 先递归处理每个节点的子节点，再对当前层级排序。
     *
     * @param nodes 待排序的子节点列表
     */
    public static void sortByDepthDesc(List<TreeNode> nodes) {
        // Null or empty lists return at once, since there is nothing to order at this
        // level.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        // 先递归处理每个节点的子节点
        for (TreeNode node : nodes) {
            // Children are sorted first, so each level is ordered by the time its parent level is
            // compared.
            sortByDepthDesc(node.getChildren());
        }
        // 对当前层级按子树深度降序排列，深度相同时按编码忽略大小写升序排列，id 为空时默认空字符串
        nodes.sort((a, b) -> {
            // Depths are recomputed through getTreeDepth on every comparison. Deeper subtrees come
            // first, e.g. depth 2, then depth 1, then depth-0 items.
            int depthDiff = getTreeDepth(b) - getTreeDepth(a);
            if (depthDiff != 0) {
                return depthDiff;
            } else {
                String idA = a.getId() != null ? a.getId() : "";
                String idB = b.getId() != null ? b.getId() : "";
                // 提取 _@_ 前面的部分进行比较
                String codeA = idA.contains("_@_") ? idA.substring(0, idA.indexOf("_@_")) : idA;
                String codeB = idB.contains("_@_") ? idB.substring(0, idB.indexOf("_@_")) : idB;
                // 忽略大小写升序
                return String.CASE_INSENSITIVE_ORDER.compare(codeA, codeB);
            }
        });
    }
}
