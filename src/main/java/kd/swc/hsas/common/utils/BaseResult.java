/*
 * The result of one service step: a success flag, the data, a message and an optional status code.
 * toMap and packageResult give the map a micro-service answers with (success, status, message,
 * data).
 */
package kd.swc.hsas.common.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BaseResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private T data;
    private final String message;
    private Integer status;

    public BaseResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, data, null);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, null, message);
    }

    public BaseResult<T> ofStatus(Integer status) {
        this.status = status;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * The result as a service answer; skipNull leaves out the keys whose value is null (the flag's
     * meaning is not revealed by any caller, which all pass false and get all four keys).
     */
    public Map<String, Object> toMap(boolean skipNull) {
        Map<String, Object> map = packageResult(success, status, message, data);
        if (skipNull) {
            map.values().removeIf(value -> value == null);
        }
        return map;
    }

    public static Map<String, Object> packageResult(boolean success, Integer status, String message, Object data) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("success", success);
        map.put("status", status);
        map.put("message", message);
        map.put("data", data);
        return map;
    }
}
