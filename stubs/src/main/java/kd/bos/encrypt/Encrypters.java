/*
 * Stand-in for the platform's Encrypters: decodes a value that a sender encrypted for transport.
 * The stand-in's encryption is Base64 of the UTF-8 text; a value that is not valid Base64 cannot be
 * decoded and throws IllegalArgumentException.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {

    private Encrypters() {
    }

    public static String decode(String value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
