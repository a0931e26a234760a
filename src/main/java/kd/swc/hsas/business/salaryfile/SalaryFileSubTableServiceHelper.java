/*
 * Checks and prepares the "modify" action on salary-file sub-table records chosen from a list. A
 * caller first runs verifyPermAndIsSelected, then loads the chosen record and runs
 * verifyHisDataStatus. Each check shows a notification, cancels the operation args and returns
 * false at the first failure, so the caller should stop there. getBaseShowParameter then builds
 * the form to open, using getCurrEntity and getDataMutexLockUserId to open it read-only when
 * someone already holds the record's modify lock. No state is kept between calls apart from the
 * logger.
 */
package kd.swc.hsas.business.salaryfile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileSubTableServiceHelper {
    
    private static final Log LOGGER = LogFactory.getLog(SalaryFileSubTableServiceHelper.class);

    /**
     * 校验“修改”权限，并校验是否只选中了一条记录
     */
    public static boolean verifyPermAndIsSelected(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectIds, String listFormId){
        
        // Permission is checked before selection, so a user without the right gets the permission
        // error even when nothing is selected.
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(view, "/UHMBBGZQ65X");
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
            checkRightAppId, listFormId, "4715a0df000000ac");
        if(!hasPerm){
            String errorTips = ResManager.loadKDString("您没有“修改”的操作权限，请联系管理员。",
                "SalaryFileSubTableServiceHelper_0",
                "swc-hsas-business", new Object[0]);
            view.showErrorNotification(errorTips);
            args.setCancel(true);
            return false;
        }
        
        // A null or empty selection gets a tip notification rather than an error notification, and
        // the operation is still cancelled.
        if(selectIds == null || selectIds.isEmpty()){
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "SalaryFileSubTableServiceHelper_1",
                "swc-hsas-business", new Object[0]));
            args.setCancel(true);
            return false;
        }
        
        int selectSize = 0;
        // Primary keys go into a set, so one record that appears in several selected rows counts
        // only once. Each key must parse as a Long.
        Set<Long> removeDuplicateSet = new HashSet<Long>();
        for (ListSelectedRow selectedRow : selectIds){
            removeDuplicateSet.add(Long.valueOf(selectedRow.getPrimaryKeyValue().toString()));
        }
        selectSize = removeDuplicateSet.size();
        
        // Zero rows were ruled out above, so reaching the true return means exactly one distinct
        // record was selected.
        if (selectSize > 1){
            view.showTipNotification(ResManager.loadKDString("只能选中单条记录修改。",
                "SalaryFileSubTableServiceHelper_2",
                "swc-hsas-business", new Object[0]));
            args.setCancel(true);
            return false;
        }
        
        return true;
    }
    
    /**
     * Expects the sub-table record to be loaded already, and treats null as deleted. The checks
     * run in this order: missing record, missing parent file, parent file status "E", then the
     * record's own datastatus "-2". They stop at the first one that fails.
     */
    public static boolean verifyHisDataStatus(BeforeDoOperationEventArgs args, IFormView view, DynamicObject salaryfileSubObj){
 
        if (salaryfileSubObj == null){
            view.showTipNotification(ResManager.loadKDString("您选择的数据可能被删除。",
                "SalaryFileSubTableServiceHelper_3",
                "swc-hsas-business", new Object[0]));
            args.setCancel(true);
            return false;
        }
        
        DynamicObject salaryfile = salaryfileSubObj.getDynamicObject("salaryfile");
        if(salaryfile == null){
            String msg = ResManager.loadKDString("档案编号不能为空。", "SalaryFileSubTableServiceHelper_7",
                "swc-hsas-business", new Object[0]);
            view.showTipNotification(msg);
            args.setCancel(true);
            return false;
        }
        if("E".equals(salaryfile.getString("status"))){
            // The file number fills the {0} placeholder of the message.
            String msg = ResManager.loadKDString("档案编号{0}：该档案已废弃，无法修改。", "SalaryFileSubTableServiceHelper_6",
                "swc-hsas-business", new Object[]{salaryfile.getString("number")});
            view.showTipNotification(msg);
            args.setCancel(true);
            return false;
        }
        String dataStatus = salaryfileSubObj.getString("datastatus");
        if ("-2".equals(dataStatus)){
            view.showTipNotification(ResManager.loadKDString("无法修改废弃状态的数据。",
                "SalaryFileSubTableServiceHelper_4",
                "swc-hsas-business", new Object[0]));
            args.setCancel(true);
            return false;
        }
        
        return true;
        
    }
    
    public static BaseShowParameter getBaseShowParameter(String pkId, String formId, DynamicObject salaryfileSubObj){
        
        BaseShowParameter parameter = new BaseShowParameter();
        // The form opens in a new main tab by default; only hsas_itemgrpcfghis opens as a modal.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if ("hsas_itemgrpcfghis".equals(formId)) {
        	  parameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        parameter.setPkId(pkId);
        parameter.setFormId(formId);

        String boId = salaryfileSubObj.getString("boid");
        // The lock is looked up by the record's boid, against the entity derived from the form id.
        // For example, hsas_itemgrpcfghis becomes hsas_itemgrpcfg.
        String userId = SalaryFileSubTableServiceHelper.getDataMutexLockUserId(boId, SalaryFileSubTableServiceHelper.getCurrEntity(formId));
        // Any non-empty lock holder, including the current user, makes the form open in VIEW. Only
        // a record with no holder opens in EDIT.
        if (!SWCStringUtils.isEmpty(userId)){
            parameter.setStatus(OperationStatus.VIEW);
        }
        else{
            parameter.setStatus(OperationStatus.EDIT);
        }
        
        // 传递入口参数
        parameter.setCustomParam("salaryfileId", salaryfileSubObj.getString("salaryfile.id"));
        parameter.setCustomParam("employeeId", salaryfileSubObj.getString("salaryfile.employee.id"));
        // The currency is not read from the salary file. It is fetched from the file's payroll
        // group record in hsas_payrollgrp.
        Long paySubjectId = salaryfileSubObj.getLong("salaryfile.payrollgroup.id");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject paySubjectObj = serviceHelper.queryOne("id,currency", paySubjectId);
        parameter.setCustomParam("currency", paySubjectObj.getString("currency.id"));
        parameter.setCustomParam("country", salaryfileSubObj.getString("salaryfile.payrollregion.id"));
        parameter.setCustomParam("org", salaryfileSubObj.getString("salaryfile.org.id"));
        parameter.setCustomParam("ismodify", true);
        
        return parameter;
    }
    
    /**
     * 获取数据锁定用户
     * @return 数据锁定用户id
     */
    public static String getDataMutexLockUserId(String boId, String entityId) {
        // The value stays null if getLockInfo throws. That exception still propagates after the
        // close in finally.
        Map<String, String> mutex = null;
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
        DataMutex dataMutex = DataMutex.create();
        try {
            mutex = dataMutex.getLockInfo(boId, groupId, entityId);
        } finally {
            try {
                // A close failure is only logged, so a lock result that was already read is still
                // returned.
                dataMutex.close();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
        // Null or empty lock info means nobody holds the modify lock, and this is reported as
        // null.
        if(null != mutex && !mutex.isEmpty()) {
            return mutex.get("userid");
        }
        return null;
    }
    
    /**
     * Strips 5 characters from ids ending in "_m" and 3 from all others. For example,
     * "hsas_itemgrpcfghis" (18 characters) becomes "hsas_itemgrpcfg". A null id throws
     * NullPointerException, and an id shorter than the stripped length throws
     * StringIndexOutOfBoundsException.
     */
    public static String getCurrEntity(String modifyFormId){
        if(modifyFormId.endsWith("_m")) {
            return modifyFormId.substring(0, modifyFormId.length() - 5);
        }else {
            return modifyFormId.substring(0, modifyFormId.length() - 3);
        }
    }
}
