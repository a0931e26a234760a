/*
 * The progress of an asynchronous pay-setting update, kept in the "hsas" app cache under
 * paySettingUpdateProgress_<recordId>: total files, status (0 started, 1 running, 2 done), the
 * counts of finished, saved and failed files, the saved pay setting ids and the errors.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;
import java.util.List;

public class PaySettingUpdateProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int total;
    private int status;
    private int fail;
    private int finish;
    private int success;
    private List<Long> successIdList;
    private List<UpdateErrorResult> errorResultList;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }

    public List<UpdateErrorResult> getErrorResultList() {
        return errorResultList;
    }

    public void setErrorResultList(List<UpdateErrorResult> errorResultList) {
        this.errorResultList = errorResultList;
    }
}
