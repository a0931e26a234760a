/*
 * Stand-in for the platform's IDataModel: the data behind a form page, one DynamicObject (the
 * record) with its entry rows. The stand-in's implementation is kd.bos.stub.form.DataModel.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    /** The record; with includeEntry the entry rows come with it (the stand-in always has them). */
    default DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    /** The value of a field: a header field, or an entry field of the entry's current row. */
    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    /** Deletes the entry rows at the given indexes (as they are before the call). */
    void deleteEntryRows(String entryKey, int[] rowIndexes);

    /** Init mode: values set until endInit fire no change events. */
    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryData(String entryKey);

    default int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }
}
