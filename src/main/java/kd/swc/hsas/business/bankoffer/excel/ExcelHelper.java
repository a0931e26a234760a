/*
 * Writes a bank-offer workbook: the title rows, the column titles, then the data rows page by page
 * from the provider. Amount columns get numeric cells (with thousand separators when the column
 * asks for them, and as many decimals as the value has); values already turned into text (padded
 * columns) and all other columns are written as text. A failure is logged and recorded on the
 * result, which then says no file is to be kept.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bankoffer.vo.ExportResult;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelHelper {

    private static final Log logger = LogFactory.getLog(ExcelHelper.class);

    private ExcelHelper() {
    }

    /**
     * @param onlyHead true writes the title rows and column titles only (an empty file of the
     *            template); the name of this flag is not revealed by its caller, which passes false
     */
    public static Workbook writeData(Workbook workbook, WorkbookInfo workbookInfo, PageBatchDataProvider provider, ExportResult result,
        List<BankOfferExportFiledDTO> exportFiledDTO, boolean onlyHead) {
        try {
            Sheet sheet = workbook.createSheet(workbookInfo.getSheetName());
            Map<String, CellStyle> styles = new HashMap<>(8);
            int rowNum = 0;
            for (List<WorkbookInfo.HeadCell> headCells : workbookInfo.getHeadRows()) {
                Row row = sheet.createRow(rowNum++);
                for (int col = 0; col < headCells.size(); col++) {
                    WorkbookInfo.HeadCell headCell = headCells.get(col);
                    Cell cell = row.createCell(col);
                    cell.setCellValue(headCell.getText());
                    cell.setCellStyle(style(workbook, styles, "align" + headCell.getAlignment(), null, alignment(headCell.getAlignment()), false));
                }
            }
            List<String> titles = workbookInfo.getColumnTitles();
            Row titleRow = sheet.createRow(rowNum++);
            for (int col = 0; col < titles.size(); col++) {
                Cell cell = titleRow.createCell(col);
                cell.setCellValue(titles.get(col));
                cell.setCellStyle(style(workbook, styles, "title", null, HorizontalAlignment.CENTER, true));
            }
            if (onlyHead) {
                return workbook;
            }
            List<String> dataTypes = workbookInfo.getColumnDataTypes();
            while (provider.hasNextPage()) {
                List<List<Object>> page = provider.nextPage();
                for (List<Object> values : page) {
                    Row row = sheet.createRow(rowNum++);
                    for (int col = 0; col < values.size(); col++) {
                        boolean amount = col < dataTypes.size() && DataTypeEnum.BIG_DECIMAL.name().equals(dataTypes.get(col));
                        boolean thousandth = col < exportFiledDTO.size() && Boolean.TRUE.equals(exportFiledDTO.get(col).getShowThousandth());
                        setValue(workbook, styles, row.createCell(col), values.get(col), amount, thousandth);
                    }
                }
                result.addRowCount(page.size());
            }
        } catch (Exception e) {
            logger.error("bank offer workbook write fail", e);
            result.fail(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
        return workbook;
    }

    private static void setValue(Workbook workbook, Map<String, CellStyle> styles, Cell cell, Object value, boolean amount, boolean thousandth) {
        if (amount && value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            StringBuilder format = new StringBuilder(thousandth ? "#,##0" : "0");
            for (int i = 0; i < number.scale(); i++) {
                format.append(i == 0 ? ".0" : "0");
            }
            cell.setCellValue(number.doubleValue());
            cell.setCellStyle(style(workbook, styles, format.toString(), format.toString(), HorizontalAlignment.RIGHT, false));
            return;
        }
        String text;
        if (value == null) {
            text = "";
        } else if (value instanceof BigDecimal) {
            text = ((BigDecimal) value).toPlainString();
        } else {
            text = value.toString();
        }
        cell.setCellValue(text);
        cell.setCellStyle(style(workbook, styles, "@", "@", HorizontalAlignment.LEFT, false));
    }

    /** One style per key: a workbook holds a limited number of styles. */
    private static CellStyle style(Workbook workbook, Map<String, CellStyle> styles, String key, String dataFormat,
        HorizontalAlignment alignment, boolean bold) {
        return styles.computeIfAbsent(key, k -> {
            CellStyle style = workbook.createCellStyle();
            style.setAlignment(alignment);
            if (dataFormat != null) {
                style.setDataFormat(workbook.createDataFormat().getFormat(dataFormat));
            }
            if (bold) {
                Font font = workbook.createFont();
                font.setBold(true);
                style.setFont(font);
            }
            return style;
        });
    }

    private static HorizontalAlignment alignment(String code) {
        if ("2".equals(code)) {
            return HorizontalAlignment.CENTER;
        }
        if ("3".equals(code)) {
            return HorizontalAlignment.RIGHT;
        }
        return HorizontalAlignment.LEFT;
    }
}
