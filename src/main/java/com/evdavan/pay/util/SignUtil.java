/*
 * Hashes the seed with MD5 and writes each of the 16 digest bytes as two hex digits, giving 32
 * characters.
 */
package com.evdavan.pay.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The request sign: lower-case hex MD5 of the seed's UTF-8 bytes (sdk HashUtils.hash is the same).
 */
public final class SignUtil {

    public static String sign(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff reads the byte as unsigned: -1 becomes 255 and prints ff, and 10 prints
                // 0a, with %02x keeping the leading zero.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
