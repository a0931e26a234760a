/*
 * Part of the platform stand-in: the remote micro-services of other apps. A call (app, service,
 * method, args) goes to the stand-in service class registered for "<app>.<service>" in
 * remote/services.properties and to its public method of that name and argument count. An unknown
 * call throws.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Remote {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static Properties registry;

    private Remote() {
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try (InputStream in = Remote.class.getClassLoader().getResourceAsStream("remote/services.properties")) {
                registry.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return registry;
    }

    /** The stand-in instance of a service, e.g. to read what it recorded. */
    public static Object service(String appId, String serviceName) {
        String key = appId + "." + serviceName;
        return SERVICES.computeIfAbsent(key, k -> {
            String className = registry().getProperty(k);
            if (className == null) {
                throw new UnsupportedOperationException("no stand-in for service " + k);
            }
            try {
                return Class.forName(className).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object service = service(appId, serviceName);
        int count = args == null ? 0 : args.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new UnsupportedOperationException("no method " + methodName + "/" + count + " in stand-in " + appId + "." + serviceName);
    }
}
