/*
 * Applies bank-account modification bills to pay details. For each bill entry whose pay detail is
 * not abandoned, it reserves a new pay detail id, records that id on the entry and in a DTO keyed
 * by the old pay detail id, and then saves the bills. It then reloads those pay details and marks
 * each one abandoned. For each, it saves a copy under the reserved id that carries the new bank
 * card and has its payment fields reset. Finally it asks AgencyPayWriteBackService to refresh pay
 * state for the affected calculation persons.
 */
package kd.swc.hsas.business.service;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.common.dto.BankAccountModifyDTO;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

public class BankAccountModifyServiceHelper {

	public static void bankAccountModify(DynamicObject[] dataEntities) {
		Map<Long, BankAccountModifyDTO> payDetailModifyMap = new HashMap<>(16);
		//根据分录数量一次性生成id列表，再逐个分配给新的实发明细
		int idsSize = 0;
		for (DynamicObject modifyBill : dataEntities) {
			DynamicObjectCollection collection = modifyBill.getDynamicObjectCollection("entryentity");
			idsSize += collection.size();
		}
		// The id count is the total number of entries, including abandoned ones that are skipped
		// later, so index never runs past the array. Example: two bills with 3 and 2 entries, one
		// of them abandoned, reserve 5 ids and use 4.
		long[] ids = DB.genLongIds("hsas_paydetail", idsSize);
		int index = 0;
		for (DynamicObject modifyBill : dataEntities) {
			DynamicObjectCollection collection = modifyBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : collection) {
				DynamicObject payDetail = entry.getDynamicObject("paydetail");
				boolean abandonedStatus = payDetail.getBoolean("abandonedstatus");
				if (abandonedStatus) {
					continue;
				}
				Long payDetailId = payDetail.getLong("id");
				DynamicObject perBankCard = entry.getDynamicObject("modifyperbankcard");
				long id = ids[index++];
				BankAccountModifyDTO bankAccountModifyDTO = new BankAccountModifyDTO(id, perBankCard);
				bankAccountModifyDTO.setBillId(modifyBill.getLong("id"));
				payDetailModifyMap.put(payDetailId, bankAccountModifyDTO);
				// The entry stores the id of the copy that is created below, which links the bill
				// line to its replacement before that row exists.
				entry.set("modifypaydetail", id);
			}
            // These status fields are set on every bill, even one whose entries were all skipped
            // as abandoned.
            modifyBill.set("billstatus", "C");
            modifyBill.set("updatestatus", "S");
		}
		// 更新
		SWCDataServiceHelper modifyBillHelper = new SWCDataServiceHelper("hsas_acctmodifybill");
        // The bills are saved before the early return, so they are written even when no pay detail
        // needs replacing.
        modifyBillHelper.update(dataEntities);
		// 生成新的
		if (payDetailModifyMap.isEmpty()) {
			return ;
		}
		SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", payDetailModifyMap.keySet());
        String selectProperties = SWCEntityServiceHelper.getSelectProperties("hsas_paydetail");
        DynamicObject[] query = payDetailHelper.query(selectProperties, new QFilter[] { filter });
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Set<Long> calPersonIdSet = new HashSet<>(16);
        for (DynamicObject payDetail : query) {
        	Long payDetailId = payDetail.getLong("id");
        	DynamicObject modifyPayDetail = payDetailHelper.generateEmptyDynamicObject();
        	// The copy is made before the original's abandon fields are set below, so those
        	// changes do not reach it.
        	HRDynamicObjectUtils.copy(payDetail, modifyPayDetail);
            // 原实发明细标记为废弃，并复制生成一条新的实发明细
            payDetail.set("abandonedstatus", Boolean.TRUE);
            payDetail.set("abandonedres", PayDetailAbandonReasonEnum.ACCOUNT_MODIFY.getDesc());
            // 获取对应的修改信息
            BankAccountModifyDTO bankAccountModifyDTO = payDetailModifyMap.get(payDetailId);
            if (bankAccountModifyDTO != null) {
            	// A link to an earlier modification bill is kept; only an original with no linked
            	// bill gets this bill's id.
            	if (payDetail.getLong("acctmodifybill.id")==0) {
            		payDetail.set("acctmodifybill", bankAccountModifyDTO.getBillId());
            	}
                DynamicObject perBankCard = bankAccountModifyDTO.getPerBankCard();
                modifyPayDetail.set("id", bankAccountModifyDTO.getId());
        		modifyPayDetail.set("perbankcard", perBankCard);
        		if (perBankCard != null) {
        			modifyPayDetail.set("bank", perBankCard.getDynamicObject("bankdeposit"));
        		}
        		modifyPayDetail.set("acctmodifybill", null);
                modifyPayDetail.set("createtime", new Date());// 账号修改明细的创建日期是当前日期
                modifyPayDetail.set("creator", RequestContext.get().getCurrUserId());// 创建人是当前用户
                // Only a failed payment is reset to unpaid; any other pay state is carried over
                // from the original.
                if (PayStateEnum.PAYFAIL.getCode().equals(modifyPayDetail.getString("paystate"))) {
    				modifyPayDetail.set("paystate", PayStateEnum.UNPAY.getCode());
    			}
            	// 清空相关数据
            	modifyPayDetail.set("agencypaystate", "0");
            	modifyPayDetail.set("agencypaybill", null);
            	modifyPayDetail.set("bankofferstatus", "1");
            	modifyPayDetail.set("bankoffertimes", null);
            	modifyPayDetail.set("bankofferlog", null);
            	modifyPayDetail.set("bankofferfailureres", null);
            	modifyPayDetail.set("lockuuid", null);
            	modifyPayDetail.set("svcdaemoninst", null);
            	modifyPayDetail.set("operate", null);
            	collection.add(modifyPayDetail);
            }
            // This runs for every reloaded row, whether or not a copy was made.
            calPersonIdSet.add(payDetail.getLong("calpersonid"));

		}
        // The new copies are saved first, and then the originals are updated with their abandoned
        // flags and bill link.
        payDetailHelper.save(collection);
        payDetailHelper.update(query);

		AgencyPayWriteBackService agencyPayWriteBackService = new AgencyPayWriteBackService();
		agencyPayWriteBackService.updateCaltablePayState(calPersonIdSet);

	}
}
