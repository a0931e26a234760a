/*
 * Stand-in for the platform's MutexHelper: the mutex group of an entity's operation. The stand-in
 * has no mutex configuration: an operation's group is named by the operation key.
 */
package kd.bos.form.operate;

public class MutexHelper {

    public static String getMutexGroupId(String entityId, String operationKey) {
        return operationKey;
    }
}
