/*
 * Builds the Excel files for the historical-data migration import: a blank import template, and a
 * result file that lists the rows that failed import. For the template, exportExcelTemplate reads
 * the template id, write-task type and import-task id from the form's custom parameters.
 * createImportTaskDataSheet then writes an optional description row and a styled header row.
 * createDropdownDataSheet adds, for each eligible column, a hidden sheet of allowed values and a
 * list validation on that data column. getImportErrorExcelFile builds a similar sheet shifted one
 * column right, with column 0 holding each failed row's numbered error messages, and returns the
 * stored file's URL.
 */
package kd.swc.hsas.business.importtaskguide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Holds no per-call state apart from the constructor flag; every workbook, sheet, style and font
 * is created inside a single call, so one instance can serve several exports.
 */
public class ImportTaskGuideExportService {

    private static final Log logger = LogFactory.getLog(ImportTaskGuideExportService.class);

    /**
     * Row window for the template workbook. The data sheet later turns flushing off with
     * setRandomAccessWindowSize(-1), so this window only governs the hidden dropdown sheets, which
     * hold at most DROPDOWN_LIMIT rows and are therefore never flushed.
     */
    private static final int PAGE_SIZE = 500;

    /**
     * The value "1" is compared against two things: a column's mustinput flag, which marks a
     * required column, and the isAll flag of the first error entry, which marks a template-level
     * error.
     */
    private static final String TPLERROR = "1";

    /**
     * Upper bound on dropdown entries. Combo columns are cut to their first 200 items, while
     * base-data columns with more than 200 matching records get no dropdown at all.
     */
    private static final int DROPDOWN_LIMIT = 200;

    /**
     * Last zero-based row index covered by each list validation, inclusive; cells below it take
     * any value.
     */
    private static final int VALIDATION_ROW_LIMIT = 10000;

    /**
     * Base-data entities whose records are listed without the status = C filter, even when their
     * metadata has a status property.
     */
    private static final Set<String> SKIP_STATUS_FILTER_ENTITIES =
            ImmutableSetUtil.of("hsas_calpayrolltask");
    /**
     * Business field id used as a filter only when the dropdown entity is hbss_empgroup.
     */
    private static final long PAYROLL_BIZ_TYPE = 107010L;

    private boolean isMulTimeOnePeriod;

    /**
     * Leaves isMulTimeOnePeriod false.
     */
    public ImportTaskGuideExportService() {
        this.isMulTimeOnePeriod = false;
    }

    public ImportTaskGuideExportService(boolean isMulTimeOnePeriod) {
        this.isMulTimeOnePeriod = isMulTimeOnePeriod;
    }

