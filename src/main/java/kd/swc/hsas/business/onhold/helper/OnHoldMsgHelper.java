/*
 * Sends on-hold, release and stop-pay notices for hsas_onholdbill bills through the message
 * center, saves one hsas_onholdmsgrecord per send attempt, and keeps each bill's msgstatus and
 * msgfailchannel in line with those records. dispatchSendMsgTask hands a scene and bills to
 * SendOnHoldMsgTask on a worker thread. sendOnHoldMsg resolves the configs of each bill's
 * organization, turns each config's receiver type into user ids and sends. Channel callbacks enter
 * through updateMsgStatus, which recomputes the bill status under a per-bill lock and a new
 * transaction. reSendFailMsg retries failed records, and setMsgStatusAndFailChannel is the shared
 * rule that turns a bill's records into its status.
 */
package kd.swc.hsas.business.onhold.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.schedule.SendOnHoldMsgTask;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 停缓发及解薪 帮助类
 *
 */
public class OnHoldMsgHelper {
	
	private static final Log log = LogFactory.getLog(OnHoldMsgHelper.class);
	
	/**
	 * Fields loaded for send records; channelmsgid is needed by the resend path and billid by the
	 * callback's lock key.
	 */
	private static final String MSG_RECORD_PROPERTIES = "id,billid,msgid,msgstatus,msgchannel,msgscene,senderid,msgconfigid,msgtype,channelmsgid";
	/**
	 * Fields reloaded for bills in sendOnHoldMsg; the employee fields feed recipient lookup and
	 * message text, and org.id selects the configs.
	 */
	private static final String ONHOLDBILLFIELDS = "id,startdate,enddate,org.id,msgstatus,employee.id,employee.name,employee.empnumber,msgfailchannel";
	/**
	 * Maps a bill status code to the scene its notices are sent under. groupFailRecord uses it so
	 * a retry only touches records whose scene matches the bill's current status. STATUS_ONHOLD
	 * and STATUS_TOPAY both map to the submit scene.
	 */
	private static Map<String, String> statusMap = new HashMap<>(16);
	static{
		statusMap.put(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), "onholdbillsubmit");
		statusMap.put(String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()), "onholdbillrelease");
		statusMap.put(String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()), "onholdbillsubmit");
		statusMap.put(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), "onholdbillstoppay");
	}
	

    /** 
     * 调度异步发送消息任务
     *  
     **/
    public static void dispatchSendMsgTask(String scene, DynamicObject[] onholdbills){

    	// The keys "scene" and "bills" are what the task receives; the array is passed by
    	// reference, not copied.
    	Map<String, Object> params = new HashMap<>(16);
    	params.put("scene", scene);
    	params.put("bills", onholdbills);
    	// Captured on the calling thread, because the lambda runs later on a pool thread that has
    	// no request context of its own.
    	final RequestContext ctx = RequestContext.get();
        // Returns at once; the caller never sees whether sending worked.
        SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(()->{
           // 异步后台进程无法取到当前上下文，通过copy上下文方式传递
        	try {
                RequestContext.copyAndSet(ctx);
    			SendOnHoldMsgTask asyncService = new SendOnHoldMsgTask();
    			asyncService.execute(params);
    		} catch (Exception e) {
    			// Failures are only logged, so a failed task leaves no trace on the bills beyond
    			// what was already saved.
    			log.error("dispatchSendMsgTask Exception :",e);
    		}
        });
    }// end of dispatchSendMsgTask

    /** 
     * 合并单据集合后调度停缓发及解薪消息发送
     *  
     **/
    public static void sendOnHoldMsgByBillCollection(String scene, DynamicObjectCollection firstList, DynamicObjectCollection secondList){
    	
    	// Either list may be null and is then skipped; if both are null an empty array is still
    	// dispatched.
    	List<DynamicObject> objs = new ArrayList<>(10);
    	if(null != firstList){
    		objs.addAll(firstList);
    	}
    	
    	if(null != secondList){
    		objs.addAll(secondList);
    	}
    	
    	DynamicObject[] onHoldBills = objs.toArray(new DynamicObject[0]);
    	
    	dispatchSendMsgTask(scene, onHoldBills);
    }// end of sendOnHoldMsgByBillCollection
    
    /** 
     * 停缓发及解薪通知消息发送
     *  
     **/
    public static void sendOnHoldMsg(DynamicObject[] onHoldBills, String scene) {
    	// The passed bills are used only for their ids and are replaced by a fresh query, so ids
    	// that no longer exist silently drop out.
    	SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_onholdbill");
    	// 重新查询单据，确保数据最新
    	QFilter filter = new QFilter("id", "in", Arrays.stream(onHoldBills).map(o -> o.getLong("id")).collect(Collectors.toList()));
    	onHoldBills = billHelper.query(ONHOLDBILLFIELDS, filter.toArray());
    	
    	// Distinct organizations, so configs are queried once per organization rather than once
    	// per bill.
    	Set<Long> orgIds = new HashSet<>(16);
    	for (DynamicObject onHoldBill : onHoldBills) {
			Long orgId = onHoldBill.getLong("org.id");
			orgIds.add(orgId);
		}
    	// 根据所属组织获取消息配置信息（需要过滤所属组织、使用状态、场景范围）
    	Map<Long, List<DynamicObject>> orgIdConfigMap = getOrgIdConfigMap(scene, orgIds);
    	
    	// The current user becomes the sender of every notice and later receives any failure
    	// notice for it.
    	Long currUserId = RequestContext.get().getCurrUserId();
    	
    	// 消息发送完，逐条记录发送记录
    	SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_onholdmsgrecord");
    	// 获取人员上级领导
    	List<Long> allEmployeeId = Arrays.stream(onHoldBills).map(o -> o.getLong("employee.id")).collect(Collectors.toList());
    	// Superiors and the user mapping are fetched once for all bills before the loop, so the
    	// loop does no per-bill lookups.
    	Map<Long, List<Long>> personSuperMap = getPersonSuperMap(allEmployeeId);
    	// 批量获取人员对应的用户
        Map<Long, Long> personUserRelMap = getUserPersonRel(personSuperMap, allEmployeeId);
    	
    	// 根据收件角色获取实际接收用户, 循环单据
    	for (DynamicObject onHoldBill : onHoldBills) {
    		// 获取此单据所属组织对应的消息配置
    		List<DynamicObject> msgConfigs = orgIdConfigMap.get(onHoldBill.getLong("org.id"));
    		// True when at least one config's send was accepted by the message center for this
    		// bill.
    		boolean isHasSending = false;
    		// A bill whose organization has no matching config is neither given a status nor
    		// saved.
    		if(null != msgConfigs && msgConfigs.size() > 0){
    			// 循环发送消息
    			for (DynamicObject msgConfig : msgConfigs) {
        			List<Long> userIds = unionUserIds(personSuperMap, personUserRelMap, onHoldBill, msgConfig);
        			// A config with no resolvable recipients is skipped without a send record.
        			if(userIds.size() == 0){
        				continue;
        			}
        			boolean isSuccess = sendMsg(scene, recordHelper, userIds, currUserId, onHoldBill, msgConfig);
        			if(isSuccess){
        				isHasSending = true;
        			}
        		}
    			
    			// Provisional status: "1" if anything was sent, else "3".
    			setBillMsgStatus(onHoldBill, isHasSending);
    			
    			// Must run after the sends, because it reads the records that sendMsg has just
    			// saved; for all-mcenter bills it replaces the provisional status.
    			resetAllMCenterChannelStatus(scene, recordHelper, onHoldBill, msgConfigs);
    			
    			// Each bill is saved on its own, so a failure on a later bill leaves earlier bills
    			// already saved.
    			billHelper.saveOne(onHoldBill);
    		}
        }
    }

	/**
	 * 当全部渠道都为消息中心时，根据发送记录重置单据消息状态
	 * @param scene
	 * @param recordHelper
	 * @param onHoldBill
	 * @param msgConfigs
	 */
	private static void resetAllMCenterChannelStatus(String scene, SWCDataServiceHelper recordHelper,
			DynamicObject onHoldBill, List<DynamicObject> msgConfigs) {
		// 判断渠道是否全是消息中心
		boolean isAllMCenter = true;
		// One non-mcenter config is enough to leave the status from setBillMsgStatus in place.
		for (DynamicObject msgConfig : msgConfigs) {
			if(!SWCStringUtils.equals(msgConfig.getString("msgtemplate.msgchannel"), "mcenter")){
				isAllMCenter = false;
				break;
			}
		}
		
		// Records from earlier runs of the same bill and scene are included. Example: two mcenter
		// sends both succeed, each record gets "4", no record is "1" or failed, so the bill ends
		// as "4" instead of the provisional "1".
		if(isAllMCenter){
			QFilter billIdFilter = new QFilter("billid", "=", onHoldBill.getLong("id"));
			QFilter sceneFilter = new QFilter("msgscene", "=", scene);
			DynamicObject[] records = recordHelper.query(MSG_RECORD_PROPERTIES, new QFilter[]{billIdFilter, sceneFilter});
			
			setMsgStatusAndFailChannel(onHoldBill, records);
		}
	}
    
    // 根据人员联合用户范围
 	private static List<Long> unionUserIds(
 			Map<Long, List<Long>> personSuperMap,
 			Map<Long, Long> personUserRelMap,
 			DynamicObject onHoldBill,
 			DynamicObject msgConfig) {
 		// The list is not de-duplicated: if a superior maps to the same user as the employee, that
 		// user appears twice.
 		List<Long> userIds = new ArrayList<>(10);
 		// Must not be null. Matching is by substring, so a value holding both "1" and "2" selects
 		// the employee and the superiors.
 		String receivertype = msgConfig.getString("receivertype");
 		long employeeId = onHoldBill.getLong("employee.id");
 		if(receivertype.contains("1")){
 			// "1" selects the employee's own user; an employee with no mapped user adds nobody.
 			Long userId = personUserRelMap.get(employeeId);
 			if(userId != null){
 				userIds.add(userId);
 			}
 		}
 		// "2" adds the user of each direct superior; superiors without a mapped user are skipped.
 		if(receivertype.contains("2")){
 			List<Long> supers = personSuperMap.get(employeeId);
 			if(supers != null){
 				for (Long superId : supers) {
 					Long superUser = personUserRelMap.get(superId);
 	 	 			if(superUser != null){
 	 	 				userIds.add(superUser);
 	 	 			}
 				}
 			}
 		}
 		return userIds;
 	}

 	// 获取人员对应用户
 	private static Map<Long, Long> getUserPersonRel(
 			Map<Long, List<Long>> employeeSuperMap, List<Long> allEmployeeIds) {
 		// Bill employees and all their superiors go into one batch lookup; duplicates are not
 		// removed first.
 		List<Long> allEmployeeIdsAndSupers = new ArrayList<>(10);
 		allEmployeeIdsAndSupers.addAll(allEmployeeIds);
 		for (Map.Entry<Long, List<Long>> longListEntry : employeeSuperMap.entrySet()) {
 			allEmployeeIdsAndSupers.addAll(longListEntry.getValue());
 		}
 		Map<Long, Long> personUserRelMap = EmployeeHelper.getUserIdMapByEmployeeIds(allEmployeeIdsAndSupers);
 		return personUserRelMap;
 	}

 	// 批量获取直接领导
 	private static Map<Long, List<Long>> getPersonSuperMap(List<Long> allEmplyeeIds) {
 		Map<Long, List<Long>> personSuperMap = new HashMap<>(16);
 		@SuppressWarnings("unchecked")
		Map<Long, List<Map<String, Object>>> resultMap = (Map<Long, List<Map<String, Object>>>) SWCMServiceUtils.invokeHRMPService("hrpi",
							"IHRPIEmpSupRelService", "queryDirectSuperior", new Object[] { allEmplyeeIds, new Date() });
 		for (Map.Entry<Long, List<Map<String, Object>>> longListEntry : resultMap.entrySet()) {
 			Long employeeId = longListEntry.getKey();
 			List<Map<String, Object>> superMapList = longListEntry.getValue();
 			// Each entry holds the superior's employee.id; employees absent from the result simply
 			// have no superiors entry.
 			List<Long> supers = superMapList.stream().map(obj -> (Long)obj.get("employee.id")).collect(Collectors.toList());
 			personSuperMap.put(employeeId, supers);
 		}
 		return personSuperMap;
 	}

 	// 根据使用组织获取对应消息发送配置
 	private static Map<Long, List<DynamicObject>> getOrgIdConfigMap(String scene, Set<Long> orgIds) {
 		Map<Long, List<DynamicObject>> orgIdConfigMap = new HashMap<>(16);
 		SWCDataServiceHelper msgCfgHelper = new SWCDataServiceHelper("hsbs_onholdmsgcfg");

 		String selectProperties = "id,receivertype,msgtemplate.msgchannel,msgtemplate.msgtype,createorg.id";
 		
 		// 根据组织、使用状态、场景获取消息发送配置（场景为多选基础资料，需要使用like进行匹配）
 		for (Long orgId : orgIds) {
 			// The base-data filter limits configs to those the organization may use, and status
 			// "C" with enable "1" limits them further.
 			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsbs_onholdmsgcfg", orgId);
 			QFilter statusFilter = new QFilter("status", "=", "C");
 			QFilter enableFilter = new QFilter("enable", "=", "1");
 			// The constant 1=1 condition keeps the filter array the same shape when no scene is
 			// given.
 			QFilter sceneFilter = new QFilter("1", "=", "1");	// 场景为空时使用恒等式，不按场景过滤
 			if(SWCStringUtils.isNotEmpty(scene)){
 				// The scene field holds several values, so a substring match is used to find
 				// configs listing this scene.
 				sceneFilter = new QFilter("msgtemplate.msgscene", "like", "%" + scene + "%");
 			}
 			DynamicObject[] orgConfigs = msgCfgHelper.query(selectProperties, new QFilter[]{orgFilter, statusFilter, enableFilter, sceneFilter});
 			// An organization with no configs still gets an entry, an empty list, which
 			// sendOnHoldMsg treats like no config.
 			orgIdConfigMap.put(orgId, Arrays.asList(orgConfigs));
 		}
 		return orgIdConfigMap;
 	}// end of getOrgIdConfigMap

 	// 设置单据消息发送状态
 	private static void setBillMsgStatus(DynamicObject onHoldBill, boolean isHasSending) {
 		// 判断单据的消息发送状态
 		if(isHasSending){
 			// Bill status "1" when any send went through, else "3".
 			onHoldBill.set("msgstatus", "1");
 		}else{
 			onHoldBill.set("msgstatus", "3");
 		}
 	}// end of setBillMsgStatus

 	// 发送消息
 	private static boolean sendMsg(String scene,
 					SWCDataServiceHelper recordHelper, List<Long> receivers, Long senderId,
 					DynamicObject onHoldBill, DynamicObject msgConfig) {
 		boolean isSuccess = false;
 		
 		long onHoldBillId = onHoldBill.getLong("id");
 		
 		String channel = msgConfig.getString("msgtemplate.msgchannel");// 消息发送渠道
 		String msgType = msgConfig.getString("msgtemplate.msgtype");// 类别
 		
 		// 初始化消息内容
 		MessageInfo info = initMessageInfo(scene, senderId, msgType, receivers, onHoldBill, channel);
 		// 初始化发送记录
 		DynamicObject msgRecord = initMsgRecordDynamicObject(scene, recordHelper, senderId, onHoldBillId, channel,msgConfig.getLong("id"), msgType);
 		try {
			// Any exception here is caught and recorded; it never reaches the caller.
			long msgId = MessageCenterServiceHelper.sendMessage(info);
			isSuccess = true;
			msgRecord.set("msgid", msgId);
			// Message-center sends move straight from "1" to "4".
			msgRecord.set("msgstatus", "1");
			// 消息中心渠道发送成功后直接标记为成功状态
			if(SWCStringUtils.equals("mcenter", channel)){
				msgRecord.set("msgstatus", "4");
			}
		} catch (Exception ex) {
			// Status "2" marks a record whose send threw.
			msgRecord.set("msgstatus", "2");
		}finally {
			// In finally so the record is saved on success and on failure alike.
			recordHelper.saveOne(msgRecord);
		}
 		
 		return isSuccess;
 	}

 	// 查询消息发送配置
 	private static DynamicObject[] queryOrgUseConfig(Set<Long> configIds) {
 		// Filters on id only, so a retry still finds configs that are since disabled or unaudited.
 		SWCDataServiceHelper msgCfgHelper = new SWCDataServiceHelper("hsbs_onholdmsgcfg");
 		String selectProperties = "id,receivertype,msgtemplate.msgchannel,msgtemplate.msgtype,createorg.id";
 		QFilter pkFilter = new QFilter("id", "in", configIds);
 		return msgCfgHelper.query(selectProperties, new QFilter[]{pkFilter});
 	}

 	
 	// 初始化消息发送记录
 	private static DynamicObject initMsgRecordDynamicObject(String scene,
 					SWCDataServiceHelper recordHelper, Long senderId,
 					long onHoldBillId, String channel, long configId, String msgType) {
 		// Status "0" is only the initial value; sendMsg always overwrites it before the save.
 		DynamicObject msgRecord = recordHelper.generateEmptyDynamicObject();
 		msgRecord.set("billid", onHoldBillId);
 		msgRecord.set("msgstatus", "0");
 		msgRecord.set("msgchannel", channel);
 		msgRecord.set("msgscene", scene);
 		msgRecord.set("senderid", senderId);
 		msgRecord.set("msgconfigid", configId);
 		msgRecord.set("msgtype", msgType);
 		return msgRecord;
 	}

 	// 初始化消息体
 	private static MessageInfo initMessageInfo(String scene, Long senderId,
					String msgtype, List<Long> allUserIds,
					DynamicObject bill, String channel) {
 		// The bill is attached by entity number and id, so the message refers back to it.
 		MessageInfo info = new MessageInfo();
 		info.setUserIds(allUserIds);
 		info.setSenderId(senderId);
 		info.setType(msgtype);
 		info.setEntityNumber("hsas_onholdbill");
 		info.setBizDataId(bill.getLong("id"));
 		info.setTplScene(scene);// 消息模板场景
 		info.setNotifyType(channel);
 		info.setTag(ResManager.loadKDString("停缓发消息触达", "OnHoldMsgHelper_4", "swc-hsas-business", new Object[0]));
 		
 		info.setTitle(ResManager.loadKDString("停缓发及解薪消息通知", "OnHoldMsgHelper_6", "swc-hsas-business", new Object[0]));
		
		String name = bill.getString("employee.name");
		String empnumber = bill.getString("employee.empnumber");
		// An unknown scene gives an empty label, leaving that slot of the text blank.
		String showScene = getSceneLang(scene);
		String startdate = HRInteDateTimeUtil.formatDate("hsas_onholdbill", "startdate", bill.getDate("startdate"));
		// Placeholders are filled in order: employee name, number, formatted start date, scene
		// label.
		info.setContent(MessageFormat.format(ResManager.loadKDString("{0}（{1}）在{2}已{3}。", "OnHoldMsgHelper_8", "swc-hsas-business", new Object[0]),
						name, empnumber, startdate, showScene));
 		return info;
 	}

 	/** 
     * 回调方法更新消息发送状态
     *  
     **/
    public static void updateMsgStatus(Long msgid, String status, Long channelMsgId){
    	// Entry point for channel status callbacks; msgid is the id the message center returned
    	// when the message was sent.
    	SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_onholdbill");
    	QFilter msgIdFilter = new QFilter("msgid", "=", msgid);
    	SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_onholdmsgrecord");
    	DynamicObject record = recordHelper.queryOne(MSG_RECORD_PROPERTIES, new QFilter[]{msgIdFilter});
    	// A callback for a message this code has no record of is ignored.
    	if(record == null){
    		return;
    	}
    	
    	// Keyed by bill, so callbacks for different messages of the same bill recompute its status
    	// one at a time instead of overwriting each other.
    	DLock lock = DLock.create("onholdmsglock" + record.getLong("billid"));
    	boolean isLocked = false;
    	try {
			// Waits up to 1000 ms; if the lock isn't obtained, this callback's update is not
			// applied.
			if(lock.tryLock(1000L)){
				isLocked = true;
				updateOnholdMsgStatus(status, channelMsgId, billHelper, recordHelper, record);
			}
		} finally {
			if(isLocked){
				lock.unlock();
			}
			lock.close();
		}
    }

	
	/**
	 * 更新停缓发消息发送信息
	 * @param status
	 * @param channelMsgId
	 * @param billHelper
	 * @param recordHelper
	 * @param record
	 */
	private static void updateOnholdMsgStatus(String status, Long channelMsgId, SWCDataServiceHelper billHelper,
			SWCDataServiceHelper recordHelper, DynamicObject record) {
		// A new transaction, so the record and bill saves commit or roll back together, apart from
		// any caller transaction.
		TXHandle txHandle = TX.requiresNew();
		try{
			// 修改消息发送记录
			record.set("msgstatus", status);
			record.set("channelmsgid", channelMsgId);
			// Saved before the bill is recomputed, so the following query sees this record's new
			// status.
			recordHelper.saveOne(record);
			// 更新单据消息状态、及消息发送失败渠道
			updateOnHoldBillMsgStatus(recordHelper, billHelper, record);
		}catch(Exception e){
			// Rolls back both saves and rethrows, so the caller sees the failure.
			txHandle.markRollback();
			throw e;
		}finally{
			txHandle.close();
		}
	}// end of updateOnholdMsgStatus

	/**
	 * 更新单据消息状态、及消息发送失败渠道
	 * @param recordHelper
	 * @param billHelper
	 * @param record
	 */
	private static void updateOnHoldBillMsgStatus(SWCDataServiceHelper recordHelper, SWCDataServiceHelper billHelper,
			DynamicObject record) {
		// 查找单据相同场景的消息记录
		long billId = record.getLong("billid");
		// Reloads the full bill instead of trusting any copy held elsewhere.
		DynamicObject bill = billHelper.queryOne(Long.valueOf(billId));
		QFilter billIdFilter = new QFilter("billid", "=", billId);
		QFilter sceneFilter = new QFilter("msgscene", "=", record.getString("msgscene"));
		DynamicObject[] records = recordHelper.query(MSG_RECORD_PROPERTIES, new QFilter[]{billIdFilter, sceneFilter});
		
		// All records of this bill and scene decide the status, not only the one from this
		// callback.
		setMsgStatusAndFailChannel(bill, records);
		
		billHelper.saveOne(bill);
		
		// 发送失败消息
		if(SWCStringUtils.equals(record.getString("msgstatus"), "3")){
			sendFailMsgToSender(record, bill);
		}
	}// end of updateOnHoldBillMsgStatus

	/**
	 * 设置单据消息发送状态，及失败渠道
	 * @param bill
	 * @param records
	 */
	private static void setMsgStatusAndFailChannel(DynamicObject bill, DynamicObject[] records) {
		// Rule: any record still "1" keeps the bill at "1"; otherwise any "2" or "3" makes it "3"
		// with the failed channels listed; otherwise, including no records at all, "4".
		boolean isSending = false;
		boolean isHasFail = false;
		// The leading comma makes the list read ",a,b,". Example: records "4", "2" on channel a,
		// "3" on a and "3" on b give bill "3" with ",a,b,".
		StringBuilder sb = new StringBuilder().append(',');
		
		for (DynamicObject sceneRecord : records) {
			String msgstatus = sceneRecord.getString("msgstatus");
			switch(msgstatus){
				case "1": isSending = true; break;
				case "2" : 
				case "3" :
					String msgchannel = sceneRecord.getString("msgchannel");
					// The same channel is listed once even when several of its records failed.
					if(sb.indexOf(msgchannel) < 0){
						sb.append(msgchannel).append(',');
					}
					isHasFail = true; 
					break;
				default : 
			}
		}
		// A single space is written first, so a status other than "3" always clears any earlier
		// failed-channel list.
		String failChannels = sb.toString();
		// 设置单据状态
		bill.set("msgfailchannel", " ");
		if(isSending){
			bill.set("msgstatus", "1");
		}else{
			if(isHasFail){
				bill.set("msgstatus", "3");
				bill.set("msgfailchannel", failChannels);
			}else{
				bill.set("msgstatus", "4");
			}
    	}
	}// end of setMsgStatusAndFailChannel

	/**
     * 发送发送失败消息
     *  
     **/
	private static void sendFailMsgToSender(DynamicObject record, DynamicObject bill) {
		MessageInfo messageInfo = new MessageInfo();
		// Always sent as a short message to the original sender, whatever the channel of the
		// failed notice.
		messageInfo.setType("message");//消息类型设置为短消息
		messageInfo.setTitle(ResManager.loadKDString("停缓发及解薪消息触发失败通知", "OnHoldMsgHelper_0", "swc-hsas-business", new Object[0]));
		
		String name = bill.getString("employee.name");
		String empnumber = bill.getString("employee.empnumber");
		String scene = record.getString("msgscene");
		String showScene = getSceneLang(scene);
		
		messageInfo.setContent(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：{2}消息触发失败，请联系管理员处理。", "OnHoldMsgHelper_1", "swc-hsas-business", new Object[0]),
				name, empnumber, showScene));
		// The link opens the on-hold bill list, not the single bill.
		String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hsas_onholdbill&type=list&list_formId=bos_list";
		messageInfo.setContentUrl(contentUrl);
		List<Long> userIds = new ArrayList<>();
		// The sender saved on the record, the user who triggered the original send.
		userIds.add(record.getLong("senderid"));
		messageInfo.setUserIds(userIds);
		messageInfo.setSendTime(new Date());
		messageInfo.setTag(ResManager.loadKDString("停缓发消息触达", "OnHoldMsgHelper_4", "swc-hsas-business", new Object[0]));
		
		// Runs inside the callback transaction, so an exception here also rolls back the record
		// and bill updates.
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}

	/**
	 * 根据场景获取显示的多语言
	 * @param scene
	 */
	private static String getSceneLang(String scene) {
		// Scenes other than the three known keys yield an empty string.
		String showScene ="";
		if(SWCStringUtils.equals(scene, "onholdbillsubmit")){
			showScene = ResManager.loadKDString("停缓发", "OnHoldMsgHelper_2", "swc-hsas-business", new Object[0]);
		}else if(SWCStringUtils.equals(scene, "onholdbillrelease")){
			showScene = ResManager.loadKDString("解薪", "OnHoldMsgHelper_3", "swc-hsas-business", new Object[0]);
		}else if(SWCStringUtils.equals(scene, "onholdbillstoppay")){
			showScene = ResManager.loadKDString("终止发放", "OnHoldMsgHelper_5", "swc-hsas-business", new Object[0]);
		}
		return showScene;
	}// end of getSceneLang

	/** 
     * 重发发送失败消息
     *  
     **/
	public static void reSendFailMsg(DynamicObject[] onHoldBills) {
		// Null or empty input returns without any query.
		if(onHoldBills == null || onHoldBills.length == 0){
			return;
		}
		
		SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_onholdmsgrecord");
		
		SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_onholdbill");
		
		Map<Long, List<DynamicObject>> resendBillRecordsMap = new HashMap<>(16);
		Map<Long, List<DynamicObject>> resubmitBillRecordsMap = new HashMap<>(16);
		Set<Long> configIds = new HashSet<>(16);
		// Fills both maps and configIds; only status "2" records add their config ids, since only
		// they need a config to rebuild the message.
		putDataToMap(onHoldBills, recordHelper, resendBillRecordsMap, resubmitBillRecordsMap, configIds);
		
		DynamicObject[] configs = queryOrgUseConfig(configIds);
		// Keyed by config id; the merge function keeps the first if ids repeat.
		Map<Long, DynamicObject> configMap = Arrays.stream(configs).collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (v1, v2) -> v1));
		
		List<DynamicObject> updateRecords = new ArrayList<>(10);
		List<DynamicObject> updatebills = new ArrayList<>(10);
		// 获取人员上级领导
		List<Long> allEmployeeIds = Arrays.stream(onHoldBills).map(o -> o.getLong("employee.id")).collect(Collectors.toList());
    	Map<Long, List<Long>> employeeSuperMap = getPersonSuperMap(allEmployeeIds);
    	// 批量获取人员对应的用户
        Map<Long, Long> personUserRelMap = getUserPersonRel(employeeSuperMap, allEmployeeIds);
        
		for (DynamicObject onHoldBill : onHoldBills) {
			Long billId = (Long)onHoldBill.getPkValue();
			List<DynamicObject> submitFailRecords = resubmitBillRecordsMap.get(billId);
			List<DynamicObject> resendRecords = resendBillRecordsMap.get(billId);
			
			// 记录成功发送消息次数，用于更新单据消息发送状态
			int sendSuccessCount = 0;
			if(resendRecords != null){
				List<Long> resendMsgIds = getFailsMsgIds(resendRecords);
				if(resendMsgIds.size() > 0){
					updateRecords.addAll(resendRecords);
					// One batch resend per bill covering all its status "3" records.
					boolean isResendSuccess = resendMsg(resendMsgIds);
					if(isResendSuccess){
						sendSuccessCount += resendMsgIds.size();
						// 更新为发送中状态
						for (DynamicObject resendRecord : resendRecords) {
							// On success every resent record of the bill goes to "1", and the
							// callback later sets its final status.
							resendRecord.set("msgstatus", "1");
						}
					}
				}
			}
			
			if(submitFailRecords != null && submitFailRecords.size() > 0){
				updateRecords.addAll(submitFailRecords);
				for (DynamicObject submitFailRecord : submitFailRecords) {
					// Each status "2" record is sent again as a new message with fresh recipients;
					// a record whose recipients now resolve to nobody is saved unchanged.
					boolean isSuccess = resubmitMsg(employeeSuperMap, personUserRelMap, configMap, onHoldBill, submitFailRecord);
					if(isSuccess){
						sendSuccessCount++;
					}
				}
			}
			
			// Bills with nothing sent keep their status and are not saved.
			if(sendSuccessCount > 0){
				onHoldBill.set("msgstatus", "1");
				updatebills.add(onHoldBill);
			}
		}
		
		// Saved in batches only after all bills are handled, so an exception from resendMsg leaves
		// none of this run's changes saved.
		billHelper.save(updatebills.toArray(new DynamicObject[0]));
		recordHelper.save(updateRecords.toArray(new DynamicObject[0]));
	}// end of reSendFailMsg

	private static void putDataToMap(DynamicObject[] onHoldBills,
			SWCDataServiceHelper recordHelper,
			Map<Long, List<DynamicObject>> resendBillRecordsMap,
			Map<Long, List<DynamicObject>> resubmitBillRecordsMap,
			Set<Long> configIds) {
		
		List<Long> billIds = new ArrayList<>(onHoldBills.length);
		
		// Lets groupFailRecord read each bill's current status by id.
		Map<Long, DynamicObject> billidMap = new HashMap<>(onHoldBills.length);
		
		for (DynamicObject onHoldBill : onHoldBills) {
			billIds.add((Long)onHoldBill.getPkValue());
			billidMap.put((Long)onHoldBill.getPkValue(), onHoldBill);
		}
		
		// 获取单据所有发送失败的记录、重新发送失败的记录
		DynamicObject[] allFailRecords = getFailRecord(recordHelper, billIds);
		
		// 根据消息发送状态分别放入两个map
		for (DynamicObject record : allFailRecords) {
			// Records whose scene does not match their bill's current status are dropped here.
			groupFailRecord(resendBillRecordsMap, resubmitBillRecordsMap, record, billidMap, configIds);
		}
		
	}// end of putDataToMap

	// 根据失败原因： 消息发送失败、消息记录失败 分组
	private static void groupFailRecord(Map<Long, List<DynamicObject>> resendBillRecordsMap,
			Map<Long, List<DynamicObject>> resubmitBillRecordsMap,
			DynamicObject record, Map<Long, DynamicObject> billidMap,
			Set<Long> configIds) {
		// 匹配发送场景与发送状态
		long billId = record.getLong("billid");
		// Example: a bill whose status code maps to "onholdbillrelease" ignores its failed
		// "onholdbillsubmit" records.
		String status = billidMap.get(billId).getString("status");
		String msgScene = statusMap.get(status);
		if(!SWCStringUtils.equals(msgScene, record.getString("msgscene"))){
			return;
		}
		
		String msgstatus = record.getString("msgstatus");
		switch(msgstatus){
			// "3" records are resent by channel message id; the config is not needed, hence null.
			case "3" : setRecordToMap(resendBillRecordsMap, record, billId, null); break;
			// "2" records are rebuilt from their config, so that config's id is collected.
			case "2" : setRecordToMap(resubmitBillRecordsMap, record, billId, configIds); break;
			default :
		}
	}

	/**
	 * Used for both maps; the map parameter is whichever map the caller passes.
	 */
	private static void setRecordToMap(
			Map<Long, List<DynamicObject>> resendBillRecordsMap,
			DynamicObject record, long billId, Set<Long> configIds) {
		if(configIds != null){
			configIds.add(record.getLong("msgconfigid"));
		}
		List<DynamicObject> records = resendBillRecordsMap.get(billId);
		if(records == null){
			records = new ArrayList<>(10);
			resendBillRecordsMap.put(billId, records);
		}
		records.add(record);
	}
	
	private static List<Long> getFailsMsgIds(List<DynamicObject> records) {
		List<Long> resendMsgIds = new ArrayList<>(records.size());
		for (DynamicObject record : records) {
			// The channel message id set by the callback is what resendMessageByIds takes.
			resendMsgIds.add(record.getLong("channelmsgid"));
		}
		return resendMsgIds;
	}

	// 发送失败消息重新发送
	private static boolean resubmitMsg(Map<Long, List<Long>> personSuperMap,
			Map<Long, Long> personUserRelMap, Map<Long, DynamicObject> configMap,
			DynamicObject onHoldBill,
			DynamicObject submitFailRecord) {
		boolean isSuccess = false;
		
		long msgconfigid = submitFailRecord.getLong("msgconfigid");
		// Recipients are resolved again from the current superiors and user mappings, not reused
		// from the first attempt.
		List<Long> userIds = unionUserIds(personSuperMap, personUserRelMap, onHoldBill, configMap.get(msgconfigid));
		if(SWCListUtils.isEmpty(userIds)){
			return false;
		}
		// Scene, sender, type and channel come from the failed record, so the retry repeats the
		// original send.
		MessageInfo info = initMessageInfo(submitFailRecord.getString("msgscene"), 
				submitFailRecord.getLong("senderid"), 
				submitFailRecord.getString("msgtype"), 
				userIds, 
				onHoldBill, 
				submitFailRecord.getString("msgchannel"));
		try {
			long msgid = MessageCenterServiceHelper.sendMessage(info);
			submitFailRecord.set("msgid", msgid);
			submitFailRecord.set("msgstatus", "1");
			isSuccess = true;
		}catch(Exception e){
			// A failed retry stays "2" and can be retried again.
			submitFailRecord.set("msgstatus", "2");
		}
		
		return isSuccess;
	}// end of resubmitMsg

	// 按消息id重发消息
	private static boolean resendMsg(List<Long> resendMsgIds) {
		// A new transaction around the resend; on error it is rolled back and the exception goes
		// up to reSendFailMsg.
		TXHandle tx = TX.requiresNew();
		try{
			MessageCenterServiceHelper.resendMessageByIds(resendMsgIds);
		}catch (Exception e) {
			tx.markRollback();
			throw e;
		}finally{
			tx.close();
		}
		// Reaching this line means the call did not throw.
		return true;
	}//end of resendMsg

	// 获取单据所有发送失败的记录
	private static DynamicObject[] getFailRecord(SWCDataServiceHelper recordHelper, List<Long> billIds) {
		QFilter billIdFilter = new QFilter("billid", "in", billIds);
		// Both failure kinds for all given bills in one query; scene filtering happens later in
		// groupFailRecord.
		QFilter statusFilter = new QFilter("msgstatus", "in", new String[]{"3","2"});// 3 消息发送失败 ； 2 消息记录失败
		return recordHelper.query(MSG_RECORD_PROPERTIES, new QFilter[]{billIdFilter, statusFilter});
    }// end of getFailRecord
    
}// end of OnHoldMsgHelper
