/*
 * Reads and writes employee personal bank card change bills (entity hsas_perbceditbill). It can
 * list them by employee, load one by bill id, find those still in status D for a card, discard
 * pending bills, and build and submit new ones. The write path starts at
 * abandonAndSubmitNewEditBill, which calls abandonEditBillByPerBankCardId to discard the card's
 * bills in status D. It then calls generateEmployeeBankCardEditBill, which fills a new bill from
 * the param map, adds one entry row with its purposes, uploads attachments under the bill id and
 * finally runs submit. Discard and submit both run locally with the rights and data permission
 * checks turned off through operate option variables. Both refuse to proceed when no workflow
 * process is defined for the bill entity.
 */
package kd.swc.hsas.business.modifybankaccount.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.business.modifybankaccount.helper.PerBankCardEditBillHelper;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 员工个人银行卡信息变更单 服务类
 */
public class PerBankcardEditBillService {

	private static Log LOG = LogFactory.getLog(PerBankcardEditBillService.class);

	/**
	 * 获取员工的个人银行卡变更单据
	 * @param  employeeId 员工ID
	 * @return DynamicObjectCollection 个人银行卡变更单据集合
	 */
	public DynamicObjectCollection getPerBankCardEditBillByEmployeeId(Long employeeId){
		// Returned empty, never null, for a null or zero employee id, so callers can iterate over
		// the result without a check.
		DynamicObjectCollection billCol = new DynamicObjectCollection();
		if(employeeId == null || employeeId == 0) {
			return billCol;
		}

		String selectFields = "id,billno,billstatus,createtime,edittype";
		List<String> billStatusList = Arrays.asList("D","E","C");  // 审批中、重新审核、已审核
		QFilter filter = new QFilter("employee", QCP.equals, employeeId);
		filter.and(new QFilter("billstatus", QCP.in, billStatusList));

		DynamicObjectCollection collection = PerBankCardEditBillHelper.getEditBillByFilter(selectFields, new QFilter[] {filter}, null);
		// Orders by the position of the status in billStatusList, so D bills come first, then E,
		// then C, and ties are broken by createtime, newest first. Example: C at 09:00, D at 08:00
		// and D at 10:00 sort to D 10:00, D 08:00, C 09:00.
		Comparator<DynamicObject> billStatusSort = Comparator.comparing(data -> billStatusList.indexOf(data.getString("billstatus")));
		billCol.addAll(collection.stream().sorted(billStatusSort.thenComparing(data -> data.getDate("createtime"), Comparator.reverseOrder()))
				.collect(Collectors.toList()));
		return billCol;
	}

	/**
	 * 判断员工是否有审核中、已审核、重新审核的银行卡信息变更单据
	 * @param employeeId 员工ID
	 * @return
	 */
	public boolean havePerBankCardEditBillByEmployeeId(Long employeeId){
		// Uses the same employee and status filter as the listing query above, but only asks
		// whether any bill exists.
		if(employeeId == null || employeeId == 0) {
			return false;
		}
		List<String> billStatusList = Arrays.asList("D","E","C");  // 审批中、重新审核、已审核
		QFilter filter = new QFilter("employee", QCP.equals, employeeId);
		filter.and(new QFilter("billstatus", QCP.in, billStatusList));

		return PerBankCardEditBillHelper.getHaveEditBillByFilter(new QFilter[] {filter});
	}
	
	/**
     * 根据单据id获取详细的单据数据
     *
     * @param billId
     * @return
     */
    public DynamicObject getPerBankCardEditBillDetailById(Long billId) {
        // Loads the header fields plus every entry column that buildEditBillEntry writes, so a
        // submitted bill can be shown back in full.
        String selectFields = "id,billno,failmsg,billstatus,createtime,edittype,entryentity.perbankcard,entryentity.modifybankaccount,entryentity.modifybank,entryentity.modifyreceivername,entryentity.modifyreltype,entryentity.modifycardpurposemul,entryentity.description";
        QFilter filter = new QFilter("id", QCP.equals, billId);
        return PerBankCardEditBillHelper.getEditBillDetailByFilter(selectFields, new QFilter[] {filter}, null);
    }
    
