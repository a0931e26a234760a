/*
 * One file of an export batch: the pay details it holds (at most the template's line limit), its
 * file name, the header values of its rows (field to text, as the template's title rows show them)
 * and, once built, its data rows.
 */
package kd.swc.hsas.common.dto;

import java.util.List;
import java.util.Map;

public class BankOfferSplitBatchDTO {

    private final List<Long> payDetailIds;

    private final String fileName;

    private final Map<String, String> filedNameMap;

    private List<List<Object>> dataList;

    public BankOfferSplitBatchDTO(List<Long> payDetailIds, String fileName, Map<String, String> filedNameMap) {
        this.payDetailIds = payDetailIds;
        this.fileName = fileName;
        this.filedNameMap = filedNameMap;
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, String> getFiledNameMap() {
        return filedNameMap;
    }

    public List<List<Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<List<Object>> dataList) {
        this.dataList = dataList;
    }
}
