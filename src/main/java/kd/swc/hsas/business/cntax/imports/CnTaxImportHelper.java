/*
 * Builds the Excel import header cells from a tax template's entry rows and produces a blank
 * template file from them. getHeadCellsByTaxTemplateDyn reads the template's entry rows and places
 * one HeadCellInfo per row on the header row, at the row's entry index. Each cell is styled from
 * an entity field path, a third-party tax field or a salary item. getHeadCellInfoMap indexes those
 * cells by name with the required marker removed. getFileUrlByTemplate loads the template, writes
 * a workbook holding only the headers, and stores it. getDynamicProperty follows a dotted field
 * path through basedata references to the property it ends at.
 */
package kd.swc.hsas.business.cntax.imports;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cntax.taxdeduct.TaxDeductHelper;
import kd.swc.hsbp.business.newexport.HeadCellInfoHelper;
import kd.swc.hsbp.business.newexport.excel.ExcelHelper;
import kd.swc.hsbp.business.newexport.excel.model.ExportResult;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellInfo;
import kd.swc.hsbp.business.newexport.excel.model.WorkbookInfo;
import kd.swc.hsbp.business.newexport.excel.model.WorkbookInfoGenerator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description 导入帮助类
 */
public class CnTaxImportHelper {
    private static final Log logger = LogFactory.getLog(CnTaxImportHelper.class);

    /**
     * 根据第三方个税字段获取导入excel头部信息
     *
     * @param trdTaxField 第三方个税字段动态对象
     */
    public static HeadCellInfo getHeadCellByTrdTaxItemDyn(DynamicObject trdTaxField) {
        // Only the description and style are set; row and column stay unset here.
        HeadCellInfo cellInfo = new HeadCellInfo();
        // 将字段名称作为HeadCellInfo的默认描述
        cellInfo.setDefaultDesc(trdTaxField.getString("name"));
        HeadCellInfoHelper.fillStyleInfoByTrdItemDyn(cellInfo, trdTaxField);
        return cellInfo;
    }

    /**
     * 根据个税模板获取导入excel头部信息
     *
     * @param taxTemplateDyn 个税模板动态对象
     */
    public static List<HeadCellInfo> getHeadCellsByTaxTemplateDyn(DynamicObject taxTemplateDyn) {
        // A null template yields an empty list rather than an error.
        if (taxTemplateDyn == null) {
            return Lists.newArrayListWithCapacity(0);
        }
        // Field paths stored on the template entries are resolved against this query entity.
        QueryEntityType dataEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_employeetaxcnquery");
        int headerRowNumber = getHeaderRowNumber(taxTemplateDyn);
        DynamicObjectCollection fields = taxTemplateDyn.getDynamicObjectCollection("entryentity");
        ArrayList<HeadCellInfo> list = new ArrayList<>(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            DynamicObject field = fields.get(i);
            // The column index is the entry index, so column order follows entry order.
            list.add(buildHeadCellInfo(field, headerRowNumber, i, dataEntityType));
        }
        return list;
    }

