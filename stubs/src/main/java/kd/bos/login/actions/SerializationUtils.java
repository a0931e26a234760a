/*
 * Stand-in for the platform's login SerializationUtils: Java serialization carried as Base64 text,
 * the same encoding as the dataentity SerializationUtils, so either side can read the other's.
 */
package kd.bos.login.actions;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String serializeToBase64(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(obj);
    }
}
