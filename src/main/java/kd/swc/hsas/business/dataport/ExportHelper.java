/*
 * Builds an Excel import template with the streaming SXSSF workbook and uploads it to the
 * temporary file cache. The three-argument writeHeader drives the build. It creates a hidden
 * "dropdown_items_sheet" and writes three header rows: the entity name in row 0, a tip in row 1,
 * and a field row in row 2. The field row has one column per field key, first for the main entity
 * and then for each other entity in list order. Each column gets a caption, a tooltip hyperlink, a
 * default style and a width. Combo, boolean and basedata columns may also get a list validation
 * whose values sit in the same column of the hidden sheet. writeFile then serialises the workbook
 * and returns the cache URL.
 */
package kd.swc.hsas.business.dataport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.dataport.salaryfile.TaxFileServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;

/**
 * Description: 导出帮助类
 * <p>
 * 导出结构如下：第1行显示实体名称+“#”+实体编码，第2行字体名称样式不同，显示提示内容：“将鼠标移至灰色标题行，查看字段录入要求。”，第3行是基础数据字段或者普通字段，第四行起是模板导入数据。
 */
public class ExportHelper {

    private static final Log logger = LogFactory.getLog(ExportHelper.class);

    /**
     * Letters indexed 0 to 25; getColumnLabel uses them as base-26 digits.
     */
    private static final String[] SOURCES = new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /*Excel文件扩展名*/
    private static final String EXCEL_SUFFIX = ".xlsx";

