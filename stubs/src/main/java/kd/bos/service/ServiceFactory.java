/*
 * Stand-in for the platform's ServiceFactory: hands out the implementation of a service interface
 * registered under META-INF/services/<interface> (the stand-in's own, or the project's SDK
 * services in src/main/resources), one instance per interface.
 */
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, t -> {
            Iterator<?> it = ServiceLoader.load(t).iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException("no service registered for " + t.getName());
            }
            return it.next();
        }));
    }
}