    /**
     * 根据个人银行卡id获取审批中的变更单据
     *
     * @param perBankCardId
     * @return
     */
    public DynamicObject[] getPerBankCardEditBillByPerBankCardId(Long perBankCardId) {
    	// Returns null rather than an empty array for a null or zero id;
    	// abandonEditBillByPerBankCardId treats both as nothing to discard.
    	if(perBankCardId == null || perBankCardId == 0) {
			return null;
		} 
    	
        String selectFields = "id,billstatus,auditstatus,billno";
        // Matches the card through its boid and keeps only bills still in status D, which are the
        // ones the discard is run on.
        QFilter filter = new QFilter("entryentity.perbankcard.boid", QCP.equals, perBankCardId);
        filter.and(new QFilter("billstatus", QCP.equals, "D"));
		return PerBankCardEditBillHelper.getEditBillDetailArrayByFilter(selectFields, new QFilter[] {filter}, null);
    }
    
    /**
     * 作废个人银行卡对应的审批中的变更单
     * @param perBankCardId 个人银行卡id
     * @return
     */
    public OperationResult abandonEditBillByPerBankCardId(Long perBankCardId){
    	OperationResult result = new OperationResult();

    	//查询该银行卡审批中的变更单
    	DynamicObject[] billDataArray = getPerBankCardEditBillByPerBankCardId(perBankCardId);
    	if(billDataArray != null && billDataArray.length > 0) {
    		
    		// The workflow check is made only when there is something to discard; without a
    		// process definition the method stops with a failed result and a message before
    		// touching any bill.
    		Boolean existProcDef = WorkflowServiceHelper.existProcDefByEntityNumber("hsas_perbceditbill");
    		if (!existProcDef){
    			result.setSuccess(false);
    			result.setMessage(ResManager.loadKDString("无可用审批流程，操作失败，请联系管理员。", "PerBankcardEditBillService_0", "swc-hsas-business", new Object[0]));
    			return result;
    		}
    		
    		OperationServiceImpl opImpl = new OperationServiceImpl();
    		OperateOption operateOption = OperateOption.create();
    		// These option variables let the local discard run without the rights check and the
    		// data permission check.
    		operateOption.setVariableValue("ishasright", "true");
    		operateOption.setVariableValue("skipCheckDataPermission", "true");
    		// All pending bills are discarded in one call, and its result is returned unchanged.
    		result = opImpl.localInvokeOperation("discard", billDataArray , operateOption);
    	}else {
    		// No pending bill, or no valid card id, counts as success so the caller can go on to
    		// submit.
    		result = new OperationResult();
    		result.setSuccess(true);
    	}
    	
    	return result;
    }
    
    /**
	 * 作废员工现有的个人银行卡变更单据，并提交新的个人银行卡变更单据
	 * @param param 单据信息Map
	 * @return
	 */
	public OperationResult abandonAndSubmitNewEditBill(Map<String, Object> param){
		
		OperationResult result = new OperationResult();
		// A null map fails without any message.
		if(param == null) {
			result.setSuccess(false);
			return result; 
		}
		
		Map<String, Object> bankcardMap = (Map<String, Object>)param.get("bankcard");
		// A missing card id defaults to 0, which makes the discard step succeed at once, so a bill
		// for a new card goes straight to submit.
		Long perBankCardId = (Long)bankcardMap.getOrDefault("perbankcard.id", 0L);
		
		//作废现有的个人银行卡变更单，再生成新的变更单并提交
		OperationResult abandonResult = abandonEditBillByPerBankCardId(perBankCardId);
		if(abandonResult.isSuccess()) {
			// Checked again here because the discard step only checks when it found pending bills,
			// while submitting always needs a process definition.
			Boolean existProcDef = WorkflowServiceHelper.existProcDefByEntityNumber("hsas_perbceditbill");
			if (!existProcDef){
				result.setSuccess(false);
				result.setMessage(ResManager.loadKDString("无可用审批流程，操作失败，请联系管理员。", "PerBankcardEditBillService_0", "swc-hsas-business", new Object[0]));
				return result;
			}
			
			//直接提交
			result = generateEmployeeBankCardEditBill(param);
			// A failed submit result is passed back unchanged; on success a fresh result carrying
			// only the success flag replaces it.
			if(!result.isSuccess()) return result;
			
			result = new OperationResult();
			result.setSuccess(true);
		}else {
			return abandonResult;
		}
		return result;
	}
	

