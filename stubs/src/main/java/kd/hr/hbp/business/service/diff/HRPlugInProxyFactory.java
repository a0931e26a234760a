/*
 * Stand-in for the HR platform's HRPlugInProxyFactory: the proxy of an extension point. No
 * extension is registered here, so the proxy runs the default implementation the caller hands in.
 */
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
