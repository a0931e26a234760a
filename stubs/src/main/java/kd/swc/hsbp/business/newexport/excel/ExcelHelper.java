/*
 * Stand-in for the payroll base module's ExcelHelper: writes an export workbook with Apache POI
 * (the header cells where the WorkbookInfo places them, then one row per data row below the
 * lowest header row) and stores a workbook through the attachment file service, answering its
 * download URL.
 */
package kd.swc.hsbp.business.newexport.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsbp.business.newexport.excel.model.ExportResult;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellInfo;
import kd.swc.hsbp.business.newexport.excel.model.WorkbookInfo;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {

    /** Widest column Excel allows, in 1/256 of a character. */
    private static final int MAX_COLUMN_WIDTH = 255 * 256;

    /**
     * A new .xlsx workbook of one sheet: the header cells (grey, bold, red text for required
     * columns), each column formatted for its kind of value (text "@", dates, numbers with their
     * decimals), then the data rows, each a map from a column's valueProp to its value. Adds the
     * rows written to the result.
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, List<Map<String, Object>> dataList, ExportResult result) {
        Workbook workbook = new XSSFWorkbook();
        String sheetName = workbookInfo.getSheetName();
        Sheet sheet = workbook.createSheet(sheetName == null || sheetName.trim().isEmpty()
                ? "Sheet1" : WorkbookUtil.createSafeSheetName(sheetName));
        List<HeadCellInfo> headCells = workbookInfo.getHeadCellInfoList();

        CellStyle headStyle = headStyle(workbook, false);
        CellStyle requiredHeadStyle = headStyle(workbook, true);
        Map<Integer, CellStyle> columnStyles = new HashMap<>(headCells.size());
        int lastHeadRow = -1;
        for (HeadCellInfo headCell : headCells) {
            Row row = getOrCreateRow(sheet, headCell.getRowNum());
            Cell cell = row.createCell(headCell.getColNum());
            cell.setCellValue(headCell.getDefaultDesc());
            cell.setCellStyle(headCell.isRequired() ? requiredHeadStyle : headStyle);
            if (headCell.getWidth() > 0) {
                sheet.setColumnWidth(headCell.getColNum(), Math.min(headCell.getWidth(), MAX_COLUMN_WIDTH));
            }
            CellStyle columnStyle = columnStyle(workbook, headCell);
            columnStyles.put(headCell.getColNum(), columnStyle);
            // Blank cells typed in later (a template) take the column's format too.
            sheet.setDefaultColumnStyle(headCell.getColNum(), columnStyle);
            lastHeadRow = Math.max(lastHeadRow, headCell.getRowNum());
        }

        int rowNum = lastHeadRow + 1;
        if (dataList != null) {
            for (Map<String, Object> data : dataList) {
                Row row = sheet.createRow(rowNum++);
                for (HeadCellInfo headCell : headCells) {
                    Object value = headCell.getValueProp() == null ? null : data.get(headCell.getValueProp());
                    if (value == null) {
                        continue;
                    }
                    Cell cell = row.createCell(headCell.getColNum());
                    cell.setCellStyle(columnStyles.get(headCell.getColNum()));
                    setValue(cell, value);
                }
            }
            if (result != null) {
                result.addRowCount(dataList.size());
            }
        }
        return workbook;
    }

    /** Uploads the workbook as fileName to the attachment file service and returns its download URL. */
    public static String storeFile(Workbook workbook, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            RequestContext ctx = RequestContext.getOrCreate();
            String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), "hsbp",
                    UUID.randomUUID().toString().replace("-", ""), fileName);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                String storedPath = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
                return UrlService.getAttachmentFullUrl(storedPath);
            }
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("storeFile",
                    ResManager.loadKDString("保存导出文件失败：{0}", "ExcelHelper_0", "swc-hsbp-business", e.getMessage())));
        }
    }

    private static Row getOrCreateRow(Sheet sheet, int rowNum) {
        Row row = sheet.getRow(rowNum);
        return row != null ? row : sheet.createRow(rowNum);
    }

    private static CellStyle headStyle(Workbook workbook, boolean required) {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setDataFormat(workbook.createDataFormat().getFormat("@"));
        Font font = workbook.createFont();
        font.setBold(true);
        if (required) {
            font.setColor(IndexedColors.RED.getIndex());
        }
        style.setFont(font);
        return style;
    }

    private static CellStyle columnStyle(Workbook workbook, HeadCellInfo headCell) {
        CellStyle style = workbook.createCellStyle();
        style.setDataFormat(workbook.createDataFormat().getFormat(dataFormat(headCell)));
        return style;
    }

    private static String dataFormat(HeadCellInfo headCell) {
        String type = headCell.getDataType();
        if (HeadCellInfo.TYPE_DATE.equals(type)) {
            return "yyyy-mm-dd";
        }
        if (HeadCellInfo.TYPE_DATETIME.equals(type)) {
            return "yyyy-mm-dd hh:mm:ss";
        }
        if (HeadCellInfo.TYPE_NUM.equals(type)) {
            int scale = headCell.getScale();
            if (scale < 0) {
                return "General";
            }
            StringBuilder fmt = new StringBuilder("0");
            for (int i = 0; i < scale; i++) {
                fmt.append(i == 0 ? ".0" : "0");
            }
            return fmt.toString();
        }
        return "@";
    }

    private static void setValue(Cell cell, Object value) {
        if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
