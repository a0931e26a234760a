/*
 * Builds and synchronizes the column list of a calculation name-list view scheme from the
 * hsbs_callistfieldcfg records flagged isusedbyviewsch. getEntryList turns those records into
 * ordered CalNameListViewEntryInfo objects, and initCalShcemeViewEntryEntity converts them into a
 * TableValueSetter for batch row creation. synEntry and synEntryForListOp compare the existing
 * column rows with the current configuration by their field value to find rows to delete and
 * configurations to add, and apply the difference when type is "change". All paths share one
 * filter; when isShowTaxBaseInfo is false it also drops records from hsbs_employeetaxcn and two
 * records by id. New rows take the id of the color record numbered #333333.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalNameListViewEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算名单视图列配置帮助类
 */
public class CalNameListViewHelper {

    /**
     * 获得方案视图列配置数据
     */
    @Deprecated
    public List<CalNameListViewEntryInfo> getEntryList() {
        // Deprecated overload that keeps the tax base fields by passing TRUE.
        return this.getEntryList(Boolean.TRUE);
    }

    /**
     * 获得方案视图列配置数据
     */
    public List<CalNameListViewEntryInfo> getEntryList(Boolean isShowTaxBaseInfo) {
        List<CalNameListViewEntryInfo> calListViewEntryInfos = new ArrayList<>(10);
        // The three fixed keys, in the order they must head the result.
        List<String> keyList = getDisableFieldKeyList();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter isShowFilter = new QFilter("isusedbyviewsch", "=", "1");
        // isShowTaxBaseInfo is unboxed here, so a null argument throws NullPointerException.
        if (!isShowTaxBaseInfo) {
            isShowFilter.and("perruleobj.number", "!=", "hsbs_employeetaxcn");
            isShowFilter.and("id", "not in", new long[] {2387944482453597184L, 2387943304298769408L});
        }
        // The query sorts by source object name and then by index, and each group built below
        // keeps that order.
        String selectProperties = "name,number,perruleobj.number,perruleobj.name,field,index";
        // 查询视图展示字段
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] {
            isShowFilter }, "perruleobj.name,index asc");

        // 查询黑色
        SWCDataServiceHelper helper1 = new SWCDataServiceHelper("hsas_calcolor");
        // The color record is looked up by its number, and its id becomes the calcolor of every
        // entry built here.
        QFilter filter = new QFilter("number", "=", "#333333");
        DynamicObject black = helper1.queryOne("id,number", new QFilter[] {
            filter });

        // 黑色ID
        long blackId = black.getLong("id");

        // 方框图标
        String squareFrame = "■";

        // 禁用编辑的固定字段按顺序排在最前，第一个固定字段默认排序
        for (int i = 0; i < 3; i++) {
            // The outer loop walks the fixed keys so they appear in keyList order whatever the
            // query order. A fixed key with no matching record is simply absent, and break keeps
            // only the first match per key.
            for (DynamicObject dy : dynamicObjects) {
                String fieldKey = dy.getString("perruleobj.number") + '.' + dy.getString("number");
                if (SWCStringUtils.equals(fieldKey, keyList.get(i))) {
                    CalNameListViewEntryInfo calNameListViewEntryInfo;
                    // Only the first fixed field gets "1" in the two string slots that every other
                    // entry fills with "0", which follows the rule that the first fixed field is
                    // sorted by default; because i is 0 here, String.valueOf(i + 1) is always "1".
                    if (i == 0) {
                        calNameListViewEntryInfo = new CalNameListViewEntryInfo(dy.getLocaleString("name"),
                            dy.getLocaleString("perruleobj.name"), squareFrame, 0, "1",
                            String.valueOf(i + 1), 1, dy.getString("perruleobj.number"),
                            dy.getString("number"), blackId, dy.getString("field"));
                    } else {
                        calNameListViewEntryInfo = new CalNameListViewEntryInfo(dy.getLocaleString("name"),
                            dy.getLocaleString("perruleobj.name"), squareFrame, 0, "0", "0", 1,
                            dy.getString("perruleobj.number"), dy.getString("number"), blackId, dy.getString("field"));
                    }
                    calListViewEntryInfos.add(calNameListViewEntryInfo);
                    break;
                }
            }
        }

        // Second group: every hsas_calperson field, in query order. None of the fixed keys starts
        // with that prefix, so no record is added twice.
        for (DynamicObject dy : dynamicObjects) {
            String fieldKey = dy.getString("perruleobj.number") + "." + dy.getString("number");
            if (fieldKey.startsWith("hsas_calperson")) {
                CalNameListViewEntryInfo calNameListViewEntryInfo = new CalNameListViewEntryInfo(dy.getLocaleString("name"),
                    dy.getLocaleString("perruleobj.name"), squareFrame, 0, "0", "0", 1,
                    dy.getString("perruleobj.number"), dy.getString("number"), blackId, dy.getString("field"));
                calListViewEntryInfos.add(calNameListViewEntryInfo);
            }
        }

        // Last group: all remaining records, leaving out the fixed keys and the hsas_calperson
        // fields already placed. Example: with all three fixed fields found, two hsas_calperson
        // fields and four others, the result has nine entries ordered 3, 2, 4.
        for (DynamicObject dy : dynamicObjects) {
            String fieldKey = dy.getString("perruleobj.number") + "." + dy.getString("number");
            if (!keyList.contains(fieldKey) && !fieldKey.startsWith("hsas_calperson")) {
                CalNameListViewEntryInfo calNameListViewEntryInfo = new CalNameListViewEntryInfo(dy.getLocaleString("name"),
                    dy.getLocaleString("perruleobj.name"), squareFrame, 0, "0", "0", 1,
                    dy.getString("perruleobj.number"), dy.getString("number"), blackId, dy.getString("field"));
                calListViewEntryInfos.add(calNameListViewEntryInfo);
            }
        }
        return calListViewEntryInfos;
    }

    /**
     * 构建方案视图分录的字段赋值器
     */
    public TableValueSetter initCalShcemeViewEntryEntity(List<CalNameListViewEntryInfo> calNameListViewEntryInfoList) {
        // Values in each addRow array are matched to these fields by position, so the field order
        // here and the value order below must stay aligned.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldname");
        vs.addField("source");
        vs.addField("color");
        vs.addField("isfreezecolumn");
        vs.addField("sort");
        vs.addField("sortpriority");
        vs.addField("isdisplay");
        vs.addField("sourcekey");
        vs.addField("fieldkey");
        vs.addField("calcolor");
        vs.addField("field");
        for (CalNameListViewEntryInfo calViewEntryInfo : calNameListViewEntryInfoList) {
            // The last value, getCalPersonField, fills the field column, which the synEntry
            // methods later use to match rows against the configuration.
            vs.addRow(new Object[] { calViewEntryInfo.getFieldName(), calViewEntryInfo.getSource(),
                    calViewEntryInfo.getColor(), calViewEntryInfo.getIsFreezeColumn(), calViewEntryInfo.getSort(),
                    calViewEntryInfo.getSortPriority(), calViewEntryInfo.getIsDisplay(), calViewEntryInfo.getSourceKey(),
                    calViewEntryInfo.getFieldKey(), calViewEntryInfo.getCalColor(), calViewEntryInfo.getCalPersonField() });
        }
        return vs;
    }

    /**
     * 获得禁用编辑的key
     */
    public List<String> getDisableFieldKeyList() {
        // Each key is the source object number, a dot and the field number, the same form
        // getEntryList builds for comparison. getEntryList reads exactly the first three entries,
        // so this list must keep at least these three, in this order.
        List<String> disableFieldNameSet = new ArrayList<String>(16);
        disableFieldNameSet.add("hsas_salaryfile.number");
        disableFieldNameSet.add("hsbs_employee.name");
        disableFieldNameSet.add("hsbs_employee.empnumber");
        return disableFieldNameSet;
    }

    /**
     * 根据核算字段配置，自动新增、删除结果列表 相应的列条目
     */
    @Deprecated
    public int synEntry(String type, IDataModel model) {
        // Deprecated overload that keeps the tax base fields by passing TRUE.
        return this.synEntry(type, model, Boolean.TRUE);
    }

    /**
     * 根据核算字段配置，自动新增、删除结果列表 相应的列条目
     */
    public int synEntry(String type, IDataModel model, Boolean isShowTaxBaseInfo) {

        // 核算字段
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        // 查询展示字段
        QFilter isShowFilter = new QFilter("isusedbyviewsch", "=", "1");
        // Same filter as getEntryList, so both see the same set of fields; no sort is requested
        // because only matching matters here.
        if (!isShowTaxBaseInfo) {
            isShowFilter.and("perruleobj.number", "!=", "hsbs_employeetaxcn");
            isShowFilter.and("id", "not in", new long[] {2387944482453597184L, 2387943304298769408L});
        }
        String selectProperties = "name,number,perruleobj.number,perruleobj.name,field";
        // 查询视图展示字段
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] {
            isShowFilter });

        // 列条目
        DynamicObjectCollection entryEntity = model.getEntryEntity("columnentryentity");
        // 删除行号
        List<Integer> delIndexList = new ArrayList<>(10);
        // 已存在列的字段
        List<DynamicObject> sameDyList = new ArrayList<>(10);

        // 对照动态对象，需要删除哪些列字段
        int index = 0;
        // Each existing row is matched by its field value against the configurations. A match
        // records the configuration as already present; reaching the last configuration without a
        // match marks the row's position for deletion. Example: rows a, b, c against
        // configurations b, d give delete positions 0 and 2, b as present, and d left to add.
        for (DynamicObject entryRow : entryEntity) {
            String entryKey = entryRow.getString("field");
            for (int i = 0; i < dynamicObjects.length; i++) {
                String key = dynamicObjects[i].getString("field");
                if (entryKey.equals(key)) {
                    // 不需删除
                    sameDyList.add(dynamicObjects[i]);
                    break;
                }
                // 遍历到最后仍未匹配，需删除
                if (i == dynamicObjects.length - 1) {
                    delIndexList.add(index);
                }
            }
            // index advances for every row, matched or not, so it always equals the row's position
            // in the entry.
            index++;
        }

        // 数组转集合，移除已存在的列，可以知道需要新增和删除的列的字段
        List<DynamicObject> addDys = Arrays.stream(dynamicObjects).collect(Collectors.toList());
        addDys.removeAll(sameDyList);

        // 需要变更列
        if (SWCStringUtils.equals(type, "change")) {
            // 需要删除的条目
            int[] delIndexs = delIndexList.stream().mapToInt(Integer::valueOf).toArray();
            // The positions refer to the entry as it was read, and all of them are deleted in one
            // call before any row is appended.
            model.deleteEntryRows("columnentryentity", delIndexs);
            // 需要新增的列
            if (!addDys.isEmpty()) {

                // 查询黑色
                SWCDataServiceHelper helper1 = new SWCDataServiceHelper("hsas_calcolor");
                QFilter filter = new QFilter("number", "=", "#333333");
                DynamicObject black = helper1.queryOne("id,number", new QFilter[] {
                    filter });

                // 黑色
                long blackId = black.getLong("id");

                // 批量新增列条目
                TableValueSetter vs = new TableValueSetter();
                vs.addField("fieldname");
                vs.addField("source");
                vs.addField("color");
                vs.addField("isfreezecolumn");
                vs.addField("sort");
                vs.addField("sortpriority");
                vs.addField("isdisplay");
                vs.addField("sourcekey");
                vs.addField("fieldkey");
                vs.addField("calcolor");
                vs.addField("field");
                // Each new row is filled in the same field order as initCalShcemeViewEntryEntity,
                // but with the strings "0", "0", "0", "1" for freeze, sort, sort priority and
                // display, and with a plain name instead of a localized one.
                for (DynamicObject dy : addDys) {
                    vs.addRow(new Object[] { dy.getString("name"), dy.getString("perruleobj.name"), "■", "0", "0", "0", "1",
                            dy.getString("perruleobj.number"), dy.getString("number"), blackId, dy.getString("field") });
                }
                // The cast requires the model to be an AbstractFormDataModel, which provides
                // batchCreateNewEntryRow; the batch creation runs between beginInit and endInit.
                AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
                model.beginInit();
                dataModel.batchCreateNewEntryRow("columnentryentity", vs);
                model.endInit();
            }
        }
        // Counts deletions plus additions whether or not type is "change", so any other type only
        // reports how many changes are pending; e.g. two stale rows and three new fields return 5.
        return delIndexList.size() + addDys.size();
    }

    /**
     * 根据核算字段配置，自动新增、删除结果列表 相应的列条目
     * 
     * @param type 刷新枚举
     * @param entry 字段配置分录
     * @param fieldCfgs 字段配置的动态实体
     * @param blackId 黑色id
     * @return 新增与删除的条目，key为add、del
     */
    public Map<String, List<DynamicObject>>
        synEntryForListOp(String type, DynamicObjectCollection entry, DynamicObject[] fieldCfgs, long blackId) {
        // 列条目中需删除的条目
        List<DynamicObject> delDyList = new ArrayList<>(10);
        // 列条目中已存在的
        List<DynamicObject> sameDyList = new ArrayList<>(10);
        // 配置中新增的条目
        List<DynamicObject> addDyList = new ArrayList<>(10);
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(16);

        // 对照动态对象，需要删除哪些列字段
        for (DynamicObject entryRow : entry) {
            // Same matching as in synEntry, except that the stale rows themselves are collected
            // instead of their positions, and they are not removed from entry here.
            String entryKey = entryRow.getString("field");
            for (int i = 0; i < fieldCfgs.length; i++) {
                String key = fieldCfgs[i].getString("field");
                if (entryKey.equals(key)) {
                    // 不需删除
                    sameDyList.add(fieldCfgs[i]);
                    break;
                }
                // 遍历到最后仍未匹配，需删除
                if (i == fieldCfgs.length - 1) {
                    delDyList.add(entryRow);
                }
            }
        }
        // 数组转集合，移除已存在的列，可以知道需要新增和删除的列的字段
        List<DynamicObject> addDys = Arrays.stream(fieldCfgs).collect(Collectors.toList());
        // The matched objects are the same instances taken from fieldCfgs, so removeAll drops each
        // of them and leaves only the unmatched configurations.
        addDys.removeAll(sameDyList);
        // add first holds the configurations that have no column row.
        resultMap.put("add", addDys);

        // 需要变更列
        if (SWCStringUtils.equals(type, "change")) {
            // 需要新增的列
            if (!addDys.isEmpty()) {
                for (DynamicObject cfg : addDys) {
                    // New rows are appended directly to entry with freeze 0, sort 0, sort priority
                    // 0, display 1 and the given blackId as their color.
                    DynamicObject row = entry.addNew();
                    row.set("isfreezecolumn", 0);
                    row.set("sourcekey", cfg.getString("perruleobj.number"));
                    row.set("fieldkey", cfg.getString("number"));
                    row.set("calcolor", blackId);
                    row.set("sort", 0);
                    row.set("sortpriority", 0);
                    row.set("isdisplay", 1);
                    row.set("fieldname", cfg.getString("name"));
                    row.set("source", cfg.getString("perruleobj.name"));
                    row.set("field", cfg.getString("field"));
                    row.set("seq", entry.size());
                    addDyList.add(row);
                }
                resultMap.put("add", addDyList);
            }
        }
        // del holds the unmatched rows for every type, not only for "change".
        resultMap.put("del", delDyList);
        return resultMap;
    }
}
