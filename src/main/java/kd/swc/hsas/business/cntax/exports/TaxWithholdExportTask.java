/*
 * Turns tax withholding declaration records into export rows and then names the exported files.
 * getTaxData loads the records by id with only the fields the configured columns can read from
 * them, loads the linked employee snapshot rows, and fills each column from a salary item entry,
 * the record itself, or the snapshot, in that order. While rows are built, handleParams stores the
 * tax unit label, period and tax category in the config's custom params. getExcelFileNames and
 * getZipFileName read those params, so they give useful names only after getTaxData has run.
 * afterExportDataHandle can then switch undeclared records to declared, one page of ids at a time.
 */
package kd.swc.hsas.business.cntax.exports;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cntax.TaxDeclareDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description:税款代缴申报表导出服务类
 */
public class TaxWithholdExportTask extends TaxDeclareDataExportBaseTask {

    /**
     * Loads the withholding records for export and, when marking complete, updates their declare
     * status.
     */
    private SWCDataServiceHelper withholdHelper = new SWCDataServiceHelper("hsas_taxwithholddcl");

    /**
     * Reads employee snapshot rows; only getQueryData uses it.
     */
    private SWCDataServiceHelper queryHelper = new SWCDataServiceHelper("hsas_employeetaxcnquery");

    /**
     * Always loaded whatever the columns: taxunit.id keys the row to its tax unit,
     * employeetaxcnsndet links to the snapshot, and the entry fields supply item values.
     */
    private static final String SELECT_FIELDS =
        "taxunit.id,employeetaxcnsndet,taxunit.name,taxunit.number,taxcategory.name,taxcategory.taxableitemname,belongperiod,"
            + "entryentity.salaryitem,entryentity.value";

    /**
     * Custom param keys written by handleParams and read back by the file name methods.
     */
    private static final String PARAM_TAXCATEGORYNAME = "taxCategoryName";

    private static final String PARAM_BELONGPERIOD = "belongperiod";

    public TaxWithholdExportTask(RequestContext ctx, TaxDeclareExportConfig conf, String actionId) {
        super(ctx, conf, actionId);
    }

