/*
 * The progress of one bank-offer export run, kept in its app cache: status (0 started, 1 running,
 * 2 ended), how many pay details in all, succeeded, failed, finished and remaining.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class BankOfferProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;

    private int total;

    private int success;

    private int fail;

    private int finish;

    private int remain;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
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

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }
}
