/*
 * Serves payroll approval bills: it looks up bills, calc persons and pay details, counts per
 * salary item how many calc-table rows hold zero and how many hold other values, and builds each
 * bill's statistical overview. Item counts flow from getItemInfoInCalTable, which fills one shared
 * map through four per-type queries, into updateItemAccountDy or saveAdjustedItemAccountDy. Those
 * merge into or replace the stored hsas_itemaccount entries, keyed by item field code plus item
 * id. The overview flows from synCalOverViewEntry through setOverViewType and initData, which
 * pivot calc-table rows per task, to ApproveSettingHelper for totals. Range checks and batched SQL
 * inserts or additive updates follow.
 */
package kd.swc.hsas.business.approve;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.ApproveBillOverViewDTO;
import kd.swc.hsas.common.dto.ApproveBillSalaryItemDTO;
import kd.swc.hsas.common.dto.CalPersonDTO;
import kd.swc.hsas.common.dto.NumItemsDTO;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;

public class ApproveBillService {
    private static final Log LOG = LogFactory.getLog(ApproveBillService.class);
    /**
     * Chunk size that getApproveBillAccountDTO uses to split a bill's calc-table ids, so each
     * getItemInfoInCalTable call filters on at most 500 ids. For example, 1,200 ids run as chunks
     * of 500, 500 and 200.
     */
    private static final int DEFAULT_SIZE = 500;

    /**
     * Loads the given bills through the helper the caller supplies and reads only the listed
     * header fields. The selected field names therefore have to exist on that helper's entity.
     */
    public static DynamicObject[] getApproveBillList(List<Long> pkIdList, SWCDataServiceHelper helper) {
        QFilter filter = new QFilter("id", "in", pkIdList);
        return helper.query("id,billno,billstatus,caltableid,caltask,calpersonid,approvebilltpl,approvebilltplv", new QFilter[] {filter});
    }

    /**
     * Reads calc persons by id with their status fields, task, result id and salary file number.
     * Ids that match no record produce no element, so the array can be shorter than the input
     * list.
     */
    public static DynamicObject[] getCalPersonList(List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        return helper.query("id,calresultid,calstatus,paystatus,salarystatus,onholdstatus,caltask,salaryfilev.number", new QFilter[] {filter});
    }

    /**
     * Links every non-abandoned pay detail of the given calc persons to one approval bill by
     * setting its approvebill field, then writes them all back in one update call. Rows with
     * abandonedstatus true keep whatever link they had.
     */
    public static void updatePayDetail(Long approveBillId, List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and("abandonedstatus", "=", Boolean.FALSE);
        DynamicObject[] payDetailArr = helper.query("id,approvebill", new QFilter[] {filter});
        for (DynamicObject payDetailDy : payDetailArr) {
            payDetailDy.set("approvebill", approveBillId);
        }
        helper.update(payDetailArr);
    }

    /**
     * Checks one loaded template in memory. It returns TRUE as soon as any scheme entry has
     * referreport equal to "3", and FALSE when none does or the entry collection is empty.
     */
    public static Boolean isPayDetail(DynamicObject approveBillTplDy) {
        DynamicObjectCollection schemeEntry = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
        for (DynamicObject schemeDy : schemeEntry) {
            String referReport = schemeDy.getString("referreport");
            if ("3".equals(referReport)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 是否为发薪明细
     *
     * @param approveBillTplIds
     * @return
     */
    public static Map<Long, Boolean> isPayDetail(Set<Long> approveBillTplIds) {
        // Every requested id starts as FALSE, so the result has a key for each input. Only the ids
        // that the query below returns are switched to TRUE, and a Set input cannot give toMap a
        // duplicate key.
        Map<Long, Boolean> map = approveBillTplIds.stream().collect(Collectors.toMap(id -> id, id -> Boolean.FALSE));
        SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // Filtering on the entry field returns each template that has at least one scheme entry
        // with referreport "3". This is the same rule the single-template overload applies in
        // memory. A template returned more than once just sets TRUE again.
        QFilter filter = new QFilter("schemeentryentity.referreport", "=", "3");
        filter.and(new QFilter("id", "in", approveBillTplIds));
        DynamicObject[] collection = apvSchemeHelper.query("id", new QFilter[] {filter});
        for (DynamicObject approveBillTpl : collection) {
            map.put(approveBillTpl.getLong("id"), Boolean.TRUE);
        }
        return map;
    }

    /**
     * 按照核算人员ID，批量查询发薪汇总的核算人员集合
     *
     * @param calPersonIds
     * @return
     */
    public static List<CalPersonDTO> queryApproveBillByCalPersonId(List<Long> calPersonIds) {
        // Returns one DTO per matching bill-entry row, where the DTO's id holds the approval bill
        // id and calPersonId holds the person. A person on several qualifying bills therefore
        // appears several times.
        List<CalPersonDTO> calPersonList = new ArrayList<>(10);
        // Ids are queried in chunks of 5,000 so each IN clause has at most 5,000 bind parameters;
        // 12,000 ids run as three queries. An empty input gives no chunk, no query and an empty
        // list.
        List<List<Long>> partition = Lists.partition(calPersonIds, 5000);
        for (List<Long> partitionCalPersonIds : partition) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("T2.FID APPROVE_BILL_ID, T1.FCALPERSONID CAL_PERSON_ID ");
            sql.append("FROM T_HSAS_APPROVEBILLENT T1 ");
            sql.append("LEFT JOIN T_HSAS_APPROVEBILL T2 ON T1.FID = T2.FID ");
            // Bills whose status is 'E' or 'F' are excluded, as are bills whose number matches
            // PREVIEW_%. Because of the LEFT JOIN, entry rows without a bill header also fail this
            // condition.
            sql.append("WHERE T2.FBILLSTATUS NOT IN ('E', 'F') ");
            sql.append("AND T2.FBILLNO NOT LIKE 'PREVIEW_%' ");
            // The placeholder list is built to exactly the chunk size: one ? followed by ", ?"
            // size-1 times. So 3 ids give (?, ?, ?), and the chunk's array binds to them position
            // by position.
            sql.append("AND T1.FCALPERSONID IN (?");
            int size = partitionCalPersonIds.size();
            for (int i = 1; i < size; i++) {
                sql.append(", ?");
            }
            sql.append(" ) ");
            // try-with-resources closes each DataSet once its rows are read. Columns are read by
            // position, 0 for the bill id and 1 for the person id, matching the SELECT order.
            try (DataSet dataSet = SWCDbUtil.queryDataSet("ApproveBillService.", SWCConstants.SWC_ROUETE, sql.toString(), partitionCalPersonIds.toArray())) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long approveBillId = row.getLong(0);
                    Long calPersonId = row.getLong(1);
                    CalPersonDTO calPersonDTO = new CalPersonDTO();
                    calPersonDTO.setId(approveBillId);
                    calPersonDTO.setCalPersonId(calPersonId);
                    calPersonList.add(calPersonDTO);
                }
            }
        }
        return calPersonList;
    }