    @Override
    protected List<Map<String, Object>> getTaxData(List<Long> ids) {
        List<ExportColumn> exportColumns = conf.getExportColumns();
        final List<String> whQueryFields = new ArrayList<>(exportColumns.size());
        List<String> queryFields = new ArrayList<>(exportColumns.size());
        // Properties of an empty withholding object are used only to test whether a column's root
        // field exists on this entity.
        DataEntityPropertyCollection properties = withholdHelper.generateEmptyDynamicObject().getDynamicObjectType().getProperties();
        for (ExportColumn exportColumn : exportColumns) {
            // Item columns are filled from the entry rows later, so they need no extra select
            // field.
            if(exportColumn.isFromItem()){
                continue;
            }
            String colKey = exportColumn.getColKey();
            // 数据源无"应税项目"字段，故跳过
            if(StringUtils.equals(colKey, "taxableitem")){
                continue;
            }
            // Only the root segment is tested, so "taxunit.name" is kept when "taxunit" is a
            // property.
            String propKey = colKey.contains(".") ? colKey.split("\\.")[0] : colKey;
            if(properties.containsKey(propKey)){
                whQueryFields.add(colKey);
            }else {
                // A column missing from the entity can still be read from the record through the
                // record field mapped to it in queryFilldToRecordMap.
                String recordField = queryFilldToRecordMap.get(colKey);
                if(SWCStringUtils.isNotEmpty(recordField)){
                    whQueryFields.add(recordField);
                }
            }
            // Every non-item column is also queried on the snapshot, which becomes the fallback
            // when the record gives no value.
            queryFields.add(colKey);
        }
        DynamicObject[] taxWithholds = getTaxWithholdData(ids, whQueryFields);
        List<Long> snapIds = Arrays.stream(taxWithholds).map(withhold -> withhold.getLong("employeetaxcnsndet.id"))
            .collect(Collectors.toList());
        Map<Long, DynamicObject> snapMap = getQueryData(snapIds, queryFields);
        // 实体对应字段
        entityAndPropertyMap = TaxDeclareDataHelper.assembleEntityAndPropertyMap();
        DataEntityPropertyCollection withholdProperties =
            EntityMetadataCache.getDataEntityType("hsas_taxwithholddcl").getProperties();
        // Puts the withholding properties in the "mainEntity" slot so convertValue can resolve
        // keys that belong to this entity.
        entityAndPropertyMap.put("mainEntity", withholdProperties);
        List<Map<String, Object>> result = new ArrayList<>(taxWithholds.length);
        for (DynamicObject record : taxWithholds) {
            Map<String, Object> row = new HashMap<>(16);
            row.put("taxunitId", record.getLong("taxunit.id"));
            // Maps salary item id strings to values, so an item column's key must be that id
            // string to find its value. Two entries with the same item id make toMap throw
            // IllegalStateException.
            Map<String, String> itemAndValueMap = record.getDynamicObjectCollection("entryentity").stream()
                .filter(ent -> ent.getString("value") != null).collect(
                Collectors.toMap(ent -> ent.getString("salaryitem.id"), ent -> ent.getString("value")));
            // Null when the record has no snapshot or the snapshot query was skipped; the fallback
            // below then never applies.
            DynamicObject employeeSnap = snapMap.get(record.getLong("employeetaxcnsndet.id"));
            for (ExportColumn column : exportColumns) {
                String key = column.getColKey();
                if (column.isFromItem()) {
                    row.put(key,
                        TaxDeclareDataHelper.convertItemValue(itemAndValueMap.get(key), column.getDataType(),
                            column.getDataPrecisionId(), column.getDataRoundId()));
                    continue;
                }
                Object value = null;
                if(StringUtils.equals(key, "taxableitem")){
                    row.put(key, record.getString("taxcategory.taxableitemname"));
                    continue;
                }
                // The mapped record field is read only if it was actually added to the select list
                // in the first pass.
                String recordKey = queryFilldToRecordMap.containsKey(key) ? queryFilldToRecordMap.get(key) : key;
                if (whQueryFields.contains(recordKey)) {
                    value = TaxDeclareDataHelper.getValue(record, recordKey);
                }
                // The snapshot is read by the column key itself, not the mapped record key.
                if (!SWCObjectUtils.isEmpty(employeeSnap) && SWCObjectUtils.isEmpty(value)) {
                    value = employeeSnap.get(key);
                }
                if (value != null) {
                    value = TaxDeclareDataHelper.convertValue(entityAndPropertyMap, key, value, true);
                }
                row.put(key, value);
            }
            result.add(row);
            // Runs for every record, but handleParams keeps only the first value stored for each
            // key.
            handleParams(record);
        }
        return result;
    }

    private DynamicObject[] getTaxWithholdData(List<Long> ids, List<String> queryFields) {
        QFilter filter = new QFilter("id", "in", ids);
        String selectFields = SELECT_FIELDS;
        if (CollectionUtils.isNotEmpty(queryFields)) {
            selectFields += "," + String.join(",", queryFields);
        }
        // Uses the configured order so the rows come out in export order.
        DynamicObject[] withholds = withholdHelper.load(selectFields, new QFilter[] {filter}, conf.getOrderBy());
        return withholds;
    }

    private Map<Long, DynamicObject> getQueryData(List<Long> snapIds, List<String> queryFields) {
        // With no snapshot ids or no columns to read, every record falls back to its own fields
        // only.
        if (CollectionUtils.isEmpty(snapIds) || CollectionUtils.isEmpty(queryFields)) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter("id", "in", snapIds);
        // Adds to the caller's list: id keys the result map and ishighestdegree chooses among
        // duplicate rows.
        if (!queryFields.contains("id")) {
            queryFields.add("id");
        }
        if (!queryFields.contains("hsbs_pereduexp.ishighestdegree")){
            queryFields.add("hsbs_pereduexp.ishighestdegree");
        }
        DynamicObjectCollection data =
            queryHelper.queryColl(String.join(",", queryFields), new QFilter[] {filter}, null);
        Map<Long, DynamicObject> recordIdToObj = new HashMap<>(data.size());
        // The education join can return one row per degree for the same id. The first row is kept,
        // and a later row replaces it only if flagged highest. For rows A (not highest), B
        // (highest), C (not highest), B is the one kept.
        for (DynamicObject queryObj : data) {
            // 若此人员有多个学历，取最高学历对应的数据
            if (!recordIdToObj.containsKey(queryObj.getLong("id"))){
                recordIdToObj.put(queryObj.getLong("id"), queryObj);
            }else {
                if (queryObj.getBoolean("hsbs_pereduexp.ishighestdegree")){
                    recordIdToObj.put(queryObj.getLong("id"), queryObj);
                }
            }
        }
        return recordIdToObj;
    }