	/**
	 * 生成员工个人银行卡基础变更单据，并提交
	 * @param param 单据信息Map
	 * @return
	 */
	public OperationResult generateEmployeeBankCardEditBill(Map<String, Object> param) {

		//构造基础信息
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");
		// The id comes from the caller and is also the key the attachments are uploaded under, so
		// it is set before buildAttachmentDataFromEdit runs.
		DynamicObject newEditBill = helper.generateEmptyDynamicObject();
		newEditBill.set("id", param.get("id"));

		Long employeeId = (Long)param.get("employee");
		newEditBill.set("employee", employeeId);
		// The admin org is taken from the employee's primary position relation at the time the
		// bill is built.
		DynamicObject primaryEmpposorgrel = EmployeeHelper.getPrimaryEmpposorgrel(employeeId);
		newEditBill.set("adminorg", primaryEmpposorgrel.get("adminorg.id"));

		newEditBill.set("edittype", param.get("edittype"));
		Date date = new Date();
		// Creator and modifier are both the current user, and both timestamps share one Date, so
		// createtime equals modifytime on a new bill.
		Long userId = RequestContext.get().getCurrUserId();
		newEditBill.set("creator", userId);
		newEditBill.set("modifier", userId);
		newEditBill.set("createtime", date);
		newEditBill.set("modifytime", date);
		// The bill starts in status A before the submit operation below runs.
		newEditBill.set("billstatus", "A");

		Map<Long, DynamicObject> perContactMap = BankAccountModifyHelper.getPerContactMapByEmployeeIds(Collections.singletonList(employeeId));
		DynamicObject perContact = perContactMap.get(employeeId);
		// Email and phone are copied only when contact data exists for the employee; otherwise
		// they stay empty.
		if (perContact != null){
			newEditBill.set("peremail", perContact.get("peremail"));
			newEditBill.set("phone", perContact.get("phone"));
		}

		//保存单据录入的内容
		DynamicObjectCollection entryCol = newEditBill.getDynamicObjectCollection("entryentity");
		Map<String, Object> bankcardMap = (Map<String, Object>)param.get("bankcard");
		buildEditBillEntry(helper, entryCol, bankcardMap);

		//附件处理
		buildAttachmentDataFromEdit((List<Map<String, Object>>)bankcardMap.get("attachment"), newEditBill.getLong("id"));

		//最后提交
		OperationServiceImpl opImpl = new OperationServiceImpl();
		// Uses the same option variables as the discard, so submit also runs without rights and
		// data permission checks; the submit result is this method's result.
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ishasright", "true");
		operateOption.setVariableValue("skipCheckDataPermission", "true");
		return opImpl.localInvokeOperation("submit", new DynamicObject[] { newEditBill }, operateOption);
	}


	/**
	 * Adds exactly one entry row (seq 1) built from the bankcard map. The card is stored from
	 * perbankcard.vid, while abandonAndSubmitNewEditBill reads perbankcard.id for the discard
	 * lookup, so the two steps read different keys of the same map.
	 */
	private void buildEditBillEntry(SWCDataServiceHelper helper, DynamicObjectCollection entryCol,  Map<String, Object> bankcardMap){
		//单据录入的明细内容
		DynamicObject entry = helper.generateEmptyEntryDynamicObject("entryentity");
		entry.set("seq", 1);
		entry.set("perbankcard", bankcardMap.get("perbankcard.vid"));
		entry.set("modifybankaccount", bankcardMap.get("bankcardnum"));
		entry.set("modifybank", bankcardMap.get("bankdeposit.id"));
		entry.set("modifyreceivername", bankcardMap.get("username"));
		entry.set("modifyreltype", bankcardMap.get("accountrelation.id"));

		// Fills the entry's multi-select purpose collection in place; the returned collection is
		// not used.
		getMulBaseDataDyColl(entry.getDynamicObjectCollection("modifycardpurposemul"), (List<Long>) bankcardMap.get("cardpurpose.id"), "hbss_bankpurpose");
		entry.set("description", bankcardMap.get("description"));
		entryCol.add(entry);
	}

