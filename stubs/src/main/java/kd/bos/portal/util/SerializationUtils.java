/*
 * Stand-in for the platform's portal SerializationUtils: Java serialization carried as Base64 text,
 * the same encoding as the dataentity SerializationUtils, so either side can read the other's.
 */
package kd.bos.portal.util;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String serializeToBase64(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(obj);
    }

    public static Object deSerializeFromBase64(String base64) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(base64);
    }
}