    @SuppressWarnings("unchecked")
    private void handleParams(DynamicObject record) {
        // The config's custom param map is shared across records and later read for file names.
        // Each key is written only when it is absent.
        Map<String, Object> customParam = conf.getCustomParam();
        String taxUnitId = record.getString("taxunit.id");
        if (!customParam.containsKey(taxUnitId)) {
            // Keyed by the tax unit id string, which getExcelFileNames looks up with
            // String.valueOf(taxUnitId).
            customParam.put(taxUnitId, record.getString("taxunit.number") + "-" + record.getString("taxunit.name"));
        }
        if (!customParam.containsKey(PARAM_BELONGPERIOD)) {
            // Period and category come from the first record seen only.
            customParam.put(PARAM_BELONGPERIOD, record.getString(PARAM_BELONGPERIOD));
        }
        if (!customParam.containsKey(PARAM_TAXCATEGORYNAME)) {
            customParam.put(PARAM_TAXCATEGORYNAME, record.getString("taxcategory.name"));
        }
    }

    @Override
    protected String getExcelFileNames(Long taxUnitId) {
        String taxCategoryName = MapUtils.getString(conf.getCustomParam(), PARAM_TAXCATEGORYNAME);
        String belongPeriod = MapUtils.getString(conf.getCustomParam(), PARAM_BELONGPERIOD);
        String taxUnitName = MapUtils.getString(conf.getCustomParam(), String.valueOf(taxUnitId));
        String date = SWCDateTimeUtils.format(new Date(), "yyyyMMdd", null);
        // Builds category_unit_period_yyyyMMdd.xlsx; a param that is missing appears as "null"
        // through string concatenation.
        return taxCategoryName + "_" + taxUnitName + "_" + belongPeriod + "_" + date + ".xlsx";
    }

    @Override
    protected String getZipFileName() {
        String taxCategoryName = MapUtils.getString(conf.getCustomParam(), PARAM_TAXCATEGORYNAME);
        String belongPeriod = MapUtils.getString(conf.getCustomParam(), PARAM_BELONGPERIOD);
        String date = SWCDateTimeUtils.format(new Date(), "yyyyMMdd", null);
        return taxCategoryName + "_" + belongPeriod + "_" + date + ".zip";
    }

    /**
     * 用来标记是否执行完成申报状态变更操作
     */
    @Override
    protected void afterExportDataHandle() {
        // Defaults to false, so records keep their status unless the caller asked for marking.
        Boolean markComplete = (Boolean)conf.getCustomParam().getOrDefault("markComplete", false);
        if (!markComplete){
            return;
        }
        List<Long> ids = conf.getIds();
        // Guava partition yields consecutive sublists of pageSize ids, the last one possibly
        // shorter; pageSize must be positive.
        List<List<Long>> partition = Lists.partition(ids, conf.getPageSize());
        for (List<Long> subIds : partition){
            markRecordDeclareComplete(subIds);
        }
    }

    /**
     * 将申报未完成的数据校准为申报完成
     */
    private void markRecordDeclareComplete(List<Long> ids){
        QFilter filter = new QFilter("id", "in", ids);
        // Only status "0" rows are loaded, so records already at "1" are never rewritten and a
        // repeat run changes nothing.
        filter.and("dclstatus", QCP.equals, "0");
        DynamicObject[] records = withholdHelper.load("id,dclstatus", new QFilter[] {filter});
        // Skips the update call when every id in the page is already declared or missing.
        if (SWCArrayUtils.isEmpty(records)){
            return;
        }
        for (DynamicObject record : records){
            record.set("dclstatus", "1");
        }
        withholdHelper.update(records);
    }
}
