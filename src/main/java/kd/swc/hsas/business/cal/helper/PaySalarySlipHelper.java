/*
 * Supports the salary-slip release and recovery dialogs. It fills and checks the slip caption,
 * remark and display scheme on a form model, and checks the encryption parameter, the presence of
 * a secret key and the parameter lock. It then builds a CalSalarySlipOperationDTO that
 * CalSalarySlipService sends. The encryption level and type pass between calls through the view's
 * page cache, so checkEncrypt must run before setCalSalarySlipView. Other methods work out the
 * release stage and default display scheme per payroll task, build person filters on calculation,
 * pay and slip status, and prepare modal confirm forms that carry counts.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.swc.hsas.business.cal.service.CalSalarySlipService;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Stateless static helper; every method works only on the view, model or ids it is given and on
 * queries made through SWCDataServiceHelper.
 */
public class PaySalarySlipHelper {
	

    private static final Log LOG = LogFactory.getLog(PaySalarySlipHelper.class);

    /**
     * checkEncrypt compares the encrypt level parameter with this value; when they are equal, a
     * row in hsas_secretkey must exist before a release can go ahead.
     */
    private static final String UN_PAY = "1";
    private static final String UN_CREATE = "2";
    
    private static final String SELECTLIST = "selectList";
    private static final String VIEW = "view";
    private static final String USEOLDVIEW = "useoldview";
    
    /**
     * getPaySalConfirm stores its counts and source as custom parameters of the hsas_paysalconfirm
     * form under these keys, so the form must read them with the same constants.
     */
    public static final String UN_PAY_COUNT = "unPayCount";
    public static final String PAYED_COUNT = "payedCount";
    public static final String CAL_PERSON_COUNT = "calPersonTotalCount";
    public static final String SOURCE = "source";
    /**
     * Possible values passed as the SOURCE parameter.
     */
    public static final String SOURCE_PAY_ROLL_TASK = "payRollTask";
    public static final String SOURCE_CAL_PERSON = "calPerson";

    public static final String PAY_ROLL_TASK_COUNT = "payRollTaskCount";

    /**
     * 根据当前选择的方案对应设置描述 和 备注
     * 1，当选中方案时，描述和备注都取方案对应配置的值
     * 2，清空方案时，清空描述和备注
     * @param view
     */
    public static void setSalaryViewValue(IFormView view, IDataModel model, DynamicObject salaryView){
        // 方案不为空时，根据方案更新描述和备注
        if (salaryView != null) {
            // Only an enabled scheme with this id is read; the fetched fields drive both the send
            // check and the defaults set below.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
            QFilter filter = new QFilter("enable", QCP.equals, "1");
            filter.and(new QFilter("id", QCP.equals, salaryView.get("id")));
            DynamicObject viewObject = helper.queryOriginalOne("defaulttitle,autoendnote,isshowpayflow,issendbyauto,issendbymail", new QFilter[]{filter});
            boolean isSend = viewObject.getBoolean("issendbyauto");
            // A scheme whose issendbyauto flag is off is rejected: the user sees the error, the
            // salaryview field is emptied, and caption and remark keep their current values.
            if (!isSend) {
                view.showErrorNotification(ResManager.loadKDString("暂不支持邮件发布，请重新选择显示方案。", "PaySalarySlipHelper_0", "swc-hsas-business", new Object[0]));
                model.setValue("salaryview", "");
                return;
            }
            // 工资条标题
            model.setValue("caption", SWCStringUtils.isEmpty(viewObject.getString("defaulttitle")) ? null : viewObject.getString("defaulttitle"));
            // 备注
            model.setValue("remark", SWCStringUtils.isEmpty(viewObject.getString("autoendnote")) ? null : viewObject.getString("autoendnote"));
        } else {
            // 清空暂定描述和备注
        	model.setValue("caption", null);
            model.setValue("remark", null);
        }
    }
    
