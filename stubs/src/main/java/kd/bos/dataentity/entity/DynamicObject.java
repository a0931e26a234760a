/*
 * Stand-in for the platform's DynamicObject: an entity row whose properties are read and written
 * by name (case-insensitive). Dotted paths walk through references ("salaryfile.employee.name"),
 * "x_id" names the id of reference x, and a reference set with a bare id is resolved from the
 * in-memory store (kd.bos.stub.Store). Entries are DynamicObjectCollections created on first use.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Names of the top-level fields this object was loaded with; null when it holds them all. */
    private Set<String> loadedFields;
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            values.put("id", pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Set<String> getLoadedFields() {
        return loadedFields;
    }

    public void setLoadedFields(Set<String> loadedFields) {
        this.loadedFields = loadedFields;
    }

    /** The raw values by lower-case name, references held as a store reference until read. */
    public Map<String, Object> getRawValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return values.containsKey(key) || type != null && type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public Object get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (values.containsKey(key)) {
            return resolve(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String first = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            Object raw = values.get(first);
            if (raw instanceof Store.Ref && "id".equals(rest)) {
                return ((Store.Ref) raw).getId();
            }
            if ("id".equals(rest) && raw != null && !(raw instanceof DynamicObject) && !(raw instanceof DynamicObjectCollection)) {
                // an undeclared reference holds its id as a plain value
                return raw;
            }
            Object head = get(first);
            return head instanceof DynamicObject ? ((DynamicObject) head).get(rest) : null;
        }
        if (key.endsWith("_id")) {
            String refName = key.substring(0, key.length() - 3);
            IDataEntityProperty prop = type == null ? null : type.getProperty(refName);
            if (prop instanceof BasedataProp || values.containsKey(refName)) {
                Object raw = values.get(refName);
                if (raw instanceof Store.Ref) {
                    return ((Store.Ref) raw).getId();
                }
                return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
            }
        }
        IDataEntityProperty prop = type == null ? null : type.getProperty(key);
        if (prop instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(key);
        }
        return null;
    }

    private Object resolve(String key) {
        Object raw = values.get(key);
        if (raw instanceof Store.Ref) {
            DynamicObject target = Store.get().findById(((Store.Ref) raw).getEntity(), ((Store.Ref) raw).getId());
            if (target != null) {
                values.put(key, target);
                return target;
            }
            return null;
        }
        return raw;
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase(Locale.ROOT);
        IDataEntityProperty prop = type == null ? null : type.getProperty(key);
        if (prop == null && key.endsWith("_id")) {
            // "x_id" sets reference x by id; an undeclared x keeps the id as a plain value
            key = key.substring(0, key.length() - 3);
            prop = type == null ? null : type.getProperty(key);
        }
        if (prop instanceof BasedataProp && value != null
                && !(value instanceof DynamicObject)) {
            if (Values.isEmptyId(value)) {
                value = null;
            } else {
                value = new Store.Ref(((BasedataProp) prop).getBaseEntityId(), Values.normalizeId(value));
            }
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) value;
            coll.setParent(this);
        }
        values.put(key, value);
        if (loadedFields != null) {
            loadedFields.add(key);
        }
        state.setDirty(true);
    }

    public void setValue(String name, Object value) {
        set(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(valueOrId(get(name)));
    }

    public int getInt(String name) {
        return (int) Values.toLong(valueOrId(get(name)));
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : Values.toBigDecimal(v);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** Returns the entry (or multi-reference) rows, creating an empty collection on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && key.contains(".")) {
            Object nested = get(key);
            if (nested instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) nested;
            }
        }
        DynamicObjectType itemType = type == null ? null : type.getItemType(key);
        DynamicObjectCollection coll = new DynamicObjectCollection(itemType, this);
        values.put(key, coll);
        return coll;
    }

    private static Object valueOrId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
