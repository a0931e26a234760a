/*
 * Part of the platform stand-in: the standard operations of the platform, run on the store.
 * Operation plugins are not in this repo, so each key does its plain effect: save stores the
 * objects; submit, audit and unaudit move the status (billstatus on bills) A -> B -> C -> A,
 * refusing objects not in the status they start from, and store them; delete removes them;
 * enable and disable set enable "1" / "0". An object that fails gets an error; the others go on.
 * An option variable "status" is the status a saved object gets. On a versioned entity (History):
 * save of a new object makes the record (current row and first version); saveafteraudit adds a
 * version from the object's bsed (the object may be the current row or one of its versions);
 * delete and donothing_delete remove the record with its versions; the result names the record.
 * donothing_delete (whose work is done by an op plugin) removes the objects as delete does;
 * delcalperson (deleting calculation persons, CalPersonOperationEnum.OP_DELCALPERSON) does too.
 * donothing_grpupdate (business data moved to another payroll group by its op plugin) sets
 * payrollgroup to the option variable payRollGroupId and stores the objects.
 * discard sets a bill's billstatus to "F" (discarded: the code is chosen; callers only exclude "F")
 * and stores it. confirmchange on a versioned record makes the object (a new version of the record,
 * its boid naming it) the version in effect from its bsed, today when it has none.
 * op_updatepaydetail (a bank account change bill applied to its pay details by its op plugin)
 * stores the bill and hands it to the module's BankAccountModifyServiceHelper.bankAccountModify, as
 * that plugin does. submitfi (an agency-pay bill handed to finance) hands the bill to the finance
 * host (kd.bos.stub.cas.AgentPayBills), whose refusal is the object's error.
 */
package kd.bos.stub;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.cas.AgentPayBills;
import kd.swc.hsas.business.service.BankAccountModifyServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objects) {
            String name = entity == null ? obj.getDataEntityType().getName() : entity;
            boolean versioned = History.isVersioned(name);
            String status = option == null ? null : option.getVariableValue("status");
            if (status != null && ("save".equals(opKey) || "saveafteraudit".equals(opKey))) {
                obj.set("status", status);
            }
            if ("donothing_grpupdate".equals(opKey)) {
                obj.set("payrollgroup_id", Long.valueOf(option.getVariableValue("payRollGroupId")));
            }
            String error = versioned ? applyVersioned(opKey, name, obj) : apply(opKey, name, obj);
            if (error == null) {
                result.getSuccessPkIds().add(versioned ? History.recordId(obj) : obj.getPkValue());
            } else {
                result.addErrorInfo(new OperateErrorInfo(error, obj.getPkValue()));
            }
        }
        return result;
    }

    private static String applyVersioned(String opKey, String entity, DynamicObject obj) {
        switch (opKey) {
            case "save":
                if (Values.isEmptyId(obj.getPkValue()) || !Store.get().exists(entity, obj.getPkValue())) {
                    History.create(obj);
                    return null;
                }
                return apply(opKey, entity, obj);
            case "saveafteraudit":
                return History.addVersion(obj);
            case "confirmchange":
                if (obj.getDate("bsed") == null) {
                    obj.set("bsed", SWCDateTimeUtils.getTodayDateWithoutTime());
                }
                return History.addVersion(obj);
            case "delete":
            case "donothing_delete":
                History.delete(entity, History.recordId(obj));
                return null;
            default:
                return apply(opKey, entity, obj);
        }
    }

    private static String apply(String opKey, String entity, DynamicObject obj) {
        switch (opKey) {
            case "save":
            case "saveafteraudit":
            case "donothing_grpupdate":
                break;
            case "submit":
                return move(obj, "A", "B", "submit");
            case "audit":
                return move(obj, "B", "C", "audit");
            case "unaudit":
                return move(obj, "C", "A", "unaudit");
            case "discard":
                obj.set("billstatus", "F");
                break;
            case "op_updatepaydetail":
                Store.get().save(new DynamicObject[] {obj});
                BankAccountModifyServiceHelper.bankAccountModify(new DynamicObject[] {obj});
                return null;
            case "submitfi":
                return AgentPayBills.receive(entity, obj);
            case "enable":
                obj.set("enable", "1");
                break;
            case "disable":
                obj.set("enable", "0");
                break;
            case "delete":
            case "donothing_delete":
            case "delcalperson":
                Store.get().delete(entity, Collections.singletonList(obj.getPkValue()));
                return null;
            default:
                throw new UnsupportedOperationException("operation not in the stand-in: " + opKey);
        }
        Store.get().save(new DynamicObject[] {obj});
        return null;
    }

    private static String move(DynamicObject obj, String from, String to, String opKey) {
        String field = obj.getRawValues().containsKey("billstatus") ? "billstatus" : "status";
        String status = obj.getString(field);
        boolean startsEmpty = "A".equals(from) && (status == null || status.trim().isEmpty());
        if (!from.equals(status) && !startsEmpty) {
            return opKey + ": status " + status + " is not " + from;
        }
        obj.set(field, to);
        Store.get().save(new DynamicObject[] {obj});
        return null;
    }
}
