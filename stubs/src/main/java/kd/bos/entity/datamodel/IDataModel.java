/*
 * Stand-in for the platform's IDataModel: the data behind a form page, one DynamicObject (the
 * record) with its entry rows. The stand-in's implementation is kd.bos.stub.form.DataModel.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);
}
