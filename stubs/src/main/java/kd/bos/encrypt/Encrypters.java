/*
 * Stand-in for the host platform's decryption of stored secrets: a value written base64:<text> is
 * decoded, anything else comes back as it is.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String PREFIX = "base64:";

    public static String decode(String value) {
        if (value != null && value.startsWith(PREFIX)) {
            return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
        }
        return value;
    }
}
