/*
 * Builds the item and fixed-field parameter maps that payroll migration templates use, and holds
 * the fixed sets of preset columns for each write task type. Callers pass item unique codes or
 * item ids, grouped by item category or type. The matching records are then queried from the
 * salary, support, business and fetch item entities, or from the fixed-field entity. Each record
 * becomes a small map of id, name, number, type and target entity. The static preset lists and
 * id-keyed maps are filled once at class load and shared read-only by every caller. Small helpers
 * turn zero-based column indexes into spreadsheet letters and work out the must-input flag for a
 * scene.
 */
package kd.swc.hsas.business.migrationtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.common.enums.ApplicableSceneEnum;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class MigrationTemplateHelper {
    /**
     * Preset column lists in their template order: four columns for write task type "0", twelve
     * for type "1", and thirteen for type "1" with several runs in one period.
     * getPresetItemEnumList returns these lists themselves, so callers must not change them.
     */
    private static List<PresetItemEnum> commonAndAddPresetItemEnumList = new ArrayList<>(4);
    private static List<PresetItemEnum> hisDataPresetItemEnumList = new ArrayList<>(12);
    private static List<PresetItemEnum> hisDataForMulTimeItemEnumList = new ArrayList<>(13);

    /**
     * Lookup maps from PresetItemEnum.getItemId() to the enum, filled from the lists above.
     * getPresetItemEnum uses them to tell whether an item id is a preset column.
     */
    private static Map<Long, PresetItemEnum> commonAndAddPresetItemEnumMap = new HashMap<>(4);
    private static Map<Long, PresetItemEnum> hisDataPresetItemEnumMap = new HashMap<>(12);
    private static Map<Long, PresetItemEnum> hisDataForMulTimeItemEnumMap = new HashMap<>(13);

    static {
        // The order of adds here sets the column order the lists give back. The loops below index
        // each list by item id, so a later enum with the same id replaces an earlier one in that
        // map.
        commonAndAddPresetItemEnumList.add(PresetItemEnum.CALTASK_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.NAME_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD);

        hisDataPresetItemEnumList.add(PresetItemEnum.CALTASK);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYROLLGROUP);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYROLLSCENE);
        hisDataPresetItemEnumList.add(PresetItemEnum.CALPERIOD_TYPE);
        hisDataPresetItemEnumList.add(PresetItemEnum.CALPERIOD);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYTIME);
        hisDataPresetItemEnumList.add(PresetItemEnum.EMP_NUMBER);
        hisDataPresetItemEnumList.add(PresetItemEnum.NAME);
        hisDataPresetItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER);
        hisDataPresetItemEnumList.add(PresetItemEnum.ADMINORG);
        hisDataPresetItemEnumList.add(PresetItemEnum.EMPGROUP);
        hisDataPresetItemEnumList.add(PresetItemEnum.WORKSTARTDATE);

        hisDataForMulTimeItemEnumList.add(PresetItemEnum.CALTASK);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.PAYROLLGROUP);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.PAYROLLSCENE);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.CALPERIOD_TYPE);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.CALPERIOD);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.CALCOUNT_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.PAYTIME_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.EMP_NUMBER_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.NAME_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.ADMINORG_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.EMPGROUP_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.WORKSTARTDATE_MULTIME);

        for (PresetItemEnum presetItemEnum : commonAndAddPresetItemEnumList) {
            commonAndAddPresetItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }
        for (PresetItemEnum presetItemEnum : hisDataPresetItemEnumList) {
            hisDataPresetItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }
        for (PresetItemEnum presetItemEnum : hisDataForMulTimeItemEnumList) {
            hisDataForMulTimeItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }

    }

    /**
     * Sorts the incoming item rows by item category, queries each item entity once, and merges the
     * results keyed by unique code. Categories SL, SP, BS or ATTBS, and FT map to item types "1"
     * to "4". A row with any other category is dropped without an error.
     */
    public static Map<String, Map<String, Object>> analyzeItemDatas(DynamicObjectCollection itemDatas, Map<Long, Map<String, Object>> existItemDataMap) {
        List<String> sLUnicodeList = new ArrayList<>(itemDatas.size());
        List<String> sPUnicodeList = new ArrayList<>(itemDatas.size());
        List<String> bSUnicodeList = new ArrayList<>(itemDatas.size());
        List<String> fTUnicodeList = new ArrayList<>(itemDatas.size());

        for (DynamicObject itemData : itemDatas) {
            String itemCategory = itemData.getString("itemcategory");
            String uniCode = itemData.getString("itemunicodeid");
            if (SWCStringUtils.equals("SL", itemCategory)) {
                sLUnicodeList.add(uniCode);
            } else if (SWCStringUtils.equals("SP", itemCategory)) {
                sPUnicodeList.add(uniCode);
            } else if (SWCStringUtils.equals("BS", itemCategory) || SWCStringUtils.equals("ATTBS", itemCategory)) {
                bSUnicodeList.add(uniCode);
            } else if (SWCStringUtils.equals("FT", itemCategory)) {
                fTUnicodeList.add(uniCode);
            }
        }

        // The four putAll calls run in order, so if the same unique code came back from two
        // entities, the later entity's entry would win.
        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(itemDatas.size());
        itemParamMap.putAll(getItemParamMap("uniquecode", sLUnicodeList, "1", "hsbs_salaryitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", sPUnicodeList, "2", "hsbs_supportitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", bSUnicodeList, "3", "hsbs_bizitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", fTUnicodeList, "4", "hsbs_fetchitem", existItemDataMap, null));

        return itemParamMap;
    }

    /**
     * Queries the enabled items of one entity whose field named by key is in keyList, and returns
     * one parameter map per item, keyed by that field's value. existItemDataMap is keyed by item
     * id and supplies an earlier match column and comment. With a non-null orgId, the query also
     * applies the base-data filter for that organisation. An empty or null keyList gives an empty
     * map with no query.
     */
    public static Map<String, Map<String, Object>> getItemParamMap(String key, List<String> keyList, String itemType, String entityName, Map<Long, Map<String, Object>> existItemDataMap, Long orgId) {
        if (CollectionUtils.isEmpty(keyList)) {
            return new HashMap<>(0);
        }

        // Replacing null with an empty map lets the loop below call get without a null check.
        if (existItemDataMap == null) {
            existItemDataMap = new HashMap<>(0);
        }

        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(keyList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        String fields = "id,number,uniquecode,datatype.id,name";

        // Only salary items have an output currency; fillExistComment reads outputcurrency.name
        // only for this entity.
        if (SWCStringUtils.equals("hsbs_salaryitem", entityName)) {
            fields += ",outputcurrency.name";
        }

        QFilter filter = new QFilter(key, "in", keyList);

        // Fetch items are never filtered on status "C". Every other entity is. Business items also
        // read classification so they can be sent to the attendance business item entity below.
        if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")) {
            filter.and(new QFilter("status", "=", "C"));
            if (SWCStringUtils.equals(entityName, "hsbs_bizitem")) {
                fields += ",classification";
            }
        }

        filter.and(new QFilter("enable", "=", "1"));
        if (orgId != null) {
            QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
            filter.and(useOrgFilter);
        }
        DynamicObjectCollection items = helper.queryOriginalCollection(fields, new QFilter[] {filter});

        for (DynamicObject item : items) {
            Long itemId = item.getLong("id");
            Long dataTypeId = item.getLong("datatype.id");
            Map<String, Object> itemParam = new HashMap<>(6);
            Map<String, Object> existItemData = existItemDataMap.get(itemId);
            itemParam.put("id", itemId);
            itemParam.put("dataTypeId", dataTypeId);
            itemParam.put("itemType", itemType);
            itemParam.put("itemname", item.getString("name"));

            // A business item whose classification is "1" is reported under entity hsbs_attbizitem
            // instead of hsbs_bizitem, and this does not change its item type of "3".
            if (SWCStringUtils.equals(entityName, "hsbs_bizitem") && "1".equals(item.getString("classification"))) {
                itemParam.put("entityName", "hsbs_attbizitem");
            } else {
                itemParam.put("entityName", entityName);
            }
            fillExistComment(entityName, item, existItemData, itemParam);

            // Keyed by the queried field's value, not by the id. With key "uniquecode", a unique
            // code that matched no enabled record has no entry in the result.
            itemParamMap.put(item.getString(key), itemParam);
        }

        return itemParamMap;
    }

    /**
     * Fills itemParam's comment and match column. An existing non-empty comment always wins. If
     * there is none, a salary item gets a localised label built from its output currency name. If
     * that name is empty too, no comment key is set.
     */
    private static void fillExistComment(String entityName, DynamicObject item, Map<String, Object> existItemData, Map<String, Object> itemParam) {
        // An empty existing-data map is treated the same as no data, so in that case matchcolumn
        // is not copied either.
        if (existItemData != null && existItemData.size() > 0) {
            String existComment = (String) existItemData.get("comment");

            if (SWCStringUtils.isEmpty(existComment) && SWCStringUtils.equals("hsbs_salaryitem", entityName)) {
                String itemCurrency = item.getString("outputcurrency.name");
                if (SWCStringUtils.isNotEmpty(itemCurrency)) {
                    existComment = ResManager.loadKDString("币种：{0}", "MigrationTemplateHelper_0", "swc-hsas-business", new Object[] {itemCurrency});
                }
            }

            // The match column is copied even when its value is null, so the key is present
            // whenever existing data was found.
            itemParam.put("matchcolumn", existItemData.get("matchcolumn"));
            if (SWCStringUtils.isNotEmpty(existComment)) {
                itemParam.put("comment", existComment);
            }
        } else if (SWCStringUtils.equals("hsbs_salaryitem", entityName)) {
            String itemCurrency = item.getString("outputcurrency.name");
            if (SWCStringUtils.isNotEmpty(itemCurrency)) {
                String existComment = ResManager.loadKDString("币种：{0}", "MigrationTemplateHelper_0", "swc-hsas-business", new Object[] {itemCurrency});
                itemParam.put("comment", existComment);
            }
        }
    }

    /**
     * 按照项目类型-项目ID解析匹配项，并加入预置字段
     */
    public static Map<String, Map<String, Object>> analyzeMatchItem(DynamicObjectCollection entryDatas) {
        // The result is keyed "itemType-itemId", for example "1-1001" for salary item 1001, plus
        // "0-id" entries for every fixed field. Rows with an item type other than "1" to "4" are
        // ignored.
        if (CollectionUtils.isEmpty(entryDatas)) {
            return new HashMap<>(0);
        }
        List<Long> SLItemIdList = new ArrayList<>(entryDatas.size());
        List<Long> SPItemIdList = new ArrayList<>(entryDatas.size());
        List<Long> BSItemIdList = new ArrayList<>(entryDatas.size());
        List<Long> FTItemIdList = new ArrayList<>(entryDatas.size());

        for (DynamicObject entry : entryDatas) {
            String itemType = entry.getString("itemtype");
            Long itemId = entry.getLong("itemid");
            if (SWCStringUtils.equals("1", itemType)) {
                SLItemIdList.add(itemId);
            } else if (SWCStringUtils.equals("2", itemType)) {
                SPItemIdList.add(itemId);
            } else if (SWCStringUtils.equals("3", itemType)) {
                BSItemIdList.add(itemId);
            } else if (SWCStringUtils.equals("4", itemType)) {
                FTItemIdList.add(itemId);
            }
        }
        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(entryDatas.size());
        // filterUnSelectedData is false, so items that are disabled, not in status "C" or outside
        // any organisation are still resolved. Entries already saved in a template keep their
        // names this way.
        itemParamMap.putAll(getItemParamMap(SLItemIdList, "1", "hsbs_salaryitem", null, false));
        itemParamMap.putAll(getItemParamMap(SPItemIdList, "2", "hsbs_supportitem", null, false));
        itemParamMap.putAll(getItemParamMap(BSItemIdList, "3", "hsbs_bizitem", null, false));
        itemParamMap.putAll(getItemParamMap(FTItemIdList, "4", "hsbs_fetchitem", null, false));
        // Fixed fields are queried with no scene filter, so all of them are added under prefix
        // "0". Their ids are in a different key space from item types "1" to "4".
        itemParamMap.putAll(queryAllFixedFieldMap());
        return itemParamMap;
    }

    /**
     * Defaults to filtering, keeping only enabled items in status "C" and, if orgId is given, only
     * those visible to that organisation.
     */
    public static Map<String, Map<String, Object>> getItemParamMap(List<Long> itemIdList, String itemType, String entityName, Long orgId) {
        return getItemParamMap(itemIdList, itemType, entityName, orgId, true);
    }

    /**
     * When filterUnSelectedData is false, the query filters only by id, and orgId is ignored
     * entirely. Every entity except fetch items also returns the using organisation as "org". A
     * null or empty id list gives an empty map without a query.
     */
    public static Map<String, Map<String, Object>> getItemParamMap(List<Long> itemIdList, String itemType, String entityName, Long orgId, boolean filterUnSelectedData) {
        if (CollectionUtils.isEmpty(itemIdList)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter("id", "in", itemIdList);
        String fields = "id,number,name,uniquecode";

        if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")) {
            if (filterUnSelectedData) {
                filter.and(new QFilter("status", "=", "C"));
            }
            fields += ",useorg.id";
            if (SWCStringUtils.equals(entityName, "hsbs_bizitem")) {
                fields += ",classification";
            }
        }
        if (filterUnSelectedData) {
            filter.and(new QFilter("enable", "=", "1"));
            if (orgId != null) {
                QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
                filter.and(useOrgFilter);
            }
        }
        DynamicObjectCollection items = helper.queryOriginalCollection(fields, new QFilter[] {filter});

        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            Map<String, Object> itemParam = new HashMap<>(4);
            itemParam.put("itemnumber", item.getString("number"));
            itemParam.put("itemname", item.getString("name"));
            itemParam.put("uniquecode", item.getString("uniquecode"));

            if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")) {
                itemParam.put("org", item.getLong("useorg.id"));
            }

            if (SWCStringUtils.equals(entityName, "hsbs_bizitem") && "1".equals(item.getString("classification"))) {
                itemParam.put("entityName", "hsbs_attbizitem");
            } else {
                itemParam.put("entityName", entityName);
            }

            // The char '-' is appended to the String itemType, so type "3" and id 42 give the key
            // "3-42".
            itemParamMap.put(itemType + '-' + item.getLong("id"), itemParam);
        }
        return itemParamMap;
    }

    /**
     * Checks the common-and-add map first, then the history map, then the history map for several
     * runs. It returns null when the id is not a preset column. Enums such as CALTASK appear in
     * both history lists, so either map gives the same enum for them.
     */
    public static PresetItemEnum getPresetItemEnum(Long itemId) {
        PresetItemEnum presetItemEnum = commonAndAddPresetItemEnumMap.get(itemId);
        if (presetItemEnum == null) {
            presetItemEnum = hisDataPresetItemEnumMap.get(itemId);
        }
        if (presetItemEnum == null) {
            presetItemEnum = hisDataForMulTimeItemEnumMap.get(itemId);
        }
        return presetItemEnum;
    }

    public static List<PresetItemEnum> getPresetItemEnumList(String writeTaskType) {
        return getPresetItemEnumList(writeTaskType, false);
    }

    /**
     * Write task type "0" gives the four common-and-add columns. Type "1" gives the history
     * columns, or the thirteen-column variant with CALCOUNT_MULTIME when isMulTimeOnePeriod is
     * true. Any other value, including null, returns null, so callers must check before iterating.
     */
    public static List<PresetItemEnum> getPresetItemEnumList(String writeTaskType, boolean isMulTimeOnePeriod) {
        if (SWCStringUtils.equals(writeTaskType, "0")) {
            return commonAndAddPresetItemEnumList;
        } else if (SWCStringUtils.equals(writeTaskType, "1")) {
            if (isMulTimeOnePeriod) {
                return hisDataForMulTimeItemEnumList;
            }
            return hisDataPresetItemEnumList;
        }
        return null;
    }

    public static Map<String, Map<String, Object>> queryAllFixedFieldMap() {
        return queryAllFixedFieldMap(null);
    }

    /**
     * A null or empty applicableScene returns every fixed field. Keys take the form "0-id", which
     * matches the keys analyzeMatchItem expects.
     */
    public static Map<String, Map<String, Object>> queryAllFixedFieldMap(String applicableScene) {
        DynamicObjectCollection fixedFields = queryFixedField(applicableScene);

        if (CollectionUtils.isEmpty(fixedFields)) {
            return new HashMap<>(0);
        }

        Map<String, Map<String, Object>> allFiexedFieldMap = new HashMap<>(16);

        for (DynamicObject fixedField : fixedFields) {
            Map<String, Object> itemParam = new HashMap<>(16);
            itemParam.put("itemnumber", fixedField.getString("number"));
            itemParam.put("itemname", fixedField.getString("name"));
            itemParam.put("entityName", "hsbs_fixedfield");
            allFiexedFieldMap.put("0" + '-' + fixedField.getLong("id"), itemParam);
        }

        return allFiexedFieldMap;
    }

    /**
     * Unlike queryAllFixedFieldMap, this map is keyed by fixed-field number and carries the id,
     * data type and the default must-input text. mustinput is added only when a scene is given,
     * since convertMustInputValue needs one to compare against.
     */
    public static Map<String, Map<String, Object>> queryAllFixedFieldMapGroupByNumber(String applicableScene) {
        DynamicObjectCollection fixedFields = queryFixedField(applicableScene);

        if (CollectionUtils.isEmpty(fixedFields)) {
            return new HashMap<>(0);
        }

        Map<String, Map<String, Object>> allFiexedFieldMap = new HashMap<>(16);

        for (DynamicObject fixedField : fixedFields) {
            Map<String, Object> itemParam = new HashMap<>(16);
            itemParam.put("id", fixedField.getLong("id"));
            itemParam.put("itemnumber", fixedField.getString("number"));
            itemParam.put("itemname", fixedField.getString("name"));
            itemParam.put("dataTypeId", fixedField.getLong("datatype.id"));
            itemParam.put("entityName", "hsbs_fixedfield");

            String defaultMustInput = fixedField.getString("defaultmustinput");
            itemParam.put("defaultmustinput", defaultMustInput);
            if (SWCStringUtils.isNotEmpty(applicableScene)) {
                itemParam.put("mustinput", convertMustInputValue(defaultMustInput, applicableScene));
            }

            allFiexedFieldMap.put(fixedField.getString("number"), itemParam);
        }

        return allFiexedFieldMap;
    }

    /**
     * Keyed by fixed-field id, and the value is the raw queried row, so callers can read any of
     * the selected fields, such as description, hisdescription or index.
     */
    public static Map<Long, DynamicObject> queryFixedFieldMap(String applicableScene) {
        Map<Long, DynamicObject> fixedFieldMap = new HashMap<>();
        DynamicObjectCollection fixedFields = queryFixedField(applicableScene);
        for (DynamicObject fixedField : fixedFields) {
            fixedFieldMap.put(fixedField.getLong("id"), fixedField);
        }
        return fixedFieldMap;
    }

    public static DynamicObjectCollection queryFixedField(String applicableScene) {
        SWCDataServiceHelper fixedFieldHelper = new SWCDataServiceHelper("hsbs_fixedfield");
        // The condition "1" = 1 gives a base filter that matches every row, so the scene condition
        // can be added with and().
        QFilter filter = new QFilter("1", "=", 1);
        if (SWCStringUtils.isNotEmpty(applicableScene)) {
            // A contains match on the applicablescene text, so one record can list several scenes
            // and match each of them.
            filter.and(new QFilter("applicablescene", "like", "%" + applicableScene + "%"));
        }
        DynamicObjectCollection fixedFields = fixedFieldHelper.queryOriginalCollection("id,number,name,datatype.id,defaultmustinput,"
            + "description,hisdescription,index", new QFilter[] {filter}, "index asc");
        return fixedFields;
    }

    /**
     * Turns a zero-based column index into spreadsheet column letters. For example, 0 gives A, 25
     * gives Z, 26 gives AA and 701 gives ZZ. A negative index throws KDException.
     */
    public static String indexToLetter(int columnIndex) {
        if (columnIndex < 0) {
            throw new KDException("列索引不能为负数: " + columnIndex);
        }

        StringBuilder columnName = new StringBuilder();

        // 从右往左依次计算每一列的字母
        while (columnIndex >= 0) {
            // 取模，得到当前列的字母
            int remainder = columnIndex % 26;
            // The letters are produced right to left, so each one is inserted at the front. For
            // 27, the first pass inserts B and the next pass inserts A, giving AB.
            columnName.insert(0, (char)('A' + remainder));

            // 减去当前列后，向左移动一列
            columnIndex = columnIndex / 26 - 1;
        }

        return columnName.toString();
    }

    public static String buildApplicableScene(String writeTaskType, boolean isMulTimeOnePeriod) {
        // Picks the scene code for the write task type and run mode. The result is the
        // applicableScene text that the fixed-field queries and convertMustInputValue take.
        return ApplicableSceneEnum.matchApplicableScene(writeTaskType, isMulTimeOnePeriod).getCode();
    }

    /**
     * Returns "1" when the fixed field's default must-input text contains the scene code and "0"
     * otherwise, including when that text is empty or null. applicableScene must not be null,
     * since contains would throw on it.
     */
    public static String convertMustInputValue(String defaultMustInput, String applicableScene) {
        if (SWCStringUtils.isEmpty(defaultMustInput)) {
            return "0";
        } else if (defaultMustInput.contains(applicableScene)) {
            return "1";
        } else {
            return "0";
        }
    }
}
