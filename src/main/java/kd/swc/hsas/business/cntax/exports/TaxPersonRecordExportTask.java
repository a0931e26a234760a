/*
 * Exports tax person report records to Excel: getTaxData loads the requested record rows, then
 * fills each export column from the record itself, falling back to a linked employee snapshot and
 * to the bank card linked on the record. Snapshot rows come from the query entity and are reduced
 * to one per snapshot, preferring the highest-degree education row, and bank card fields are
 * patched onto them from the bank card entity. While rows are built, handleParams stores each tax
 * unit's label and the period in the shared custom parameter map, which the file-name methods read
 * later, so getTaxData must run before naming. After export, records that are still unsend can
 * optionally be marked sended in batches.
 */
package kd.swc.hsas.business.cntax.exports;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cntax.TaxDeclareDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 下载-个税人员信息报送数据
 */
public class TaxPersonRecordExportTask extends TaxDeclareDataExportBaseTask {

    /**
     * Reads and writes hsas_taxpersonrecord; it is used both for the main load and for marking
     * records sent.
     */
    private SWCDataServiceHelper personRecordHelper;

    /**
     * Queries hsas_employeetaxcnquery, which supplies snapshot-side values by snapshot id.
     */
    private SWCDataServiceHelper queryHelper;

    /**
     * 报送表基础查询字段
     */
    private static final String SELECT_FIELDS = "taxunit.id,taxunit.name,taxunit.number,employeetaxcnsndet,belongperiod,cardtype,cardno";

    public TaxPersonRecordExportTask(RequestContext ctx, TaxDeclareExportConfig conf, String actionId) {
        super(ctx, conf, actionId);
        personRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        queryHelper = new SWCDataServiceHelper("hsas_employeetaxcnquery");
    }

    /**
     * 所属期间
     */
    private static final String PARAM_BELONGPERIOD = "belongperiod";

