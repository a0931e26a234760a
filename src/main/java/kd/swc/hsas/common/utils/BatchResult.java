/*
 * The result of a step over many items: the items that succeeded, the items that failed and the
 * batch's own message and status code. Made with success false, the given items are the failed
 * ones; with true, they are the succeeded ones.
 */
package kd.swc.hsas.common.utils;

import java.util.ArrayList;
import java.util.List;

public class BatchResult<T> {

    private final List<T> successResult;
    private final List<T> failResult;
    private String message;
    private Integer status;

    public BatchResult(boolean success, List<T> items) {
        if (success) {
            this.successResult = new ArrayList<>(items);
            this.failResult = new ArrayList<>(10);
        } else {
            this.successResult = new ArrayList<>(10);
            this.failResult = new ArrayList<>(items);
        }
    }

    public void addSuccessItem(T item) {
        successResult.add(item);
    }

    /**
     * The item's own message is not kept here: callers store it on the item (failmsg) before.
     */
    public void addFailItem(T item, String message) {
        failResult.add(item);
    }

    public BatchResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    public BatchResult<T> ofStatus(Integer status) {
        this.status = status;
        return this;
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<T> getFailResult() {
        return failResult;
    }

    public String getMessage() {
        return message;
    }

    public Integer getStatus() {
        return status;
    }
}