    /**
     * Writes only rows 0 and 1; the field row comes from writeEntityField, so both must run to get
     * a complete header.
     */
    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style,
            ImportEntityRel importEntityRel) {
        // 主实体信息
        ImportEntity mainEntity = importEntityRel.getMainEntity();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainEntity.getEntityId());
        // 写入实体名称行 index=0
        writeEntityNameRow(wb, sheet, style, entityType);
        // 写入提示行，index=1
        writeTipsRow(wb, sheet, style);
    }

    private static void writeEntityNameRow(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style,
            MainEntityType entityType) {
        // 实体名称行样式
        SXSSFRow entityRow = getRow(sheet, 0);
        // Row 0, cell 0 holds "display name # entity number", for example "Payroll Person #
        // hsas_person".
        createCell(entityRow, 0, style.getTextStyle())
                .setCellValue(entityType.getDisplayName() + " # " + entityType.getName());
    }

    private static void writeTipsRow(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style) {
        // 提示信息行
        SXSSFRow tipsRow = getRow(sheet, 1);
        createCell(tipsRow, 0, style.getTextHighLightStyle()).setCellValue(ResManager.loadKDString("将鼠标移至灰色标题行，查看字段录入要求。",
            "ExportHelper_0", "swc-hsas-business", new Object[0]));
    }

    /**
     * 写入实体字段行
     */
    public static void writeEntityField(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet,
            ExportSheetStyle style, ImportEntityRel importEntityRel) {
        // All entities share row 2; each entity appends its columns after the cells already in it.
        SXSSFRow fieldRow = getRow(sheet, 2);
        resolveMainEntityRel(wb, sheet, dropDownHiddenSheet, fieldRow, style, importEntityRel.getMainEntity());

        resolveOtherEntityRel(wb, sheet, dropDownHiddenSheet, fieldRow, style, importEntityRel.getOtherEntities());

    }

    private static void resolveMainEntityRel(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet,
            SXSSFRow fieldRow, ExportSheetStyle style, ImportEntity mainEntity) {
        createEntityFieldCell(wb, sheet, dropDownHiddenSheet, fieldRow, style, mainEntity);
    }

    private static void resolveOtherEntityRel(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet,
            SXSSFRow fieldRow, ExportSheetStyle style, List<ImportEntity> otherEntityTypes) {
        for (ImportEntity otherEntityType : otherEntityTypes) {
            createEntityFieldCell(wb, sheet, dropDownHiddenSheet, fieldRow, style, otherEntityType);
        }
    }

    private static void createEntityFieldCell(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet,
            SXSSFRow fieldRow, ExportSheetStyle style, ImportEntity entity) {
        // An entity whose metadata is not found is skipped and adds no columns.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity.getEntityId());
        if (null == entityType) {
            return;
        }
        // getLastCellNum is one past the last used cell, or -1 on an empty row, so this is the
        // next free column. For example, if the main entity has 3 fields, the next entity starts
        // at column index 3 (D).
        short lastCellNum = fieldRow.getLastCellNum();
        if (lastCellNum == -1) {
            lastCellNum = 0;
        }
        TaxFileServiceHelper.setComboItem(entity.getEntityId(), entityType);
        for (String field : entity.getFieldKey()) {
            // A key without a dot is a plain field; a key such as "org.number" is a basedata field
            // plus the attribute used to match it on import.
            String[] splitField = field.split("\\.");
            Map<String, List<String>> dropDownValsMap = entity.getFieldDropdownValsMap();
            // The configured drop-down values are used only on the basedata branch; plain fields
            // derive their lists from the property type.
            List<String> dropDownVals = dropDownValsMap.get(field);
            if (splitField.length == 1) {
                // 普通字段
                createFieldCell(wb, sheet, dropDownHiddenSheet, fieldRow, lastCellNum, style, entityType, field);
                lastCellNum++;
            } else {
                // 基础资料字段
                createBaseDataCell(wb, sheet, dropDownHiddenSheet, fieldRow, lastCellNum, style, entityType, splitField,
                    dropDownVals);
                lastCellNum++;
            }
        }
    }

    private static void createFieldCell(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet,
            SXSSFRow fieldRow, short lastCellNum, ExportSheetStyle style, MainEntityType entityType, String field) {
        // 非基础数据类型字段
        DynamicProperty dp = entityType.getProperty(field);
        XSSFHyperlink tips = getFieldCellHyperLink(wb, dp);
        SXSSFCell cell = createCell(fieldRow, lastCellNum, null);
        FieldProp fieldProp = (FieldProp) dp;
        boolean isMustInput = fieldProp.isMustInput();
        String caption;
        // 针对要求必录的字段，在单元格样式中加特殊色处理
        if (isMustInput) {
            // Required fields get a leading "*" and the must-input title style, for example "*Name
            // # hsas_person.name".
            caption = "*" + fieldProp.getDisplayName() + " # " + entityType.getName() + "." + fieldProp.getName();
            cell.setCellStyle(style.getTitleMustInputStyle());
        } else {
            caption = fieldProp.getDisplayName() + " # " + entityType.getName() + "." + fieldProp.getName();
            cell.setCellStyle(style.getTitleStyle());
        }

        // Combo and checkbox columns get a list validation instead of a default column style.
        if (dp instanceof ComboProp) {
            // ComboProp 下拉框
            setComboItemDropDownColumn(sheet, dropDownHiddenSheet, dp, lastCellNum);
        } else if (dp instanceof BooleanProp) {
            // BooleanProp 复选框
            setCheckBoxDropDownColumn(sheet, dropDownHiddenSheet, dp, lastCellNum);
        } else {
            // 设置列的默认样式
            CellStyle columnStyle = getColumnStyle(wb, style, dp);
            sheet.setDefaultColumnStyle(lastCellNum, columnStyle);
        }
        // 设置列宽
        sheet.setColumnWidth(lastCellNum, calcColumnWidth(caption));
        cell.setCellValue(caption);
        // tips is null for property types that have no tooltip text.
        cell.setHyperlink(tips);
    }

    /*
     * 是/否 下拉列表
     */
    private static void setCheckBoxDropDownColumn(SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet, DynamicProperty dp,
        short lastCellNum) {
        // The localized Yes and No texts are the only values the validation list offers.
        List<String> dropDownVals = new ArrayList<>(10);
        dropDownVals.add(ResManager.loadKDString("是", "ExportHelper_1", "swc-hsas-business", new Object[0]));
        dropDownVals.add(ResManager.loadKDString("否", "ExportHelper_2", "swc-hsas-business", new Object[0]));
        String tip = "";
        // Only the field named addtaxfilecheckbox gets a prompt text; every other checkbox gets an
        // empty prompt.
        if (SWCStringUtils.equals(dp.getName(), "addtaxfilecheckbox")) {
            tip =
                ResManager.loadKDString("当不需要同时创建个税档案时，个税档案字段无需填写。", "ExportHelper_14", "swc-hsas-business", new Object[0]);
        }

        setDropDownColumn(sheet, dropDownHiddenSheet, dropDownVals, lastCellNum, tip);
    }

    /*
     * 下拉列表 使用combo里定义的枚举
     */
    private static void setComboItemDropDownColumn(SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet, DynamicProperty dp,
        short lastCellNum) {
        List<String> dropDownVals = new ArrayList<>(10);
        List<ValueMapItem> mapItems = ((ComboProp) dp).getComboItems();
        for (ValueMapItem mapItem : mapItems) {
            // The list holds each combo item's display name, so cells filled from the list contain
            // names rather than stored values.
            dropDownVals.add(mapItem.getName().toString());
        }
        setDropDownColumn(sheet, dropDownHiddenSheet, dropDownVals, lastCellNum, "");
    }

    private static void setDropDownColumn(SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet, List<String> dropDownVals,
        short lastCellNum, String tipStr) {
        // A null or empty list writes nothing to the hidden sheet and adds no validation.
        if (CollectionUtils.isEmpty(dropDownVals)) {
            return;
        }
        int size = dropDownVals.size();
        // 将下拉选项都放到sheet待用
        for (int i = 0; i < size; i++) {
            // Value i goes to hidden-sheet row i, in the same column index as the template column,
            // so every column keeps its own list. getRow reuses rows that earlier columns already
            // created.
            getRow(dropDownHiddenSheet, i).createCell(lastCellNum).setCellValue(dropDownVals.get(i));
        }

        // 获取字段所在列的列名，形如 A BB AC GG 等，由于SXSSF的，这里起始的序号从0开始
        String currColLabel = getColumnLabel(lastCellNum + 1);
        // 用于创建条件名 引用已经创建的下拉选项sheet
        String strFormula = String.format("dropdown_items_sheet!$%s$%d:$%s$%d", currColLabel, 1, // 从1开始
                currColLabel, dropDownVals.size());

        // 数据验证是需要用到数据验证辅助类的.这是构建约束对象非常重要的工具.
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // 创建一个约束作用的单元格范围
        CellRangeAddressList addressList = new CellRangeAddressList(3, 10000, lastCellNum, lastCellNum);

        // 使用下拉列表约束创建约束对象
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        // 现在有了约束作用的范围和约束 那么使用 约束构造出一个数据验证
        // 然后将数据验证添加到表中
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // 不同情况下的dataValidation类型是不一样的，hssf/xssf需要分开处理
        boolean isSetStyle = true;
        if (dataValidation instanceof XSSFDataValidation) {
            // 当被设置为 true 时，单元格只能使用你配置的固定选项，
            // 其它手动填写的非法数据会导致弹框警告
            dataValidation.setSuppressDropDownArrow(true);
            // With the error box on, an entry outside the list is rejected with a warning instead
            // of being accepted.
            dataValidation.setShowErrorBox(true);
            isSetStyle = false;
        } else {
            isSetStyle = true;
        }

        // The prompt has an empty title and uses tipStr as its body, which is often empty.
        dataValidation.createPromptBox("", tipStr);
        dataValidation.setShowPromptBox(true);
        if (isSetStyle) {
            dataValidation.setSuppressDropDownArrow(false);
        }
        // 将验证关系添加到sheet中
        sheet.addValidationData(dataValidation);
    }

    /* 计算列的 列标，从1对应A开始，形如A B AC GG	*/
    private static String getColumnLabel(int columnNo) {
        // Labels are 1-based, so zero or negative numbers are rejected.
        if (columnNo < 1) {
            throw new IllegalArgumentException();
        }
        StringBuilder sb = new StringBuilder(5);
        // 求余数
        int remainder = columnNo % 26;
        if (remainder == 0) {
            sb.append('Z');
            // An exact multiple of 26 ends in 'Z'. Setting remainder to 26 lets the quotient step
            // borrow one: 26 gives "Z", and 52 gives 'Z' then (52-26)/26-1 = 0, which is 'A', for
            // "AZ".
            remainder = 26;
        } else {
            // 26以内的直接找到对应字符
            sb.append(SOURCES[remainder - 1]);
        }
        // 商
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(SOURCES[remainder]);
        }

        return sb.reverse().toString();
    }

    private static void createBaseDataCell(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropDownHiddenSheet,
            SXSSFRow fieldRow, short lastCellNum, ExportSheetStyle style, MainEntityType entityType, String[] splitField,
        List<String> dropDownVals) {
        // key1.key2 基础数据字段
        // 主要用于 把字段名+.+基础数据的引入类型（名称/编码）
        String leftField = "";
        String rightField = "";
        int len = splitField.length;
        // 数组可能会存在3位 比如用户.基础资料.名称
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                leftField = splitField[i];
            } else if (i == 1) {
                rightField = splitField[i];
                break;
            }
        }
        BasedataProp dp = (BasedataProp) entityType.getProperty(leftField);
        // If the property is missing, no header cell is written, but the caller still advances the
        // column index, so that column stays blank.
        if (dp == null) {
            logger.info("[salaryfile_import] error,dp is null,leftField = {}", leftField);
            return;
        }
        boolean isMustInput = dp.isMustInput();
        String numberCaption = null;
        SXSSFCell numberCell = null;
        String importTag = rightField;
        String importTagName = "";
        // The import tags number, name and empnumber map to localized labels; any other tag leaves
        // the label empty.
        if (SWCStringUtils.equals(importTag, "number")) {
            importTagName = ResManager.loadKDString("编码", "ExportHelper_16", "swc-hsas-business", new Object[0]);
        } else if (SWCStringUtils.equals(importTag, "name")) {
            importTagName = ResManager.loadKDString("名称", "ExportHelper_4", "swc-hsas-business", new Object[0]);
        } else if (SWCStringUtils.equals(importTag, "empnumber")) {
            // 根据人员编码引入
            importTagName = ResManager.loadKDString("工号", "ExportHelper_3", "swc-hsas-business", new Object[0]);
        }
        // For empposorgrel matched by number, the label is overridden and, further down, used
        // alone as the caption prefix without the property's display name.
        if ("empposorgrel".equals(leftField) && SWCStringUtils.equals(importTag, "number")) {
            importTagName = ResManager.loadKDString("任职编号", "ExportHelper_15", "swc-hsas-business", new Object[0]);
        }

        String numberCaptionPrefix = dp.getDisplayName() + "." + importTagName;
        if ("empposorgrel".equals(leftField)) {
            numberCaptionPrefix = importTagName;
        }
        // 针对要求必录的字段，在单元格样式中加特殊色处理
        if (isMustInput) {
            // The caption ends with the full key, for example "*Org.Number # entity.org.number",
            // with the entity's own number in place of "entity".
            numberCaption =
                    "*" + numberCaptionPrefix + " # " + entityType.getName() + "." + dp.getName() + "." + importTag;
            numberCell = createCell(fieldRow, lastCellNum, style.getTitleMustInputStyle());
        } else {
            numberCaption = numberCaptionPrefix + " # " + entityType.getName() + "." + dp.getName() + "." + importTag;
            numberCell = createCell(fieldRow, lastCellNum, style.getTitleStyle());
        }

        // 设置列的默认样式
        CellStyle columnStyle = getColumnStyle(wb, style, dp);
        sheet.setDefaultColumnStyle(lastCellNum, columnStyle);
        sheet.setColumnWidth(lastCellNum, calcColumnWidth(numberCaption));
        // Basedata columns always get a tooltip naming the accepted import attribute.
        XSSFHyperlink numberTips = (XSSFHyperlink) wb.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
        // 基础资料，支持录入xxx
        numberTips.setTooltip(ResManager.loadKDString("基础资料，支持录入{0}。", "ExportHelper_5",
                "swc-hsas-business", new Object[] {importTagName}));
        numberCell.setCellValue(numberCaption);
        numberCell.setHyperlink(numberTips);
        // List values come from the entity's configured drop-down map for this key; when none are
        // configured, no validation is added.
        setDropDownColumn(sheet, dropDownHiddenSheet, dropDownVals, lastCellNum, "");
    }

    /**
     * 判断在单元格中使用的提示
     *
     * @return 提示链接，无对应提示时为null
     */
    private static XSSFHyperlink getFieldCellHyperLink(SXSSFWorkbook wb, DynamicProperty dp) {
        // The DOCUMENT-type hyperlink is created only to carry a tooltip; for unmatched property
        // types it is replaced by null.
        XSSFHyperlink tips = (XSSFHyperlink) wb.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
        if (dp instanceof TextProp || dp instanceof LargeTextProp || dp instanceof VarcharProp
                || dp instanceof MuliLangTextProp) {
            // 文本
            tips.setTooltip(ResManager.loadKDString("文本", "ExportHelper_6", "swc-hsas-business", new Object[0]));
        } else if (dp instanceof AdminDivisionProp) {
            // 区域
            tips.setTooltip(ResManager.loadKDString("文本，示例：中国/广东/深圳/南山/科技园", "ExportHelper_7",
                    "swc-hsas-business", new Object[0]));
        } else if (dp instanceof DecimalProp) {
            // 十进制
            tips.setTooltip(ResManager.loadKDString("数字", "ExportHelper_8", "swc-hsas-business", new Object[0]));
        } else if (dp instanceof DateProp) {
            // 日期
            if (dp.getName().equals("empdate")) {
                String msg = ResManager.loadKDString(
                        "日期，示例：2018-05-01\r\n任职受雇从业类型除其他选项之外时必录", "ExportHelper_17",
                        "swc-hsas-business", new Object[0]);
                // Turns a literal backslash-r-backslash-n sequence in the loaded text into a real
                // line break, so the tooltip shows two lines.
                msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
                tips.setTooltip(msg);
            } else {
                tips.setTooltip(
                        ResManager.loadKDString("日期，示例：2018-05-01", "ExportHelper_9", "swc-hsas-business", new Object[0]));
            }
        } else if (dp instanceof DateTimeProp) {
            // 日期+时间
            tips.setTooltip(ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00", "ExportHelper_10",
                    "swc-hsas-business", new Object[0]));
        } else if (dp instanceof BooleanProp) {
            // BooleanProp 复选框
            tips.setTooltip(ResManager.loadKDString("选项，是/否", "ExportHelper_11", "swc-hsas-business", new Object[0]));
        } else {
            tips = null;
        }
        return tips;
    }

    /*
     * 获取列的默认单元样式
     */
    private static CellStyle getColumnStyle(SXSSFWorkbook wb, ExportSheetStyle style, DynamicProperty dp) {
        if (dp instanceof DateProp) {
            return style.getDateStyle();
        } else if (dp instanceof DateTimeProp) {
            return style.getDatetimeStyle();
        } else if (dp instanceof DecimalProp) {
            // 未指定精度，先使用默认
            return style.getDecimalStyle(wb, null);
        }
        return style.getTextStyle();
    }

    private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 获取字符串的列宽 注意是汉字和字母的区别
     *
     * @return 以1/256个字符单元为单位返回，按UTF-8字节数计算
     */
    private static int calcColumnWidth(String caption) {
        // Each UTF-8 byte counts as one character unit of 256. A CJK character is 3 bytes and so
        // is three times as wide as an ASCII letter; for example, "ab" gives 512.
        return 256 * caption.getBytes(StandardCharsets.UTF_8).length;
    }

    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        // Existing rows are reused so repeated writes to the header rows and the hidden sheet
        // don't replace cells written earlier.
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 将工作簿内容写入临时文件缓存
     *
     * @param wb          工作簿对象
     * @param mainEntityId 主实体ID，用于命名文件
     * @return 临时文件的下载地址
     */
    public static String writeFile(SXSSFWorkbook wb, String mainEntityId) throws IOException {
        ByteArrayOutputStream outputStream = null;
        ByteArrayInputStream inputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // The whole workbook is buffered in memory before it is handed to the cache.
            wb.write(outputStream);
            // 刷新缓冲区
            outputStream.flush();
            inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            String fileName = "";
            // The file name depends on the main entity. Unknown entities get "_<entityId>_" plus a
            // year-month stamp and the .xlsx suffix.
            switch (mainEntityId) {
                case "hsas_person":
                    fileName = ResManager.loadKDString("计薪人员导入_{0}{1}", "ExportHelper_12",
                            "swc-hsas-business",
                            new Object[] {SWCDateTimeUtils.format(new Date(), "yyyyMM"), EXCEL_SUFFIX});
                    break;
                case "hsas_salaryfile":
                    fileName = ResManager.loadKDString("数据模板_薪资档案导入模板_{0}{1}", "ExportHelper_13", "swc-hsas-business",
                            new Object[] {SWCDateTimeUtils.format(new Date(), "MMdd"), EXCEL_SUFFIX});
                    break;
                default:
                    fileName = "_" + mainEntityId + "_" + SWCDateTimeUtils.format(new Date(), "yyyyMM") + EXCEL_SUFFIX;
                    break;
            }

            // 调用缓存保存为url
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        } finally {
            // Both streams are closed in finally even when writing or saving fails.
            if (null != outputStream) {
                outputStream.close();
            }

            if (null != inputStream) {
                inputStream.close();
            }
        }
    }

    /**
     * 写入表头（实体名称行、提示行、字段行）
     *
     * @return 表头之后的下一个行号（从0开始）
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ImportEntityRel importEntityRel) {
        // 为下拉框创建一个隐藏sheet页
        SXSSFSheet dropDownHiddenSheet = wb.createSheet("dropdown_items_sheet");
        // The sheet is hidden so the drop-down source values stay out of view while the
        // validations can still reference them.
        wb.setSheetHidden(wb.getSheetIndex("dropdown_items_sheet"), true);
        ExportSheetStyle style = new ExportSheetStyle(wb);
        // 写入实体名称行，index=0
        // 写入提示行，index=1
        // 写入字段行，index=2
        writeHeader(wb, sheet, style, importEntityRel);
        writeEntityField(wb, sheet, dropDownHiddenSheet, style, importEntityRel);
        // After the field row at index 2, this returns 3, the first data row and the first row
        // covered by the list validations.
        return sheet.getLastRowNum() + 1;

    }

}
