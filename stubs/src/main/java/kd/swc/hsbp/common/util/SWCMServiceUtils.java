/*
 * Stand-in for the payroll base module's SWCMServiceUtils: calls a service of another payroll (or,
 * invokeSITService, social insurance and tax; invokeHRMPService, HR platform) app, dispatched in
 * process to the stand-in services (kd.bos.stub.Remote).
 */
package kd.swc.hsbp.common.util;

import kd.bos.stub.Remote;

public class SWCMServiceUtils {

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        return Remote.invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return Remote.invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        return Remote.invoke(appId, serviceName, methodName, args);
    }
}
