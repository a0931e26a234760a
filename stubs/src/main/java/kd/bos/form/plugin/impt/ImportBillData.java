/*
 * Stand-in for the platform's ImportBillData: one parsed bill of an import, i.e. its field values
 * (a JSON object, keyed as the parser chooses) and the first and last sheet rows it came from.
 */
package kd.bos.form.plugin.impt;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    /**
     * sheetName: the sheet the rows came from. Callers pass null and nothing reads it back, so the
     * stand-in does not keep it.
     */
    public ImportBillData(JSONObject data, int startIndex, int endIndex, String sheetName) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /** True for a bill without values (such as the end marker a failed parse queues). */
    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