    public static Map<String, HeadCellInfo> getHeadCellInfoMap(DynamicObject taxTemplateDyn) {
        List<HeadCellInfo> headCellInfos = getHeadCellsByTaxTemplateDyn(taxTemplateDyn);
        if (CollectionUtils.isEmpty(headCellInfos)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // "*" is stripped so keys match the plain import field names. Two fields whose names match
        // after stripping make toMap throw IllegalStateException.
        return headCellInfos.stream().collect(Collectors.toMap(obj -> obj.getDefaultDesc().replace("*", ""), obj -> obj));
    }

    /**
     * 根据导入模板获取文件url
     *
     * @param taxTemplateId 个税模板id
     */
    public static String getFileUrlByTemplate(Long taxTemplateId) {
        DynamicObject template = getTaxTemplateById(taxTemplateId);
        // Returns null when no template is found for the id.
        if(null == template){
            return null;
        }
        List<HeadCellInfo> list = getHeadCellsByTaxTemplateDyn(template);
        String sheetName = template.getString("name");
        String fileName = getFileName(sheetName);

        Map<String, Object> params = new HashMap<>(4);
        params.put("headCellInfoList", list);
        params.put("sheetName", sheetName);
        params.put("fileName", fileName);
        WorkbookInfo workbookInfo = WorkbookInfoGenerator.generateWith("fromHeadCellInfoExport", params);
        Workbook wb = null;
        try {
            // Writes an empty data list, so the workbook holds only the header row. The finally
            // block closes the workbook even when storing fails.
            wb = ExcelHelper.writeData(workbookInfo, Lists.newArrayList(), new ExportResult(0));
            return ExcelHelper.storeFile(wb, fileName);
        } finally {
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    logger.error("TaxImportTemplateUsingPlugin.getFileUrlByTemplate close wb error:", e);
                }
            }
        }

    }

    /**
     * 获取属性对象
     */
    public static DynamicProperty getDynamicProperty(QueryEntityType queryEntityType, String selectField) {
        IDataEntityProperty dataEntityProperty = null;
        BasedataEntityType basedataEntityType = null;
        DynamicProperty dynamicProperty = null;
        // The first segment is looked up on the query entity. Each basedata segment switches the
        // lookup to the referenced entity type, and the first other DynamicProperty ends the walk.
        // A path made only of basedata segments returns null.
        String[] fieldCodes = selectField.split("\\.");
        for (int i = 0; i < fieldCodes.length; i++) {
            String field = fieldCodes[i];
            if(i == 0){
                dataEntityProperty = queryEntityType.getProperty(field);
            }else if (Objects.nonNull(basedataEntityType)) {
                dataEntityProperty = basedataEntityType.getProperty(field);
            }
            // Any segment that cannot be resolved makes the whole path resolve to null.
            if (Objects.isNull(dataEntityProperty)) {
                logger.info("[taximport]getDynamicProperty dataEntityProperty：{} is null", selectField);
                return null;
            }
            if (dataEntityProperty instanceof BasedataProp) {
                basedataEntityType = (BasedataEntityType)((BasedataProp)dataEntityProperty).getComplexType();
            } else if (dataEntityProperty instanceof DynamicProperty) {
                dynamicProperty = (DynamicProperty)dataEntityProperty;
                return dynamicProperty;
            }
        }
        return dynamicProperty;
    }

    /**
     * 获取模板对象
     */
    public static DynamicObject getTaxTemplateById(Long taxTemplateId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxtemplate");
        return helper.queryOne(taxTemplateId);
    }

    /**
     * 获取模板表头数据所在行数
     *
     * @param taxTemplateDyn 导入模板对象
     */
    public static int getHeaderRowNumber(DynamicObject taxTemplateDyn) {
        int headerRowNumber = taxTemplateDyn.getInt("headerrownumber");
        // Converts the 1-based setting to a 0-based row index: 3 gives 2, and 0 or negative gives
        // 0.
        return headerRowNumber > 0 ? headerRowNumber - 1 : 0;
    }

    private static HeadCellInfo buildHeadCellInfo(DynamicObject field, int rowIndex, int cellIndex, QueryEntityType dataEntityType) {
        HeadCellInfo cellInfo = new HeadCellInfo();
        String fieldName = field.getString("importfield");
        boolean isMustInput = field.getBoolean("ismustinput");
        if (isMustInput) {
            cellInfo.setRequired(true);
            // A required field is marked with a leading "*", which getHeadCellInfoMap strips
            // again.
            fieldName = "*" + fieldName;
        }
        cellInfo.setRowNum(rowIndex);
        cellInfo.setColNum(cellIndex);
        cellInfo.setDefaultDesc(fieldName);
        cellInfo.setRequired(isMustInput);
        // Width is in 1/256 character units, from the UTF-8 byte length plus 8. For "*姓名", 1 + 3 +
        // 3 = 7 bytes gives (8 + 7) * 256 = 3840.
        cellInfo.setWidth((8 + cellInfo.getDefaultDesc().getBytes(StandardCharsets.UTF_8).length) * 256);
        String fieldKey = field.getString("field");
        DynamicObject trdTaxField = field.getDynamicObject("trdtaxfield");
        DynamicObject salaryItem = field.getDynamicObject("salaryitem");
        // Styling source in order of priority: entity field path, then third-party tax field, then
        // salary item. With none of them the cell keeps no style.
        if (!StringUtils.isEmpty(fieldKey)) {
            HeadCellInfoHelper.fillStyleInfoByProp(cellInfo, getDynamicProperty(dataEntityType, fieldKey));
            cellInfo.setValueProp(fieldKey);
        } else if (Objects.nonNull(trdTaxField)) {
            HeadCellInfoHelper.fillStyleInfoByTrdItemDyn(cellInfo, trdTaxField);
        } else if (Objects.nonNull(salaryItem)) {
            // Sets the passed salary item's output currency to CNY before its style is derived.
            salaryItem.set("outputcurrency", new TaxDeductHelper().getCNYCurrency());
            HeadCellInfoHelper.fillStyleInfoBySalItemDyn(cellInfo, salaryItem);
        }
        return cellInfo;
    }

    private static String getFileName(String templateName) {
        LocalDate now = LocalDate.now();
        // Builds a yyyyMMdd date with zero padding; Locale.ROOT keeps the digits ASCII.
        String date = String.format(Locale.ROOT, "%04d", now.getYear()) + String.format(Locale.ROOT, "%02d", now.getMonthValue())
            + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        // Gives "templateName_yyyyMMdd.xlsx".
        return String.format("%s_%s%s", templateName, date, ".xlsx");
    }
}