    /**
     * 根据核算表id，获取所有的薪酬与奖金项目信息
     *
     * @param inputCalTableIds 核算表id集合
     * @return 对应项目统计，以及总的核算表数量
     */
    public static ApproveBillAccountDTO getItemInfoInCalTable(Collection<Long> inputCalTableIds) {
        LOG.info("ApproveBillService.getItemInfoInCalTable: begin to calculate item number.");
        // Duplicates are removed here only so totalSize counts distinct tables. The four per-type
        // calls below still receive inputCalTableIds unchanged.
        Collection<Long> calTableIds = new LinkedHashSet<>(inputCalTableIds);
        long startTime = System.nanoTime();
        // itemFieldCode + itemId作为key，ApproveBillSalaryItemDTO作为value
        Map<String, ApproveBillSalaryItemDTO> itemInfo = new LinkedHashMap<>(64);
        int totalSize = calTableIds.size();

        // The DTO wraps the still-empty map, so entries added by the four calls below appear in it
        // without a later copy.
        ApproveBillAccountDTO approveBillAccountDTO = new ApproveBillAccountDTO(totalSize, itemInfo);
        // 将四种类型薪酬项目的相关数据放入itemInfo
        getItemInfoInCalTableMap(inputCalTableIds, SalaryRptItemTypeEnum.ITEM, SalaryItemTypeEnum.ITEMSL, itemInfo);
        // ITEMBS is the item type for both the ITEMBC and the ITEMBS report types. Rows of both
        // therefore get keys built from the same item field code and add to one count when their
        // item ids match.
        getItemInfoInCalTableMap(inputCalTableIds, SalaryRptItemTypeEnum.ITEMBC, SalaryItemTypeEnum.ITEMBS, itemInfo);
        getItemInfoInCalTableMap(inputCalTableIds, SalaryRptItemTypeEnum.ITEMSP, SalaryItemTypeEnum.ITEMSP, itemInfo);
        getItemInfoInCalTableMap(inputCalTableIds, SalaryRptItemTypeEnum.ITEMBS, SalaryItemTypeEnum.ITEMBS, itemInfo);

        // Nanoseconds divided by 1,000,000 give whole milliseconds for the log line; for example,
        // 2,500,000 ns logs as 2.
        long costTime = (System.nanoTime() - startTime) / 1000000;
        LOG.info("ApproveBillService.getItemInfoInCalTable: end to calculate item number, it cost {} millisecond.", costTime);
        return approveBillAccountDTO;
    }

    /**
     * 将核算表明细是非按比例计算的薪酬与奖金项目信息放入
     *
     * @param calTableIds 核算表id，不是按比例计算的明细的薪酬与奖金项目信息放入itemMap
     * @param typeEnum    按比例计算索引code
     * @param itemEnum    枚举类，提供关联薪酬与奖金项目代码
     * @param itemInfo    统计结果
     */
    @SuppressWarnings({"checkstyle:MethodLength", "checkstyle:CyclomaticComplexity"})
    private static void getItemInfoInCalTableMap(Collection<Long> calTableIds, SalaryRptItemTypeEnum typeEnum, SalaryItemTypeEnum itemEnum, Map<String, ApproveBillSalaryItemDTO> itemInfo) {
        // A null item type adds nothing. For each returned calc-table entry row, the map key is
        // the item field code plus the item id. Each key's DTO counts rows holding zero separately
        // from all other rows.
        if (itemEnum == null) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", calTableIds);
        // Only entry rows whose proration index field for this report type equals 0 are read. The
        // rows must also belong to tables in the id list.
        QFilter prorationFilter = new QFilter(typeEnum.getEntryCode() + "." + typeEnum.getProrationIndexCode(), "=", 0);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_caltable");
        String selectProperties = itemEnum.getSelectProperties();
        // The data type's storage type and id are appended to the item type's own select list. The
        // storage type later chooses which value column to read, and the id chooses the counting
        // branch.
        selectProperties += "," + itemEnum.getEntryCode() + "." + itemEnum.getItemFieldCode() + ".datatype.storagetype";
        selectProperties += "," + itemEnum.getEntryCode() + "." + itemEnum.getItemFieldCode() + ".datatype.id";
        try (DataSet dataSet = helper.queryDataSet("QueryServiceHelper.hsas_caltable.approve", selectProperties, new QFilter[] {idFilter, prorationFilter});) {
            // 遍历并放入数据
            for (Row row : dataSet) {
                Long itemId = row.getLong(itemEnum.getWholeItemFieldCode());
                Long dataTypeId = row.getLong(itemEnum.getEntryCode() + "." + itemEnum.getItemFieldCode() + ".datatype.id");
                // Example: field code X and item id 1001 give key X1001. A later row with that
                // key, from this call or another of the four, reuses the same DTO, so the counts
                // accumulate.
                String itemKey = itemEnum.getItemFieldCode() + itemId;
                // computeIfAbsent creates the DTO only on the first row of an item. It keeps the
                // data type id seen on that row and the size of the id collection passed in.
                ApproveBillSalaryItemDTO approveBillSalaryItemDTO = itemInfo.computeIfAbsent(itemKey,
                    key -> new ApproveBillSalaryItemDTO(dataTypeId, itemId, itemEnum.getItemFieldCode(), calTableIds.size()));
                DataTypeEnum dataTypeEnum = DataTypeEnum.getDataTypeById(dataTypeId);
                // Amount and numeric types fall through to the zero test below, and every other
                // type is counted as other here. Each row therefore increments exactly one of the
                // two counters.
                switch (dataTypeEnum) {
                    case AMOUNT:
                    case NUMBERIC:
                        break;
                    default:
                        approveBillSalaryItemDTO.setOtherItemAccount(approveBillSalaryItemDTO.getOtherItemAccount() + 1);
                }
                // 分类讨论，对于数值等进行0重新统计，这样将为0的项目单独拎出来
                if (DataTypeEnum.AMOUNT == dataTypeEnum || DataTypeEnum.NUMBERIC == dataTypeEnum) {
                    String storageType = row.getString(itemEnum.getEntryCode() + "." + itemEnum.getItemFieldCode() + ".datatype.storagetype");
                    // The value column depends on the storage type read from the same row, and the
                    // cast expects that column to hold a BigDecimal.
                    BigDecimal itemValue = (BigDecimal) row.get(itemEnum.getWholeValueFieldCode(storageType));
                    // compareTo is used instead of equals so that 0, 0.00 and 0E-10 all count as
                    // zero regardless of scale.
                    if (BigDecimal.ZERO.compareTo(itemValue) == 0) {
                        approveBillSalaryItemDTO.setZeroItemAccount(approveBillSalaryItemDTO.getZeroItemAccount() + 1);
                    } else {
                        approveBillSalaryItemDTO.setOtherItemAccount(approveBillSalaryItemDTO.getOtherItemAccount() + 1);
                    }
                }
            }
        }
    }

