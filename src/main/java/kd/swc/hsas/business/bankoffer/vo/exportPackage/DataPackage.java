/*
 * What every file writer of one export batch shares: the batch, its template and the template
 * choice, the request context of the run, the columns and the data type of each selected field.
 */
package kd.swc.hsas.business.bankoffer.vo.exportPackage;

import java.util.List;

import com.google.common.collect.HashBasedTable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;

/**
 * Only holds references: each argument is stored as given and each getter returns that same
 * object, so every writer given one instance shares the same list and table.
 */
public class DataPackage {

    private final BankOfferBatchExportDTO batchExport;

    private final DynamicObject bankOfferTpl;

    private final RequestContext requestContext;

    private final BankOfferSelectTplDTO selectTpl;

    /**
     * The getter hands out this list itself, so a writer that changes it changes it for the whole
     * batch.
     */
    private final List<BankOfferExportFiledDTO> exportFileDTO;

    /**
     * A Guava table keyed by a row string and a column string; its get needs both keys and returns
     * null for a missing pair.
     */
    private final HashBasedTable<String, String, String> filedDataTypeTable;

    /**
     * No argument is checked here, so a null passes through and reaches a writer only through the
     * matching getter.
     */
    public DataPackage(BankOfferBatchExportDTO batchExport, DynamicObject bankOfferTpl, RequestContext requestContext,
        BankOfferSelectTplDTO selectTpl, List<BankOfferExportFiledDTO> exportFileDTO,
        HashBasedTable<String, String, String> filedDataTypeTable) {
        this.batchExport = batchExport;
        this.bankOfferTpl = bankOfferTpl;
        this.requestContext = requestContext;
        this.selectTpl = selectTpl;
        this.exportFileDTO = exportFileDTO;
        this.filedDataTypeTable = filedDataTypeTable;
    }

    public BankOfferBatchExportDTO getBatchExport() {
        return batchExport;
    }

    public DynamicObject getBankOfferTpl() {
        return bankOfferTpl;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public BankOfferSelectTplDTO getSelectTpl() {
        return selectTpl;
    }

    public List<BankOfferExportFiledDTO> getExportFileDTO() {
        return exportFileDTO;
    }

    public HashBasedTable<String, String, String> getFiledDataTypeTable() {
        return filedDataTypeTable;
    }
}
