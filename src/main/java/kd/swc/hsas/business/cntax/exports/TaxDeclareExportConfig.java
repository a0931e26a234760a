/*
 * Holds the state shared by the prepare and export task instances of one export. That state is the
 * ids to export, the template that defines the columns, the progress view, the row queue between
 * producer and consumer, and the flag the producer sets when it is done. initExportFields must run
 * before exporting, because the export side reads getExportColumns for headers, cell lookups and
 * number formats.
 */
package kd.swc.hsas.business.cntax.exports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.cntax.TaxDeclareDataHelper;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * @desc 个税申报导出批次处理参数配置
 */
public class TaxDeclareExportConfig {
    /**
     * Added before or after the column title of must-input fields.
     */
    private static final String FLAG_MUSTINPUT = "*";
    private List<Long> ids;
    private Long templateId;
    private IFormView progressView;
    /**
     * Set by the producer thread after it has queued all rows and read by the consumer thread in
     * its loop condition.
     */
    private volatile boolean isPrepareComplete;
    /**
     * Used both as the id slice size for getTaxData and as the largest number of extra rows
     * drained per export pass.
     */
    private int pageSize = 1000;
    private List<ExportColumn> exportColumns = new ArrayList<>(10);
    private Map<String, Object> customParam;
    private String orderBy;
    /**
     * A capacity of Integer.MAX_VALUE matches an unbounded LinkedBlockingQueue, so the producer's
     * put practically never waits.
     */
    private LinkedBlockingQueue<Map<String, Object>> dataQueue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);

    public TaxDeclareExportConfig(List<Long> ids, Long templateId, IFormView progressView) {
        this.ids = ids;
        this.templateId = templateId;
        this.progressView = progressView;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public IFormView getProgressView() {
        return progressView;
    }

    public void setProgressView(IFormView progressView) {
        this.progressView = progressView;
    }

    public boolean isPrepareComplete() {
        return isPrepareComplete;
    }

    public void setPrepareComplete(boolean prepareComplete) {
        isPrepareComplete = prepareComplete;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Created lazily, so this never returns null, even after setCustomParam(null).
     */
    public Map<String, Object> getCustomParam() {
        if (null == customParam) {
            customParam = new HashMap<>(16);
        }
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public LinkedBlockingQueue<Map<String, Object>> getDataQueue() {
        return dataQueue;
    }

    public List<ExportColumn> getExportColumns() {
        return exportColumns;
    }

    public void setExportColumns(List<ExportColumn> exportColumns) {
        this.exportColumns = exportColumns;
    }

    /**
     * Builds exportColumns from the template entries in their stored order, appending to the
     * current list, so each call adds the columns again. A missing template leaves the list
     * unchanged.
     */
    public void initExportFields() {
        DynamicObject taxTemplate = TaxImportExportTemplateHelper.getTaxTemplateById(this.templateId,
                "asteriskposition,scenetype,entryentity.salaryitem,entryentity.field,entryentity.exportfield,entryentity.isexport,entryentity"
                        + ".ismustinput,entryentity.salaryitem.datatype,entryentity.salaryitem.dataprecision,entryentity.salaryitem.dataround");
        if (SWCObjectUtils.isEmpty(taxTemplate)) {
            return;
        }
        // Any asteriskposition other than "2", null included, puts the must-input flag in front:
        // Name becomes *Name, while with "2" it becomes Name*.
        boolean atFirst = !"2".equals(taxTemplate.getString("asteriskposition"));
        // Fields in IGNORE_FIELDKEYS_WITHHOLD are left out only in the tax report export scene.
        boolean isWithHold = TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode().equals(taxTemplate.getString("scenetype"));
        for (DynamicObject entry : taxTemplate.getDynamicObjectCollection("entryentity")) {
            if (!entry.getBoolean("isexport")) {
                continue;
            }
            ExportColumn column = new ExportColumn();
            String exportFieldName = entry.getString("exportfield");
            boolean mustInput = entry.getBoolean("ismustinput");
            if (mustInput) {
                exportFieldName = atFirst ? FLAG_MUSTINPUT + exportFieldName : exportFieldName + FLAG_MUSTINPUT;
            }
            column.setColName(exportFieldName);
            column.setMustInput(mustInput);
            // Entries without a salary item use the template's field value as the row key.
            if (SWCObjectUtils.isEmpty(entry.getDynamicObject("salaryitem"))) {
                String colKey = entry.getString("field");
                if (isWithHold && TaxDeclareDataHelper.IGNORE_FIELDKEYS_WITHHOLD.contains(colKey)) {
                    continue;
                }
                column.setColKey(colKey);
            } else {
                // Salary item columns use the item id as text for the row key and keep the item's
                // data type, precision and rounding ids; fromItem makes the export format numbers
                // by that precision.
                column.setColKey(entry.getString("salaryitem.id"));
                column.setFromItem(true);
                column.setDataType(entry.getLong("salaryitem.datatype.id"));
                column.setDataPrecisionId(entry.getLong("salaryitem.dataprecision.id"));
                column.setDataRoundId(entry.getLong("salaryitem.dataround.id"));
            }
            this.exportColumns.add(column);
        }
    }
}
