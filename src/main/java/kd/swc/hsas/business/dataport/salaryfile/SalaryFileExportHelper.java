/*
 * Writes the header and data rows of the salary file export into a streaming SXSSF sheet.
 * writeHeader chooses between two layouts. One is an import template header built by ExportHelper
 * and then rewritten to point at the tax file template entity. The other is a plain export header
 * with an entity title in row 0 and column captions in row 2. Either way it returns how many rows
 * the header uses. writeData then places each page of rows beneath that header, turning every
 * value into text, a number or a date by the column's dataType and reusing one CellStyle per style
 * key within a call.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.dataport.ExportHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

/**
 * @Description 薪资档案导出辅助工具类
 */
public class SalaryFileExportHelper {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileExportHelper.class);

    private static final String CODE = "code";
    private static final String YYYY_MM = "yyyy-MM";

    /**
     * 根据类型写入表头
     *
     * @param wb       工作蒲
     * @param sheet    工作表
     * @param headers  表头数组
     * @param isImport 是否导入模板
     * @return 表头占用的行数
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, Object>> headers, boolean isImport, SalaryFileExportConfig config) {
        int title = 0;
        // The isImport flag alone picks the layout. For import templates the headers list is
        // ignored and the columns come from config.getEntityRel().
        if (isImport) {
            title = writeImportHeader(wb, sheet, config.getEntityRel());
        } else {
            title = writeExportHeader(wb, sheet, headers);
        }
        return title;
    }

    /**
     * 写入导入模板表头
     *
     * @param wb        工作蒲
     * @param sheet     工作表
     * @param entityRel 导入模板表头配置
     * @return 表头占用的行数
     */
    public static int writeImportHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ImportEntityRel entityRel) {
        // Returns the number of rows the generated header takes, which becomes the offset for the
        // data rows.
        int rowNum = ExportHelper.writeHeader(wb, sheet, entityRel);
        String entityId = "hsas_taxfiletmp";
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        // Row 0 cell 0 must exist after ExportHelper.writeHeader; its text is replaced with the
        // tax file template's display name and entity id.
        SXSSFCell cell = sheet.getRow(0).getCell(0);
        cell.setCellValue(entityType.getDisplayName() + " # " + entityId);
        //获取标题样式
        ExportSheetStyle sheetStyle = new ExportSheetStyle(wb);
        CellStyle cellStyle = sheetStyle.getTitleStyle();
        // Row 2 holds the field keys of the columns. Every cell up to getLastCellNum must exist
        // and hold text, since getStringCellValue is called on each.
        SXSSFRow row = sheet.getRow(2);
        for (int i = 0; i < row.getLastCellNum(); i++) {
            cell = row.getCell(i);
            String cellValue = cell.getStringCellValue();
            // The two key fields are remapped onto the template entity. For example,
            // hsas_salaryfile.number becomes hsas_taxfiletmp.salaryfile.number, which no longer
            // contains hsas_salaryfile and so keeps its style and asterisk.
            cellValue = cellValue.replace("hsas_salaryfile.number", "hsas_taxfiletmp.salaryfile.number");
            cellValue = cellValue.replace("hsas_salaryfile.employee.empnumber", "hsas_taxfiletmp.person.number");
            // Any other column still bound to hsas_salaryfile loses its required-field asterisk
            // and gets the plain title style.
            if (cellValue.contains("hsas_salaryfile")) {
                cellValue = cellValue.replace("*", "");
                cell.setCellStyle(cellStyle);
            }
            cell.setCellValue(cellValue);
        }
        return rowNum;

    }

    /**
     * 导出表头
     *
     * @param wb       工作蒲
     * @param sheet    工作表
     * @param headList 表头数据
     * @return 表头占用行数
     */
    public static int writeExportHeader(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, Object>> headList) {
        //处理第一行目标实体信息
        SXSSFRow headRow0 = sheet.createRow(0);
        // Row 0 carries the entity caption and id. Row 1 is left empty, and captions go in row 2.
        SXSSFCell cellHeadRow0 = headRow0.createCell(0);
        String firstValue = ResManager.loadKDString("薪资档案", "SalaryFileExportHelper_1", "swc-hsas-business", new Object[0]);
        cellHeadRow0.setCellValue(firstValue + " # " + "hsas_salaryfile");
        //写入导出内容表头
        SXSSFRow headRow2 = sheet.createRow(2);
        for (int i = 0; i < headList.size(); i++) {
            // A null header entry leaves its column blank but keeps the index, so column i here
            // lines up with column j in writeData.
            if (null != headList.get(i)) {
                SXSSFCell cell = headRow2.createCell(i);
                String headValue = MapUtils.getString(headList.get(i), "displayName");
                cell.setCellValue(headValue);
                //必填设置红色样式
                if (headValue.contains("*")) {
                    ExportSheetStyle style = new ExportSheetStyle(wb);
                    cell.setCellStyle(style.getTitleMustInputStyle());
                } else {
                    //非必填列设置普通表头样式
                    CellStyle headColumnStyle = getHeadColumnStyle(wb);
                    cell.setCellStyle(headColumnStyle);
                }
                // A missing width reads as 0; POI takes column width in units of 1/256 of a
                // character.
                int width = MapUtils.getIntValue(headList.get(i), "width");
                sheet.setColumnWidth(i, width);
            }
        }
        // Rows 0 and 2 were created, so the last row number is 2. That reports 3 rows, and data
        // starts at sheet row 3.
        return sheet.getLastRowNum() + 1;
    }

    /**
     * 获取 表头的列的样式
     *
     * @param wb SXSSFWorkbook
     * @return 表头的列样式
     */
    private static CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // A new style is created on each call, so each non-required column gets its own style
        // object in the workbook.
        CellStyle headColumnStyle = wb.createCellStyle();
        // 细边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        // 单元格背景颜色设置
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 内容左对齐
        headColumnStyle.setAlignment(HorizontalAlignment.LEFT);
        // 上下居中
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 隐藏列设置
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * 写入数据
     *
     * @param wb       工作蒲
     * @param sheet    工作表
     * @param rowIndex 起始行号
     * @param data     数据
     * @param headers  表头
     */
    public static void writeData(SXSSFWorkbook wb, SXSSFSheet sheet, int rowIndex, List<Map<String, Object>> data,
            List<Map<String, Object>> headers) {
        // A null page writes nothing; the rows it would have used stay empty, because the next
        // page starts at its own offset.
        if (data == null) {
            return;
        }
        // 缓存CellStyle
        Map<String, CellStyle> cellStyleMap = new HashMap<>(16);

        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> rowData = data.get(i);
            // A null row is skipped, but its index is still used up, leaving an empty sheet row.
            if (rowData == null) {
                continue;
            }
            // Row position is the page offset plus the position within the page. On the first
            // export page with a 3-row header, item 0 lands on row 3.
            SXSSFRow row = sheet.createRow(i + rowIndex);
            for (int j = 0; j < headers.size(); j++) {
                Map<String, Object> columnInfo = headers.get(j);
                if (columnInfo == null) {
                    continue;
                }
                SXSSFCell cell = row.createCell(j);
                String columnCode = MapUtils.getString(columnInfo, CODE);
                // The value is looked up in the row map by the column's code.
                Object columnValue = MapUtils.getObject(rowData, columnCode);
                String columnType = MapUtils.getString(columnInfo, "dataType");

                String cellStyleKey = SWCExportDataHelper.getCellStyleKey(columnInfo, "");
                // The first column needing a given key builds the style from its columnInfo and
                // caches it; later columns with the same key reuse that style.
                CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                if (defaultStyle == null) {
                    defaultStyle = SWCExportDataHelper.getDefaultCellStyle(columnInfo, "", wb);
                    setCustomCellStyle(defaultStyle,(String) columnInfo.get("code"), wb);
                    cellStyleMap.put(cellStyleKey, defaultStyle);
                }

                // A null value leaves the cell empty, but the type and style below are still
                // applied.
                if (columnValue != null) {
                    // 设置单元格值
                    parseCellValue(cell, columnValue, columnType, columnInfo);
                }
                // 设置单元格类型
                cell.setCellType(SWCExportDataHelper.getCellType(columnType));
                // 设置对齐方式为左对齐
                defaultStyle.setAlignment(HorizontalAlignment.LEFT);
                cell.setCellStyle(defaultStyle);
            }
        }
    }

    private static void setCustomCellStyle(CellStyle defaultStyle, String code, SXSSFWorkbook wb) {
    }

    /**
     * 设置单元格值
     *
     * @param cell       单元格
     * @param value      列值
     * @param dataType   词典预设格式
     * @param columnInfo 字段信息
     */
    private static void parseCellValue(SXSSFCell cell, Object value, String dataType, Map<String, Object> columnInfo) {
        // The column's dataType chooses how the value is converted; any type not matched below
        // falls through to String.valueOf.
        if (SWCStringUtils.equals(dataType, "text")) {
            cell.setCellValue(value.toString());
        } else if (SWCStringUtils.equals(dataType, "date")) {
            String fmt = (String) columnInfo.get("format");
            // Date values are written as text in the column's format pattern.
            if (value instanceof Date) {
                String dateStr = SWCDateTimeUtils.format((Date) value, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof Number) {
                // 数值按时间戳处理
                long dataLong = Long.parseLong(value.toString());
                Date dateValue = new Date(dataLong);
                String dateStr = SWCDateTimeUtils.format(dateValue, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof String) {
                // 字符串按格式解析为日期，解析失败则原样写入
                String valueStr = (String) value;
                try {
                    // A string that parses is written as a real date value rather than text, so
                    // how it displays depends on the cell style.
                    Date dateValue = SWCDateTimeUtils.parseDate(valueStr, fmt);
                    cell.setCellValue(dateValue);
                } catch (ParseException e) {
                    cell.setCellValue(valueStr);
                }
            } else {
                cell.setCellValue(value.toString());
            }

        } else if (SWCStringUtils.equals(dataType, "num") || SWCStringUtils.equals(dataType, "amount")) {
            // Parsed from the value's text. A non-numeric value throws NumberFormatException,
            // which run wraps into a KDException.
            cell.setCellValue(Double.parseDouble(value.toString()));
        } else if (SWCStringUtils.equals(dataType, "combo")) {
            // The options map turns the stored value into its label, with the raw value as the
            // lookup key. The key types must match, and an unmatched value becomes empty cell
            // text.
            Map<String, String> options = MapUtils.getMap(columnInfo, "options");
            value = options.get(value);
            cell.setCellValue(value == null ? "" : String.valueOf(value));
        } else if (SWCStringUtils.equals(dataType, "boolean")) {
            // The value must be a Boolean; it is shown as the localized yes or no text.
            if ((Boolean) value) {
                cell.setCellValue(ResManager.loadKDString("是", "SalaryFileExportHelper_2", "swc-hsas-business", new Object[0]));
            } else {
                cell.setCellValue(ResManager.loadKDString("否", "SalaryFileExportHelper_3", "swc-hsas-business", new Object[0]));
            }
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    private static boolean checkTaxFields(Map<String, Object> map) {
        String code = MapUtils.getString(map, "code");
        String[] split = code.split("\\.");
        if (StringUtils.equals(split[0], "hsas_taxfiletmp")
                && StringUtils.equals("combo", MapUtils.getString(map, "dataType"))) {
            Map options = MapUtils.getMap(map, "options");
            return MapUtils.isEmpty(options);
        }
        return false;
    }

    /**
     * 针对下拉为空的列 设置字段校验
     *
     * @param sheet        工作表
     * @param cell         单元格
     * @param dropDownVals 下拉内容
     */
    private static void setCellValidation(Sheet sheet, Cell cell, List<String> dropDownVals) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // 列号
        int lastCellNum = cell.getColumnIndex();
        // 行号
        int rowIndex = cell.getRowIndex();
        // 校验作用的单元格范围
        CellRangeAddressList addressList = new CellRangeAddressList(rowIndex, rowIndex, lastCellNum, lastCellNum);
        // 设置下拉值
        DataValidationConstraint constraint = helper.createExplicitListConstraint(dropDownVals.toArray(new String[0]));
        // 绑定下拉框到单元格
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // 设置是否显示下拉框
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

}
