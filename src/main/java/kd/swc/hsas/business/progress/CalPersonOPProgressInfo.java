/*
 * The progress of an operation over the calculation persons of a task, kept in the app cache
 * while it runs: counts and the messages of the persons that failed.
 */
package kd.swc.hsas.business.progress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalPersonOPProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int total;
    private int fail;
    private int finish;
    private int remain;
    private int success;
    private List<String> failList = new ArrayList<>(10);

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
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

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    /** The list held, not a copy: callers append to it. */
    public List<String> getFailList() {
        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }
}
