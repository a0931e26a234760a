/*
 * Stand-in for the platform's TypesContainer: creates objects from class names held in data (handler
 * and plugin class names) through their public no-argument constructors.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    /**
     * A new instance of the named class, or null when the name is empty or no such class exists.
     * A class that exists but cannot be instantiated throws KDBizException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        Class<?> type = findClass(className);
        if (type == null) {
            return null;
        }
        return (T) instantiate(type);
    }

    /**
     * One shared instance per class name, created on first use. An unknown class or one that
     * cannot be instantiated throws KDBizException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className == null ? "" : className.trim(), name -> {
            Class<?> type = findClass(name);
            if (type == null) {
                throw new KDBizException("class not found: " + name);
            }
            return instantiate(type);
        });
    }

    private static Class<?> findClass(String className) {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        String name = className.trim();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(name, true, loader != null ? loader : TypesContainer.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException | LinkageError e2) {
                return null;
            }
        }
    }

    private static Object instantiate(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new KDBizException("cannot create an instance of " + type.getName() + ": " + e);
        }
    }
}
