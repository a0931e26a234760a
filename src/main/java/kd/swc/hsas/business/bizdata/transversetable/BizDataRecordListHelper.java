/*
 * Reads records through SWCDataServiceHelper for three entities: the ordered item entries of an
 * item group, the data types whose enable flag is "1" and status is "C", and non-recurring
 * business data rows matched by record id. The batched query disables the reference base-data
 * cache around its read, re-enables it afterwards, and logs JVM memory before and after. Each
 * method builds a fresh service helper, and the class keeps no state between calls.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataRecordListHelper {
    public final Log log = LogFactory.getLog(BizDataRecordListHelper.class);

    /**
     * @param bizItemGroupId 业务数据项目组ID
     * @return 根据业务数据项目组获取业务项目
     */
    public DynamicObject getBizItemInfoByBizItemGroupId(long bizItemGroupId) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        String selectProperties = "entryentity.bizitem";
        QFilter qf0 = new QFilter("id", "=", bizItemGroupId);
        String orderBy = "entryentity.seq asc";
        // Only one matching group is returned, with its entry items sorted by entry sequence
        // ascending.
        return swcDataServiceHelper.queryOne(selectProperties, new QFilter[] {qf0}, orderBy);
    }

    /**
     * 查询所有启用已审核的数据类型
     * 
     * @return 数据类型
     */
    public DynamicObject[] getDataType() {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_datatype");
        String selectProperties = "id,storagetype";
        QFilter qf0 = new QFilter("enable", "=", "1");
        qf0.and("status", "=", "C");
        // Both conditions must hold, and the result carries only id and storage type.
        return swcDataServiceHelper.query(selectProperties, new QFilter[] {qf0});
    }

    /**
     * 根据业务数据记录IDS与开始日期批量查询非定期业务数据
     * 
     * @param bizDataRecordIsSet 业务数据记录ID
     * @param bizDataRecordBsedSet 业务数据记录开始日期
     * @return 非定期业务数据
     */
    public DynamicObject[] batchQueryNonBizDataRecordDatasNew(Set<Long> bizDataRecordIsSet,
        Set<Date> bizDataRecordBsedSet) {
        // 查询期间禁用基础资料缓存
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        // Memory figures are bytes divided by 1048576, so they log whole MB; for example,
        // 536870912 bytes logs as 512.
        log.info(
            "batchQueryNonBizDataRecordDatasNew.disableRefBasedataCache.true...bizDataRecordIsSet.size={},maxMemory={} MB,totalMemory={} MB,freeMemory={} MB",
            bizDataRecordIsSet.size(), (Runtime.getRuntime().maxMemory() / 1048576L),
            (Runtime.getRuntime().totalMemory() / 1048576L),
            (Runtime.getRuntime().freeMemory() / 1048576L))
            ;
        QFilter f1 = new QFilter("bizdatarecord", "in", bizDataRecordIsSet);
        // Record id and start date are separate "in" conditions, so a row matches when its record
        // is any listed id and its start date is any listed date, not pair by pair.
        f1.and("startdate", "in", bizDataRecordBsedSet);
        String selectProperties =
            "id,bizitem,datavalue,bizdatarecord,currency,assignment.id,payrollgroup.id,empposorgrel.id,empgroup.id,employee.id";
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        DynamicObject[] coll;
        try {
            coll = swcDataServiceHelper.query(selectProperties, new QFilter[] {f1});
        } finally {
            // The cache is re-enabled once the query ends, whether it returns or throws.
            CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        }
        log.info(
            "batchQueryNonBizDataRecordDatasNew.disableRefBasedataCache.false...bizDataRecordIsSet.size={},maxMemory={} MB,totalMemory={} MB,freeMemory={} MB",
            bizDataRecordIsSet.size(), (Runtime.getRuntime().maxMemory() / 1048576L),
            (Runtime.getRuntime().totalMemory() / 1048576L),
            (Runtime.getRuntime().freeMemory() / 1048576L))
            ;
        return coll;
    }

    /**
     * 根据业务数据记录IDS获取所有的非定期业务数据
     * @param bizDataRecordIsSet 业务数据记录ID
     * @return 非定期业务数据
     */
    public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIsSet) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");

        QFilter f1 = new QFilter("bizdatarecord", "in", bizDataRecordIsSet);
        String selectProperties = "id,bizitem,datavalue,bizdatarecord,currency";
        // Unlike the batched variant, this matches on record id alone and leaves the base-data
        // cache as it is.
        DynamicObject[] coll = swcDataServiceHelper.query(selectProperties, new QFilter[] {f1});
        return coll;
    }
}
