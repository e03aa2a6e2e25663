package app.callid;

import java.util.Base64;

/**
 * Writes the encrypted number as text.
 */
public class PhoneEncoder {

    /**
     * @return the bytes as Base64 text without line breaks
     */
    public static String encode(byte[] bytes) {
        // The basic encoder never inserts line breaks, unlike the MIME encoder.
        return Base64.getEncoder().encodeToString(bytes);
    }
}
