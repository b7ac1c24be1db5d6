/*
 * Turns strings into Base64 AES ciphertext and back, with getCipher deriving a fresh key from the
 * key string on every call. encrypt and decrypt share no state, so text round-trips only when both
 * sides pass the same key string, and any failure is reported as null rather than thrown.
 */
package com.valdavel.doctorQH.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加解密：AES/ECB/PKCS5Padding，密钥为key字符串UTF-8的MD5（16字节），密文为Base64（NO_WRAP）
 */
public class Encryptor {

    /**
     * 加密，text为null或出错时返回null
     */
    public static String encrypt(String text, String key) {
        if (text == null) return null;
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密，text为null、密钥不符或出错时返回null
     */
    public static String decrypt(String text, String key) {
        if (text == null) return null;
        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            // A wrong key normally surfaces here as a padding failure inside doFinal, so it is
            // reported as null like any other error.
            return null;
        }
    }

    /**
     * MD5 output is always 16 bytes, so any key string gives an AES-128 key; a null key is hashed
     * as an empty string.
     */
    private static Cipher getCipher(int mode, String key) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest((key == null ? "" : key).getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }
}