    /***
     * 工资条加密校验功能
     * @param view
     */
    public static boolean checkEncrypt(IFormView view) {
        // The encrypt type is fixed here; only the level comes from the salary parameter.
        String encrypttype = "1";
        String encryptlevel = getEncryptLevel();
        if(SWCStringUtils.isEmpty(encryptlevel)){
        	//发布工资条失败，请先在“薪酬基础服务>参数配置>工资条>工资条加密”中选择数据加密方式。
        	view.showErrorNotification(ResManager.loadKDString("发布工资条失败，请先在“薪酬基础服务>参数配置>工资条>工资条加密”中选择数据加密方式。","PaySalarySlipHelper_4","swc-hsas-business", new Object[0]));
            return false;
        }
        // Both values are cached before the secret-key check, so they are in the page cache even
        // when this method goes on to return false; setCalSalarySlipView later reads them from
        // here.
        view.getPageCache().put("encryptlevel", encryptlevel);
        view.getPageCache().put("encrypttype", encrypttype);
        // 如果是企业级密钥并且没有企业级密钥的设置，不允许
        if (UN_PAY.equals(encryptlevel) && !isHaveSecretKey()) {
        	//发布工资条失败，请先进行工资条安全设置。
        	view.showErrorNotification(
                    ResManager.loadKDString("发布工资条失败，请先进行工资条安全设置。","PaySalarySlipHelper_5","swc-hsas-business", new Object[0]));
            return false;
        }
        return true;
    }
    
    /**
     * Returns the encryptlevel entry of the salaryslip_encrypt salary parameter as text. It
     * returns an empty string when the parameter or the entry is absent, which checkEncrypt treats
     * as not configured.
     */
    public static String getEncryptLevel() {
    	Map<String,Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("salaryslip_encrypt");
    	String encryptlevel = "";
    	if(paramMap != null && paramMap.get("encryptlevel") != null){
    		encryptlevel = paramMap.get("encryptlevel").toString();
    	}
    	return encryptlevel;
    }
    
    public static boolean isHaveSecretKey(){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
        // With no filters the count covers every row, so one stored key is enough to pass.
        return helper.count(new QFilter[]{}) != 0;
    }
    
    /**
     * Same check as the no-argument overload, plus an error notification when the lock is held;
     * callers should stop when it returns true.
     */
    public static Boolean checkSalarySlipParameterLock(IFormView view){
    	Boolean isLock = checkSalarySlipParameterLock();
    	if(isLock){
    		//正在进行工资条数据加密方式配置，请稍后再试。
    		view.showErrorNotification(
                    ResManager.loadKDString("正在进行工资条数据加密方式配置，请稍后再试。","PaySalarySlipHelper_8","swc-hsas-business", new Object[0]));
    	}
    	return isLock;
    }
    
    public static Boolean checkSalarySlipParameterLock(){
    	// Only inspects the distributed lock and neither takes it nor waits for it; any lock info
    	// for this key counts as locked, whoever holds it.
    	DLockInfo lockInfo = DLock.getLockInfo("salaryslipparameterlock");
    	if(null != lockInfo){
    		return Boolean.TRUE;
    	}
    	return Boolean.FALSE;
    }
    
