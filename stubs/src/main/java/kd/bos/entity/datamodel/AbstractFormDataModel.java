/*
 * Stand-in for the platform's AbstractFormDataModel: a form's data model that also fills entries in
 * batches (between beginInit and endInit), clears an entry and moves an entry's current row. The
 * stand-in's implementation is kd.bos.stub.form.DataModel.
 */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    @Override
    public abstract void deleteEntryData(String entryKey);

    /** Adds the number of empty rows; answers the new row indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    /** Adds one row per row of the setter, with the setter's field values; answers the new row indexes. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    public abstract void setEntryCurrentRowIndex(String entryKey, int rowIndex);
}
