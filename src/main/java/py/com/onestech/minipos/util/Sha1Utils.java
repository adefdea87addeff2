/*
 * Hashes text with SHA-1 and hex-encodes the digest.
 */
package py.com.onestech.minipos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Utils {

    /**
     * SHA-1 of the UTF-8 text as 40 lowercase hex digits.
     */
    public static String hexDigest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xFF makes a negative byte print as two digits, so byte -1 gives
                // "ff".
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
