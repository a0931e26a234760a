/*
 * Stand-in for the HR base module's HRMServiceHelper: calls a service of another HR app,
 * dispatched in process to the stand-in services (kd.bos.stub.Remote).
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.stub.Remote;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return Remote.invoke(appId, serviceName, methodName, args);
    }
}
