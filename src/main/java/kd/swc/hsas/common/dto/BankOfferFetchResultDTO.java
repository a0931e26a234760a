/*
 * What the export sources fetch for one batch of pay details: the cells (pay detail id x column
 * seq), the header values (pay detail id x field), the data type of each selected field (source
 * table x field: "BIG_DECIMAL" for amounts, "" otherwise), the seq of the amount column and the
 * details rejected, with the reason.
 */
package kd.swc.hsas.common.dto;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.HashBasedTable;

public class BankOfferFetchResultDTO {

    private final List<Long> payDetailIds;

    private final HashBasedTable<Long, Integer, Object> dataTable = HashBasedTable.create();

    private final HashBasedTable<Long, String, Object> headTable = HashBasedTable.create();

    private final HashBasedTable<String, String, String> filedDataTypeTable = HashBasedTable.create();

    private final List<BankOfferExportErrorDTO> exportErrorDTOS = new ArrayList<>(10);

    private Integer limitSeq;

    public BankOfferFetchResultDTO(List<Long> payDetailIds) {
        this.payDetailIds = payDetailIds;
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public HashBasedTable<Long, Integer, Object> getDataTable() {
        return dataTable;
    }

    public HashBasedTable<Long, String, Object> getHeadTable() {
        return headTable;
    }

    public HashBasedTable<String, String, String> getFiledDataTypeTable() {
        return filedDataTypeTable;
    }

    public void setLimitSeq(Integer limitSeq) {
        this.limitSeq = limitSeq;
    }

    public void addExportErrorDTOS(List<BankOfferExportErrorDTO> errorDTOS) {
        exportErrorDTOS.addAll(errorDTOS);
    }

    public List<BankOfferExportErrorDTO> getExportErrorDTOS() {
        return exportErrorDTOS;
    }
}
