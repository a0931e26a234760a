/*
 * Stand-in for the platform's OperationServiceHelper: runs an operation on objects of an entity
 * (kd.bos.stub.Operations).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        return Operations.execute(opKey, entity, objects, option);
    }
}
