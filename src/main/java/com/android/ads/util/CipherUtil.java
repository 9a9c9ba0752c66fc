/*
 * Turns text into Base64 AES ciphertext and back with one fixed key, and hashes text to MD5 hex.
 * decrypt(encrypt(s)) gives s back. Any cipher failure surfaces as an unchecked
 * IllegalArgumentException.
 */
package com.android.ads.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK server protocol's text: AES under the SDK's key, as Base64 text.
 */
public class CipherUtil {
    private static final byte[] KEY = "wsAdSdkServerKey".getBytes(StandardCharsets.UTF_8);

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff prints a byte such as -1 as ff, not as a sign-extended value.
                // %02x pads 10 to 0a, so the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String text) {
        byte[] bytes = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line, so it can go whole into a form field.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException for text that encrypt did not make.
     */
    public static String decrypt(String text) {
        // Invalid Base64 makes decode throw IllegalArgumentException as well; a wrong length or
        // padding fails later in doFinal.
        byte[] bytes = crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] input) {
        try {
            // A new Cipher is made per call, so calls from different threads share no cipher
            // state.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