    @Override
    protected List<Map<String, Object>> getTaxData(List<Long> ids) {
        List<ExportColumn> exportColumns = conf.getExportColumns();
        // whQueryFields collects what can be loaded straight from the record entity, either the
        // column key itself or its mapped record field, while queryFields collects every non-item
        // column key for the snapshot query.
        List<String> whQueryFields = new ArrayList<>(exportColumns.size());
        List<String> queryFields = new ArrayList<>(exportColumns.size());
        DataEntityPropertyCollection pType = personRecordHelper.generateEmptyDynamicObject().getDynamicObjectType()
                .getProperties();
        String colKey;
        for (ExportColumn exportColumn : exportColumns) {
            if (exportColumn.isFromItem()) {
                // 明细
                continue;
            }
            colKey = exportColumn.getColKey();
            // Only the root of a dotted key is checked against the record's properties, so a key
            // a.b is accepted when the record has a property a.
            String propKey = colKey.contains(".") ? colKey.split("\\.")[0] : colKey;
            if (pType.containsKey(propKey)) {
                whQueryFields.add(colKey);
            } else {
                // Columns unknown to the record are mapped through queryFilldToRecordMap; unmapped
                // ones are filled from the snapshot alone.
                String recordField = queryFilldToRecordMap.get(colKey);
                if (SWCStringUtils.isNotEmpty(recordField)) {
                    whQueryFields.add(recordField);
                }
            }
            queryFields.add(colKey);
        }
        // 从报送表查询
        DynamicObject[] taxPersonRecordColl = getTaxPersonRecordData(ids, whQueryFields);
        List<Long> snapIds = new ArrayList<>(taxPersonRecordColl.length);
        Map<Long, Long> snapIdToBankCardIdMap = new HashMap<>(taxPersonRecordColl.length);
        Set<Long> perBankIdSet = new HashSet<>(16);
        for (DynamicObject taxPersonRecordObj : taxPersonRecordColl) {
            // getLong yields 0 when the record has no snapshot or no bank card, and the check
            // below relies on that.
            long snapId = taxPersonRecordObj.getLong("employeetaxcnsndet.id");
            snapIds.add(snapId);
            long bankCardId = taxPersonRecordObj.getLong("perbankcard.id");
            // 快照不存在那肯定是空的
            if (snapId != 0) {
                snapIdToBankCardIdMap.put(snapId, bankCardId);
                perBankIdSet.add(bankCardId);
            }
        }
        // 查询员工银行账户信息
        Map<Long, DynamicObject> perBankInfoMap = queryPerBankCardMap(perBankIdSet, queryFields);
        // 查询快照数据
        Map<Long, DynamicObject> snapMap = getQueryData(snapIds, queryFields, snapIdToBankCardIdMap);
        // 构建员工银行账户信息
        buildPerBankInfo(snapIdToBankCardIdMap, snapMap, queryFields, perBankInfoMap);
        // The property map is rebuilt on each call and extended with the record entity's
        // properties under mainEntity, so convertValue can resolve record keys as well as keys of
        // the related entities.
        entityAndPropertyMap = TaxDeclareDataHelper.assembleEntityAndPropertyMap();
        DataEntityPropertyCollection personRecordProperties = EntityMetadataCache
                .getDataEntityType("hsas_taxpersonrecord").getProperties();
        entityAndPropertyMap.put("mainEntity", personRecordProperties);
        List<Map<String, Object>> result = new ArrayList<>(taxPersonRecordColl.length);
        for (DynamicObject record : taxPersonRecordColl) {
            Map<String, Object> row = new HashMap<>(16);
            row.put("taxunitId", record.getLong("taxunit.id"));
            // Records without a snapshot get null here, so only record-side values are exported
            // for them.
            DynamicObject employeeSnap = snapMap.get(record.getLong("employeetaxcnsndet.id"));
            for (ExportColumn column : exportColumns) {
                String key = column.getColKey();
                if (column.isFromItem()) {
                    // 明细先不处理
                    continue;
                }
                Object value = null;
                // 先从报送表查询，再从快照表查询
                String recordKey = queryFilldToRecordMap.containsKey(key) ? queryFilldToRecordMap.get(key) : key;
                if (whQueryFields.contains(recordKey)) {
                    value = record.get(recordKey);
                }
                // An empty record value, not only null, triggers the fallback to the snapshot.
                if (SWCObjectUtils.isEmpty(value) && !SWCObjectUtils.isEmpty(employeeSnap)) {
                    value = employeeSnap.get(key);
                }
                // 需要转化
                if (value != null) {
                    // Null values skip conversion and are stored as null.
                    value = TaxDeclareDataHelper.convertValue(entityAndPropertyMap, key, value, true);
                }
                row.put(key, value);
            }
            result.add(row);
            // Runs once per record so every tax unit that appears gets a file-name label.
            handleParams(record);
        }
        return result;
    }

    /**
     * 构建银行账号字段
     */
    private void buildPerBankInfo(Map<Long, Long> snapIdToBankCardIdMap, Map<Long, DynamicObject> snapMap,
                                  List<String> queryFields, Map<Long, DynamicObject> perBankInfoMap) {
        // Mutates the snapshot objects in place, so the hsbs_perbankcard columns later read in
        // getTaxData reflect the card linked on the record rather than the snapshot query's own
        // bank values.
        for (Map.Entry<Long, Long> entry : snapIdToBankCardIdMap.entrySet()) {
            Long snapId = entry.getKey();
            DynamicObject snapObj = snapMap.get(snapId);
            if (SWCObjectUtils.isEmpty(snapObj)) {
                continue;
            }
            Long bankCardId = entry.getValue();
            if (bankCardId == null) {
                continue;
            }
            // A zero card id means the record has no card, so every bank column on the snapshot is
            // cleared instead of keeping what the snapshot query returned.
            if (bankCardId == 0L) {
                for (String queryField : queryFields) {
                    if (queryField.startsWith("hsbs_perbankcard")) {
                        snapObj.set(queryField, null);
                    }
                }
                continue;
            }
            DynamicObject perBankObj = perBankInfoMap.get(bankCardId);
            // A card id that the bank query did not return is handled the same as having no card.
            if (SWCObjectUtils.isEmpty(perBankObj)) {
                for (String queryField : queryFields) {
                    if (queryField.startsWith("hsbs_perbankcard")) {
                        snapObj.set(queryField, null);
                    }
                }
                continue;
            }
            // 填充银行账号对象字段
            for (String queryField : queryFields) {
                if (queryField.startsWith("hsbs_perbankcard")) {
                    // The prefix and its dot are stripped to get the bank entity field, so
                    // hsbs_perbankcard.x reads x from the card object.
                    snapObj.set(queryField, perBankObj.get(
                            queryField.substring("hsbs_perbankcard".length() + 1)));
                }
            }
        }
    }

