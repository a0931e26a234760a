/*
 * Builds a four-level selection tree of person data fields and stores per-leaf metadata in the
 * page cache. All hsbs_perruleobj rows are read once and split two ways: rows with parentid 0
 * become category nodes under a fixed root "all", and the other rows are grouped by parent id so
 * each category can pick up its children. The field configs in hsbs_callistfieldcfg that belong to
 * those children are then hung beneath them as leaves. When the cached flag isShowTaxBaseInfo is
 * exactly "false", one category and two field configs are dropped. The leaf metadata, keyed by
 * leaf id, goes into the cache under "cal_person_data" so later handlers can resolve a selected
 * leaf to its type, owning object id and field alias.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class CalPersonAddItemServiceHelper {

    private static final Long PERRULEOBJ_CALTASKID = 10002L;//核算任务的ID

    /**
     * Field values that never become leaves; they are excluded by the "not in" filter on the field
     * config query.
     */
    private static final String[] removeStr = new String[] { "viewdetailresult", "calpersonmark" };

    /**
     * Reads the tax-info flag from the page cache and returns the root node. As a side effect it
     * replaces "cal_person_data" in the same cache with the leaf metadata built on this call.
     */
    public TreeNode queryAndBuildTreeNode(SWCPageCache pageCache) {
        // Starts empty on every call, so the cached leaf metadata only ever reflects the tree
        // returned by this call.
        Map<String, Map<String, Object>> cacheMap = new HashMap<>(16);
        // 是否显示纳税基础信息
        String isShowTaxBaseInfo = pageCache.get("isShowTaxBaseInfo", String.class);
        // 构建根节点
        final TreeNode root = new TreeNode();
        root.setId("all");
        root.setParentid("");
        root.setText(ResManager.loadKDString("字段来源", "CalPersonAddItemServiceHelper_0", "swc-hsas-business", new Object[0]));
        root.setIsOpened(true);

        SWCDataServiceHelper fieldObjHelper = new SWCDataServiceHelper("hsbs_perruleobj");
        // Every row except id 0 is fetched in "index asc" order. The stream filtering and grouping
        // below keep that order, so sibling nodes at the second and third level follow index.
        QFilter filter = new QFilter("id", "!=", 0L);
        //  查询核算任务人员数据子类树节点（一、二、三级节点）
        DynamicObject[] objs = fieldObjHelper.query("id,parentid,name,number,table", new QFilter[] { filter }, "index asc");

        // 第二级（一级）节点子树
        List<DynamicObject> secondNodeObjs = Arrays.stream(objs).filter(o -> o.getLong("parentid") == 0).collect(Collectors.toList());

        // StringUtils.equals is an exact match, so a null flag or any value other than "false"
        // keeps the tax info category.
        if (StringUtils.equals(isShowTaxBaseInfo, "false")) {
            // 过滤纳税人基本情况节点
            secondNodeObjs = secondNodeObjs.stream().filter(o -> !StringUtils.equals(o.getString("id"), "10003")).collect(Collectors.toList());
        }

        // 第三级（二级）节点子树
        Map<Long, List<DynamicObject>> thirdNodeMap =
            Arrays.stream(objs).filter(o -> o.getLong("parentid") != 0).collect(Collectors.groupingBy(dy -> dy.getLong("parentid")));

        // 第四级（三级）节点源参数列表
        List<Long> thirdTreeIdList = new ArrayList<>(10);

        // 第三级（二级）节点
        Map<Long, TreeNode> thirdTreeMap = new HashMap<>(16);

        // Only top-level rows get category nodes, and children are looked up by category id alone.
        // A row whose parent is itself a child therefore never appears in the tree.
        for (DynamicObject secondNodeObj : secondNodeObjs) {
            TreeNode secondNode = new TreeNode("all", String.valueOf(secondNodeObj.getLong("id")), secondNodeObj.getString("name"), true);
            root.addChild(secondNode);
            // 该二级节点对应的子树
            List<DynamicObject> thirdNodeObjs = thirdNodeMap.get(secondNodeObj.getLong("id"));
            // A category with no child rows stays in the tree as a node without children.
            if (thirdNodeObjs == null) {
                continue;
            }
            for (DynamicObject thirdNodeObj : thirdNodeObjs) {
                String objNumber = thirdNodeObj.getString("number");
                Long thirdTreeId = thirdNodeObj.getLong("id");
                // Collects every child id so that one field config query can fetch the leaves for
                // all of them.
                thirdTreeIdList.add(thirdTreeId);
                TreeNode thirdNode = new TreeNode(secondNode.getId(), String.valueOf(thirdTreeId), thirdNodeObj.getString("name"));
                thirdNode.setData(objNumber);
                secondNode.addChild(thirdNode);
                // Indexed by id so each field config can find its parent node from perruleobj.id.
                thirdTreeMap.put(thirdTreeId, thirdNode);
            }
        }

        // 第四级（三级）节点子树
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");

        QFilter removeFilter = new QFilter("field", "not in", removeStr);
        DynamicObject[] filedCfgs = helper.query("id,name,number,perruleobj.number,perruleobj.id,field,type",
            new QFilter[] { new QFilter("perruleobj", "in", thirdTreeIdList).and(removeFilter) });

        // 是否显示纳税基础信息
        if (StringUtils.equals(isShowTaxBaseInfo, "false")) {
            // Runs only when the flag is exactly "false", and drops two specific field configs by
            // id, matching the category filter above.
            filedCfgs = Arrays.stream(filedCfgs)
                .filter(o -> !StringUtils.equals(o.getString("id"), "2387944482453597184") && !StringUtils.equals(o.getString("id"), "2387943304298769408"))
                .toArray(DynamicObject[]::new);
        }

        // Grouping by owner number only sets the order in which groups are visited. Each leaf's
        // parent is resolved through perruleobj.id below.
        Map<String, List<DynamicObject>> filedCfgMap = Arrays.stream(filedCfgs).collect(Collectors.groupingBy(o -> o.getString("perruleobj.number")));

        // 已经到了第四级节点，无需继续添加Child
        for (Map.Entry<String, List<DynamicObject>> filedEntry : filedCfgMap.entrySet()) {
            List<DynamicObject> fields = filedEntry.getValue();
            for (DynamicObject field : fields) {
                Long thirdTreeId = field.getLong("perruleobj.id");
                TreeNode thirdNode = thirdTreeMap.get(thirdTreeId);

                // Skips configs whose owning object has no node, for example one whose category
                // was filtered out above.
                if (thirdNode == null) {
                    continue;
                }
                String fieldId = field.getString("id");
                ILocaleString name = field.getLocaleString("name");
                // The leaf id joins the owner id and the config id. For example, owner 42 and
                // config 7 give "42_7", with parent id "42". That same string keys the cache
                // entry.
                TreeNode fourthNode = new TreeNode(String.valueOf(thirdTreeId), thirdTreeId + "_" + fieldId, name.toString());
                thirdNode.addChild(fourthNode);
                // If the same key is seen twice, the existing map is reused, so the later config's
                // values overwrite type, perruleobjId and alias.
                Map<String, Object> dataMap = cacheMap.get(thirdTreeId + "_" + fieldId);
                if (dataMap == null || dataMap.size() == 0) {
                    dataMap = new HashMap<>(16);
                }
                String type = field.getString("type");
                dataMap.put("type", type);
                Long perruleobjId = field.getLong("perruleobj.id");
                dataMap.put("perruleobjId", perruleobjId);
                String filed = field.getString("field");
                dataMap.put("alias", filed);
                cacheMap.put(thirdTreeId + "_" + fieldId, dataMap);

            }
        }
        // The whole map is written in one put after every leaf has been processed, replacing any
        // earlier value under this key.
        pageCache.put("cal_person_data", cacheMap);
        return root;
    }

}
