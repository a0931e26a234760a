/*
 * Reads and clears cost-allotment data tied to calculation tasks. One query returns the
 * calculation persons of a task whose allotment status is B. The delete routine does three things
 * in one transaction: it removes allotment tasks, then allotment details, then resets every
 * related person's allotment status to A. Any failure marks the transaction for rollback, so all
 * three steps are undone together. The failure is then rethrown as a business exception that
 * carries the full stack trace.
 */
package kd.swc.hsas.business.cost.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 成本分摊，删除操作，主要删除分摊任务和分摊明细
 */
public class CostCreateAllotDetailHelper {

    private static final Log LOGGER = LogFactory.getLog(CostCreateAllotDetailHelper.class);

    /**
     * 根据核算任务ID和分摊状态获取核算人员
     *
     * @param selectProperties 查询字段
     * @param calTaskId          核算任务ID
     * @return DynamicObject[] 核算人员集合
     */
    public static DynamicObject[] queryCalPersonsByCalTaskList(String selectProperties,
                                                               Long calTaskId) {
        // 根据核算任务ID和分摊状态B过滤
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
        // Persons in any status other than B are filtered out at query time, not afterwards.
        calPersonFilter.and(new QFilter("allotstatus", "=", "B"));
        SWCDataServiceHelper calPersonHelper =
                new SWCDataServiceHelper("hsas_calperson");
        return calPersonHelper.query(selectProperties, new QFilter[] {calPersonFilter});

    }

    /**
     * 删除核算任务对应的分摊任务和分摊明细，并重置核算人员的分摊状态
     *
     * @param calTaskIds 核算任务IDs
     * @return 删除的分摊任务行数
     */
    public static int deleteAllotTaskAndDetail(List<Long> calTaskIds) {
        // The -1 is never returned, because every exception is rethrown, so callers always get the
        // task delete's row count.
        int taskRows=-1;
        // All three writes run under this handle; the finally block closes it whether or not
        // rollback was marked.
        TXHandle txHandle = TX.required();
        try {
            // 删除分摊任务表
            QFilter taskFilter = new QFilter("caltask", "in", calTaskIds);
            SWCDataServiceHelper serviceHelper =
                    new SWCDataServiceHelper("pcs_allottask");
            // Only allotment-task rows are counted in the result; deleted detail rows are not
            // reported.
            taskRows = serviceHelper.deleteByFilter(new QFilter[]{taskFilter});

            // 删除分摊明细表
            QFilter filter = new QFilter("caltask", "in", calTaskIds);
            serviceHelper =
                    new SWCDataServiceHelper("pcs_allotdetail");
            serviceHelper.deleteByFilter(new QFilter[]{filter});

            // 将核算人员表中相关数据的分摊状态重置为A
            serviceHelper = new SWCDataServiceHelper("hsas_calperson");
            QFilter qFilter =
                    new QFilter("caltask", "in", calTaskIds);
            // Every person of the listed tasks is selected, not only those in status B, so all of
            // them end up with status A.
            DynamicObject[] calTableArr =
                    serviceHelper.query("allotstatus,id", new QFilter[] {qFilter});
            for (DynamicObject calTable : calTableArr) {
                calTable.set("allotstatus", "A");
            }
            // An empty query result reaches update as an empty array.
            serviceHelper.update(calTableArr);
        } catch (Exception e) {
            txHandle.markRollback();
            LOGGER.error("deleteAllotTaskAndDetail pcs_allotdetail and  pcs_allottask "
                    + "delete is error!", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }
        return taskRows;
    }
}
