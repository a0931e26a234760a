/*
 * Applies one field value to batches of records grouped by entity, and also reads an employee id
 * from a form's show parameters and builds id-only records. personListOperation hands each
 * entity's id list to updateAfterModifyDyobjs. That method loads the records, sets the field and
 * adds entity-specific adjustments. It writes everything with one update call, then runs follow-up
 * steps for the hsas_itemgrpcfg and hsas_paysetting entities.
 */
package kd.swc.hsas.business.person;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.history.BaseDataHistoryHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PersonHelper {

    public static Long getPersonId(IFormView view) {
        // Returns null when the form was opened without an "employeeId" custom parameter, so
        // callers must handle a missing id.
        Object employeeIdPara = view.getFormShowParameter().getCustomParam("employeeId");
        if (employeeIdPara == null) {
            return null;
        }
        if (employeeIdPara instanceof Long) {
            return (Long) employeeIdPara;
        } else {
            // Any value that is not a Long goes through its string form, so an Integer 42 yields
            // 42L, while a non-numeric string throws NumberFormatException.
            return Long.parseLong(String.valueOf(employeeIdPara));
        }

    }

    public static DynamicObject genDyobjById(String entityId, Long id) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        DynamicObject personDynamicObject = serviceHelper.generateEmptyDynamicObject();
        // Only the primary key is set; every other property keeps the empty object's defaults, so
        // the result identifies a record without carrying its data.
        personDynamicObject.set("id", id);
        return personDynamicObject;
    }

    /**
     * 批量人员信息修改执行方法
     * 
     * @param assembleIds
     *            实体id对应传入的人员id
     * @param fieldKey
     *            执行的字段标识
     * @param value
     *            执行的字段值，转换为String传入
     */
    public static void personListOperation(Map<String, List<Long>> assembleIds, String fieldKey, String value) {
        for (Map.Entry<String, List<Long>> entrySet : assembleIds.entrySet()) {
            List<Long> ids = entrySet.getValue();
            // Each entity is loaded, updated and post-processed on its own, once per map entry.
            updateAfterModifyDyobjs(entrySet.getKey(), ids, fieldKey, value);
        }
    }

    private static void updateAfterModifyDyobjs(String entityId, List<Long> ids, String fieldKey, String value) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        QFilter qFilter = new QFilter("id", "in", ids);
        // Ids with no matching record are simply absent from the loaded array, so they are skipped
        // without error.
        DynamicObject[] dyobjs = serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
        Date bsled = null;
        // 数据修改后，执行更新操作
        for (DynamicObject dyobj : dyobjs) {
            dyobj.set(fieldKey, value);
            // 薪酬方案实体,要更新状态,完善后才能审核
            if ("hsas_paysetting".equals(entityId)) {
                dyobj.set("status", "B");
            }

            // 需要处理业务生效日期字段为空的数据
            if ("hsas_salaryfile".equals(entityId) || "hsas_itemgrpcfg".equals(entityId)) {
                bsled = dyobj.getDate("bsled");
                if (bsled == null) {
                    // Only a missing bsled is filled with the default; a date that is already
                    // present is left as loaded.
                    dyobj.set("bsled", BaseDataHistoryHelper.getDefBsled());
                }
            }
        }
        // All modified records go out in a single update call, before the versioning or audit step
        // sees them.
        serviceHelper.update(dyobjs);

        // 薪酬福利项目步骤更新完成后，调用时间版本new框架更新逻辑，添加有效时间
        if ("hsas_itemgrpcfg".equals(entityId)) {
            // Runs after the update, so the time-version save works on records that already carry
            // the new field value and a non-null bsled.
            BaseDataHisHelper.saveTimeVersion(dyobjs, true);
        }

        // 薪酬方案，自动审核
        if ("hsas_paysetting".equals(entityId)) {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();

            // Both variables are set to "true" and travel with the audit operation, flagging the
            // operation-right and data-permission checks as skipped for this call.
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");

            OperationResult operationResult = opImpl.localInvokeOperation("audit", dyobjs, operateOption);
            boolean is = operationResult.isSuccess();
            // 审核失败，也抛个错误提示
            if (!is) {
                // The operation result's message becomes the exception text, so the caller sees
                // why the audit failed.
                throw new KDBizException(operationResult.getMessage());
            }
        }
    }
}
