/*
 * Tests how the calc-rule service built for an import compares imported rows with the stored ones.
 * Each test seeds stored hsas_calrule rows and builds imported rows with imported() and an import
 * type option with importType(). It then creates the service through createInstanceForImport and
 * asks checkFexFieldChangedWhenImport about chosen lists of fields. The override-new import type
 * loads a map of stored rows and compares against it. In the case shown, the plain new type loads
 * no map and reports no change. A null option yields no service at all.
 */
package kd.swc.hsas.business.cal.calrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Override imports of calc rules: rows whose fixed fields differ from the stored row are told apart. */
class CalRuleCommonServiceTest extends StandInTest {

    /**
     * Imported rows carry only id, number and name on an empty hsas_calrule object; id 0 matches
     * no seeded row.
     */
    private static ExtendedDataEntity imported(long id, String number, String name) {
        DynamicObject row = new SWCDataServiceHelper("hsas_calrule").generateEmptyDynamicObject();
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        return new ExtendedDataEntity(row);
    }

    /**
     * The service reads the import type from the option's importtype variable, so the value set
     * here decides whether stored rows are loaded.
     */
    private static OperateOption importType(String type) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", type);
        return option;
    }

    @Test
    void anOverrideImportRejectsRowsWhoseFixedFieldsChanged() {
        seed("{'store':{'hsas_calrule':[{'id':3000001001,'number':'R1','name':'Monthly'},"
                + "{'id':3000001002,'number':'R2','name':'Weekly'}]}}");
        ExtendedDataEntity changed = imported(3000001001L, "R1-new", "Monthly");
        ExtendedDataEntity renamed = imported(3000001002L, "R2", "Weekly 2");
        ExtendedDataEntity added = imported(0L, "R3", "Daily");

        CalRuleCommonService service = CalRuleCommonService.createInstanceForImport(importType("overridenew"),
                new ExtendedDataEntity[]{changed, renamed, added});

        // Only the two rows whose ids are stored get an entry; the row with id 0 has no stored
        // counterpart, so three imported rows give a map of two.
        assertEquals(2, service.getImportDyMap().size());
        // The result is true when a listed field differs from the stored row: R1 became R1-new.
        // The renamed row keeps its number, so only adding name to the list makes it true. The
        // added row has nothing stored to compare with, so it gives false.
        assertTrue(service.checkFexFieldChangedWhenImport(changed, Collections.singletonList("number")));
        assertFalse(service.checkFexFieldChangedWhenImport(renamed, Collections.singletonList("number")));
        assertTrue(service.checkFexFieldChangedWhenImport(renamed, Arrays.asList("number", "name")));
        assertFalse(service.checkFexFieldChangedWhenImport(added, Collections.singletonList("number")));
    }

    @Test
    void otherImportsCheckNothing() {
        seed("{'store':{'hsas_calrule':[{'id':3000001001,'number':'R1'}]}}");
        ExtendedDataEntity changed = imported(3000001001L, "R1-new", null);

        CalRuleCommonService service = CalRuleCommonService.createInstanceForImport(importType("new"),
                new ExtendedDataEntity[]{changed});

        // With import type new no stored rows are loaded and the changed number is not reported; a
        // null option gives no service at all.
        assertNull(service.getImportDyMap());
        assertFalse(service.checkFexFieldChangedWhenImport(changed, Collections.singletonList("number")));
        assertNull(CalRuleCommonService.createInstanceForImport(null, new ExtendedDataEntity[]{changed}));
    }
}
