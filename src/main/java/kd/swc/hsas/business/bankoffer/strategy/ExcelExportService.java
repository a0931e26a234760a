/*
 * Builds the Excel bank-offer files for an export. dealExportDataBefore makes one
 * ExcelBatchExportThread for each split batch, and all threads share the batch, template, selected
 * template, request context and field data-type table from the one DataPackage. getDataList turns
 * each pay detail ID into a row of values read from a (payDetailId, seq) table, numbering the rows
 * and padding field values where the template asks for it. Each thread's getExportUrl then writes
 * its batch's rows into a workbook laid out by WorkbookBankOfferDeclareExport and stores the file.
 * It returns the file's URL, or an empty string when writing failed.
 */
package kd.swc.hsas.business.bankoffer.strategy;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.BaseExportService;
import kd.swc.hsas.business.bankoffer.excel.ExcelHelper;
import kd.swc.hsas.business.bankoffer.excel.PageBatchDataProvider;
import kd.swc.hsas.business.bankoffer.excel.WorkbookBankOfferDeclareExport;
import kd.swc.hsas.business.bankoffer.vo.ExportResult;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.dto.BankOfferSplitBatchDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

// Excel的导出
public class ExcelExportService extends BaseExportService {
    private static final Log logger = LogFactory.getLog(ExcelExportService.class);

    public ExcelExportService(DataPackage dataPackage) {
        super(dataPackage);
    }

    /**
     * Builds one row per pay detail ID, in the input order. Each value is inserted at index seq,
     * so the fields must arrive in an order where each seq is no greater than the number of values
     * already in the row (for example seq 0, 1, 2 in turn). Otherwise List.add throws
     * IndexOutOfBoundsException.
     */
    @Override
    public List<List<Object>> getDataList(List<Long> splitPayDetailIds, List<BankOfferExportFiledDTO> exportFiledDTO, HashBasedTable<Long, Integer, Object> dataTable) {
        List<List<Object>> dataList = new ArrayList<>(splitPayDetailIds.size());
        splitPayDetailIds.forEach(payDetailId -> {
            List<Object> list = new ArrayList<>(exportFiledDTO.size());
            exportFiledDTO.forEach(exportFiled -> {
                // 字段来源
                String fieldSource = exportFiled.getFieldSource();
                // 字段序号
                Integer seq = exportFiled.getSeq();

                // A field whose source is "3" gets the 1-based row number instead of table data.
                // dataList.size() is read before the current row is added, so the first ID gets
                // "1" and the third gets "3".
                if ("3".equals(fieldSource)) {
                    list.add(seq, String.valueOf(dataList.size() + 1));
                } else {
                    // 取对应的值
                    Object payDetailObjValue = dataTable.get(payDetailId, seq);
                    // A missing cell becomes an empty string, so dealDataBefore never receives
                    // null here.
                    payDetailObjValue = payDetailObjValue != null ? payDetailObjValue : "";

                    // 字段长度
                    int fieldLength = exportFiled.getFieldLength();
                    // 填充方式
                    String fixWay = exportFiled.getFixWay();
                    // 待填充字符
                    String fixContent = exportFiled.getFixContent();

                    // Only fields with a fix way are turned into strings. All other values keep
                    // their original type when written.
                    if (SWCStringUtils.isNotEmpty(fixWay)) {
                        String fieldValue = dealDataBefore(payDetailObjValue);
                        // Empty values are left empty and are not padded to fieldLength.
                        if (SWCStringUtils.isNotEmpty(fieldValue)) {
                            fieldValue = BankOfferHelper.swallowField(fieldValue, fixWay, fieldLength, fixContent);
                        }
                        list.add(seq, fieldValue);
                    } else {
                        list.add(seq, payDetailObjValue);
                    }
                }
            });
            dataList.add(list);
        });
        return dataList;
    }


    // 将Object 对象转换成字符串
    private String dealDataBefore(Object value) {
        String str;
        // toPlainString avoids scientific notation, so a BigDecimal such as 1E+3 is written as
        // "1000" and not "1E+3".
        if (value instanceof BigDecimal) {
            str = ((BigDecimal) value).toPlainString();
        } else {
            str = String.valueOf(value);
        }
        return str;
    }

