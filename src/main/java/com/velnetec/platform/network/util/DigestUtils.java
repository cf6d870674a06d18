/*
 * Computes the MD5 of a string's UTF-8 bytes and renders the 16-byte result as hex, two digits per
 * byte.
 */
package com.velnetec.platform.network.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class DigestUtils {

    /**
     * MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits.
     */
    public static String digest(String text) {
        try {
            // Fixing UTF-8 gives the same digest on every device, whatever its default charset. A
            // null text throws NullPointerException here.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte is split into its high and low nibble. The & 0xf drops the sign bits a
                // negative byte keeps after the shift: byte -1 shifts to -1, masks to 15, and
                // prints as "ff". forDigit gives lower-case letters.
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a standard JDK algorithm, so this branch is not expected to run. Wrapping it
            // keeps the checked exception out of callers.
            throw new IllegalStateException(e);
        }
    }
}
