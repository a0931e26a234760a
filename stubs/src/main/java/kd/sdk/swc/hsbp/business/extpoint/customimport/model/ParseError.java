/*
 * Stand-in for the payroll SDK's ParseError: an error found in an imported cell or row (row and
 * column index, -1 for a whole row), with the field, header, cell text, error type and message.
 */
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

public class ParseError {

    private final int rowIndex;
    private final int colIndex;
    private final Object field;
    private final String headerName;
    private final String value;
    private final String errorType;
    private final String message;

    public ParseError(int rowIndex, int colIndex, Object field, String headerName, String value, String errorType,
            String message) {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.field = field;
        this.headerName = headerName;
        this.value = value;
        this.errorType = errorType;
        this.message = message;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }
}