    /**
     * 导出Excel导入模板
     * 
     * @param view 主视图
     */
    public void exportExcelTemplate(IFormView view) {
        // Nothing is thrown to the caller. Any exception from reading parameters, building the
        // sheet or storing the file is logged and shown to the user as an error notification.
        logger.info("begin exportExcelTemplate");
        // The workbook is stored and the download URL handed to the view inside the try, so the
        // file is complete before try-with-resources closes the workbook.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(PAGE_SIZE)) {
            FormShowParameter parameter = view.getFormShowParameter();
            // The custom parameters are cast directly. A value of another type throws
            // ClassCastException, which ends up in the catch as a failed download.
            Long migrationTplId = (Long) parameter.getCustomParam("migrationtplId");
            String writeTaskType = (String) parameter.getCustomParam("writetasktype");
            Long importTaskId = (Long) parameter.getCustomParam("importTaskId");
            String dateText = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
            String exportFileName = MessageFormat.format(
                    ResManager.loadKDString("历史数据迁移任务_数据导入模板_{0}",
                            "ImportTaskGuideExportService_1", "swc-hsas-business"),
                    dateText);
            // The sheet must be fully built before flushAllAndDownload, because storing writes out
            // the workbook as it stands at that moment.
            createImportTaskDataSheet(migrationTplId, wb, writeTaskType, importTaskId);
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception exception) {
            logger.error("ImportTaskGuideExportService  error : ", exception);
            String errorMessage = ResManager.loadKDString("下载导入模板失败。",
                    "ImportTaskGuideExportService_0", "swc-hsas-business");
            view.showErrorNotification(errorMessage);
        }
        logger.info("end exportExcelTemplate");
    }

    /**
     * The sheet is built in this order: optional description in row 0, header row at startLine -
     * 2, string columns given the text default style, column widths tripled, then dropdown
     * validations. startline is taken as the one-based Excel row where data begins. For example,
     * startline 3 puts the header at zero-based row 1 (Excel row 2) and the first data row at
     * index 2.
     */
    private void createImportTaskDataSheet(Long migrationTplId, SXSSFWorkbook wb,
            String writeTaskType, Long importTaskId) {
        // migrationData is used without a null check, so the template id must resolve to a record.
        DynamicObject migrationData = ImportTaskUtils.getMigrationTplData(migrationTplId,
                "id,number,startline,templatedesc", null);
        int startLine = migrationData.getInt("startline");
        String templateDesc = migrationData.getString("templatedesc");

        // A value of 0 means no organization, and getBasedataDropdownValues then adds none of its
        // org filters. orgId stays 0 when importTaskId is null or 0, or when no import task is
        // found.
        Long orgId = 0L;
        if (importTaskId != null && importTaskId != 0) {
            SWCDataServiceHelper importTaskHelper = new SWCDataServiceHelper("hsas_importtask");
            DynamicObject importTask = importTaskHelper.queryOriginalOne("id,org.id", importTaskId);
            if (importTask != null) {
                orgId = importTask.getLong("org.id");
            }
        }

        String sheetName = ResManager.loadKDString("数据导入模板", "ImportTaskGuideExportService_2",
                "swc-hsas-business");
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // -1 keeps every row of this sheet in memory instead of flushing older rows, so the
        // description and header rows stay reachable while column styles and validations are added
        // later.
        sheet.setRandomAccessWindowSize(-1);
        // One drawing per sheet; every header comment is anchored through it.
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();

        // 写入模板说明文本至第一行（索引为0）
        boolean hasTemplateDesc = SWCStringUtils.isNotEmpty(templateDesc);
        // The description goes into column 0 of row 0 with wrapping enabled; no cells are merged
        // for it.
        if (hasTemplateDesc) {
            SXSSFRow descRow = sheet.createRow(0);
            SXSSFCell descCell = descRow.createCell(0);
            descCell.setCellValue(templateDesc);
            // 设置样式
            CellStyle descStyle = sheet.getWorkbook().createCellStyle();
            Font descFont = sheet.getWorkbook().createFont();
            descFont.setColor((short) 10);
            descStyle.setFont(descFont);
            descStyle.setAlignment(HorizontalAlignment.LEFT);
            descStyle.setWrapText(true);
            descCell.setCellStyle(descStyle);
        }

        int headRowIndex = startLine - 2;
        SXSSFRow headRow = sheet.createRow(headRowIndex);

        // The three header styles come from the same helper with the same grey fill and differ
        // only in the show-type code passed in.
        CellStyle headDateStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0,
                SWCShowType.DATE.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        CellStyle headTextStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0,
                SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        CellStyle headRequriedNumStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0,
                SWCShowType.NUM.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);

        // 设置必填列头
        Font font = sheet.getWorkbook().createFont();
        CellStyle requrriedStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0,
                SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 设置必填为红色
        font.setColor((short) 10);
        // A single font object is shared by requrriedStyle and headRequriedNumStyle, so changing
        // it later would change both styles.
        requrriedStyle.setFont(font);
        headRequriedNumStyle.setFont(font);

        // 获取列头配置
        List<Map<String, String>> columnHeadList =
                ImportTaskUtils.getColumnHeadList(migrationTplId, importTaskId);

        // 文本类型列的索引
        List<Integer> textIndexList = new ArrayList<>(columnHeadList.size());

        Set<Integer> allIndexSet = new HashSet<>(columnHeadList.size());
        // Each entry must carry columnIndex and datatypeid strings that parse as numbers;
        // otherwise parsing throws and the whole export fails through the outer catch.
        for (Map<String, String> columnHead : columnHeadList) {
            String columnIndexStr = columnHead.get("columnIndex");
            String dataTypeIdStr = columnHead.get("datatypeid");
            String name = columnHead.get("name");
            String comment = columnHead.get("comment");
            String mustinput = columnHead.get("mustinput");
            boolean isRequire = SWCStringUtils.equals(TPLERROR, mustinput);
            int columnIndex = Integer.parseInt(columnIndexStr);
            // allIndexSet records the indices that already have a header. When two entries share a
            // columnIndex, only the first writes its header cell and style; later ones are
            // skipped.
            if (allIndexSet.add(columnIndex)) {
                if (!textIndexList.contains(columnIndex)) {
                    // Only STRING-typed columns get the text default column style later; date and
                    // numeric columns keep the sheet default.
                    if (Long.parseLong(dataTypeIdStr) == DataTypeEnum.STRING.getDbId()) {
                        textIndexList.add(columnIndex);
                    }
                    long dataTypeId = Long.parseLong(dataTypeIdStr);
                    // Worked cases: a required numeric column gets headRequriedNumStyle, a
                    // required date column falls to requrriedStyle, an optional date column gets
                    // headDateStyle, and an optional numeric column gets headTextStyle.
                    CellStyle style = getFixCellStyle(isRequire, dataTypeId, requrriedStyle,
                            headDateStyle, headTextStyle, headRequriedNumStyle);
                    // getDataTypeByTypeId never returns null, so createCell attaches the
                    // configured comment whenever its text is non-empty.
                    createCell(comment, headRow, columnIndex, name, isRequire, style,
                            getDataTypeByTypeId(dataTypeId), drawingPatriarch);
                }
            }
        }

        // 设置一下列宽
        for (int index : allIndexSet) {
            // Each index appears once in the set, so every header column is tripled exactly once.
            int columnWidth = sheet.getColumnWidth(index);
            sheet.setColumnWidth(index, 3 * columnWidth);
        }
        // 批量设置默认列样式为文本格式
        batchSetDefaulColumnStyle(sheet, textIndexList, getTextCellStyle(sheet));

        // Runs after the header is written. It walks the full column list again, including entries
        // whose header was skipped because their index was a duplicate.
        createDropdownDataSheet(wb, sheet, columnHeadList, startLine, writeTaskType, orgId);
    }

    /**
     * 为下拉数量≤200的字段创建隐藏Sheet并添加数据验证
     */
    private void createDropdownDataSheet(SXSSFWorkbook wb, SXSSFSheet dataSheet,
            List<Map<String, String>> columnHeadList, int startLine, String writeTaskType,
            Long orgId) {

        // Counts only the columns that actually receive a dropdown, so hidden sheets are named
        // dropdown_0, dropdown_1, … without gaps; a skipped column uses up no number.
        int hiddenSheetIndex = 0;
        for (Map<String, String> columnHead : columnHeadList) {
            // Only columns whose itemType is "0" are looked up as fields of the temporary-data
            // entity; all other item types never get a dropdown.
            if (!"0".equals(columnHead.get("itemType"))) {
                continue;
            }
            String number = columnHead.get("number");
            IDataEntityProperty prop =
                    ImportTaskUtils.getTemporaryDataFieldProperty(number);
            // number serves as the field key; a key with no matching property is skipped.
            if (prop == null) {
                continue;
            }

            String[] dropdownValues = null;
            // Only combo and base-data properties are handled. Any other property type leaves
            // dropdownValues null, and the column is skipped.
            if (prop instanceof ComboProp) {
                dropdownValues = getComboDropdownValues((ComboProp) prop);
            } else if (prop instanceof BasedataProp) {
                dropdownValues = getBasedataDropdownValues((BasedataProp) prop, number, writeTaskType, orgId);
            }

            // null means either an unhandled property type or a base-data query over the limit. An
            // empty array is skipped as well, since its formula range would end at $A$0.
            if (dropdownValues == null || dropdownValues.length == 0) {
                continue;
            }

            int columnIndex = Integer.parseInt(columnHead.get("columnIndex"));

            addDropdownValidation(wb, dataSheet, dropdownValues, columnIndex, startLine,
                    hiddenSheetIndex);
            hiddenSheetIndex++;
        }
    }

    /**
     * 获取枚举类型下拉值，最多取前200个
     */
    private String[] getComboDropdownValues(ComboProp comboProp) {
        // Keeps the combo's own item order and uses each item's display name in the current
        // locale, so a combo with 250 items offers only its first 200.
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        int size = Math.min(comboItems.size(), DROPDOWN_LIMIT);
        String[] values = new String[size];
        for (int i = 0; i < size; i++) {
            values[i] = comboItems.get(i).getName().getLocaleValue();
        }
        return values;
    }

    /**
     * 查询基础资料类型的下拉值
     * 
     * @return 下拉值数组，如果记录数>200返回null
     */
    private String[] getBasedataDropdownValues(BasedataProp basedataProp, String fieldKey, String writeTaskType,
            Long orgId) {
        // Builds filters from the entity's metadata and from rules tied to specific entity ids,
        // adds the user's data-permission rule for this field, then reads a single display column.
        String baseEntityId = basedataProp.getBaseEntityId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(baseEntityId);

        List<QFilter> filters = new ArrayList<>();

        // The generic filters apply only when the metadata has the matching property: status = C,
        // enable = 1, and the current-version filter for entities with iscurrentversion. If no
        // metadata is found, none of them is added.
        MainEntityType baseEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
        if (null != baseEntityType) {
            if (null != baseEntityType.getProperty("status")
                    && !SKIP_STATUS_FILTER_ENTITIES.contains(baseEntityId)) {
                filters.add(new QFilter("status", "=", "C"));
            }
            if (null != baseEntityType.getProperty("enable")) {
                filters.add(new QFilter("enable", "=", "1"));
            }
            if (null != baseEntityType.getProperty("iscurrentversion")) {
                filters.add(BaseDataHisHelper.getHisCurrFilter());
            }
        }

        // Each rule from here on is keyed by the exact base entity id, so an entity not named here
        // gets only the generic and permission filters.
        if (SWCStringUtils.equals(baseEntityId, "hbss_empgroup")) {
            filters.add(new QFilter("bussinessfield.id", "=", PAYROLL_BIZ_TYPE));
        }

        // Calculation periods are limited to period types that are themselves status C and
        // enabled. If no such type exists, no period-type filter is added, and every period
        // passing the other filters remains.
        if (SWCStringUtils.equals(baseEntityId, "hsbs_calperiod")) {
            SWCDataServiceHelper periodTypeHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
            DynamicObjectCollection periodTypes = periodTypeHelper.queryOriginalCollection("id",
                    new QFilter[] {new QFilter("status", "=", "C"),
                            new QFilter("enable", "=", "1")});
            if (periodTypes != null && !periodTypes.isEmpty()) {
                List<Long> periodTypeIds = periodTypes.stream()
                        .map(obj -> obj.getLong("id")).collect(Collectors.toList());
                filters.add(new QFilter("periodtypeid", "in", periodTypeIds));
            }
        }

        // Payroll groups and scenes are limited to the import task's organization only when one
        // was found, that is, when orgId is not 0.
        if (orgId != null && orgId != 0
                && (SWCStringUtils.equals(baseEntityId, "hsas_payrollgrp")
                        || SWCStringUtils.equals(baseEntityId, "hsas_payrollscene"))) {
            filters.add(new QFilter("org.id", "=", orgId));
        }

        // Calculation tasks skip the generic status filter because they are in
        // SKIP_STATUS_FILTER_ENTITIES. Their organization is matched through the payroll group,
        // and the task types allowed depend on writeTaskType.
        if (SWCStringUtils.equals(baseEntityId, "hsas_calpayrolltask")) {
            filters.add(new QFilter("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode())); // 排除已废弃的计算任务
            filters.add(new QFilter("isretrotask", "=", false)); // 是否补算任务-否
            filters.add(new QFilter("hide", "=", false)); // 非隐藏
            if (orgId != null && orgId != 0) {
                filters.add(new QFilter("payrollgroup.org.id", "=", orgId));
            }
            // 历史数据导入时只取任务类型为2的任务，否则取任务类型为0、1的任务
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                filters.add(new QFilter("tasktype", "=", "2"));
            } else {
                filters.add(new QFilter("tasktype", "in", new String[] {"0", "1"}));
            }
        }

        if (SWCStringUtils.equals(baseEntityId, "haos_adminorghrf7")) {
            filters.add(new QFilter("otclassify", "=", 1010L));
        }

        // 应用权限过滤
        QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                "hsas_temporarydata", fieldKey, "47150e89000000ac");
        // The rule is looked up for the current user against field fieldKey of hsas_temporarydata;
        // a null result adds no restriction.
        if (permFilter != null) {
            filters.add(permFilter);
        }

        // Admin organizations are listed by number and all other entities by name. The chosen
        // field is both the column queried and the value written into the hidden sheet.
        boolean useNumber = SWCStringUtils.equals(baseEntityId, "haos_adminorghrf7");
        String queryField = useNumber ? "number" : "name";

        DynamicObjectCollection result = helper.queryOriginalCollection(queryField,
                filters.toArray(new QFilter[0]));
        // The whole result is loaded before this check, so the limit caps the dropdown, not the
        // query. More than 200 records returns null, giving no validation rather than a cut-down
        // list; exactly 200 still produces a dropdown.
        if (result.size() > DROPDOWN_LIMIT) {
            return null;
        }

        // Values keep the query's order, and repeated names are written as separate entries.
        String[] values = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            values[i] = result.get(i).getString(queryField);
        }
        return values;
    }

    /**
     * 添加下拉列表数据验证
     * 
     * @param wb 工作簿
     * @param dataSheet 数据Sheet
     * @param dropdownValues 下拉值
     * @param columnIndex 列索引
     * @param startLine 起始行
     * @param hiddenSheetIndex 隐藏Sheet序号
     */
    private void addDropdownValidation(SXSSFWorkbook wb, SXSSFSheet dataSheet,
            String[] dropdownValues, int columnIndex, int startLine, int hiddenSheetIndex) {

        // Each dropdown gets its own sheet, with its values in column A from the first row down.
        String hiddenSheetName = "dropdown_" + hiddenSheetIndex;
        SXSSFSheet hiddenSheet = wb.createSheet(hiddenSheetName);

        for (int i = 0; i < dropdownValues.length; i++) {
            hiddenSheet.createRow(i).createCell(0).setCellValue(dropdownValues[i]);
        }
        // The sheet is hidden so its values are reached only through the validation list on the
        // data sheet.
        wb.setSheetHidden(wb.getSheetIndex(hiddenSheet), true);

        // Excel 公式引用: hiddenSheetName!$A$1:$A$n
        String formula = hiddenSheetName + "!$A$1:$A$" + dropdownValues.length;

        // Example: three values on dropdown_0 give the formula dropdown_0!$A$1:$A$3. The generated
        // sheet names contain no spaces or special characters, so the reference needs no quotes.
        DataValidationHelper validationHelper = dataSheet.getDataValidationHelper();
        DataValidationConstraint constraint =
                validationHelper.createFormulaListConstraint(formula);

        // 设置约束从列头下一行开始，到VALIDATION_ROW_LIMIT行
        CellRangeAddressList addressList = new CellRangeAddressList(startLine - 1, // 从列头行的下一行开始
                VALIDATION_ROW_LIMIT,
                columnIndex, columnIndex);

        // The address list takes zero-based inclusive bounds. With startLine 3, the rule covers
        // rows 2 through VALIDATION_ROW_LIMIT of this one column, everything below a header at row
        // 1.
        DataValidation validation = validationHelper.createValidation(constraint, addressList);
        // The drop-down arrow flag is set per implementation: true, with the error box on, for
        // XSSF validations, and false otherwise. With the error box on, Excel rejects typed values
        // that are not in the list.
        if (validation instanceof XSSFDataValidation) {
            validation.setSuppressDropDownArrow(true);
            validation.setShowErrorBox(true);
        } else {
            validation.setSuppressDropDownArrow(false);
        }
        dataSheet.addValidationData(validation);
    }

    /**
     * Maps a stored data type id to a show-type code. DATE and NUMBERIC have their own codes, and
     * every other id, including STRING, falls back to TEXT.
     */
    private String getDataTypeByTypeId(long dataTypeId) {
        if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
            return SWCShowType.DATE.getCode();
        } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
            return SWCShowType.NUM.getCode();
        }
        return SWCShowType.TEXT.getCode();
    }

    /**
     * Being required takes precedence over the data type. Only numeric columns keep a
     * type-specific style when required; required date and text columns share requrriedStyle.
     */
    private CellStyle getFixCellStyle(boolean isRequire, long dataTypeId,
            CellStyle requrriedStyle, CellStyle headDateStyle, CellStyle headTextStyle,
            CellStyle headRequriedNumStyle) {
        if (isRequire) {
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                return headRequriedNumStyle;
            }
            return requrriedStyle;
        }
        if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
            return headDateStyle;
        }
        return headTextStyle;
    }

    /**
     * A required header gets a leading asterisk, so the name Amount becomes *Amount. A comment is
     * attached only when dataType is non-null and the text is non-empty, which is why the
     * error-file header, called with null, has no comments.
     */
    private void createCell(String comment, SXSSFRow headRow, int cellIndex, String name,
            boolean isRequried, CellStyle cellStyle, String dataType,
            SXSSFDrawing drawingPatriarch) {
        SXSSFCell cell = headRow.createCell(cellIndex);
        String value = "";
        if (isRequried) {
            value = "*" + name;
        } else {
            value = name;
        }
        cell.setCellValue(value);
        cell.setCellStyle(cellStyle);
        if (dataType != null) {
            if (SWCStringUtils.isNotEmpty(comment)) {
                cell.setCellComment(getComment(comment, drawingPatriarch, cell));
            }
        }
    }

    /**
     * Sizes the comment box from a rough estimate of the text's pixel width, then anchors the box
     * at the header cell itself with zero offsets.
     */
    private Comment getComment(String commentStr, SXSSFDrawing drawingPatriarch, SXSSFCell cell) {
        int col = cell.getColumnIndex();
        int row = cell.getRowIndex();

        // 计算文本像素宽度（中文 16px，英文 8px）
        int totalWidthPx = 0;
        // Any character above code 127 counts as 16 px and any ASCII character as 8 px; null text
        // counts as 0.
        if (commentStr != null) {
            for (char c : commentStr.toCharArray()) {
                totalWidthPx += (c > 127) ? 16 : 8;
            }
        }

        // 批注区域最大为 6 列宽 × 8 行高
        final int COL_WIDTH_PX = 216; // 每列约 216 像素（24字符 × 9px）
        // MAX_WIDTH_PX limits the width to 3 columns (648 px), so colSpan ends up between 1 and 3.
        final int MAX_COLS = 6;
        final int MAX_ROWS = 8;
        final int MAX_WIDTH_PX = COL_WIDTH_PX * 3; // 横向展开最大为 3 列宽

        // 先按最大宽度计算可用宽度
        int displayWidthPx = Math.min(totalWidthPx, MAX_WIDTH_PX);
        // 计算需要展开的列数
        int colSpan = Math.max(1, (displayWidthPx + COL_WIDTH_PX - 1) / COL_WIDTH_PX);
        // Example: 20 Chinese characters measure 320 px, which stays under the 648 px cap, and
        // give colSpan = ceil(320/216) = 2.
        colSpan = Math.min(colSpan, MAX_COLS);

        // 按展开后的宽度计算行高
        int effectiveWidthPx = colSpan * COL_WIDTH_PX;
        // Counts the rows needed to wrap the full text at the chosen width, capped at 8. In the
        // example, 320 px over 432 px gives 1 row. Text of 1600 px gives colSpan 3 and rowSpan
        // ceil(1600/648) = 3. Empty text still gets a box of one column by one row.
        int rowSpan = Math.max(1, (totalWidthPx + effectiveWidthPx - 1) / effectiveWidthPx);
        rowSpan = Math.min(rowSpan, MAX_ROWS);

        Comment comment = drawingPatriarch.createCellComment(
                new XSSFClientAnchor(0, 0, 0, 0, col, row, col + colSpan, row + rowSpan));
        comment.setString(new XSSFRichTextString(commentStr));
        return comment;
    }

    /**
     * Returns a localized hint by show type: AMOUNT and NUM share the numeric hint, DATE gets the
     * date hint, and anything else, including null, gets the text hint.
     */
    private String assembleCommentText(String dataType) {
        String text = "";
        if (SWCShowType.AMOUNT.getCode().equals(dataType)
                || SWCShowType.NUM.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写数字格式。", "CalResultCoverImportService_59", "swc-hsas-business");
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写日期，格式为YYYY-MM-DD。", "CalResultCoverImportService_60", "swc-hsas-business");
        } else {
            text = ResManager.loadKDString("请填写文本格式。", "CalResultCoverImportService_61", "swc-hsas-business");
        }
        return text;
    }

    /**
     * The download starts only when storeFile returns a non-empty URL; an empty result ends
     * without any notification.
     */
    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) {
        final String url =
                SWCExportDataHelper.storeFile(wb, fileName, "hsas", "hsas_taskguideimport");
        if (SWCStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * headIndex is the zero-based header row. Each dataRowList map holds one data row keyed by
     * zero-based column index. errDataList entries carry dataIndex and errMsg, and the first one
     * carries isAll. Unlike the template export, failures here are rethrown as KDException, and
     * the method returns whatever URL storeFile gives.
     */
    public String getImportErrorExcelFile(List<Map<Integer, String>> dataHeadList,
            List<Map<Integer, String>> dataRowList, List<Map<String, String>> errDataList,
            int headIndex, String writeTaskType,
            Map<Integer, List<Map<String, String>>> columnIndexMap, boolean hasWorkStartDate,
            List<Map<String, String>> columnHeadList, Long migrationtplId) {
        logger.info("getImportErrorExcelFile begin");
        String url = "";
        // 列头行索引 + 数据行数 + 2，作为SXSSFWorkbook的行缓存窗口大小
        int rowNum = headIndex + dataRowList.size() + 2;

        // The row window is the header index plus the data row count plus 2; for example, a header
        // at 2 with 100 data rows gives 104. The data sheet also keeps all rows through
        // setRandomAccessWindowSize(-1).
        try (SXSSFWorkbook wb = new SXSSFWorkbook(rowNum)) {
            String dateText = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
            // 文件名：历史数据迁移任务_数据导入失败结果
            String exportFileName = MessageFormat
                    .format(ResManager.loadKDString("历史数据迁移任务_数据导入失败结果_{0}",
                            "ImportTaskGuideExportService_3", "swc-hsas-business"), dateText);
            String sheetName = ResManager.loadKDString("数据导入模板",
                    "ImportTaskGuideExportService_2", "swc-hsas-business");
            SXSSFSheet sheet = wb.createSheet(sheetName);
            sheet.setRandomAccessWindowSize(-1);
            SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();

            // 输出模板说明文本
            writeTemplateDescIfPresent(sheet, migrationtplId, columnHeadList.size() + 1);

            // 创建列头（含错误原因列）
            createHeadRow(dataHeadList, headIndex, sheet, drawingPatriarch, columnHeadList);

            // 获取文本列索引（columnIndex + 1，因为第0列是错误原因列）
            List<Integer> textColumnIndexList = getTextColumnIndexList(columnIndexMap, columnHeadList);
            // These indices are already shifted by one for the error column, which matches where
            // createHeadRow and addDataRow place values.
            batchSetDefaulColumnStyle(sheet, textColumnIndexList, getTextCellStyle(sheet));

            // Template column indices are shifted by one here too; column 0 is widened separately,
            // by a factor of four.
            Set<Integer> allIndexSet = new HashSet<>(columnHeadList.size());
            for (Map<String, String> col : columnHeadList) {
                allIndexSet.add(Integer.parseInt(col.get("columnIndex")) + 1);
            }

            // 错误原因列宽度设置为4倍
            sheet.setColumnWidth(0, sheet.getColumnWidth(0) * 4);

            // Each shifted index is tripled once, exactly as in the template sheet.
            for (int index : allIndexSet) {
                int columnWidth = sheet.getColumnWidth(index);
                sheet.setColumnWidth(index, 3 * columnWidth);
            }

            // Data rows are written after column styles and widths, and the file is stored inside
            // the try so it is complete before the workbook is closed.
            addDataRow(dataRowList, errDataList, headIndex, wb, sheet);
            url = SWCExportDataHelper.storeFile(wb, exportFileName, "hsas",
                    "hsas_taskguideimport");
        } catch (Exception exception) {
            logger.error("getImportErrorExcelFile  error : ", exception);
            throw new KDException(exception, new ErrorCode("getImportErrorExcelFile_error", exception.getMessage()),
                    new Object[0]);
        }
        logger.info("getImportErrorExcelFile end");
        return url;
    }

    /**
     * 若模板存在 templatedesc，则在首行第2列输出说明文本
     */
    private void writeTemplateDescIfPresent(SXSSFSheet sheet, Long migrationtplId, int totalColumns) {
        // 从迁移模板获取说明文本
        if (migrationtplId == null || migrationtplId == 0) {
            return;
        }
        // A missing template or an empty description is tolerated: each case returns and leaves
        // row 0 unused, and a null or 0 id returns before any lookup.
        DynamicObject migrationData = ImportTaskUtils.getMigrationTplData(migrationtplId, "id,templatedesc", null);
        if (migrationData == null) {
            return;
        }
        String templateDesc = migrationData.getString("templatedesc");
        if (SWCStringUtils.isEmpty(templateDesc)) {
            return;
        }
        SXSSFRow descRow = sheet.createRow(0);
        SXSSFCell descCell = descRow.createCell(1); // 错误原因列(索引0)留空，文本从索引1开始
        descCell.setCellValue(templateDesc);

        // 设置样式
        CellStyle descStyle = sheet.getWorkbook().createCellStyle();
        Font descFont = sheet.getWorkbook().createFont();
        descFont.setColor((short) 10);
        descStyle.setFont(descFont);
        descStyle.setAlignment(HorizontalAlignment.LEFT);
        descStyle.setWrapText(true);
        descCell.setCellStyle(descStyle);
    }

    /**
     * 获取文本列索引列表（columnIndex + 1，因为第0列是错误原因列）
     */
    private List<Integer> getTextColumnIndexList(Map<Integer, List<Map<String, String>>> columnIndexMap,
            List<Map<String, String>> columnHeadList) {
        // Collects string-typed columns from two sources: itemType "0" entries of columnHeadList,
        // and columnIndexMap entries, where the first parameter map of each list decides the type.
        // The same index may be added twice, which only applies the same default style again.
        List<Integer> textIndexList = new ArrayList<>(columnHeadList.size());
        for (Map<String, String> col : columnHeadList) {
            if (!"0".equals(col.get("itemType"))) {
                continue;
            }
            long dataTypeId = Long.parseLong(col.get("datatypeid"));
            if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
                textIndexList.add(Integer.parseInt(col.get("columnIndex")) + 1);
            }
        }
        for (Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            List<Map<String, String>> paramMapList = entry.getValue();
            // Entries with an empty list or no datatypeid are skipped rather than treated as text.
            if (CollectionUtils.isEmpty(paramMapList)) {
                continue;
            }
            String dataTypeIdStr = paramMapList.get(0).get("datatypeid");
            if (SWCStringUtils.isEmpty(dataTypeIdStr)) {
                continue;
            }
            if (Long.parseLong(dataTypeIdStr) == DataTypeEnum.STRING.getDbId()) {
                textIndexList.add(entry.getKey() + 1);
            }
        }
        return textIndexList;
    }

    private void batchSetDefaulColumnStyle(SXSSFSheet sheet, List<Integer> indexList,
            CellStyle cellStyle) {
        for (int index : indexList) {
            // A default column style shapes cells created later in that column; cells already
            // created, such as headers, keep their own explicit style.
            sheet.setDefaultColumnStyle(index, cellStyle);
        }
    }

    private CellStyle getTextCellStyle(SXSSFSheet sheet) {
        // Each call creates a new style object in the workbook.
        CellStyle textCellStyle = sheet.getWorkbook().createCellStyle();
        textCellStyle.setDataFormat((short) 49);
        return textCellStyle;
    }


    private void addDataRow(List<Map<Integer, String>> dataRowList,
            List<Map<String, String>> errDataList, int headIndex, SXSSFWorkbook wb,
            SXSSFSheet sheet) {
        // errDataList must hold at least one entry, because its first element is read for the
        // isAll flag.
        Map<Integer, List<String>> errorMap = getErrorMap(errDataList);
        // 模板层面的错误，每一行都取模板错误信息
        boolean isTplError = TPLERROR.equals(errDataList.get(0).get("isAll"));
        // When the first error entry is template-level, every data row takes the errors filed
        // under a dataIndex equal to headIndex instead of its own index. If nothing is filed
        // there, no data row is written.
        int tplIndex = headIndex;
        // Output rows start just below the header and advance only when a row is written, so rows
        // without errors are dropped and the rest are packed together. Example: headIndex 1 with
        // errors on data rows 0 and 3 writes them at sheet rows 2 and 3.
        headIndex++;
        CellStyle errColumnStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, "text",
                HorizontalAlignment.LEFT, wb, (short) 9, true);
        Font font = wb.createFont();
        font.setColor((short) 10);
        errColumnStyle.setFont(font);
        CellStyle columnStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0, "text",
                HorizontalAlignment.LEFT, wb, (short) 9, true);

        List<String> errorList = null;
        Map<Integer, String> rowMap = null;
        SXSSFRow dataRow = null;
        SXSSFCell cell = null;
        int length = dataRowList.size();
        for (int index = 0; index < length; index++) {
            errorList = errorMap.get(index);
            if (isTplError) {
                errorList = errorMap.get(tplIndex);
            }
            if (errorList != null) {
                rowMap = dataRowList.get(index);
                dataRow = sheet.createRow(headIndex);
                headIndex++;
                cell = dataRow.createCell(0);
                cell.setCellStyle(errColumnStyle);
                cell.setCellValue(getErrorMsg(errorList));

                // Each source value moves one column right to line up with the shifted header;
                // columns missing from rowMap get no cell.
                for (Map.Entry<Integer, String> entry : rowMap.entrySet()) {
                    cell = dataRow.createCell(entry.getKey() + 1);
                    cell.setCellStyle(columnStyle);
                    cell.setCellValue(entry.getValue());
                }
            }
        }
    }

    /**
     * Numbers the messages from 1 and follows each with a space. For example, ["A", "B"] becomes
     * "1. A 2. B ", trailing space included; an empty list gives an empty string.
     */
    private String getErrorMsg(List<String> errorList) {
        StringBuilder key = new StringBuilder();
        int index = 1;
        for (String msg : errorList) {
            key.append(index).append('.').append(' ').append(msg).append(' ');
            index++;
        }
        return key.toString();
    }

    /**
     * Groups messages by integer dataIndex in arrival order, so two entries with dataIndex 4 give
     * {4=[msg1, msg2]}. dataIndex must parse as an integer, or Integer.valueOf throws.
     */
    private Map<Integer, List<String>> getErrorMap(List<Map<String, String>> errDataList) {
        Map<Integer, List<String>> errorMap = new HashMap<>(16);
        List<String> tempList = null;
        for (Map<String, String> tempMap : errDataList) {
            tempList = errorMap.getOrDefault(Integer.valueOf(tempMap.get("dataIndex")), new ArrayList<>());
            tempList.add(tempMap.get("errMsg"));
            errorMap.put(Integer.valueOf(tempMap.get("dataIndex")), tempList);
        }
        return errorMap;
    }

    /**
     * Writes the uploaded file's own header texts one column to the right, after a fixed
     * failure-reason header in column 0. Required columns, those with mustinput "1", get
     * requrriedStyle but no asterisk or comment, because createCell is called with isRequried
     * false and a null data type.
     */
    private void createHeadRow(List<Map<Integer, String>> dataHeadList, int headIndex,
            SXSSFSheet sheet, SXSSFDrawing drawingPatriarch,
            List<Map<String, String>> columnHeadList) {
        SXSSFRow headRow = sheet.createRow(headIndex);
        // 标题行样式
        CellStyle headTextStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0,
                SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 错误原因列，固定放在第一列的位置
        SXSSFCell errMsgCell = headRow.createCell(0);
        errMsgCell.setCellValue(ResManager.loadKDString("失败原因",
                "CalResultCoverImportService_58", "swc-hsas-business"));
        errMsgCell.setCellStyle(headTextStyle);

        // 设置必填列头
        Font font = sheet.getWorkbook().createFont();
        CellStyle requrriedStyle = CalResultCoverImportService.getColumnStyle(true, 0, 0,
                SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        // 设置必填为红色
        font.setColor((short) 10);
        requrriedStyle.setFont(font);
        Set<Integer> requireColumnSet = new HashSet<>(columnHeadList.size());
        for (Map<String, String> col : columnHeadList) {
            String mustinput = col.get("mustinput");
            if (SWCStringUtils.isNotEmpty(mustinput) && TPLERROR.equals(mustinput)) {
                requireColumnSet.add(Integer.parseInt(col.get("columnIndex")));
            }
        }
        // Only the first map of dataHeadList is used, so the list must be non-empty; its keys are
        // the template's column indices used in requireColumnSet.
        Map<Integer, String> headMap = dataHeadList.get(0);
        CellStyle style = null;
        for (Map.Entry<Integer, String> entry : headMap.entrySet()) {
            if (requireColumnSet.contains(entry.getKey())) {
                style = requrriedStyle;
            } else {
                style = headTextStyle;
            }
            createCell("", headRow, entry.getKey() + 1, entry.getValue(), false, style, null,
                    drawingPatriarch);
        }
    }
}
