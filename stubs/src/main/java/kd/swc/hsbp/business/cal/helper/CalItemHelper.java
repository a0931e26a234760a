/*
 * Stand-in for the payroll base module's CalItemHelper: the combo fields of an entity, by name,
 * from its metadata.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;

public class CalItemHelper {

    public static Map<String, ComboProp> getComboItemDataByEntityNumber(String entityNumber) {
        Map<String, ComboProp> combos = new LinkedHashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof ComboProp) {
                combos.put(prop.getName(), (ComboProp) prop);
            }
        }
        return combos;
    }
}
