/*
 * A source of bank-offer cell values: given the pay details of a batch and the template's columns,
 * it fills the fetch result's cells and header values and reports the details it rejects. The
 * export sets the template and the header fields (the pay detail fields the file name and title
 * rows show) before calling it.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;

public abstract class BaseExportSource {

    private Set<String> fileHeadSet;

    private DynamicObject bankOfferTpl;

    public abstract void getExportData(BankOfferFetchResultDTO fetchDTO, List<BankOfferExportFiledDTO> exportFiledDTO);

    protected Set<String> getFileHeadSet() {
        return fileHeadSet;
    }

    public void setFileHeadSet(Set<String> fileHeadSet) {
        this.fileHeadSet = fileHeadSet;
    }

    protected DynamicObject getBankOfferTpl() {
        return bankOfferTpl;
    }

    public void setBankOfferTpl(DynamicObject bankOfferTpl) {
        this.bankOfferTpl = bankOfferTpl;
    }
}