    /**
     * 更新ItemAccountDy
     *
     * @param approveBillAccountDTO
     */
    public static void updateItemAccountDy(ApproveBillAccountDTO approveBillAccountDTO) {
        // 如果为零的项目不存实体，即该次没有项目信息
        if (approveBillAccountDTO == null || approveBillAccountDTO.getTotalItemAccount() == 0) {
            return;
        }
        // Finds the one hsas_itemaccount record of the bill. A missing record is created with
        // every DTO as an entry. An existing one gets this batch added to its matching entries and
        // the rest appended. Everything is saved once at the end.
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hsas_itemaccount");
        // 根据审核表单id，获取“薪酬与奖金项目统计”实体
        DynamicObject itemAccountDy = helper.loadDynamicObject(new QFilter("approvebill", "=", approveBillAccountDTO.getApproveBillId()));
        // 如果是空的新建，否则修改
        if (HRObjectUtils.isEmpty(itemAccountDy)) {
            itemAccountDy = helper.generateEmptyDynamicObject();
            itemAccountDy.set("approvebill", approveBillAccountDTO.getApproveBillId());
            itemAccountDy.set("totalaccount", approveBillAccountDTO.getTotalItemAccount());
            DynamicObjectCollection entryEntity = itemAccountDy.getDynamicObjectCollection("entryentity");
            approveBillAccountDTO.getApproveBillSalaryItemDTOMap().values().forEach(
                approveBillSalaryItemDTO -> addNewItemId(approveBillAccountDTO.getApproveBillId(), entryEntity, approveBillSalaryItemDTO));
        } else {
            // 遍历出现有实体中的项目，然后根据四种类型的存储字段，逐一进行匹配并叠加
            int currBatchSize = approveBillAccountDTO.getTotalItemAccount() + itemAccountDy.getInt("totalaccount");
            // The stored table count grows by this batch's count. For example, 300 stored plus 200
            // in this batch gives 500.
            itemAccountDy.set("totalaccount", currBatchSize);
            // The copy lets matched keys be removed without touching the DTO's own map. Whatever
            // is left after the loop has no stored entry yet.
            Map<String, ApproveBillSalaryItemDTO> tmpItemInfo = new LinkedHashMap<>(approveBillAccountDTO.getApproveBillSalaryItemDTOMap());
            DynamicObjectCollection entryEntity = itemAccountDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryEntity) {
                String itemFieldCode = entity.getString("itemfieldcode");
                // A stored entry whose field code is not a property of the entry is left as it is.
                if (entity.containsProperty(itemFieldCode)) {
                    // The item id is read through the reference property named by the field code.
                    // The key rebuilt here then has the same form as the keys built in
                    // getItemInfoInCalTableMap.
                    long itemId = entity.getLong(itemFieldCode + ".id");
                    String itemKey = itemFieldCode + itemId;
                    ApproveBillSalaryItemDTO approveBillSalaryItemDTO = tmpItemInfo.get(itemKey);
                    if (approveBillSalaryItemDTO != null) {
                        int otherItemNum = entity.getInt("otheritemnum");
                        int zeroItemNum = entity.getInt("zeroitemnum");
                        otherItemNum += approveBillSalaryItemDTO.getOtherItemAccount();
                        zeroItemNum += approveBillSalaryItemDTO.getZeroItemAccount();
                        entity.set("otheritemnum", otherItemNum);
                        entity.set("zeroitemnum", zeroItemNum);
                        // Removing the key after adding means a second stored entry with the same
                        // key is not added to again. It also stops the item from being appended as
                        // new below.
                        tmpItemInfo.remove(itemKey);
                    }
                }
            }
            // Items seen for the first time in this batch become new entries with exactly this
            // batch's counts.
            tmpItemInfo.values().forEach(approveBillSalaryItemDTO -> addNewItemId(approveBillAccountDTO.getApproveBillId(), entryEntity, approveBillSalaryItemDTO));
        }

