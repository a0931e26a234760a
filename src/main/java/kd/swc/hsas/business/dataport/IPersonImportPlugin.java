/*
 * Hooks of the person (salary-file) import engine: a plugin widens the base data query, fills base
 * data fields the engine cannot decide alone, and completes the assembled rows of a batch.
 */
package kd.swc.hsas.business.dataport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IPersonImportPlugin {

    /** Adds the properties the engine must load when it queries base data of entityId. */
    default void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
    }

    /** Called when a base data cell matched several records; true when the plugin filled the field. */
    default boolean fillSpecificBasedataBasedOnRel(DynamicProperty dp, DynamicObject dyobj, List<DynamicObject> basedataDyobjs,
            Map<String, Object> fillData, int rowIndex, PersonImportLogger importLogger) {
        return false;
    }

    /** Called while filling one matched base data record; true skips the engine's generic fill. */
    default boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj, DynamicObject basedataDyObj,
            int rowIndex, PersonImportLogger importLogger) {
        return false;
    }

    /** Called once per batch after the rows' objects are assembled. */
    default void afterAssembleData(Map<String, Object> data, Map<String, Object> fillData, PersonImportLogger importLogger,
            List<ImportRowInfo> rowInfos) {
    }
}
