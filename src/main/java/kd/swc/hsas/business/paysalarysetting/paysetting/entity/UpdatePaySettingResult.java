/*
 * The outcome of recomputing the pay settings of a set of salary files: how many files were done
 * (finish), saved (success) and not saved (fail), the saved hsas_paysetting ids and their salary
 * file ids, and every error or warning raised. add merges the outcome of another batch.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdatePaySettingResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int successNum;
    private int failNum;
    private int finishNum;
    private final List<Long> successIdList = new ArrayList<>(10);
    private final List<Long> successSalaryFileIdList = new ArrayList<>(10);
    private final List<UpdateErrorResult> errorList = new ArrayList<>(10);

    /** One salary file whose pay setting was saved. */
    public void addSuccess(Long paySettingId, Long salaryFileId) {
        successNum++;
        finishNum++;
        successIdList.add(paySettingId);
        successSalaryFileIdList.add(salaryFileId);
    }

    /** One salary file whose pay setting was not saved. */
    public void addFail() {
        failNum++;
        finishNum++;
    }

    public void add(UpdatePaySettingResult other) {
        successNum += other.successNum;
        failNum += other.failNum;
        finishNum += other.finishNum;
        successIdList.addAll(other.successIdList);
        successSalaryFileIdList.addAll(other.successSalaryFileIdList);
        errorList.addAll(other.errorList);
    }

    public int getSuccessNum() {
        return successNum;
    }

    public int getFailNum() {
        return failNum;
    }

    public int getFinishNum() {
        return finishNum;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public List<Long> getSuccessSalaryFileIdList() {
        return successSalaryFileIdList;
    }

    public List<UpdateErrorResult> getErrorList() {
        return errorList;
    }
}
