/*
 * Part of the platform stand-in: the data model of a form page (IDataModel), backed by one
 * DynamicObject of an entity. Values are written to that object; entry rows are the rows of its
 * entry collections. A field given with a row index belongs to the entry whose metadata declares
 * it; for an undeclared field it is the entry this model last added or removed a row in, else the
 * only entry the entity declares. A field without a row index is a header field unless an entry
 * declares it, then it is set on that entry's current row (the last one added, else row 0). The
 * rows of a sub-entry (an entry declared inside an entry) are those of the parent entry's current
 * row. Batches of rows come from a TableValueSetter; the stand-in fires no change events, so init
 * mode (beginInit / endInit) changes nothing.
 */
package kd.bos.stub.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;

public class DataModel extends AbstractFormDataModel {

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
    public Object getValue(String key) {
        String entry = declaringEntry(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        Integer row = currentRows.get(entry);
        DynamicObjectCollection rows = rows(entry);
        int index = row == null ? 0 : row;
        return index < rows.size() ? rows.get(index).get(key) : null;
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

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        currentRows.remove(norm(entryKey));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            for (String field : setter.getFields()) {
                row.set(field, setter.getValue(field, i));
            }
            indexes[i] = rows.size() - 1;
        }
        lastEntry = norm(entryKey);
        if (indexes.length > 0) {
            currentRows.put(lastEntry, indexes[indexes.length - 1]);
        }
        return indexes;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(norm(entryKey), rowIndex);
    }

    /** Whether the key names an entry of this model's record (declared, or holding rows). */
    public boolean isEntry(String key) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        return type != null && type.getProperty(key) instanceof EntryProp
                || dataEntity.getRawValues().get(norm(key)) instanceof DynamicObjectCollection;
    }

    private DynamicObjectCollection rows(String entryKey) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (type != null && !(type.getProperty(entryKey) instanceof EntryProp)) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof EntryProp
                        && ((EntryProp) prop).getItemType().getProperty(entryKey) instanceof EntryProp) {
                    // a sub-entry: the rows of the parent entry's current row
                    Integer row = currentRows.get(norm(prop.getName()));
                    return rows(prop.getName()).get(row == null ? 0 : row).getDynamicObjectCollection(entryKey);
                }
            }
        }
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