    /*****
     * 解锁计算发薪任务
     * @param calTaskIds
     */
    public static void unSalarySlipLock(List<Long> calTaskIds, String key){
        // Each task lock is released with the caller's key, which must match the key used when the
        // lock was taken; an empty list does nothing.
        for (Long calTaskId : calTaskIds) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), key);
        }
    }
    
    
    /**
     * Gives the data-rule filters for hsas_calperson under the given app and permission item,
     * meant to be merged with getQFilterArray.
     */
    public static List<QFilter> getPermFilter(String appId, String permItemId){
        return SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson",permItemId);
    }
    
    public static QFilter[] getQFilterArray(QFilter[] qFilters, List<QFilter> filters){
        // Builds a new array with the given filters first and the list's filters appended after
        // them.
        return (QFilter[]) ArrayUtils.addAll(qFilters, filters.toArray());
    }
    
    /**
     * Writes one hsas_releasesalsliprecord row for the scheme chosen on the model; nothing is
     * written when no scheme is selected.
     */
    public static void saveSalarySlipReleaseRecord(IDataModel model){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
        DynamicObject viewObjct = (DynamicObject)model.getValue("salaryview");

        if (viewObjct != null) {
        	// Looks up the history version whose boid is the chosen scheme, limited to data
        	// statuses 1, 2 and 0 and to the version rule added by BaseDataHisHelper; its id is
        	// stored as salaryviewv next to the scheme itself.
        	QFilter filter = new QFilter("boid", QCP.equals, viewObjct.get("id"));
            filter.and(new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"}));
            BaseDataHisHelper.addHisVerFilter(filter);
            DynamicObject viewV = helper.queryOriginalOne("id", new QFilter[]{filter});
            
            helper = new SWCDataServiceHelper("hsas_releasesalsliprecord");
            DynamicObject object = helper.generateEmptyDynamicObject();
            // Create time and modify time share one timestamp, so the new record shows them equal.
            Date operateDate = new Date();
            object.set("salaryview", model.getValue("salaryview"));
            object.set("salaryviewv", viewV.get("id"));
            object.set("caption", model.getValue("caption"));
            object.set("remark", model.getValue("remark"));
            object.set("creator", RequestContext.get().getCurrUserId());
            object.set("modifier", RequestContext.get().getCurrUserId());
            object.set("createtime", operateDate);
            object.set("modifytime", operateDate);
            helper.saveOne(object);
        }
    }
    
    /***
     * 确认时的必填检查
     * @param model
     * @param view
     * @return 检查是否通过
     */
    public static boolean checkValue(IDataModel model, IFormView view) {
        // Both checks always run, so an empty caption and a missing scheme produce two
        // notifications in one call.
        DynamicObject dyObj = model.getDataEntity();
        DynamicObject salaryView = dyObj.getDynamicObject("salaryview");
		String caption = dyObj.getString("caption");
		// 是否检查通过
        boolean isLegal = true;
        // 工资条标题
        if (StringUtils.isEmpty(caption)) {

            String msg = ResManager.loadKDString("请填写 “工资条标题”。", "PaySalarySlipHelper_7", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(msg);
            isLegal = false;
        }

        // 工资条显示方案
        if (salaryView == null) {
            String msg = ResManager.loadKDString("请填写 “工资条显示方案”。", "PaySalarySlipHelper_6", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(msg);
            isLegal = false;
        }

        return isLegal;

    }


    /**
     * Reads the scheme through dotted paths on the form entity, while caption and remark come from
     * the form's own fields, so what the user typed wins over the scheme defaults.
     */
    public static CalSalarySlipViewDTO getCalSalarySlipViewDTO(DynamicObject dyObj){
        Long salaryViewId = dyObj.getLong("salaryview.id");
        Long salaryviewvId = dyObj.getLong("salaryview.sourcevid");
        int invalidDay = dyObj.getInt("salaryview.validduration");
        Boolean isunlimited = dyObj.getBoolean("salaryview.isunlimited");
        Date invalidDate = getInvalidDate(invalidDay,isunlimited);
        String caption = dyObj.getString("caption");
        String remark = dyObj.getString("remark");
        List<CalSalarySlipMSGDTO> msgdtos = getMsgdtos(dyObj.getDynamicObject("salaryview"));
        return new CalSalarySlipViewDTO(salaryViewId,salaryviewvId,caption,remark,invalidDate,msgdtos);
    }
    
    
    
    /**
     * Unlike getCalSalarySlipViewDTO, the caption is the scheme's defaulttitle and the remark is
     * always empty, so no form is needed.
     */
    public static CalSalarySlipViewDTO getCalSalarySlipViewBySalaryView(DynamicObject salaryView) {
    	Long salaryViewId = salaryView.getLong("id");
        Long salaryviewvId = salaryView.getLong("sourcevid");
        int invalidDay = salaryView.getInt("validduration");
        Boolean isunlimited = salaryView.getBoolean("isunlimited");
        Date invalidDate = getInvalidDate(invalidDay,isunlimited);
        String caption = salaryView.getString("defaulttitle");
        List<CalSalarySlipMSGDTO> msgdtos = getMsgdtos(salaryView);
        return new CalSalarySlipViewDTO(salaryViewId,salaryviewvId,caption,"",invalidDate,msgdtos);
    }
    
    /**
     * Returns an empty list, never null, for a null scheme or when ispushnotify is off.
     */
    private static List<CalSalarySlipMSGDTO> getMsgdtos(DynamicObject viewObj){
    	
    	List<CalSalarySlipMSGDTO> msgdtos = new ArrayList<>(10);
    	if(viewObj == null) {
    		return msgdtos;
    	}
    	boolean ispushnotify = viewObj.getBoolean("ispushnotify");
    	if (ispushnotify) {
    		List<Long> msgIds = new ArrayList<Long>();
            // msgtemplate is a multi-select field; each row holds the template id in
            // fbasedataid_id.
            DynamicObjectCollection msgs = viewObj.getDynamicObjectCollection("msgtemplate");
            for (DynamicObject msg : msgs) {
                Long id = msg.getLong("fbasedataid_id");
                msgIds.add(id);
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("msg_template");
            QFilter filter = new QFilter("id", QCP.in, msgIds);
            DynamicObject[] query = helper.query("msgchannel,msgscenevalue", new QFilter[]{filter});
            // One DTO is built per template found, carrying that template's channel; the scene is
            // always hsas_releasesalaryslip, whatever scene the template itself has.
            for (DynamicObject msg : query) {
                String channel = msg.getString("msgchannel");
                String msgscene = "hsas_releasesalaryslip";
                CalSalarySlipMSGDTO msgdto = new CalSalarySlipMSGDTO();
                msgdto.setNotifyType(channel);
                msgdto.setTplScenel(msgscene);
                msgdtos.add(msgdto);
            }
        }
    	return msgdtos;
    }

    /**
     * Example: invalidDay 30 with isunlimited false gives now plus 30 days; isunlimited true, or
     * invalidDay -1, gives the system maximum date at 23:59:59.
     */
    public static Date getInvalidDate(int invalidDay,Boolean isunlimited){
    	if(isunlimited) { //有效时长==无限制；有效日期=系统中的最大日期
            invalidDay = -1;
    	}
        if(invalidDay == -1) {
        	String dataString = HRDateTimeUtils.getSysMaxDateStr() + " 23:59:59";
            try
            {
                return SWCDateTimeUtils.parseDate(dataString);
            }
            catch (ParseException e)
            {
                LOG.error("datetime convert error");
                // A parse failure becomes a business exception that carries the full stack trace
                // text.
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        }else {
        	return SWCDateTimeUtils.addDay(new Date(),invalidDay);
        }
    }

    /**
     * Relies on checkEncrypt having stored encryptlevel and encrypttype in this same view's page
     * cache; the codes are mapped to their enums and set on the DTO.
     */
    public static void setCalSalarySlipView(IFormView view,CalSalarySlipViewDTO dto){
        SWCPageCache cache = new SWCPageCache(view);
        String encryptlevel = cache.get("encryptlevel", String.class);
        String encrypttype = cache.get("encrypttype", String.class);
        dto.setEncryptLevel(EncryptLevelEnum.getEncryptLevelEnumByCode(encryptlevel));
        dto.setEncryptType(EncryptTypeEnum.getEncryptTypeEnumByCode(encrypttype));
    }

	public static boolean releaseSalarySlip(IFormView view,CalSalarySlipViewDTO calSalarySlipViewDTO,List<Long> taskIdList, List<Long> calList, Boolean isUseOldView, Boolean isPayUnCreate, Boolean isPayCreate) {
        // On each failed precondition, the task locks held under the create-salary operation key
        // are released before returning false, so the tasks are not left locked; on success this
        // method does not release them.
        if(checkSalarySlipParameterLock(view)){
            releaseTaskLock(taskIdList);
            return false;
        }
        //校验 encrypt
        if(!checkEncrypt(view)){
            releaseTaskLock(taskIdList);
            return false;
        }
		// Must come after checkEncrypt, which fills the page cache this call reads.
		setCalSalarySlipView(view, calSalarySlipViewDTO);
		
		CalSalarySlipService salarySlipService = new CalSalarySlipService();
		CalSalarySlipOperationDTO dto = new CalSalarySlipOperationDTO(calSalarySlipViewDTO,taskIdList,calList,isUseOldView,isPayUnCreate,isPayCreate);
		try {
			// The permission app id is resolved from the view for the given permission item before
			// sending.
			salarySlipService.sendSalarySlip(dto,SWCPermissionServiceHelper.getCheckRightAppId(view, "/UHMBBGZQ65X"));
		}catch (Exception e) {
			LOG.error("release salaryslip error ",e.getMessage());
			// Any failure while sending is logged and rethrown as a business exception whose
			// message is the full stack trace.
			throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
		} 
		return true;
	}

	private static void releaseTaskLock(List<Long> taskIdList) {
	    // Uses the create-salary operation key, so only locks taken under that key are released.
	    taskIdList.forEach(taskId -> PayrollTaskHelper.release("hsas_calpayrolltask",
                String.valueOf(taskId), CalPersonOperationEnum.OP_CREATESALARY.getOperationKey()));
    }

    /**
	 * 工资条废置
	 * @param taskIdList 算薪资任务
	 * @param calList 算薪资人员
	 * @param appId 应用id
	 */
	public static void recoverSalarySlip(List<Long> taskIdList, List<Long> calList, String appId) {
		CalSalarySlipService salarySlipService = new CalSalarySlipService();
		try {
			// Any exception is wrapped in a KDException whose error code is recoverSalarySlip and
			// whose message is the cause's message.
			salarySlipService.recoverSalarySlip(taskIdList,calList, appId);
		}catch (Exception e) {
			LOG.error("recover salaryslip error ",e.getMessage());
			throw new KDException(e, new ErrorCode("recoverSalarySlip", e.getMessage()));
		} 
	}

	/**
	 * Maps each payroll task id to the stage at which its slips may be released. Tasks whose type
	 * is 2 get APPROVE at once. For the others, the scene entry of the payroll group version that
	 * matches the task's scene is checked, and the task's scene version serves as fallback. A task
	 * for which neither source yields a value is left out of the map, so callers must handle
	 * missing keys.
	 */
	public static Map<Long, ReleaseSalarySlipEnum> getReleaseSalarySlip(List<Long> taskIdList){
		Map<Long, ReleaseSalarySlipEnum> result = new HashMap<>(taskIdList.size());

		SWCDataServiceHelper calPayRollTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter taskIdFilter = new QFilter("id", QCP.in, taskIdList);
		DynamicObject[] calPayRollTasks = calPayRollTaskHelper.query("tasktype,payrollscene,payrollgroupv,payrollscenev.lssuepayslip,payrollscenev.releasesalaryslip", new QFilter[]{taskIdFilter});

		Set<Long> payRollGroupVIDs = new HashSet<>(calPayRollTasks.length);
		// Each task maps to a one-entry map from group version id to scene id, and its scene
		// version is kept separately for the fallback.
		Map<Long, Map<Long, Long>> payRollTaskGroupScenev = new HashMap<>(calPayRollTasks.length);
        Map<Long, DynamicObject> calPayRollTaskPayRollSceneVersion = new HashMap<>(calPayRollTasks.length);
		for (DynamicObject calPayRollTask : calPayRollTasks) {
			if (SWCStringUtils.equals("2", calPayRollTask.getString("tasktype"))) {
				result.put(calPayRollTask.getLong("id"), ReleaseSalarySlipEnum.APPROVE);
			} else {
				long payRollGroupVID = calPayRollTask.getLong("payrollgroupv.id");
				payRollGroupVIDs.add(payRollGroupVID);

				Map<Long, Long> payRollGroupScene = new HashMap<>();
				payRollGroupScene.put(payRollGroupVID, calPayRollTask.getLong("payrollscene.id"));
				payRollTaskGroupScenev.put(calPayRollTask.getLong("id"), payRollGroupScene);

				calPayRollTaskPayRollSceneVersion.put(calPayRollTask.getLong("id"), calPayRollTask.getDynamicObject("payrollscenev"));
			}
		}

		SWCDataServiceHelper calPayRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
		QFilter payRollGroupVIDFilter = new QFilter("id", QCP.in, payRollGroupVIDs);
		DynamicObject[] calPayRollGroupVersions = calPayRollGroupHelper.query("payrollsceneentry.lssuepayslip,payrollsceneentry.releasesalaryslip,payrollsceneentry.payrollscene,payrollsceneentry.payrollscene.lssuepayslip,payrollsceneentry.payrollscene.releasesalaryslip", new QFilter[]{payRollGroupVIDFilter});

		Set<Map.Entry<Long, Map<Long, Long>>> payRollTaskGroupScenevEntrySet = payRollTaskGroupScenev.entrySet();
		for (Map.Entry<Long, Map<Long, Long>> payRollTaskGroupScenevEntry : payRollTaskGroupScenevEntrySet) {
			Long calPayRollTaskId = payRollTaskGroupScenevEntry.getKey();
            Map<Long, Long> payRollGroupScene = payRollTaskGroupScenevEntry.getValue();

            Set<Map.Entry<Long, Long>> payRollGroupSceneEntrySet = payRollGroupScene.entrySet();
            for (Map.Entry<Long, Long> payRollGroupSceneEntry : payRollGroupSceneEntrySet) {
                Long payRollGroupVID = payRollGroupSceneEntry.getKey();

                // Every queried group version is scanned for each task, so the cost grows with
                // tasks times groups times scene entries.
                for (DynamicObject calPayRollGroupVersion : calPayRollGroupVersions) {
                    if (payRollGroupVID == calPayRollGroupVersion.getLong("id")) {
                        DynamicObjectCollection payRollSceneEntry = calPayRollGroupVersion.getDynamicObjectCollection("payrollsceneentry");
                        // 只处理第一条场景匹配的分录
                        for (DynamicObject sceneEntry : payRollSceneEntry) {
                            if (payRollGroupSceneEntry.getValue() == sceneEntry.getLong("payrollscene.id")) {
                                String releaseSalarySlip = sceneEntry.getString("releasesalaryslip");
                                String lssuePaySlip = sceneEntry.getString("lssuepayslip");
                                DynamicObject payRollSceneVersion = calPayRollTaskPayRollSceneVersion.get(calPayRollTaskId);

                                // Example: lssuepayslip "1" with releasesalaryslip set uses the
                                // entry's value. Lssuepayslip "1" with an empty release value, or
                                // an empty lssuepayslip, falls back to the scene version, which is
                                // used only when its lssuepayslip flag is true and its release
                                // value is set. Any other lssuepayslip value adds nothing.
                                if ("1".equals(lssuePaySlip) && SWCStringUtils.isNotEmpty(releaseSalarySlip)) {
                                    result.put(calPayRollTaskId, ReleaseSalarySlipEnum.getReleaseSalarySlipEnum(releaseSalarySlip));
                                } else if (("1".equals(lssuePaySlip) && SWCStringUtils.isEmpty(releaseSalarySlip)) || SWCStringUtils.isEmpty(lssuePaySlip)) {
                                    if (payRollSceneVersion != null) {
                                        releaseSalarySlip = payRollSceneVersion.getString("releasesalaryslip");
                                        boolean lssuePaySlipInSC = payRollSceneVersion.getBoolean("lssuepayslip");
                                        if (lssuePaySlipInSC && SWCStringUtils.isNotEmpty(releaseSalarySlip)) {
                                            result.put(calPayRollTaskId, ReleaseSalarySlipEnum.getReleaseSalarySlipEnum(releaseSalarySlip));
                                        }
                                    }
                                }
                                // Even when the matched entry added nothing to the result, later
                                // entries for the same scene are not consulted.
                                break;
                            }
                        }
                    }
                }
            }
		}

		return result;
	}

	/**
	 * @param releaseSalarySlipEnum 发布工资条枚举值，批量发布类型
	 * @return 算薪资任务可发布工资条只包含审核过阶段、审核通过阶段、发薪三个状态
	 */
	public static QFilter getCanReleaseSalaryCalPersonFilter(ReleaseSalarySlipEnum releaseSalarySlipEnum){
		// With no stage the filter compares the constant 1 with 1, which restricts nothing, so
		// every calculation person passes.
		if (releaseSalarySlipEnum == null) {
			return new QFilter("1", QCP.equals, 1);
		}
		QFilter qFilter;
		switch (releaseSalarySlipEnum){
			case AUDIT:
				// AUDIT and APPROVE filter on calculation status using the status sets from
				// ReleaseSalarySlipEnum; PAY filters on pay status instead.
				qFilter = new QFilter("calstatus", QCP.in, ReleaseSalarySlipEnum.getAuditCalState());
				break;
			case APPROVE:
				qFilter = new QFilter("calstatus", QCP.in, ReleaseSalarySlipEnum.getApproveCalState());
				break;
			case PAY:
				qFilter = new QFilter("paystatus", QCP.equals, ReleaseSalarySlipEnum.getPayState());
				break;
			default:
				LOG.error("未知枚举值{}", releaseSalarySlipEnum);
				// Any stage not handled above is logged and gets the same filter that restricts
				// nothing.
				qFilter = new QFilter("1", QCP.equals, 1);
				break;
		}

		return qFilter;
	}

	public static QFilter getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter(){
		// Matches persons whose slip was never released or whose release failed.
		QFilter salaryUnPayFilter = new QFilter("salarystatus", QCP.equals, ReleaseStateEnum.RELEASEFAILED.getCode());
		salaryUnPayFilter.or(new QFilter("salarystatus", QCP.equals, ReleaseStateEnum.UNRELEASE.getCode()));

		return salaryUnPayFilter;
	}

	public static QFilter getCanReleaseSalaryCalPersonSalaryStatusPayedFilter(){
		// Matches persons whose slip was recovered or made invalid.
		QFilter salaryPayedFilter = new QFilter("salarystatus", QCP.equals, ReleaseStateEnum.RECOVERED.getCode());
		salaryPayedFilter.or(new QFilter("salarystatus", QCP.equals, ReleaseStateEnum.INVALID.getCode()));

		return salaryPayedFilter;
	}

	public static FormShowParameter getReleaseSalaryViewForm(int unPayCount, int payedCount){
		String formId;
        // Example: 3 unreleased and 0 released opens the plain confirm; 0 and 5 opens the prompt
        // box; 3 and 5 opens the form for both. When both are zero, payedCount is tested first, so
        // the plain confirm opens.
        if (payedCount == 0) {
			formId = "hsas_paysalaryconfirm";
		} else if (unPayCount == 0) {
			formId = "hsas_paysalarypromptbox";
		} else {
			formId = "hsas_manybothpayconfirm";
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		return showParameter;
	}

	/**
	 * Returns the default display scheme id for a payroll task, or 0 when none is found or the
	 * scheme fails the organisation data check.
	 */
	public static Long getDefaultSalarySlipView(Long calTaskPayRollTaskId, List<Long> orgList) {

		SWCDataServiceHelper calPayRollTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		DynamicObject calPayRollTask = calPayRollTaskHelper.queryOne("tasktype,payrollscene,payrollgroupv,payrollscenev.salaryslipview", calTaskPayRollTaskId);
		Long salarySlipViewId = 0L;
		Long payRollGroupVid = calPayRollTask.getLong("payrollgroupv.id");
		Long payRollSceneId = calPayRollTask.getLong("payrollscene.id");

		SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
		DynamicObject payRollGroupVersion = payRollGroupHelper.queryOne("payrollsceneentry.payrollscene,payrollsceneentry.salaryslipview", payRollGroupVid);

		// First candidate is the scheme on the group version's entry for the task's scene; the
		// first matching entry ends the search.
		if (payRollGroupVersion != null) {
			DynamicObjectCollection payRollSceneEntries = payRollGroupVersion.getDynamicObjectCollection("payrollsceneentry");
			for (DynamicObject payRollSceneEntry : payRollSceneEntries) {
				if (payRollSceneId == payRollSceneEntry.getLong("payrollscene.id")) {
					DynamicObject salarySlipView = payRollSceneEntry.getDynamicObject("salaryslipview");
                    if (salarySlipView != null) {
                        salarySlipViewId = salarySlipView.getLong("id");
                    }
					break;
				}
			}
		}

		// When the task's scene version has a scheme, that scheme overrides the one taken from
		// the group entry.
		long payRollScenevId = calPayRollTask.getLong("payrollscenev.id");

        SWCDataServiceHelper payRollSceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
        DynamicObject payRollSceneVDynamicObject = payRollSceneHelper.queryOne("salaryslipview", payRollScenevId);
        if (payRollSceneVDynamicObject != null && payRollSceneVDynamicObject.getDynamicObject("salaryslipview") != null) {
            salarySlipViewId = payRollSceneVDynamicObject.getLong("salaryslipview.id");
        }


		// 按组织的基础数据权限判断方案是否可用
		QFilter idFilter = new QFilter("id", QCP.equals, salarySlipViewId);

		// The base-data filter for the given organisations is added only when the permission
		// helper returns one; without it, only the scheme's existence is checked.
		QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryslipview", orgList, true);

		if (baseDataFilter != null) {
			idFilter.and(baseDataFilter);
		}

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
		if (helper.isExists(new QFilter[]{idFilter})) {
			return salarySlipViewId;
		}

		return 0L;
	}


	/**
	 * Opens hsas_paysalconfirm modally, with the counts and source stored under the public key
	 * constants above.
	 */
	public static FormShowParameter getPaySalConfirm(int unPayNum, int payedNum, int calPersonCount, String source, int calPayRollTaskCount) {
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("hsas_paysalconfirm");
		parameters.setCustomParam(PaySalarySlipHelper.UN_PAY_COUNT, unPayNum);
		parameters.setCustomParam(PaySalarySlipHelper.PAYED_COUNT, payedNum);
		parameters.setCustomParam(PaySalarySlipHelper.CAL_PERSON_COUNT, calPersonCount);
		parameters.setCustomParam(PaySalarySlipHelper.SOURCE, source);
		parameters.setCustomParam(PaySalarySlipHelper.PAY_ROLL_TASK_COUNT, calPayRollTaskCount);

		return parameters;
	}
}
