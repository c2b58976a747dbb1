package com.lorleria.phone.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5 with the key's SHA-256 as key. The text is Base64 of a 16-byte IV followed by
 * the cipher text.
 */
public class CipherUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Returns null when the text is not Base64, too short, or does not decrypt with this key.
     */
    public static String decrypt(String key, String text) {
        if (key == null || text == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(text, Base64.DEFAULT);
            // There must be the IV plus at least one block, and the rest must be whole 16-byte AES
            // blocks; anything else cannot be CBC output.
            if (data.length <= 16 || (data.length - 16) % 16 != 0) {
                return null;
            }
            // SHA-256 turns a key of any length into 32 bytes, the AES-256 key size.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
            // A wrong key normally fails the padding check and returns null, but it can
            // occasionally pass and give garbled text.
            return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
        } catch (Exception e) {
            return null;
        }
    }
}
