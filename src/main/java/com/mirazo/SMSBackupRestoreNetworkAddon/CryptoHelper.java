/*
 * Turns a string into Base64 text with AES under one fixed key and back again. encryptData and
 * decryptData use the same key, so only output of encryptData decrypts; any cipher or Base64
 * failure is thrown to the caller.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the mail password kept in the settings, so it is not stored as plain text.
 */
public class CryptoHelper {
    private static final String ALGORITHM = "AES";
    /**
     * The key is the 16 UTF-8 bytes of this string, which gives a 128-bit AES key.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "NetworkAddonMail".getBytes(StandardCharsets.UTF_8), ALGORITHM);

    public static String encryptData(String data) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        // NO_WRAP leaves out line breaks, so the result is a single line that fits in one string
        // setting.
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decryptData(String data) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        // These steps undo encryptData in reverse order: Base64 without line breaks, then AES,
        // then UTF-8.
        return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
