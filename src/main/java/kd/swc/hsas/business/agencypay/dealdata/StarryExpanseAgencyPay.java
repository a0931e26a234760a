/*
 * Prepares payroll agency-pay bills for finance. getSplitProperty adds grouping keys so bills are
 * split by organization and by the pay subject's cash integration system. pushFinance runs the
 * local "submitfi" operation on the bills, using the caller's options with the permission-check
 * variables set to "true".
 */
package kd.swc.hsas.business.agencypay.dealdata;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.agencypay.AgencyPayGenerator;

/**
 * 财务工资代发
 * 
 */
public class StarryExpanseAgencyPay implements AgencyPayGenerator {

    @Override
    public List<String> getSplitProperty(List<String> fieldSplit) {
        // Appends to the caller's list and returns that same list object, so the caller and the
        // return value share one list of keys.
        fieldSplit.add("org.id");
        fieldSplit.add("paysubjecthis.cashintergrationsys.id");
        return fieldSplit;
    }

    @Override
    public OperationResult pushFinance(OperateOption operateOption, DynamicObject[] agencyPayBillArray, DynamicObject financerMethod) {
        OperateOption localOption = operateOption.copy();
        // These three variables are set on localOption, the object returned by copy(), and not on
        // the operateOption the caller passed in.
        localOption.setVariableValue("ishasright", "true");
        localOption.setVariableValue("skipCheckDataPermission", "true");
        localOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        return opImpl.localInvokeOperation("submitfi", agencyPayBillArray, localOption);
    }

}
