/*
 * Part of the platform stand-in: the data model of a form page (IDataModel), backed by one
 * DynamicObject of an entity. Values are written to that object; entry rows are the rows of its
 * entry collections. A field given with a row index belongs to the entry whose metadata declares
 * it; for an undeclared field it is the entry this model last added or removed a row in, else the
 * only entry the entity declares. A field without a row index is a header field unless an entry
 * declares it, then it is set on that entry's current row (the last one added, else row 0).
 */
package kd.bos.stub.form;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class DataModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;

    /** A model of a new, empty record of the entity. */
    public DataModel(String entityNumber) {
        this((DynamicObject) EntityMetadataCache.getDataEntityType(entityNumber).createInstance());
    }

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = declaringEntry(key);
        if (entry == null) {
            dataEntity.set(key, value);
        } else {
            Integer row = currentRows.get(entry);
            rows(entry).get(row == null ? 0 : row).set(key, value);
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = declaringEntry(key);
        if (entry == null) {
            entry = lastEntry != null ? lastEntry : onlyEntry();
        }
        if (entry == null) {
            throw new IllegalArgumentException("no entry holds field " + key + " of " + entityName());
        }
        rows(entry).get(rowIndex).set(key, value);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.addNew();
        int rowIndex = rows.size() - 1;
        lastEntry = norm(entryKey);
        currentRows.put(lastEntry, rowIndex);
        return rowIndex;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.remove(rowIndex);
        lastEntry = norm(entryKey);
        Integer current = currentRows.get(lastEntry);
        if (current != null && current >= rows.size()) {
            currentRows.put(lastEntry, rows.size() - 1);
        }
    }

    /** Whether the key names an entry of this model's record (declared, or holding rows). */
    public boolean isEntry(String key) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        return type != null && type.getProperty(key) instanceof EntryProp
                || dataEntity.getRawValues().get(norm(key)) instanceof DynamicObjectCollection;
    }

    private DynamicObjectCollection rows(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    private String declaringEntry(String key) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (type == null || type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getItemType().getProperty(key) != null) {
                return norm(prop.getName());
            }
        }
        return null;
    }

    private String onlyEntry() {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        String found = null;
        if (type != null) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof EntryProp) {
                    if (found != null) {
                        return null;
                    }
                    found = norm(prop.getName());
                }
            }
        }
        return found;
    }

    private String entityName() {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        return type == null ? "?" : type.getName();
    }

    private static String norm(String key) {
        return key.toLowerCase(Locale.ROOT);
    }
}
