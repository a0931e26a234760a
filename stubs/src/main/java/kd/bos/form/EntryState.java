/*
 * Stand-in for the platform's entry state on the client: the rows of an entry grid the user has
 * selected.
 */
package kd.bos.form;

public class EntryState {

    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }
}