    @Override
    public List<BaseExportService.BaseBankOfferBatchExportThread> dealExportDataBefore(List<BankOfferSplitBatchDTO> splitBatchDTOList) {
        DataPackage dataPackage = getDataPackage();
        // 批次
        BankOfferBatchExportDTO batchExport = dataPackage.getBatchExport();
        // 银行单据模板.
        DynamicObject bankOfferTpl = dataPackage.getBankOfferTpl();

        RequestContext requestContext = dataPackage.getRequestContext();

        BankOfferSelectTplDTO selectTpl = dataPackage.getSelectTpl();
        // 获取字段的dataType 存入table 中
        HashBasedTable<String, String, String> filedDataTypeTable = dataPackage.getFiledDataTypeTable();

        List<BaseBankOfferBatchExportThread> exportThreadList = new ArrayList<>(splitBatchDTOList.size());

        // Every thread gets the same template and data-type table objects. Only the split batch
        // differs from one thread to the next.
        splitBatchDTOList.forEach(data -> exportThreadList.add(new ExcelBatchExportThread(requestContext, data, batchExport, bankOfferTpl, selectTpl, filedDataTypeTable)));

        return exportThreadList;
    }

    /**
     * 银行文件中Excel的导出
     */
    class ExcelBatchExportThread extends BaseBankOfferBatchExportThread {
        /**
         * Passed to the workbook generator, which uses it when laying out columns by data type.
         */
        private HashBasedTable<String, String, String> filedDataTypeTable;

        public ExcelBatchExportThread(RequestContext requestContext,
                                      BankOfferSplitBatchDTO splitBatch, BankOfferBatchExportDTO dto,
                                      DynamicObject bankOfferTpl, BankOfferSelectTplDTO selectTpl,
                                      HashBasedTable<String, String, String> filedDataTypeTable) {
            super(requestContext, splitBatch, dto, bankOfferTpl, selectTpl);
            this.filedDataTypeTable = filedDataTypeTable;

        }

        @Override
        public String getExportUrl() throws Exception {
            // The column names and the rows both come from this thread's split batch, so each
            // thread writes only its own slice of the data.
            Map<String, String> filedNameMap = splitBatch.getFiledNameMap();
            List<List<Object>> dataList = splitBatch.getDataList();

            ExportResult exportResult = new ExportResult(0);
            // 生成模板工作簿
            Map<String, Object> param = new HashMap<>(16);
            param.put("bankOfferTpl", bankOfferTpl);
            param.put("fieldNameMap", filedNameMap);
            param.put("filename", fileExportName);
            param.put("filedDataTypeTable", filedDataTypeTable);

            //生成模板工作簿
            WorkbookInfo workbookInfo = WorkbookBankOfferDeclareExport.generate(param);

            String fileType = bankOfferTpl.getString("filetype");
            // A template file type of "3" gives an in-memory HSSFWorkbook (the .xls format). Any
            // other type gives a streaming SXSSFWorkbook, which keeps only the generator's row
            // window in memory.
            Workbook workbook =
                    "3".equals(fileType) ? new HSSFWorkbook() : new SXSSFWorkbook(workbookInfo.getRowAccessWindowSize());
            //写入数据
            ExcelHelper.writeData(workbook, workbookInfo, new PageBatchDataProvider() {}.addData(dataList), exportResult, exportFileDTO, false);
            String url = "";
            try {
                // When writing failed, no file is stored and the caller gets an empty string. The
                // finally block still closes the workbook.
                if (exportResult.isFailue()) {
                    return "";
                }
                url = BankOfferHelper.writeFile(workbook, fileExportName);
            } finally {
                workbook.close();
                // For SXSSFWorkbook, dispose deletes the temporary files that streamed rows were
                // flushed to. close alone does not remove them.
                if (workbook instanceof SXSSFWorkbook) {
                    ((SXSSFWorkbook) workbook).dispose();
                }
            }
            return url;
        }
    }
}
