/*
 * Writes payment results back onto salary agency-pay bills and their pay details. The query
 * helpers load the bills, flatten the bill entries into a map keyed by entry id, and load the pay
 * details by id. updatePayStatus then, in its own transaction, recounts each bill's entry states
 * into a bill status and counts. It copies each matched entry's state onto its pay detail. Finally
 * it asks AgencyPayWriteBackService to refresh the calculation list for the affected calpersonids.
 */
package kd.swc.hsas.business.agencypay.payresult;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

public class AgentPayResultWriteBackHelper {

    private final static Log logger = LogFactory.getLog(AgentPayResultWriteBackHelper.class);

    /**
     * 更新代发单状态
     */
    public static void updatePayStatus(DynamicObject[] billDyns, DynamicObject[] detailDyns, Map<Long, DynamicObject> payDetailIdAndAgentEntryDynMap) {
        // requiresNew starts a transaction separate from any caller's transaction, so the bill and
        // detail saves commit or roll back together. Any exception marks a rollback and is
        // rethrown as a KDBizException carrying the full stack trace. close() in finally always
        // ends the transaction.
        TXHandle tx = TX.requiresNew();
        try {
            logger.info("[PayResult]AgentPayResultWriteBackHelper 财务工资代发单反写薪资代发单事务开启...");
            updateAgentPayBillStatus(billDyns);
            updatePayDetailStatus(detailDyns, payDetailIdAndAgentEntryDynMap);
            logger.info("[PayResult]AgentPayResultWriteBackHelper 财务工资代发单反写薪资代发单事务完成...");
        } catch (Exception e) {
            logger.error("[PayResult]AgentPayResultWriteBackHelper 财务工资代发单反写薪资代发单付款状态异常，错误信息为：{}", e.getMessage());
            tx.markRollback();
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            tx.close();
        }
    }

    /**
     * 更新薪资代发单状态
     *
     * @param billDyns 薪资代发单据
     */
    public static void updateAgentPayBillStatus(DynamicObject[] billDyns) {
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新代发单状态开始...");
        // A null array returns without saving. An empty array still reaches the batch update
        // below.
        if (billDyns == null) {
            return;
        }
        for (DynamicObject bill : billDyns) {
            DynamicObjectCollection ents = bill.getDynamicObjectCollection("entryentity");
            int paidCount = 0;
            int unpayCount = 0;
            int payFailed = 0;
            // Entry paystate "1" counts as paid and "-1" as failed. Any other value, including
            // null or empty, counts as unpaid.
            for (DynamicObject ent : ents) {
                String payState = ent.getString("paystate");
                if (SWCStringUtils.equals("1", payState)) {
                    paidCount++;
                } else if (SWCStringUtils.equals("-1", payState)) {
                    payFailed++;
                } else {
                    unpayCount++;
                }
            }
            // 无未处理分录、全部未处理、部分已处理分别对应不同代发状态
            if (unpayCount == 0) {
                // Example: entry states [1,-1] give paid 1, failed 1, unpaid 0, so "K". States
                // [0,null] give "B". States [1,0] give "J". A bill with no entries also gets "K",
                // because unpayCount stays 0.
                bill.set("agencypaystatus", "K");
            } else if (paidCount == 0 && payFailed == 0) {
                bill.set("agencypaystatus", "B");
            } else {
                bill.set("agencypaystatus", "J");
            }

            // unpaycount receives the entries still pending.
            bill.set("unpaycount", unpayCount);
            bill.set("paidcount", paidCount);
        }
        // All bills are saved in one batch after every status has been set in memory.
        new SWCDataServiceHelper("hsas_agencypaybill").update(billDyns);
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新代发单状态结束...");
    }

    /**
     * 更新发放明细状态
     */
    public static void updatePayDetailStatus(DynamicObject[] detailDyns, Map<Long, DynamicObject> payDetailIdAndAgentEntryDynMap) {
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新发放明细状态开始...");
        // With an empty map or null details, nothing is saved and the calculation list is not
        // refreshed.
        if (CollectionUtils.isEmpty(payDetailIdAndAgentEntryDynMap)) {
            return;
        }
        if (detailDyns == null) {
            return;
        }
        Set<Long> caltableIdSet = new HashSet<>(16);
        Date currTime = new Date();
        for (DynamicObject detail : detailDyns) {
            long detailId = detail.getLong("id");
            // The map must be keyed by pay detail id. A detail with no matching entry is skipped,
            // so its fields stay unchanged, but it is still included in the batch save, and its
            // calpersonid is not collected.
            DynamicObject agentPayEntryDyn = payDetailIdAndAgentEntryDynMap.get(detailId);
            if (agentPayEntryDyn == null) {
                continue;
            }
            String agentPayState = agentPayEntryDyn.getString("paystate");
            Date payedTime = null;
            // Every detail paid in this call gets the same timestamp. Any other state writes null
            // into payedtime, clearing an earlier value.
            if (SWCStringUtils.equals("1", agentPayState)) {
                payedTime = currTime;
            }
            String detailPayState = getDetailPayState(agentPayState);
            detail.set("paystate", detailPayState);
            detail.set("payedtime", payedTime);
            // A set so that a calpersonid shared by several details is refreshed once. The refresh
            // runs only after the detail save.
            caltableIdSet.add(detail.getLong("calpersonid"));
        }
        new SWCDataServiceHelper("hsas_paydetail").update(detailDyns);
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新核算列表数据开始...");
        new AgencyPayWriteBackService().updateCaltablePayState(caltableIdSet);
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新核算列表数据结束...");
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新发放明细状态结束...");
    }

