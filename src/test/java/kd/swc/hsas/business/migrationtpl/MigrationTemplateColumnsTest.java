package kd.swc.hsas.business.migrationtpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
        seed("{'store':{"
                + "'hsbs_salaryitem':[{'id':3000002001,'number':'SL1','name':'Base pay','uniquecode':'U1',"
                + "'status':'A','enable':'0','useorg':3000000101}],"
                + "'hsbs_bizitem':[{'id':3000002002,'number':'BS1','name':'Overtime','uniquecode':'U2',"
                + "'status':'C','enable':'1','classification':'1','useorg':3000000101}],"
                + "'hsbs_fixedfield':[{'id':3000003001,'number':'F1','name':'Task','index':2,"
                + "'applicablescene':'1,2','defaultmustinput':'2','datatype':3000004001},"
                + "{'id':3000003002,'number':'F2','name':'Group','index':1,"
                + "'applicablescene':'2,3','defaultmustinput':'','datatype':3000004001}],"
                + "'hsbs_datatype':[{'id':3000004001,'number':'text'}]}}");
    }

    @Test
    void savedEntriesResolveItemsAndAllFixedFields() {
        seedItems();
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(entry("1", 3000002001L));
        entries.add(entry("3", 3000002002L));
        entries.add(entry("9", 3000002003L));

        Map<String, Map<String, Object>> columns = MigrationTemplateHelper.analyzeMatchItem(entries);

        // A saved salary item is resolved although it is disabled and not audited.
        assertEquals("Base pay", columns.get("1-3000002001").get("itemname"));
        assertEquals(3000000101L, columns.get("1-3000002001").get("org"));
        assertEquals("hsbs_attbizitem", columns.get("3-3000002002").get("entityName"));
        assertEquals("Task", columns.get("0-3000003001").get("itemname"));
        assertEquals("hsbs_fixedfield", columns.get("0-3000003002").get("entityName"));
        assertEquals(4, columns.size());
    }

    @Test
    void fixedFieldsOfASceneCarryMustInput() {
        seedItems();
        String scene = MigrationTemplateHelper.buildApplicableScene("1", false);

        Map<String, Map<String, Object>> byNumber = MigrationTemplateHelper.queryAllFixedFieldMapGroupByNumber(scene);
        DynamicObjectCollection ordered = MigrationTemplateHelper.queryFixedField(scene);

        assertEquals("1", byNumber.get("F1").get("mustinput"));
        assertEquals("0", byNumber.get("F2").get("mustinput"));
        assertEquals(3000004001L, byNumber.get("F1").get("dataTypeId"));
        assertEquals("F2", ordered.get(0).getString("number"));
        assertEquals(1, MigrationTemplateHelper.queryAllFixedFieldMap(
                MigrationTemplateHelper.buildApplicableScene("0", false)).size());
    }

    @Test
    void presetColumnsPerWriteTaskType() {
        assertEquals(4, MigrationTemplateHelper.getPresetItemEnumList("0").size());
        assertEquals(12, MigrationTemplateHelper.getPresetItemEnumList("1").size());
        assertEquals(PresetItemEnum.CALCOUNT_MULTIME, MigrationTemplateHelper.getPresetItemEnumList("1", true).get(5));
        assertNull(MigrationTemplateHelper.getPresetItemEnumList("7"));
        assertEquals(PresetItemEnum.PAYROLLGROUP,
                MigrationTemplateHelper.getPresetItemEnum(PresetItemEnum.PAYROLLGROUP.getItemId()));
        assertNull(MigrationTemplateHelper.getPresetItemEnum(3000009999L));
        assertEquals("AB", MigrationTemplateHelper.indexToLetter(27));
        assertEquals("0", MigrationTemplateHelper.convertMustInputValue(null, "2"));
    }

    private static DynamicObject entry(String itemType, long itemId) {
        DynamicObject entry = new DynamicObject(new DynamicObjectType("entry"));
        entry.set("itemtype", itemType);
        entry.set("itemid", itemId);
        return entry;
    }
}
