/*
 * Stand-in for the platform's ConfigurationUtil: reads a configuration setting; the stand-in's
 * configuration is the JVM's system properties, so an unset key answers the given default.
 */
package kd.bos.util;

public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
