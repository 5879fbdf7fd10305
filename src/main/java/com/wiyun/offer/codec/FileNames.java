/*
 * Turns any text into a fixed 32-character hex name by hashing it, so URLs can become file names.
 */
package com.wiyun.offer.codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileNames {

    /** The MD5 digest of the text in lower-case hex, safe as a file name. */
    public static String hash(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and prints a byte unsigned: 10 gives "0a" and -1 gives
                // "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
