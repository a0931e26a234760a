/*
 * Stand-in for the payroll base module's SWCEntityServiceHelper: the select list of all fields of
 * an entity (those its metadata declares and those its stored rows hold, as the stand-in has no
 * full schema), and copying one object's values onto another.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Store;

public class SWCEntityServiceHelper {

    public static String getSelectProperties(String entity) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            fields.add(prop.getName());
        }
        for (DynamicObject row : Store.get().all(entity)) {
            fields.addAll(row.getRawValues().keySet());
        }
        return String.join(",", fields);
    }

    /**
     * Copies the source's values onto the target, id included: all of them, or only those in
     * includeFields when given, leaving out those in excludeFields.
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> excludeFields,
                                             Set<String> includeFields) {
        for (String name : new ArrayList<>(source.getRawValues().keySet())) {
            if (excludeFields != null && excludeFields.contains(name)
                    || includeFields != null && !includeFields.contains(name)) {
                continue;
            }
            target.set(name, source.get(name));
        }
    }

    /** The names of the entity type's properties. */
    public static java.util.Collection<String> getFields(kd.bos.entity.MainEntityType type) {
        Set<String> fields = new LinkedHashSet<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            fields.add(prop.getName());
        }
        return fields;
    }
}
