/*
 * Deletes salary files together with their pay setting records. deleteSalaryFile first removes
 * hsas_salaryfile rows directly by filter. It then loads the hsas_paysetting rows that point to
 * those files and runs the platform "delete" operation on them, with the option variables
 * ishasright and skipCheckDataPermission set to "true". The operation result is only logged, so a
 * failed pay setting delete neither throws nor reaches the caller.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

/**
 * 薪资档案删除数据库辅助类
 */
public class FileDelDBHelper {

    /**
     * log
     */
    public static final Log log = LogFactory.getLog(FileDelDBHelper.class);

    /**
     * Constructor
     */
    private FileDelDBHelper() {
    }

    /**
     * 删除薪资档案
     */
    public static void deleteSalaryFile(ArrayList<Long> salaryFileIdList) {
        // 删除薪资档案基础信息
        deleteSalaryfile(salaryFileIdList);
        // 删除薪资发放设置
        deletePaysetting(salaryFileIdList);
    }

    /**
     * 删除薪资发放设置
     * @param salaryFileIdList
     */
    private static void deletePaysetting(ArrayList<Long> salaryFileIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_paysetting");
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIdList);
        // All selectable properties are loaded so that the delete operation receives complete
        // objects, not just ids.
        DynamicObject[] currDys = serviceHelper.query(SWCEntityServiceHelper.getSelectProperties("hsas_paysetting"), new QFilter[] { filter });
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        // localInvokeOperation runs the "delete" operation in this process on the loaded objects.
        OperationResult result = opImpl.localInvokeOperation("delete", currDys, operateOption);
        log.info("dev_trace------------deletePaysetting,isSuccess={},getMessage={}",result.isSuccess(),result.getMessage());
    }

    /**
     * 删除薪资档案
      * @param idList
     */
    private static void deleteSalaryfile(ArrayList<Long> idList) {
        // This matches on boid, not id, so every row whose boid is in the list is removed, without
        // loading objects or running operations.
        QFilter qIdFilter = new QFilter("boid", "in", idList);
        SWCDataServiceHelper salaryFileServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        salaryFileServiceHelper.deleteByFilter(new QFilter[] { qIdFilter });
    }

}