        SaveServiceHelper.save(new DynamicObject[] {itemAccountDy});
    }

    private static void addNewItemId(long approveBillId, DynamicObjectCollection entryEntity, ApproveBillSalaryItemDTO approveBillSalaryItemDTO) {
        // The row is added first and checked afterwards. If the entry has no property named by the
        // item's field code, the row is removed again and the item is only logged, so nothing is
        // stored for it.
        DynamicObject entity = entryEntity.addNew();
        String itemFieldCode = approveBillSalaryItemDTO.getItemFieldCode();
        if (entity.containsProperty(itemFieldCode)) {
            entity.set("itemfieldcode", itemFieldCode);
            entity.set(itemFieldCode, approveBillSalaryItemDTO.getItemId());
            entity.set("zeroitemnum", approveBillSalaryItemDTO.getZeroItemAccount());
            entity.set("otheritemnum", approveBillSalaryItemDTO.getOtherItemAccount());
        } else {
            LOG.error("CalApproveBillCreateOp.updateItemAccountDy: entityCode error, approveBillId is {}, and approveBillSalaryItemDTO value is {}", approveBillId,
                approveBillSalaryItemDTO.toString());
            entryEntity.remove(entity);
        }
    }

    /**
     * 更新过滤后对应的ItemAccountDy
     *
     * @param approveBillAccountDTO
     */
    public static void saveAdjustedItemAccountDy(ApproveBillAccountDTO approveBillAccountDTO) {
        // Replaces instead of adding, unlike updateItemAccountDy. A null DTO or a bill with no
        // stored record causes no write, and a total of zero is still written.
        if (approveBillAccountDTO == null) {
            return;
        }
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hsas_itemaccount");
        // 根据审核表单id，获取“薪酬与奖金项目统计”实体
        DynamicObject itemAccountDy = helper.loadDynamicObject(new QFilter("approvebill", "=", approveBillAccountDTO.getApproveBillId()));
        if (HRObjectUtils.isEmpty(itemAccountDy)) {
            return;
        }
        // 按过滤后的统计结果更新“薪资项目统计”，统计结果中没有的项目从分录中删除
        itemAccountDy.set("totalaccount", approveBillAccountDTO.getTotalItemAccount());
        DynamicObjectCollection entryEntity = itemAccountDy.getDynamicObjectCollection("entryentity");
        // The copy lets each key be removed as it is matched. The keys left after the loop are the
        // items to append.
        Map<String, ApproveBillSalaryItemDTO> tmpApproveBillSalaryItemDTOMap = new LinkedHashMap<>(approveBillAccountDTO.getApproveBillSalaryItemDTOMap());
        // 遍历出现有实体中的项目，然后根据四种类型的存储字段，逐一进行匹配并更新
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        // The explicit iterator is what allows stored entries to be dropped during the walk.
        while (iterator.hasNext()) {
            DynamicObject entity = iterator.next();
            String itemFieldCode = entity.getString("itemfieldcode");
            if (entity.containsProperty(itemFieldCode)) {
                long itemId = entity.getLong(itemFieldCode + ".id");
                String itemKey = itemFieldCode + itemId;
                // remove both fetches the DTO and marks its key as handled. A null result means
                // the stored item is absent from the filtered counts, so its entry is deleted.
                ApproveBillSalaryItemDTO approveBillSalaryItemDTO = tmpApproveBillSalaryItemDTOMap.remove(itemKey);
                if (approveBillSalaryItemDTO != null) {
                    entity.set("otheritemnum", approveBillSalaryItemDTO.getOtherItemAccount());
                    entity.set("zeroitemnum", approveBillSalaryItemDTO.getZeroItemAccount());
                } else {
                    iterator.remove();
                }
            } else {
                // An entry whose field code is not an entry property stays unchanged and is only
                // logged.
                LOG.error("CalApproveBillCreateOp.saveAdjustedItemAccountDy: itemFieldCode error, approveBillId is {}, and itemFieldCode value is {}",
                    approveBillAccountDTO.getApproveBillId(), itemFieldCode);
            }
        }
        // Null map values are skipped so they never reach addNewItemId.
        tmpApproveBillSalaryItemDTOMap.values().stream().filter(Objects::nonNull)
            .forEach(approveBillSalaryItemDTO -> addNewItemId(approveBillAccountDTO.getApproveBillId(), entryEntity, approveBillSalaryItemDTO));
        SaveServiceHelper.save(new DynamicObject[] {itemAccountDy});
    }

    /**
     * 更新所有历史单据的薪酬与奖金项目统计
     */
    public static void updateHistoryData() {
        // Rebuilds the counts of every approval bill whose status is not C, E or F, reading only
        // each bill's id and its entries' calc-table ids. If no bill qualifies, the method returns
        // before logging or timing.
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hsas_approvebill");
        // 排除C、E、F状态的单据
        QFilter filter = new QFilter("billstatus", "not in", new String[] {"C", "E", "F"});
        DynamicObject[] approveBillDys = helper.query("id,calentryentity.caltableid", filter.toArray());
        if (approveBillDys == null || approveBillDys.length == 0) {
            return;
        }
        // Each bill's stored counts are deleted before updateItemAccountDy runs, so the new totals
        // are not added to the old ones. A bill with no calc tables gets a total of 0, which
        // updateItemAccountDy skips, so that bill ends up with no record.
        LOG.info("ApproveBillService.updateHistoryData: begin to calculate item number.");
        long startTime = System.nanoTime();
        // 1.逐一处理所有的审批表单
        for (DynamicObject approveBillDy : approveBillDys) {
            // 获取审批表单的薪酬项目相关信息
            ApproveBillAccountDTO approveBillAccountDTO = getApproveBillAccountDTO(approveBillDy);
            // 先删掉老数据
            HRBaseServiceHelper.create("hsas_itemaccount")
                .deleteByFilter(new QFilter("approvebill", "=", approveBillAccountDTO.getApproveBillId()).toArray());
            // 更新薪酬项目统计，若为空则新建实体，若非空则追加
            updateItemAccountDy(approveBillAccountDTO);
        }
        long costTime = (System.nanoTime() - startTime) / 1000000;
        LOG.info("ApproveBillService.updateHistoryData: end to calculate item number, it cost {} millisecond.", costTime);
    }

    /**
     * 获取审批表单的薪酬项目相关信息
     *
     * @param approveBillDy
     * @return 审批表单的薪资项目统计
     */
    public static ApproveBillAccountDTO getApproveBillAccountDTO(DynamicObject approveBillDy) {
        // A null bill yields an empty DTO from the no-argument constructor. Otherwise the counting
        // is spread over chunks and merged into one DTO for the bill.
        if (approveBillDy == null) {
            return new ApproveBillAccountDTO();
        }
        DynamicObjectCollection approveDyEntryDyCollection = approveBillDy.getDynamicObjectCollection("calentryentity");
        // Entries whose caltableid is 0 or less are dropped and duplicates are kept. A bill with
        // three entries, one of them with id 0, gets a total of 2.
        List<Long> calTableIds =
            approveDyEntryDyCollection.stream().map(entry -> entry.getLong("caltableid")).filter(id -> id > 0).collect(Collectors.toList());
        ApproveBillAccountDTO approveBillAccountDTO = new ApproveBillAccountDTO(calTableIds.size(), new LinkedHashMap<>(64));
        // The bill id set here is what updateItemAccountDy later uses to find or create the stored
        // record.
        approveBillAccountDTO.setApproveBillId(approveBillDy.getLong("id"));
        // 分页
        List<List<Long>> partitionIds = Lists.partition(calTableIds, DEFAULT_SIZE);
        for (List<Long> subPartitionIds : partitionIds) {
            // 2.逐一分页查询出所有核算表的薪酬项目
            ApproveBillAccountDTO subApproveBillAccountDTO = getItemInfoInCalTable(subPartitionIds);
            // 3.对“等于0”和“不等于0”的薪酬项目进行相加
            subApproveBillAccountDTO.getApproveBillSalaryItemDTOMap().forEach((itemKey, itemDTO) -> {
                // 若还未统计此项，则创建新的薪酬项目统计DTO
                ApproveBillSalaryItemDTO approveBillSalaryItemDTO =
                    approveBillAccountDTO.getApproveBillSalaryItemDTOMap().computeIfAbsent(itemKey, key -> new ApproveBillSalaryItemDTO(itemDTO.getDataTypeId(),
                        itemDTO.getItemId(), itemDTO.getItemFieldCode(), approveBillAccountDTO.getTotalItemAccount()));
                // 在此相加，后续存储
                int zeroAccount = approveBillSalaryItemDTO.getZeroItemAccount() + itemDTO.getZeroItemAccount();
                // Example: an item counted 4 zero and 6 other in the first chunk, and 1 zero and 9
                // other in the second, ends with 5 zero and 15 other.
                approveBillSalaryItemDTO.setZeroItemAccount(zeroAccount);
                int otherAccount = approveBillSalaryItemDTO.getOtherItemAccount() + itemDTO.getOtherItemAccount();
                approveBillSalaryItemDTO.setOtherItemAccount(otherAccount);
            });
        }
        return approveBillAccountDTO;
    }

    /**
     * 获取审批单模板是否支持暂缓
     *
     * @return 是否支持
     */
    public static boolean getApproveBillTplIsOnHold(DynamicObject approveBillTpl) {
        // A null template counts as not supporting on-hold. Otherwise the stored isonhold flag is
        // returned as is.
        if (approveBillTpl == null) {
            return false;
        }
        return approveBillTpl.getBoolean("isonhold");
    }

    /**
     * Fills the caller's taskDataMap, taskPersonMap and taskSelectFieldMap for every task. First
     * the enabled overview entries are sorted into per-type item sets and plain columns. Then each
     * task's persons and their pivoted data are loaded. The two steps share these local
     * collections, so setOverViewType has to run before initData.
     */
    public void packageOverViewBeforeCalData(Map<Long, DataSet> taskDataMap, Map<Long, DynamicObject[]> taskPersonMap, List<Long> calPersonIds,
        DynamicObjectCollection overViewDyCollection, DynamicObjectCollection tasks, Map<Long, Map<String, String>> taskSelectFieldMap) {
        // These sets are shared by all tasks. An item registered for one task's total or net
        // salary is therefore also pivoted in every other task's data.
        List<String> booleanItems = new ArrayList<>(10);
        Set<NumItemsDTO> textItems = new HashSet<>(16);
        Set<NumItemsDTO> dateItems = new HashSet<>(16);
        Set<NumItemsDTO> numItems = new HashSet<>(16);
        Set<NumItemsDTO> calAmountItems = new HashSet<>(16);
        Set<String> selectCols = new HashSet<>(16);
        Map<Long, Map<String, String>> taskOverViewTypeMap = new HashMap<>(16);
        // 1.设置统计类型
        setOverViewType(booleanItems, textItems, dateItems, numItems, calAmountItems, selectCols, taskOverViewTypeMap, overViewDyCollection, tasks,
            taskSelectFieldMap);
        // 2.初始化原数据和所选人员
        initData(booleanItems, textItems, dateItems, numItems, calAmountItems, selectCols, taskDataMap, taskPersonMap, calPersonIds, tasks, taskOverViewTypeMap);
    }

    /**
     * Walks every task and every enabled overview entry. Custom entries, with datasource "2", use
     * their selectfield. Other entries are matched against the employee-number, total-salary and
     * net-salary captions and mapped to empnumber or to the task rule's salary item.
     */
    private void setOverViewType(List<String> booleanItems, Set<NumItemsDTO> textItems, Set<NumItemsDTO> dateItems, Set<NumItemsDTO> numItems,
        Set<NumItemsDTO> calamountItems, Set<String> selectCols, Map<Long, Map<String, String>> taskOverViewTypeMap, DynamicObjectCollection overViewDyCollection,
        DynamicObjectCollection tasks, Map<Long, Map<String, String>> taskSelectFieldMap) {
        // 从动态字段获取key
        LocaleString fieldValue1LocaleString = ResManager.getLocaleString("工号", "CalApproveBillTplEdit_16", "swc-hsas-formplugin");
        // The zh_CN values of the captions are compared. A stored fieldvalue therefore has to hold
        // the zh_CN caption to match, whatever the current language is.
        String fieldValue1 = fieldValue1LocaleString.getLocaleValue_zh_CN();
        LocaleString fieldValu3LocaleString = ResManager.getLocaleString("总薪资", "CalApproveBillTplEdit_26", "swc-hsas-formplugin");
        String fieldValue3 = fieldValu3LocaleString.getLocaleValue_zh_CN();
        LocaleString fieldValu4LocaleString = ResManager.getLocaleString("净薪资", "CalApproveBillTplEdit_27", "swc-hsas-formplugin");
        String fieldValue4 = fieldValu4LocaleString.getLocaleValue_zh_CN();
        //遍历计算任务
        for (DynamicObject task : tasks) {
            // 用于页面回显和取数据
            // 字段名称 - 对应字段 + "_" + 统计方式
            Map<String, String> selectFieldMap = taskSelectFieldMap.computeIfAbsent(task.getLong("id"), val -> new HashMap<>());
            // 字段对应字段 + "_" + 统计方式 - 统计方式
            Map<String, String> overViewTypeMap = taskOverViewTypeMap.computeIfAbsent(task.getLong("id"), val -> new HashMap<>());
            for (DynamicObject overViewDy : overViewDyCollection) {
                // 判断是否启用了该统计项
                if (overViewDy.getBoolean("isenable") == false) {
                    continue;
                }
                String fieldType = overViewDy.getString("fieldtype");
                String valueType = overViewDy.getString("valuetype");
                String displayName = overViewDy.getString("displayname");
                // 自定义类型
                if (StringUtils.equals("2", overViewDy.getString("datasource"))) {
                    String selectField = overViewDy.getString("selectfield");
                    if (StringUtils.isBlank(selectField)) {
                        continue;
                    }
                    if (selectField.contains("other_")) {
                        // The other_ prefix is stripped and the rest is selected as a plain
                        // column. groupDataSet counts it per group, and it is never pivoted as an
                        // item.
                        String otherSelectField = selectField.replace("other_", "");
                        selectCols.add(otherSelectField);
                        selectFieldMap.put(displayName, otherSelectField);
                    } else {
                        setItems(selectField, fieldType, valueType, textItems, dateItems, numItems, calamountItems, booleanItems);
                        //创建统计方式 map 方便以后取统计方式
                        overViewTypeMap.put(selectField + "_" + valueType, valueType);
                        // The display name maps to the pivoted column alias; for example,
                        // selectfield S with value type 3 gives S_3.
                        selectFieldMap.put(displayName, selectField + "_" + valueType);
                    }
                } else {
                    String fieldValue = overViewDy.getString("fieldvalue");
                    if (fieldValue1.equals(fieldValue)) {
                        //工号类型
                        selectFieldMap.put(displayName, "empnumber");
                    } else if (fieldValue3.equals(fieldValue)) {
                        //总薪资类型
                        String totalSalarySelectField = "item_" + task.getString("calrulev.totalsalary.id");
                        // String concatenation turns a null id into item_null. The select-field
                        // map still gets an entry, but no item or overview type is registered when
                        // the rule has no total salary item.
                        if (null != task.getString("calrulev.totalsalary.id")) {
                            setItems(totalSalarySelectField, fieldType, valueType, textItems, dateItems, numItems, calamountItems, booleanItems);
                            // The sys_ prefix marks system entries in the overview-type map.
                            // groupDataSet strips it to find the pivoted column.
                            overViewTypeMap.put("sys_" + totalSalarySelectField + "_" + valueType, valueType);
                        }
                        selectFieldMap.put(displayName, totalSalarySelectField + "_" + valueType);
                    } else if (fieldValue4.equals(fieldValue)) {
                        //净薪资类型
                        String netSalarySelectField = "item_" + task.getString("calrulev.netsalary.id");
                        if (null != task.getString("calrulev.netsalary.id")) {
                            setItems(netSalarySelectField, fieldType, valueType, textItems, dateItems, numItems, calamountItems, booleanItems);
                            overViewTypeMap.put("sys_" + netSalarySelectField + "_" + valueType, valueType);
                        }
                        selectFieldMap.put(displayName, netSalarySelectField + "_" + valueType);
                    }
                }
            }
        }
    }

    /**
     * Puts one item into the set for its field type. Boolean items also go into the text set and
     * are remembered by column name so formatDataSet can relabel them. Unknown field types are
     * ignored.
     */
    private void setItems(String selectField, String fieldType, String valueType, Set<NumItemsDTO> textItems, Set<NumItemsDTO> dateItems, Set<NumItemsDTO> numItems,
        Set<NumItemsDTO> calamountItems, List<String> booleanItems) {
        NumItemsDTO numItemsDTO = new NumItemsDTO(selectField, valueType);
        switch (fieldType) {
            case "text":
                textItems.add(numItemsDTO);
                break;
            case "boolean":
                booleanItems.add(selectField);
                textItems.add(numItemsDTO);
                break;
            case "date":
                dateItems.add(numItemsDTO);
                break;
            case "num":
                numItems.add(numItemsDTO);
                break;
            case "amount":
                calamountItems.add(numItemsDTO);
                break;
            default:
                break;
        }
    }

    /**
     * For each task, loads the task's selected calc persons and builds their pivoted calc-table
     * rows. It groups those rows with the task's overview types and stores the grouped DataSet and
     * the persons under the task id. setOverViewType creates an overview-type map for every task,
     * which the lookup below relies on.
     */
    public void initData(List<String> booleanItems, Set<NumItemsDTO> textItems, Set<NumItemsDTO> dateItems, Set<NumItemsDTO> numItems, Set<NumItemsDTO> calamountItems,
        Set<String> selectCols, Map<Long, DataSet> taskDataMap, Map<Long, DynamicObject[]> taskPersonMap, List<Long> calPersonIds, DynamicObjectCollection tasks,
        Map<Long, Map<String, String>> taskOverViewTypeMap) {
        for (DynamicObject task : tasks) {
            //根据单据分录核算人员id获取核算人员信息
            DynamicObject[] calPersonData = queryCalpersonData(calPersonIds, task);
            Map<String, String> overViewTypeMap = taskOverViewTypeMap.get(task.getLong("id"));
            //根据核算人员获取原数据，一人多行
            DataSet rawDataSet = queryRawTableSet(calPersonData, selectCols, textItems, dateItems, numItems, calamountItems, booleanItems);
            //分组统计获取最终数据
            DataSet dataSet = groupDataSet(rawDataSet, overViewTypeMap, selectCols);
            taskDataMap.put(task.getLong("id"), dataSet);
            taskPersonMap.put(task.getLong("id"), calPersonData);
        }
    }

    /**
     * Reads only persons that are both in the id list and on this task, so each task gets its own
     * share of one mixed list.
     */
    private DynamicObject[] queryCalpersonData(List<Long> calPersonIds, DynamicObject task) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and("caltask", "=", task.getLong("id"));
        LOG.info("loadOverView queryCalpersonData calPersonIds is: {}", calPersonIds);
        return helper.queryOriginalArray(
            "id, calmainid, caltask.id,calresultid, salaryfilev.number,empnumber,name," + "salaryfile.employee.empnumber,salaryfile.number,salaryfile.employee.name", new QFilter[] {filter});
    }

    /**
     * Reads the calc tables behind the persons' result ids. The requested columns, minus
     * calc-person columns, are combined with the fixed entry columns, and formatDataSet pivots the
     * rows per table. Field sets are logged before and after.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    private DataSet queryRawTableSet(DynamicObject[] calPersonData, Set<String> selectCols, Set<NumItemsDTO> textItems, Set<NumItemsDTO> dateItems, Set<NumItemsDTO> numItems,
        Set<NumItemsDTO> calamountItems, List<String> booleanItems) {
        //获取核算人员的列名集合
        LinkedHashSet<String> calPersonColList = ApproveSettingHelper.getCalPersonColList();
        //构建查询条件
        List<QFilter> qFilters = buildQueryFilter(calPersonData);
        // The array is sized to the list so that toArray fills this array instead of allocating a
        // new one.
        QFilter[] newFilters = new QFilter[qFilters.size()];
        Set<String> selectColumns = new HashSet<>(16);
        //排除核算人员列名集合中的列
        Set<String> collect = selectCols.stream().filter(col -> !calPersonColList.contains(col)).collect(Collectors.toSet());
        selectColumns.addAll(collect);
        // The set becomes the comma-separated select string, with the entry columns added.
        String select = addMustColumns(selectColumns);
        LOG.info("loadOverView select : {}", select);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "hsas_caltable", select, qFilters.toArray(newFilters), "");
        Set<String> fieldSetBefore = getFieldSet(dataSet);
        LOG.info("loadOverView fieldSet before: {}", fieldSetBefore);
        //转化关联人员分录数据
        dataSet = formatDataSet(dataSet, selectColumns, textItems, dateItems, numItems, calamountItems, booleanItems);
        Set<String> fieldSetAfter = getFieldSet(dataSet);
        LOG.info("loadOverView fieldSet after: {}", fieldSetAfter);
        return dataSet;
    }

    /**
     * Every selected plain column is counted. Each overview type whose column exists is then
     * summed for types "3" and "2" and counted for type "1"; any other type is ignored.
     */
    private DataSet groupDataSet(DataSet rawDataSet, Map<String, String> overViewTypeMap, Set<String> selectCols) {
        GroupbyDataSet groupData = rawDataSet.groupBy();

        List<Field> fieldList = Arrays.asList(rawDataSet.getRowMeta().getFields());
        // Keyed by alias so the loop can test whether a column exists. Collectors.toMap throws if
        // two fields share an alias.
        Map<String, String> fieldMap = fieldList.stream().collect(Collectors.toMap(Field::getAlias, Field::getName));
        LOG.info("loadOverView groupDataSet fieldMap: {}", fieldMap);

        //人数（非空）
        for (String col : selectCols) {
            groupData.count(col);
        }

        for (Map.Entry<String, String> entry : overViewTypeMap.entrySet()) {
            LOG.info("loadOverView groupDataSet entryKey: {}, entryValue: {}", entry.getKey(), entry.getValue());
            // A type is skipped unless its key, or the key without sys_, is a field alias. For
            // example, sys_item_7_2 is kept when item_7_2 exists.
            if (!(fieldMap.containsKey(entry.getKey()) || fieldMap.containsKey(entry.getKey().replace("sys_", "")))) {
                continue;
            }

            //总计
            if (StringUtils.equals("3", entry.getValue())) {
                groupData.sum(entry.getKey().replace("sys_", ""), entry.getKey());
            } else if (StringUtils.equals("2", entry.getValue())) {
                //平均值
                if (entry.getKey().contains("sys_")) {
                    // For a sys_ key, the unprefixed column and the prefixed key are passed
                    // together. A plain key is passed alone.
                    groupData.sum(entry.getKey().replace("sys_", ""), entry.getKey());
                } else {
                    groupData.sum(entry.getKey());
                }
            } else if (StringUtils.equals("1", entry.getValue())) {
                groupData.count(entry.getKey());
            }
        }
        return groupData.finish();
    }

    /**
     * 构造查询过滤条件，获取数据
     *
     * @param calPersonArr
     * @return
     */
    private List<QFilter> buildQueryFilter(DynamicObject[] calPersonArr) {
        // Builds a single id filter from every person's calresultid, so the query returns the calc
        // tables behind those persons.
        List<QFilter> filters = new ArrayList<>(10);
        List<Long> calTableList = new ArrayList<>(10);
        // 获取caltableIds
        for (DynamicObject calPersonDy : calPersonArr) {
            calTableList.add(calPersonDy.getLong("calresultid"));
        }

        // 查询核算表数据
        QFilter calFilter = new QFilter("id", "in", calTableList);
        LOG.info("loadOverView buildQueryFilter calTableList is: {}", calTableList);
        filters.add(calFilter);
        return filters;
    }

    /**
     * Adds the table id and the five entry columns needed by the pivot to the caller's set,
     * changing it in place. It then turns the set into a select string by stripping the brackets
     * from Set.toString, which separates elements with ", ".
     */
    private String addMustColumns(Set<String> selectColumns) {
        List<String> MUST_COLUMNS = Lists.newArrayList("id", "hsas_caltableentry.salaryitem", "hsas_caltableentry.textvalue", "hsas_caltableentry.datevalue",
            "hsas_caltableentry.numvalue", "hsas_caltableentry.calamountvalue");
        MUST_COLUMNS.stream().filter(field -> !selectColumns.contains(field)).forEach(field -> selectColumns.add(field));
        return selectColumns.toString().replace("[", "").replace("]", "");
    }

    /**
     * Lists each field as alias-name for logging only. An empty row meta gives an empty set.
     */
    private Set<String> getFieldSet(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        Set<String> fieldSet = new HashSet<>(16);
        if (fields.length > 0) {
            fieldSet = Arrays.asList(fields).stream().map(item -> item.getAlias() + "-" + item.getName()).collect(Collectors.toSet());
        }
        return fieldSet;
    }

    /**
     * Turns one row per calc-table entry into one row per calc table. Text items first get a 0/1
     * marker column showing whether the row holds that item. Rows are then grouped by the
     * non-entry columns, and each item's value comes from a CASE that yields a value only on that
     * item's row. Boolean columns are finally relabelled with the localized yes and no words.
     */
    @SuppressWarnings({"checkstyle:MagicNumber", "checkstyle:ParameterNumber"})
    private DataSet formatDataSet(DataSet dataSet, Set<String> selectColumns, Set<NumItemsDTO> textItems, Set<NumItemsDTO> dateItems, Set<NumItemsDTO> numItems,
        Set<NumItemsDTO> calamountItems, List<String> booleanItems) {
        // 数据列转换,salary to  item
        StringBuilder addItemColumns = new StringBuilder();
        // The current columns are recovered from the row meta's text by stripping its RowMeta[ ]
        // wrapper. The marker expressions are appended after them.
        addItemColumns.append(dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", ""));
        LOG.info("loadOverView formatDataSet addItemColumns is: {}", addItemColumns.toString());
        // Example: text item item_12 with value type 1 adds case when
        // hsas_caltableentry.salaryitem = 12 then 1 else 0 end item_12_1.
        textItems.forEach(item -> addItemColumns.append(", case when hsas_caltableentry.salaryitem = ").append(item.getSelectField().replace("item_", "")).append(" then 1 else 0 end ")
            .append(item.getSelectField()).append('_').append(item.getValueType()));
        LOG.debug("loadOverView formatDataSet textItems is: {}", JSON.toJSONString(textItems));
        dataSet = dataSet.select(addItemColumns.toString());

        // 分组,按核算表id
        List<String> notSalaryColumns = selectColumns.stream()
            .filter(item -> !item.equals("hsas_caltableentry.salaryitem") && !item.equals("hsas_caltableentry.calamountvalue") && !item.equals("hsas_caltableentry.datevalue")
                && !item.equals("hsas_caltableentry.textvalue") && !item.equals("hsas_caltableentry.numvalue"))
            .collect(Collectors.toList());
        // The grouping keys are the selected columns minus the five entry columns, so id and any
        // plain columns remain and all rows of one calc table collapse into one.
        GroupbyDataSet groupSet = dataSet.groupBy(notSalaryColumns.toArray(new String[notSalaryColumns.size()]));

        // Example: numeric item item_12 with type 3 becomes the max of case when salaryitem = 12
        // then numvalue end, named item_12_3. Rows of other items give no value to that CASE.
        numItems.forEach(item -> groupSet.max("case when hsas_caltableentry.salaryitem = " + item.getSelectField().replace("item_", "") + " then " + "hsas_caltableentry.numvalue"
                + " end ",
            item.getSelectField() + '_' + item.getValueType()));
        LOG.debug("loadOverView formatDataSet numItems is: {}", JSON.toJSONString(numItems));
        calamountItems.forEach(item -> groupSet.max("case when hsas_caltableentry.salaryitem = " + item.getSelectField().replace("item_", "") + " then "
            + "hsas_caltableentry.calamountvalue" + " end ", item.getSelectField() + '_' + item.getValueType()));
        LOG.debug("loadOverView formatDataSet calamountItems is: {}", JSON.toJSONString(calamountItems));
        dateItems.forEach(item -> groupSet.max("case when hsas_caltableentry.salaryitem = " + item.getSelectField().replace("item_", "") + " then "
                + "hsas_caltableentry.datevalue" + " end ",
            item.getSelectField() + '_' + item.getValueType()));
        LOG.debug("loadOverView formatDataSet dateItems is: {}", JSON.toJSONString(dateItems));
        // Text items use maxP with the marker column built above and the text value column, and
        // the result is named by the marker's alias.
        textItems.forEach(item -> groupSet.maxP(item.getSelectField() + '_' + item.getValueType(), "hsas_caltableentry.textvalue", item.getSelectField() + '_' + item.getValueType()));
        LOG.debug("loadOverView formatDataSet textItems is: {}", JSON.toJSONString(textItems));
        dataSet = groupSet.finish();
        Set<String> fieldSetFinish = getFieldSet(dataSet);
        LOG.info("loadOverView fieldSet finish: {}", fieldSetFinish);
        // The grouped columns are again read back from the row meta text to form the final select.
        String colums = dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", "");
        String yesStr = ResManager.loadKDString("是", "CalApproveBillPlugin_6", "swc-hsas-formplugin");
        String noStr = ResManager.loadKDString("否", "CalApproveBillPlugin_7", "swc-hsas-formplugin");
        for (String item : booleanItems) {
            // Example: for boolean column B, the text B is replaced by case B when '1' then
            // followed by the yes word, else the no word, end B. replaceAll treats the column name
            // as a regular expression and replaces every occurrence in the list.
            String newcolums = "case " + item + " when '1' then " + yesStr + " else " + noStr + " end " + item;
            colums = colums.replaceAll(item, newcolums);
        }
        dataSet = dataSet.select(colums);
        return dataSet;
    }

    /**
     * Computes the overview of one bill for a batch of calc persons and adds it to what the bill
     * stores. Tasks come from the bill's caltasks, and the bill's template version supplies the
     * overview entries. All DTOs are range-checked before anything is written. Calling this twice
     * for the same persons adds their values twice.
     */
    public void synCalOverViewEntry(Long approveBillId, List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject approveBillDy = helper.loadSingle(approveBillId);
        // 获取单据对应的核算任务id
        List<Long> calTaskIds = getCalTaskId(approveBillDy);
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectCollection tasks = taskHelper.queryOriginalCollection("id,calrulev.totalsalary.id,calrulev.netsalary.id", new QFilter("id", "in", calTaskIds).toArray());
        //任务 核算中间表数据
        Map<Long, DataSet> taskDataMap = new HashMap<>(tasks.size());
        //任务 选择的核算人员id
        Map<Long, DynamicObject[]> taskPersonMap = new HashMap<>(tasks.size());
        // String :核算表字段 key: 核算表字段_统计方式 ; String : 统计方式 packageOverViewBeforeCalData内部设置的
        Map<Long, Map<String, String>> taskSelectFieldMap = new HashMap<>(16);
        // 核算单据对应的审批单模板
        DynamicObject apvSchemeDy = approveBillDy.getDynamicObject("approvebilltplv");
        //核算单据对应的审批单模板的统计概览分录
        DynamicObjectCollection tplOverViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
        // 分装(初始化)概览要算的数据
        packageOverViewBeforeCalData(taskDataMap, taskPersonMap, calPersonIds, tplOverViewDyCollection, tasks, taskSelectFieldMap);
        // 计算结果
        List<ApproveBillOverViewDTO> approveBillOverViewDTOList =
            ApproveSettingHelper.calOverViewAndConvertToDTOList(null, tplOverViewDyCollection, taskDataMap, taskSelectFieldMap, taskPersonMap, calPersonIds);
        // 没有要算的数据，直接返回
        if (CollectionUtils.isEmpty(approveBillOverViewDTOList)) {
            return;
        }
        // 校验总览数值是否超过范围
        validateOverViewValues(approveBillOverViewDTOList);
        // 拿到单据上已有的
        DynamicObjectCollection overViewEntryEntity = approveBillDy.getDynamicObjectCollection("overviewentryentity");
        // Insert versus update is decided once for the whole bill. If any stored entry exists,
        // every DTO goes through the update path.
        if (CollectionUtils.isEmpty(overViewEntryEntity)) {
            // 新增
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getOverViewInsertFieldSql(), getOverViewInsertFieldParam(approveBillOverViewDTOList, approveBillId));
        } else {
            // 原本有了，此处是计算。需要把计算的加上单据上已有的，再更新到数据库
            updateApproveBillOverView(approveBillId, approveBillOverViewDTOList, overViewEntryEntity);
        }
    }

    /**
     * Adds each DTO's value to the stored value with the same template overview id, checking the
     * sum's range before overwriting the DTO. DTOs without a stored row keep their batch value.
     * Every DTO is then written with UPDATE, so a DTO with no stored row matches no row and is not
     * inserted.
     */
    private void updateApproveBillOverView(Long approveBillId, List<ApproveBillOverViewDTO> approveBillOverViewDTOList, DynamicObjectCollection overViewEntryEntity) {
        // 拿到所有已有的值
        Map<Long, DynamicObject> overViewEntryDyMap = getOverViewEntryDyMap(overViewEntryEntity);
        for (ApproveBillOverViewDTO approveBillOverViewDTO : approveBillOverViewDTOList) {
            Long tplOverViewId = approveBillOverViewDTO.getTplOverViewId();
            DynamicObject overViewEntryDy = overViewEntryDyMap.get(tplOverViewId);
            if (overViewEntryDy != null) {
                // 重新设置总览为数据库值和当前批次值的和
                BigDecimal dbOverViewValue = overViewEntryDy.getBigDecimal("overviewvalue");
                BigDecimal calOverViewValue = approveBillOverViewDTO.getOverViewValue();
                // Example: a stored value of 1200.50 plus a batch value of 300.25 gives 1500.75,
                // and that is the value written.
                BigDecimal sumOverViewValue = dbOverViewValue.add(calOverViewValue);
                if (isOverViewValueOutOfRange(sumOverViewValue)) {
                    throw new KDBizException(new ErrorCode(HSASErrInfoEnum.APPROVE_BILL_OVERVIEW_VALUE_OVERFLOW.getErrCode(),
                        HSASErrInfoEnum.APPROVE_BILL_OVERVIEW_VALUE_OVERFLOW.getMsg(approveBillOverViewDTO.getDisplayName())));
                }
                approveBillOverViewDTO.setOverViewValue(sumOverViewValue);
            }
        }
        SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getUpdateOverViewInsertFieldSql(), getOverViewUpdateFieldParam(approveBillOverViewDTOList, approveBillId));
    }

    /**
     * 已有统计概览的map key:模板id ,value: 统计概览分录
     *
     * @param overViewEntryEntity 统计概览分录
     * @return key:模板id ,value: 统计概览分录
     */
    private static Map<Long, DynamicObject> getOverViewEntryDyMap(DynamicObjectCollection overViewEntryEntity) {
        // When two entries share a template overview id, the later one replaces the earlier one in
        // the map.
        Map<Long, DynamicObject> overViewEntryDyMap = new HashMap<>(overViewEntryEntity.size());
        for (DynamicObject overViewEntryDy : overViewEntryEntity) {
            Long tplOverViewId = overViewEntryDy.getLong("tploverviewid");
            overViewEntryDyMap.put(tplOverViewId, overViewEntryDy);
        }
        return overViewEntryDyMap;
    }

    /**
     * 核算单据获取任务id集合
     *
     * @param approveBillDy 核算单据
     * @return Long List 任务id集合
     */
    private List<Long> getCalTaskId(DynamicObject approveBillDy) {
        // A null bill gives an empty list. Task ids come from each multi-select entry's
        // fbasedataid_id and are de-duplicated in first-seen order, so two entries for task 9
        // yield one 9.
        List<Long> calTaskIds = new ArrayList<>(10);
        if (approveBillDy != null) {
            DynamicObjectCollection caltasks = approveBillDy.getDynamicObjectCollection("caltasks");
            for (DynamicObject caltask : caltasks) {
                calTaskIds.add(caltask.getLong("fbasedataid_id"));
            }
        }
        calTaskIds = calTaskIds.stream().distinct().collect(Collectors.toList());
        return calTaskIds;
    }

    /**
     * Thirteen nines before the point and ten after: the largest allowed value is just below ten
     * trillion. The minimum is its negation, so the check is symmetric.
     */
    private static final BigDecimal OVERVIEW_VALUE_MAX = new BigDecimal("9999999999999.9999999999");
    private static final BigDecimal OVERVIEW_VALUE_MIN = OVERVIEW_VALUE_MAX.negate();

    /**
     * 判断总览数值是否超过正负10万亿
     *
     * @param value 待判断的数值
     * @return 超过返回 true
     */
    private static boolean isOverViewValueOutOfRange(BigDecimal value) {
        // A null value counts as within range. compareTo ignores scale, so
        // 9999999999999.99999999990 equals the maximum and passes.
        if (value == null) {
            return false;
        }
        return value.compareTo(OVERVIEW_VALUE_MAX) > 0 || value.compareTo(OVERVIEW_VALUE_MIN) < 0;
    }

    /**
     * 校验总览数值是否超过范围，超过则抛异常
     *
     * @param dtoList 统计结果
     */
    private void validateOverViewValues(List<ApproveBillOverViewDTO> dtoList) {
        // Each DTO is checked on its own, and the method throws at the first one out of range,
        // naming its display name. Nothing has been written at that point.
        for (ApproveBillOverViewDTO dto : dtoList) {
            if (isOverViewValueOutOfRange(dto.getOverViewValue())) {
                throw new KDBizException(
                    new ErrorCode(HSASErrInfoEnum.APPROVE_BILL_OVERVIEW_VALUE_OVERFLOW.getErrCode(),
                        HSASErrInfoEnum.APPROVE_BILL_OVERVIEW_VALUE_OVERFLOW.getMsg(dto.getDisplayName())));
            }
        }
    }

    /**
     * Parameters bind in the order entry id, bill id, sequence, template overview id, value and
     * currency, which is the order getOverViewInsertFieldParam uses.
     */
    private String getOverViewInsertFieldSql() {
        StringBuilder sb = new StringBuilder();
        sb.append(" INSERT INTO ").append("T_HSAS_APROVERVIEWENT")
            .append(" (FENTRYID,FID,FSEQ,FTPLOVERVIEWID,FOVERVIEWVALUE,FCURRENCYID) ").append(" VALUES ").append(" (?,?,?,?,?,?) ");
        return sb.toString();
    }

    private String getUpdateOverViewInsertFieldSql() {
        // 累加，本次+已有
        return "update t_hsas_aproverviewent set foverviewvalue = ? where ftploverviewid = ? and fid = ?";
    }

    /**
     * One entry id per DTO is generated up front. index walks the id array in step with the list,
     * so the i-th DTO gets the i-th id. The sequence comes from the DTO's own index.
     */
    private List<Object[]> getOverViewInsertFieldParam(List<ApproveBillOverViewDTO> approveBillOverViewDTOList, Long fId) {
        List<Object[]> params = new ArrayList<>(approveBillOverViewDTOList.size());
        long[] ids = DB.genLongIds("t_hsas_aproverviewent", approveBillOverViewDTOList.size());
        int index = 0;
        for (ApproveBillOverViewDTO approveBillOverViewDTO : approveBillOverViewDTOList) {
            Object[] param =
                {ids[index], fId, approveBillOverViewDTO.getIndex(), approveBillOverViewDTO.getTplOverViewId(), approveBillOverViewDTO.getOverViewValue(),
                    approveBillOverViewDTO.getCurrencyId()};
            index++;
            params.add(param);
        }
        return params;
    }

    /**
     * Builds one parameter array per DTO in the order the update statement expects: value,
     * template overview id, then bill id.
     */
    private List<Object[]> getOverViewUpdateFieldParam(List<ApproveBillOverViewDTO> approveBillOverViewDTOList, Long fId) {
        List<Object[]> params = new ArrayList<>(approveBillOverViewDTOList.size());
        for (ApproveBillOverViewDTO approveBillOverViewDTO : approveBillOverViewDTOList) {
            Object[] param = {approveBillOverViewDTO.getOverViewValue(), approveBillOverViewDTO.getTplOverViewId(), fId,};
            params.add(param);
        }
        return params;
    }
}
