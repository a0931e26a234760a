/*
 * Checks how MigrationTemplateHelper builds template columns: analyzeMatchItem maps saved entries
 * to column properties keyed itemtype-itemid and adds the fixed-field columns under type 0, and
 * the helper's scene, fixed-field and preset lookups must agree with one another.
 */
package kd.swc.hsas.business.migrationtpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.common.enums.PresetItemEnum;

/** Migration-template editor: columns of chosen items, fixed fields per scene, preset columns. */
class MigrationTemplateColumnsTest extends StandInTest {

    private static void seedItems() {
        // Only two items are seeded, so the third saved entry below, item 3000002003, has nothing
        // to resolve.
        seed("{'store':{"
                + "'hsbs_salaryitem':[{'id':3000002001,'number':'SL1','name':'Base pay','uniquecode':'U1',"
                + "'status':'A','enable':'0','useorg':3000000101}],"
                + "'hsbs_bizitem':[{'id':3000002002,'number':'BS1','name':'Overtime','uniquecode':'U2',"
                + "'status':'C','enable':'1','classification':'1','useorg':3000000101}]}}");
    }

    @Test
    void savedEntriesResolveItemsAndAllFixedFields() {
        seedItems();
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(entry("1", 3000002001L));
        entries.add(entry("3", 3000002002L));
        // Expected size: 2 resolved items plus 24 fixed-field columns is 26, so the type 9 entry
        // adds no column.
        entries.add(entry("9", 3000002003L));

        Map<String, Map<String, Object>> columns = MigrationTemplateHelper.analyzeMatchItem(entries);

        // A saved salary item is resolved although it is disabled and not audited.
        assertEquals("Base pay", columns.get("1-3000002001").get("itemname"));
        assertEquals(3000000101L, columns.get("1-3000002001").get("org"));
        // A type 3 entry's column names hsbs_attbizitem as its entity, though the item was seeded
        // under hsbs_bizitem.
        assertEquals("hsbs_attbizitem", columns.get("3-3000002002").get("entityName"));
        assertEquals("工号", columns.get("0-1017").get("itemname"));
        assertEquals("hsbs_fixedfield", columns.get("0-1038").get("entityName"));
        assertEquals(2 + 24, columns.size());
    }

    @Test
    void presetColumnsOfEachSceneAreItsShippedFixedFieldsInOrder() {
        // Write task types "0", "1" and "1" with several runs in one period.
        for (int i = 0; i < 3; i++) {
            String writeTaskType = i == 0 ? "0" : "1";
            // The fixed fields queried for the scene must equal the preset enum ids one for one
            // and in the same order, since List equality compares positions.
            String scene = MigrationTemplateHelper.buildApplicableScene(writeTaskType, i == 2);
            List<Long> fixedIds = new ArrayList<>();
            for (DynamicObject field : MigrationTemplateHelper.queryFixedField(scene)) {
                fixedIds.add(field.getLong("id"));
            }
            List<Long> presetIds = new ArrayList<>();
            for (PresetItemEnum preset : MigrationTemplateHelper.getPresetItemEnumList(writeTaskType, i == 2)) {
                presetIds.add(preset.getItemId());
            }
            assertEquals(presetIds, fixedIds);
        }
        // Keyed by field number, each entry exposes mustinput as a string flag and its data type
        // id.
        Map<String, Map<String, Object>> byNumber = MigrationTemplateHelper.queryAllFixedFieldMapGroupByNumber("3");
        assertEquals("1", byNumber.get("calcount").get("mustinput"));
        assertEquals("0", byNumber.get("empname").get("mustinput"));
        assertEquals(1050L, byNumber.get("workstartdate").get("dataTypeId"));
        // An unknown write task type gives null rather than an empty list.
        assertNull(MigrationTemplateHelper.getPresetItemEnumList("7"));
        assertEquals(PresetItemEnum.PAYROLLGROUP,
                MigrationTemplateHelper.getPresetItemEnum(PresetItemEnum.PAYROLLGROUP.getItemId()));
        assertNull(MigrationTemplateHelper.getPresetItemEnum(3000009999L));
        // 27 maps to AB, so column letters count from zero: A is 0, Z 25, AA 26.
        assertEquals("AB", MigrationTemplateHelper.indexToLetter(27));
        assertEquals("0", MigrationTemplateHelper.convertMustInputValue(null, "2"));
    }

    private static DynamicObject entry(String itemType, long itemId) {
        // A bare entry type with just the two values analyzeMatchItem is given.
        DynamicObject entry = new DynamicObject(new DynamicObjectType("entry"));
        entry.set("itemtype", itemType);
        entry.set("itemid", itemId);
        return entry;
    }
}
