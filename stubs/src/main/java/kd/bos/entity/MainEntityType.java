/*
 * Stand-in for the platform's MainEntityType: an entity with its entries listed by name, its header
 * fields by name, and its fields of the header and of every entry by name.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The declared fields of the header (not the entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty) || prop instanceof MulBasedataProp) {
                fields.put(prop.getName(), prop);
            }
        }
        return fields;
    }

    /** The declared fields of the header and of the entries (not the entries themselves), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : allEntities.values()) {
            for (IDataEntityProperty prop : entity.getProperties()) {
                if (!(prop instanceof DynamicCollectionProperty) || prop instanceof MulBasedataProp) {
                    fields.putIfAbsent(prop.getName(), prop);
                }
            }
        }
        return fields;
    }

    /** A declared field of the header or of an entry by name, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty prop = getAllFields().get(name);
        if (prop == null) {
            for (Map.Entry<String, IDataEntityProperty> e : getAllFields().entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return prop;
    }
}
