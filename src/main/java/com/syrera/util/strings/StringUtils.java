/*
 * Small encoding helpers: Base64, plus MD5 digests rendered as lower-case hex through toHex.
 */
package com.syrera.util.strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class StringUtils {

    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    // Lower-case hex of the MD5 of the text's UTF-8 bytes.
    public static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            // MD5 is an algorithm every JDK must provide, so this wrap only satisfies the checked
            // exception.
            throw new IllegalStateException(ex);
        }
    }

    public static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // %02x prints a byte's unsigned value as two digits, so 0x89 gives 89 and 5 gives 05.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
