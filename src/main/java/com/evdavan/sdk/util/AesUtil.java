/*
 * Encrypts a string for callers that pass a 16-character key. Checked crypto exceptions are
 * rethrown as an unchecked IllegalStateException, so callers need no try block.
 */
package com.evdavan.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtil {

    /**
     * AES/CBC/PKCS5Padding of plain's UTF-8 bytes; key16's UTF-8 bytes are both key and IV.
     */
    public static byte[] encrypt(String plain, String key16) {
        try {
            // The key must encode to exactly 16 UTF-8 bytes, since it is also the IV; any other
            // length makes init throw.
            byte[] key = key16.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
