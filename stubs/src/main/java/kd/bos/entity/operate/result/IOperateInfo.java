/*
 * Stand-in for the platform's IOperateInfo: one message of an operation about one object.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
