/*
 * Prepares agency-pay bills for XK (星空) and sends them to finance only when the code runs in the
 * XK environment. getSplitProperty always groups by organization and by the pay subject's cash
 * integration system. Outside XK it also groups by paying org, currency and the must-be-bank-card
 * flag. Outside XK, pushFinance submits nothing and returns one error for each bill.
 */
package kd.swc.hsas.business.agencypay.dealdata;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRXKUtils;
import kd.swc.hsas.business.agencypay.AgencyPayGenerator;

/**
 * 星空代发
 * 解决是否必须为银行卡、代发银行、代发币种维度
 *
 */
public class StarrySkyAgencyPay implements AgencyPayGenerator {

    @Override
    public List<String> getSplitProperty(List<String> fieldSplit) {
        fieldSplit.add("org.id");
        fieldSplit.add("paysubjecthis.cashintergrationsys.id");
        // Outside XK each split group is also uniform in paying org, pay currency and the
        // ismustbankcard flag. Inside XK only the two keys above apply.
        if(!HRXKUtils.isXKEnvironment()) {
            fieldSplit.add("agentpayorg.id");
            fieldSplit.add("paycurrency.id");
            fieldSplit.add("ismustbankcard");
        }
        return fieldSplit;
    }

    @Override
    public OperationResult pushFinance(OperateOption operateOption, DynamicObject[] agencyPayBillArray, DynamicObject financerMethod) {
        //星空环境支持,非星空环境暂不支持
        if (HRXKUtils.isXKEnvironment()) {
            // Same submission as the financial payroll generator: the "submitfi" operation is
            // invoked locally, with the permission-check variables set on the copied option.
            OperateOption localOption = operateOption.copy();
            localOption.setVariableValue("ishasright", "true");
            localOption.setVariableValue("skipCheckDataPermission", "true");
            localOption.setVariableValue("skipCheckSpecialDataPermission", "true");
            OperationServiceImpl opImpl = new OperationServiceImpl();
            return opImpl.localInvokeOperation("submitfi", agencyPayBillArray, localOption);
        }
        // No operation runs here, so the result holds only the errors added below. An empty bill
        // array gives an empty result.
        OperationResult operationResult = new OperationResult();
        String errorMessage=ResManager.loadKDString("非星空环境暂不支持代发。", "StarrySkyAgencyPay_0", "swc-hsas-business", new Object[0]);

        for (DynamicObject agencyPayBill:agencyPayBillArray){
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setPkValue(agencyPayBill.getPkValue());
            errorInfo.setErrorLevel(ErrorLevel.Error.toString());
            // Each error is Error-level and keyed by the bill's primary key. The message is
            // prefixed with the bill number, for example "DF001 : " followed by the localized
            // text.
            errorInfo.setMessage(agencyPayBill.getString("billno")+" : "+errorMessage);
            operationResult.addErrorInfo(errorInfo);
        }
        return operationResult;
    }

}
