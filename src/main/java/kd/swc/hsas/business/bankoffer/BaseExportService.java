/*
 * The frame of a bank-offer file writer. export turns each file of the batch into its data rows
 * (getDataList), has the writer make one file thread per file (dealExportDataBefore) and runs them
 * one after another in the batch's own thread, answering the URL of each file. A file that could
 * not be written fails the whole batch.
 */
package kd.swc.hsas.business.bankoffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.google.common.collect.HashBasedTable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.dto.BankOfferSplitBatchDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

public abstract class BaseExportService {

    private final DataPackage dataPackage;

    public BaseExportService(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
    }

    public DataPackage getDataPackage() {
        return dataPackage;
    }

    public abstract List<List<Object>> getDataList(List<Long> payDetailIds, List<BankOfferExportFiledDTO> exportFiledDTO,
        HashBasedTable<Long, Integer, Object> dataTable);

    public abstract List<BaseBankOfferBatchExportThread> dealExportDataBefore(List<BankOfferSplitBatchDTO> splitBatchDTOList);

    /** Writes every file of the batch and answers their URLs in file order. */
    public List<String> export(List<BankOfferSplitBatchDTO> splitBatchDTOList, HashBasedTable<Long, Integer, Object> dataTable) throws Exception {
        for (BankOfferSplitBatchDTO splitBatch : splitBatchDTOList) {
            splitBatch.setDataList(getDataList(splitBatch.getPayDetailIds(), dataPackage.getExportFileDTO(), dataTable));
        }
        List<String> urls = new ArrayList<>(splitBatchDTOList.size());
        for (BaseBankOfferBatchExportThread thread : dealExportDataBefore(splitBatchDTOList)) {
            String url = thread.call();
            if (SWCStringUtils.isEmpty(url)) {
                throw new KDBizException(ResManager.loadKDString("生成报盘文件“{0}”失败。", "BaseExportService_0", "swc-hsas-business",
                    thread.fileExportName));
            }
            urls.add(url);
        }
        return urls;
    }

    /** Writes one file of the batch, in the request context of the export run. */
    public abstract class BaseBankOfferBatchExportThread implements Callable<String> {

        protected final RequestContext requestContext;

        protected final BankOfferSplitBatchDTO splitBatch;

        protected final BankOfferBatchExportDTO batchExport;

        protected final DynamicObject bankOfferTpl;

        protected final BankOfferSelectTplDTO selectTpl;

        protected final String fileExportName;

        protected final List<BankOfferExportFiledDTO> exportFileDTO;

        protected BaseBankOfferBatchExportThread(RequestContext requestContext, BankOfferSplitBatchDTO splitBatch,
            BankOfferBatchExportDTO batchExport, DynamicObject bankOfferTpl, BankOfferSelectTplDTO selectTpl) {
            this.requestContext = requestContext;
            this.splitBatch = splitBatch;
            this.batchExport = batchExport;
            this.bankOfferTpl = bankOfferTpl;
            this.selectTpl = selectTpl;
            this.fileExportName = splitBatch.getFileName();
            this.exportFileDTO = dataPackage.getExportFileDTO();
        }

        @Override
        public String call() throws Exception {
            RequestContext.set(requestContext);
            return getExportUrl();
        }

        public abstract String getExportUrl() throws Exception;
    }
}
