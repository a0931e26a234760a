/*
 * Turns each sheet row after the header into an import record and hands it to a blocking queue.
 * The header row supplies the column-to-name map and sets the logger's last row index and total
 * count. Each later non-empty row has its cells matched to header definitions by name, validated
 * and formatted. The result is wrapped in a JSON object keyed by the row number. Problems such as
 * a missing required value or a format error are written to the import logger against that row
 * rather than stopping the parse.
 */
package kd.swc.hsas.business.cntax.imports.sheethandler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.newexport.HeadCellInfoHelper;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.xml.sax.SAXException;

/**
 * 导入sheet页解析并构建数据
 *
 */
public class TaxResultImportSheetHandler extends SheetHandler {

    private static Log log = LogFactory.getLog(TaxResultImportSheetHandler.class);
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    private ImportLogger importLogger;
    // 表头所在行号
    private int headerLineNumber;
    // 表头名称和表头信息
    private Map<String, HeadCellInfo> headNameAndInfoMap;
    // 当前解析的行数据
    private ParsedRow currentRow;
    // 数据 key：行号
    private JSONObject data;

    // 模板表头数据
    private Map<Integer, String> cellIndexAndHeadNameMap;

    public TaxResultImportSheetHandler(LinkedBlockingQueue<ImportBillData> dataQueue, ImportLogger importLogger, int headerLineNumber, Map<String, HeadCellInfo> headNameAndInfoMap) {
        this.dataQueue = dataQueue;
        this.importLogger = importLogger;
        this.headerLineNumber = headerLineNumber;
        this.headNameAndInfoMap = headNameAndInfoMap;
    }

    @Override
    public void handleRow(ParsedRow parsedRow) {
        currentRow = parsedRow;
        int currRowIndex = parsedRow.getRowNum();
        if (currRowIndex == headerLineNumber) {
            // Rows after the header depend on this map, since it drives the conversion of every
            // data row.
            cellIndexAndHeadNameMap = parsedRow.getData();
            importLogger.setLastRowIndex(getRowCount() - 1);
            // Worked example: with 10 rows and the header at index 0, the last row index is 9 and
            // the total is 9 data rows.
            importLogger.setTotal(getRowCount() - headerLineNumber - 1);
        } else if (currRowIndex > headerLineNumber && !parsedRow.isEmpty()) {
            data = new JSONObject();
            Map<String, Object> headNameAndVauleMap = this.transToheadNameAndVauleMap(parsedRow.getData(), importLogger,
                    currRowIndex);
            // Each record holds one row, keyed by its row number as a string.
            data.put(String.valueOf(currRowIndex), headNameAndVauleMap);
            addBillData(new ImportBillData(data, currRowIndex, currRowIndex, null));
        }
    }

    /**
     * 按表头将单元格值转换为字段值，必填为空或格式化失败时写入导入日志
     */
    private Map<String, Object> transToheadNameAndVauleMap(Map<Integer, String> cellIndexAndVauleMap, ImportLogger importLogger, int logRowIndex) {
        Map<String, Object> headNameAndVauleMap = Maps.newHashMapWithExpectedSize(cellIndexAndHeadNameMap.size());
        for (Map.Entry<Integer, String> entry : cellIndexAndHeadNameMap.entrySet()) {
            // "*" marks required columns in the template, so it is removed before matching the
            // header definition.
            String headName = entry.getValue().replace("*", "");
            HeadCellInfo headCellInfo = headNameAndInfoMap.get(headName);
            // 匹配不到表头字段时跳过
            if (null == headCellInfo) {
                continue;
            }
            // Matched cells are removed from the row's own data map, so the parsed row keeps only
            // unmatched cells afterwards.
            String valueStr = cellIndexAndVauleMap.remove(entry.getKey());
            // A required field that is empty is logged and left out of the result. An empty
            // optional field is simply skipped.
            if (headCellInfo.isRequired() && StringUtils.isEmpty(valueStr)) {
                importLogger.log(logRowIndex, ResManager.loadKDString("“{0}”字段必填。", "TaxResultImportSheetHandler_1", "swc-hsas-business", headName));
                continue;
            }

            if (StringUtils.isEmpty(valueStr)) {
                continue;
            }

            Object valueObject = formatValue(valueStr, headCellInfo, importLogger, logRowIndex);
            // After a format failure the value is null, but the key is still stored under the
            // field's value property.
            headNameAndVauleMap.put(headCellInfo.getValueProp(), valueObject);
        }
        return headNameAndVauleMap;
    }

    private Object formatValue(String valueStr, HeadCellInfo headCellInfo, ImportLogger importLogger, int rowIndex) {
        Object valueObject = null;
        try {
            valueObject = HeadCellInfoHelper.formatValue(valueStr, headCellInfo);
        } catch (Exception e) {
            // The formatter's exception message becomes the row's log text; the row is still
            // queued.
            importLogger.log(rowIndex, e.getMessage());
        }
        return valueObject;
    }

    private void addBillData(ImportBillData billData) {
        try {
            // `put` waits while the queue is full, giving back-pressure between parsing and the
            // queue's reader.
            dataQueue.put(billData);
        } catch (Throwable e) {
            log.error("[taximport]addBillData error:", e);
            // Any failure, including interruption while waiting, is logged and stops parsing with
            // a localized error.
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("解析线程异常。", "TaxResultImportSheetHandler_5", "swc-hsas-business", new Object[0])));
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // Passes to `setInterrupt` whether at least one row was handled in this sheet.
        setInterrupt(currentRow != null);
        log.info("[taximport]endDocument end...");
    }

}
