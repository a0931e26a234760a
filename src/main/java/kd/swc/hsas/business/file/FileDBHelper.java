/*
 * Reads and voids salary file records through SWCDataServiceHelper on the entities hsas_salaryfile
 * and hsas_paysetting. getSalaryFileStatus reads the status of one file. abandonSalaryFile voids a
 * batch in two steps. First it sets the salary files to status "E" and stamps the current user and
 * time. Then it sets the current pay setting records of those files to "E". Each step queries,
 * changes the objects in memory and writes them back with update.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案数据库辅助类
 */
public class FileDBHelper {

    private static final String SALARY_FILE = "salaryfile";

    /**
     * Constructor
     */
    private FileDBHelper() {
    }

    /**
     * 根据薪资档案id获取档案当前状态
     * @param id
     * @return
     */
    public static String getSalaryFileStatus(long id) {
        QFilter qIdFilter = new QFilter("id", "=", id);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
       // Only the status field is selected, and at most one record is expected for an id.
       DynamicObject salaryFile =  serviceHelper.queryOne("status", new QFilter[]{qIdFilter});
       if(null != salaryFile){
           return salaryFile.getString("status");
       }
       // No matching record gives an empty string, so callers cannot tell a missing file from a
       // blank status.
       return "";
    }

    /**
     * 作废薪资档案
     */
    public static void abandonSalaryFile(ArrayList<Long> salaryFileIdList) {
        // 作废薪资档案基础信息
        abandonSalaryfile(salaryFileIdList);
        // 作废薪资发放设置
        abandonPaysetting(salaryFileIdList);
    }

    /**
     * 作废薪资发放设置
     *
     * @param salaryFileIdList
     */
    private static void abandonPaysetting(ArrayList<Long> salaryFileIdList) {
        QFilter qPaySettingFilter = new QFilter("salaryfile", "in", salaryFileIdList);
        // addHisCurrFilter returns nothing here, so it works by changing qPaySettingFilter itself
        // and must run before the query.
        BaseDataHisHelper.addHisCurrFilter(qPaySettingFilter);
        SWCDataServiceHelper paySettingServiceHelper =
                new SWCDataServiceHelper("hsas_paysetting");
        DynamicObject[] paySettingDyobjs = paySettingServiceHelper.query("status",
                new QFilter[] {qPaySettingFilter});
        for (DynamicObject paySettingDyobj : paySettingDyobjs) {
            paySettingDyobj.set("status", "E");
        }
        // Nothing is saved until update; if no pay setting matched, an empty array is passed.
        paySettingServiceHelper.update(paySettingDyobjs);
    }

    /**
     * 作废薪资档案
     *
     * @param idList
     */
    private static void abandonSalaryfile(ArrayList<Long> idList) {
        QFilter qIdFilter = new QFilter("id", "in", idList);
        SWCDataServiceHelper salaryFileServiceHelper =
                new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFileDyobjs = salaryFileServiceHelper
                .query("status, modifier, modifytime", new QFilter[] {qIdFilter});
        // The time and user are read once, so every file in one batch gets the same modifier and
        // modifytime.
        Date currTime = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject salaryFileDyobj : salaryFileDyobjs) {
            salaryFileDyobj.set("status", "E");
            salaryFileDyobj.set("modifier", userId);
            salaryFileDyobj.set("modifytime", currTime);
        }
        salaryFileServiceHelper.update(salaryFileDyobjs);
    }
}
