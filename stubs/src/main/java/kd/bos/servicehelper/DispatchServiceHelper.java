/*
 * Stand-in for the platform's DispatchServiceHelper: calls a service of another app, dispatched in
 * process to the stand-in services (kd.bos.stub.Remote).
 */
package kd.bos.servicehelper;

import kd.bos.stub.Remote;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Remote.invoke(appId, serviceName, methodName, args);
    }
}
