/*
 * Stand-in for the payroll SDK's SWCImportBillData: one imported bill (a sheet row and the entry
 * rows below it) as the custom-import framework hands it to extensions: the pk of the target
 * object, the first sheet row, the parsed cells, the entry cells per entry pk, the parse errors
 * found so far (a list extensions add to and prune), and the employee matched to it.
 */
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SWCImportBillData {

    private final Object pkId;
    private final int startIndex;
    private final List<FieldValueResult> fieldResults = new ArrayList<>();
    private final Map<Long, List<EntryRawValueMapping>> entryRawValueMappings = new LinkedHashMap<>();
    private final List<ParseError> parseErrors = new ArrayList<>();
    private Object employeeMatchResult;

    public SWCImportBillData(Object pkId, int startIndex) {
        this.pkId = pkId;
        this.startIndex = startIndex;
    }

    public Object getPkId() {
        return pkId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public List<FieldValueResult> getFieldResults() {
        return fieldResults;
    }

    public Map<Long, List<EntryRawValueMapping>> getEntryRawValueMappings() {
        return entryRawValueMappings;
    }

    public void addParseError(ParseError error) {
        parseErrors.add(error);
    }

    public List<ParseError> getParseErrors() {
        return parseErrors;
    }

    public Object getEmployeeMatchResult() {
        return employeeMatchResult;
    }

    public void setEmployeeMatchResult(Object employeeMatchResult) {
        this.employeeMatchResult = employeeMatchResult;
    }
}