    /**
     * 薪资代发单分录明细付款状态转换为薪资发放明细付款状态
     *
     * @param agentPayState 代发单分录明细付款状态
     * @return 发放明细付款状态
     */
    public static String getDetailPayState(String agentPayState) {
        String detailPayState;
        // "1" maps to PAID and "-1" to PAYFAIL. Everything else, including null, maps to PAYING,
        // matching the unpaid branch of the bill recount.
        if (SWCStringUtils.equals("1", agentPayState)) {
            detailPayState = PayStateEnum.PAID.getCode();
        } else if (SWCStringUtils.equals("-1", agentPayState)) {
            detailPayState = PayStateEnum.PAYFAIL.getCode();
        } else {
            detailPayState = PayStateEnum.PAYING.getCode();
        }
        return detailPayState;
    }

    /**
     * 查询代发单信息
     *
     * @param agentPayResults 薪资代发单参数信息
     * @return 代发单信息
     */
    public static DynamicObject[] queryAgentPayBill(List<AgentPayResult> agentPayResults) {
        // Null or empty input returns null, which updateAgentPayBillStatus treats as nothing to
        // update.
        if (CollectionUtils.isEmpty(agentPayResults)) {
            return null;
        }
        // Several results for the same bill collapse into one id, so each bill is queried once.
        Set<Long> agentPayBillIds = agentPayResults.stream()
                .map(AgentPayResult::getPayBillId)
                .collect(Collectors.toSet());
        return queryAgentPayBill(agentPayBillIds);
    }

    /**
     * 查询代发单信息
     *
     * @param agentPayBillIds 代发单ID
     * @return 代发单信息
     */
    public static DynamicObject[] queryAgentPayBill(Set<Long> agentPayBillIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_agencypaybill");
        QFilter qFilter = new QFilter("id", "in", agentPayBillIds);
        // Loads the status and count fields that updateAgentPayBillStatus writes, plus the entry
        // fields it and the detail mapping read, including paystate and paydetail.
        String fields = "agencypaystatus,unpaycount,paidcount,entryentity.id,entryentity.paydetail,entryentity.paystate,entryentity.failreason,entryentity.salaryfilehis";
        return serviceHelper.query(fields, new QFilter[]{qFilter});
    }

    /**
     * 将代发单分录中的信息转换为Map,K为分录ID,V为实体对象
     *
     * @param query 代发单实体对象
     * @return Map
     */
    public static Map<Long, DynamicObject> transToPayBillEntryMap(DynamicObject[] query) {
        // Null input yields an empty map, never null, so callers can look up entries without a
        // null check.
        if (query == null) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long, DynamicObject> dbAgentPayBillEntryDyn = Maps.newHashMapWithExpectedSize(query.length);
        Arrays.stream(query).forEach(obj -> {
            DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entryentity");
            // Entries from all bills go into one map. If two entries share an id, the later one
            // replaces the earlier.
            entrys.forEach(en ->
                    dbAgentPayBillEntryDyn.put(en.getLong("id"), en)
            );
        });
        return dbAgentPayBillEntryDyn;
    }

    /**
     * 查询发放明细
     *
     * @param payDetailIds 发放明细主键ID
     * @return 发放明细动态对象
     */
    public static DynamicObject[] queryPayDetailDyns(Set<Long> payDetailIds) {
        // Null or empty ids return null, which updatePayDetailStatus treats as nothing to update.
        if (CollectionUtils.isEmpty(payDetailIds)) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        String selectProperties = "id,paystate,calpersonid,payedtime,abandonedstatus,agencypaybill,acctmodifybill.billstatus,svcdaemoninst";
        QFilter filter = new QFilter("id", "in", payDetailIds);
        QFilter[] filters = {filter};
        return helper.query(selectProperties, filters);
    }

    /**
     * 将薪资发放明细数据Map化
     *
     * @param query 发放明细动态对象
     * @return Map(id)
     */
    public static Map<Long, DynamicObject> transToIdAndDynMap(DynamicObject[] query) {
        if (query == null || query.length == 0) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // The merge function keeps the first object for a repeated id, so duplicates do not make
        // toMap throw.
        return Arrays.stream(query).collect(Collectors.toMap(k -> k.getLong("id"), k -> k, (k1, k2) -> k1));
    }

}