    /**
     * Queries hsbs_perbankcard for the given ids, selecting only the columns requested under the
     * hsbs_perbankcard. prefix plus id, and indexes the rows by id.
     */
    private Map<Long, DynamicObject> queryPerBankCardMap(Set<Long> perBankIdSet, List<String> allFields) {
        List<String> queryFieldList = new ArrayList<>(10);
        for (String fieldStr : allFields) {
            if (fieldStr.startsWith("hsbs_perbankcard.")) {
                queryFieldList.add(fieldStr.substring("hsbs_perbankcard".length() + 1));
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        QFilter filter = new QFilter("id", "in", perBankIdSet);
        DynamicObjectCollection data = helper.queryColl(String.join(",", queryFieldList) + ",id",
                new QFilter[]{filter}, null);
        if (data == null || data.size() == 0) {
            return new HashMap<>(0);
        }
        // If two rows share an id the later one wins; a null or empty result gives an empty
        // mutable map.
        return data.stream().collect(Collectors.toMap((obj) -> obj.getLong("id"), (obj) -> obj, (v1, v2) -> v2));
    }

    /**
     * 获取报送信息
     */
    private DynamicObject[] getTaxPersonRecordData(List<Long> ids, List<String> queryFields) {
        // Loads full record objects in the configured order, so export rows follow the configured
        // sort; perbankcard.id is always appended because the bank card is resolved separately,
        // not through the export columns.
        QFilter filter = new QFilter("id", "in", ids);
        String selectFields = SELECT_FIELDS;
        if (CollectionUtils.isNotEmpty(queryFields)) {
            selectFields += "," + String.join(",", queryFields);
        }
        // 银行账户用来特殊处理
        DynamicObject[] withholds = personRecordHelper.load(selectFields + ",perbankcard.id", new QFilter[]{filter},
                conf.getOrderBy());
        return withholds;
    }

    /**
     * 获取快照信息
     */
    private Map<Long, DynamicObject> getQueryData(List<Long> snapIds, List<String> queryFields,
                                                  Map<Long, Long> snapIdToBankCardIdMap) {
        // With no snapshot ids or no query fields there is nothing to look up, so an immutable
        // empty map is returned and every row uses record values only.
        if (CollectionUtils.isEmpty(snapIds) || CollectionUtils.isEmpty(queryFields)) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter("id", "in", snapIds);
        // 添加id字段和最高学历字段
        if (!queryFields.contains("id")) {
            queryFields.add("id");
        }
        if (!queryFields.contains("hsbs_pereduexp.ishighestdegree")) {
            queryFields.add("hsbs_pereduexp.ishighestdegree");
        }
        DynamicObjectCollection data = queryHelper.queryColl(String.join(",", queryFields) + ",hsbs_perbankcard.id",
                new QFilter[]{filter}, null);
        Map<Long, DynamicObject> recordIdToObj = new HashMap<>(data.size());
        // The query can return several rows per snapshot when it joins education records. The
        // first row is kept and is replaced by any later highest-degree row, so rows false, true,
        // false for one id keep the second; if several are true, the last one wins.
        for (DynamicObject queryObj : data) {
            // 同一快照有多条学历记录时，保留最高学历的记录
            if (!recordIdToObj.containsKey(queryObj.getLong("id"))) {
                recordIdToObj.put(queryObj.getLong("id"), queryObj);
            } else {
                // 最高学历替换
                if (queryObj.getBoolean("hsbs_pereduexp.ishighestdegree")) {
                    recordIdToObj.put(queryObj.getLong("id"), queryObj);
                }
            }
        }
        return recordIdToObj;
    }

    /**
     * Writes into conf's shared custom parameter map, keyed by the tax unit id as a string for the
     * unit label and by belongperiod for the period; the first record seen for each key decides
     * its value.
     */
    private void handleParams(DynamicObject record) {
        Map<String, Object> customParam = conf.getCustomParam();
        String taxUnitId = record.getString("taxunit.id");
        if (!customParam.containsKey(taxUnitId)) {
            customParam.put(taxUnitId, record.getString("taxunit.number") + "-" + record.getString("taxunit.name"));
        }
        if (!customParam.containsKey(PARAM_BELONGPERIOD)) {
            customParam.put(PARAM_BELONGPERIOD, record.getString(PARAM_BELONGPERIOD));
        }
    }

    @Override
    protected String getExcelFileNames(Long taxUnitId) {
        // The name is built as prefix_unitLabel_period_yyyyMMdd.xlsx, with hyphens dropped from
        // the period and today's date at the end; the label and period are the values handleParams
        // stored during getTaxData.
        String preName = ResManager.loadKDString("个税人员报送", "TaxPersonRecordExportTask_0", "swc-hsas-business");
        String belongPeriod = MapUtils.getString(conf.getCustomParam(), PARAM_BELONGPERIOD);
        if (SWCStringUtils.isNotEmpty(belongPeriod)) {
            belongPeriod = belongPeriod.replace("-", "");
        }
        String taxUnitName = MapUtils.getString(conf.getCustomParam(), String.valueOf(taxUnitId));
        String date = SWCDateTimeUtils.format(new Date(), "yyyyMMdd", null);
        return preName + "_" + taxUnitName + "_" + belongPeriod + "_" + date + ".xlsx";
    }

    @Override
    protected String getZipFileName() {
        // Same pattern as the per-unit file name but without the tax unit part, naming the archive
        // that holds all unit files.
        String preName = ResManager.loadKDString("个税人员报送", "TaxPersonRecordExportTask_0", "swc-hsas-business");
        String belongPeriod = MapUtils.getString(conf.getCustomParam(), PARAM_BELONGPERIOD);
        if (SWCStringUtils.isNotEmpty(belongPeriod)) {
            belongPeriod = belongPeriod.replace("-", "");
        }
        String date = SWCDateTimeUtils.format(new Date(), "yyyyMMdd", null);
        return preName + "_" + belongPeriod + "_" + date + ".zip";
    }

    /**
     * 导出后将报送信息表记录状态标记为已报送
     */
    @Override
    protected void afterExportDataHandle() {
        // Marking is opt-in through the markComplete custom parameter and is off when that
        // parameter is absent.
        Boolean markComplete = (Boolean) conf.getCustomParam().getOrDefault("markComplete", false);
        if (!markComplete) {
            return;
        }
        List<Long> ids = conf.getIds();
        // Ids are processed in batches of the configured page size, and each batch is loaded and
        // saved on its own.
        List<List<Long>> partition = Lists.partition(ids, conf.getPageSize());
        for (List<Long> subIds : partition) {
            markRecordDeclareComplete(subIds);
        }
    }

    /**
     * 将报送信息记录标记为已报送
     */
    private void markRecordDeclareComplete(List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        // Only unsend records are loaded, so records already sent stay untouched and a repeated
        // run changes nothing; a batch with no matches returns before any update.
        filter.and("sendstatus", "=", "unsend");
        DynamicObject[] records = personRecordHelper.load("id,sendstatus", new QFilter[]{filter});
        if (SWCArrayUtils.isEmpty(records)) {
            return;
        }
        for (DynamicObject record : records) {
            record.set("sendstatus", "sended");
        }
        personRecordHelper.update(records);
    }
}
