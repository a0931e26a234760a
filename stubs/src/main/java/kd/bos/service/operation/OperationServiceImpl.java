/*
 * Stand-in for the platform's OperationServiceImpl: runs an operation in this process
 * (kd.bos.stub.Operations).
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] objects, OperateOption option) {
        return Operations.execute(opKey, null, objects, option);
    }
}
