/*
 * Lets a user overwrite the initial value of one accumulator result. checkDataAndSave refuses the
 * change when detail rows produced by payroll calculation exist. It then takes a type "3" mutex
 * through AccCalMutexUtils, rounds the value and saves it in a new transaction with a single
 * adjust entry. The mutex is always released afterwards.
 */
package kd.swc.hsas.business.accumulator;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 累加结果数据校验服务类
 *
 */
public class AccResultCheckService {

    private static final Log LOGGER = LogFactory.getLog(AccResultCheckService.class);

    /**
     * Result ids with no detail rows do not appear in the returned map, so an empty map means no
     * details exist for any of the given ids.
     */
    public Map<Long, List<DynamicObject>> getAccDetailMapByAccResultId(Set<Long> accResultIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter filter = new QFilter("accresult.id", "in", accResultIdSet);
        DynamicObjectCollection accDetailList = helper.queryOriginalCollection("id,accresult.id",
                new QFilter[] {filter});
        return accDetailList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("accresult.id")));
    }

    /**
     * Loads only the fields the caller lists; dealAccResultData depends on its own list including
     * the adjustentry fields it writes.
     */
    public DynamicObject getAccResultById(Long id, String fields) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        return helper.queryOne(fields, id);
    }

    /**
     * The order is: detail check, mutex, save, release. Every failure surfaces as a KDBizException
     * carrying a user message.
     */
    public void checkDataAndSave(long accResultId, BigDecimal value, Long globalpersonId,
            Map<String, Long> personMap) {
        LOGGER.info("checkDataAndSave start,accResultId = {},value = {}", accResultId, value);
        // 校验当前累加器结果是否有累加计算产生的明细，如果有则不允许更新
        Set<Long> accResultIdSet = new HashSet<>(16);
        accResultIdSet.add(accResultId);
        Map<Long, List<DynamicObject>> accDetailMap = getAccDetailMapByAccResultId(accResultIdSet);
        if (accDetailMap.size() > 0) {
            LOGGER.info("exist acc details data");
            String msg = ResManager.loadKDString("当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。",
                    "AccResultCheckService_0",
                    "swc-hsas-business",
                    new Object[0]);
            throw new KDBizException(msg);
        }
        // 校验当前人员是否在薪资核算中，并添加互斥数据
        Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(1);
        personIndexMap.put(globalpersonId, personMap);
        Map<Long, String> errorDataMap = new HashMap<>(personIndexMap.size());
        // A busy person is moved to errorDataMap here and the map is emptied, so the next call
        // returns at once. Otherwise the next call checks again under the DLock and inserts a type
        // "3" row.
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
        AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap, "3");
        // On this path no row was inserted for the person, so throwing before the try block leaves
        // nothing to release.
        if (errorDataMap.size() > 0) {
            LOGGER.info("checkPersonHrIsCalingAndAddMutexData is fail");
            throw new KDBizException(errorDataMap.get(globalpersonId));
        }
        // requiresNew commits or rolls back the save on its own, separate from any transaction of
        // the caller.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 保存累加结果
            DynamicObject accResult = dealAccResultData(accResultId, value);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
            helper.saveOne(accResult);
        } catch (Exception ex) {
            LOGGER.error(ex);
            txHandle.markRollback();
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
        } finally {
            // The transaction is closed first, and the type "3" row is then deleted whether or not
            // the save succeeded.
            txHandle.close();
            AccCalMutexUtils.releaseSalaryCalMutexData(personIndexMap.keySet(), "3");
        }
        LOGGER.info("checkDataAndSave end,accResultId = {}", accResultId);
    }

    @NotNull
    private DynamicObject dealAccResultData(long accResultId, BigDecimal value) {
        String fields =
                "id,resultvalue,modifytime,modifier,acc.datatype.id,acc.dataprecision.id,acc.dataround.id,currency.amtprecision,adjustentry.adjustamount,adjustentry.adjustdescript,adjustentry.adjusttime,adjustentry.adjustperson,adjustentry.seq";
        DynamicObject accResult = getAccResultById(accResultId, fields);
        long dataTypeId = accResult.getLong("acc.datatype.id");
        int scale = 0;
        // The scale comes from the precision entry for numeric accumulators and from the currency
        // amount precision otherwise. For example, with scale 2, 12.345 becomes 12.34 or 12.35,
        // depending on the mode that getRoundingMode returns for the dataround id.
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            scale = ItemDataUtils.getScal(accResult.getLong("acc.dataprecision.id"));
        } else {
            scale = accResult.getInt("currency.amtprecision");
        }
        long dataRoundId = accResult.getLong("acc.dataround.id");
        value = value.setScale(scale, ItemDataUtils.getRoundingMode(dataRoundId));
        accResult.set("resultvalue", value);
        accResult.set("modifytime", new Date());
        accResult.set("modifier", RequestContext.get().getCurrUserId());
        DynamicObjectCollection entryList = accResult.getDynamicObjectCollection("adjustentry");
        // Earlier adjust entries are dropped, so the history is replaced by one entry with seq 1
        // whose amount equals the new rounded value.
        if (entryList.size() > 0) {
            entryList.clear();
        }
        String adjustDescript = ResManager.loadKDString("初始化",
                "AccResultCheckService_1",
                "swc-hsas-business",
                new Object[0]);
        DynamicObject entry = entryList.addNew();
        entry.set("seq", 1);
        entry.set("adjustamount", value);
        entry.set("adjustdescript", adjustDescript);
        entry.set("adjusttime", new Date());
        entry.set("adjustperson", RequestContext.get().getCurrUserId());
        return accResult;
    }
}