	/**
	 * 处理多选基础资料数据
	 * @param dyColl 员工银行账户变更单明细实体集合
	 * @param fieldValueIds 多选基础资料的字段值
	 * @param mulBaseDataName 多选基础资料依赖的基础资料编号
	 * @return
	 */
	private DynamicObjectCollection getMulBaseDataDyColl(DynamicObjectCollection dyColl, List<Long> fieldValueIds, String mulBaseDataName) {

		// On a null or empty list a new, separate collection is returned and dyColl is left
		// untouched, so the entry simply has no purposes.
		if(CollectionUtils.isEmpty(fieldValueIds)) {
			return new DynamicObjectCollection();
		}

		DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
		DynamicObject mulBaseDataDy = null;
		for(Long fieldValueId : fieldValueIds) {
			// Each id becomes one row whose fbasedataid references an hbss_bankpurpose record.
			// Example: ids [3, 5] add two rows, while a null or 0 id adds a row with a null
			// reference.
			mulBaseDataDy = new DynamicObject(dynamicObjectType);
			mulBaseDataDy.set("fbasedataid", getDynamicObjectById(mulBaseDataName, fieldValueId));
			dyColl.add(mulBaseDataDy);
		}

		return dyColl;
	}

	/**
	 * 根据基础数据的FormId和id获取DynamicObject
	 * @param entityName 基础数据名
	 * @param id 基础数据id值
	 * @return
	 */
	private DynamicObject getDynamicObjectById(String entityName, Long id){
		// The reference object is built with only the metadata type and the primary key set, which
		// is what the multi-select row needs.
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		if(id == null || id == 0){
			return null;
		}
		return new DynamicObject(type, id);
	}
	
	/**
     * 单据附件数据处理
     *
     * @param sourceAttachCol 源附件数据集合，从单据数据获取
     * @param pkId            附件保存引用的单据主键Id
     * @return void
     */
    private void buildAttachmentDataFromEdit(List<Map<String, Object>> sourceAttachCol, Long pkId) {
        // Nothing happens when there are no attachments. Otherwise the temporary URLs are
        // rewritten first, so that upload receives the rewritten maps.
        if (CollectionUtils.isEmpty(sourceAttachCol)) {
            return;
        }
        //缓存新上传的临时文件
        cacheAttachmentDataFromEdit(sourceAttachCol, pkId);
        //上传附件数据
        AttachmentServiceHelper.upload("hsas_perbceditbill", pkId, "attachmentpanel", sourceAttachCol);
    }
    
    /**
     * 处理附件中临时url参数
     *
     * @param sourceAttachCol 源附件数据集合，从单据数据获取
     * @param pkId            附件保存引用的单据主键Id
     * @return void
     */
    private void cacheAttachmentDataFromEdit(List<Map<String, Object>> sourceAttachCol, Long pkId) {
        // Mutates every map in place, so the same list handed to upload carries the new values.
        sourceAttachCol.forEach(attach -> {
            // String.valueOf turns a missing url or name into the text "null". That text is not
            // empty but never contains the temp-file marker, so such a url is kept as that text.
            String url = String.valueOf(attach.get("url"));
            String name = String.valueOf(attach.get("name"));
            // Only URLs pointing to the temporary download service are replaced by the URL
            // returned from saving the file; all others are kept as they are.
            if (SWCStringUtils.isNotEmpty(url) && url.contains("tempfile/download.do?configKey")) {
                //缓存临时url
                url = AttachmentServiceHelper.saveTempToFileService(url, "hsas", "hsas_perbceditbill", pkId, name);
            }
            attach.put("url", url);
            // Every attachment is tagged with the panel, entity and bill id, marked as success and
            // stamped with the current time before being passed to SWCURLHelper.setAttachmentData.
            attach.put("fattachmentpanel", "attachmentpanel");
            attach.put("entityNum", "hsas_perbceditbill");
            attach.put("billPkId", String.valueOf(pkId));
            attach.put("lastModified", System.currentTimeMillis());
            attach.put("status", "success");
            attach.put("client", null);
            SWCURLHelper.setAttachmentData(attach);
        });
    }
    
}
