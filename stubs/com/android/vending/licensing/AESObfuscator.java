/*
 * Stand-in for the Google Play licensing library's AES obfuscator: a reversible AES encryption
 * whose key is derived from the salt, the package name and the device id.
 */
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final String marker;

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            // The key here is 128 bits from PBKDF2WithHmacSHA1 and the IV is the salt's first 16
            // bytes, whereas the library derives a 256-bit key and uses one fixed IV.
            PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 128);
            key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        iv = new IvParameterSpec(Arrays.copyOf(salt, 16));
        marker = packageName + "|";
    }

    public String obfuscate(String original) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] data = cipher.doFinal((marker + original).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fails for data that this obfuscator (same salt, package and device) did not make. */
    public String unobfuscate(String obfuscated) throws ValidationException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            String text = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
            if (!text.startsWith(marker)) {
                throw new ValidationException("not obfuscated here");
            }
            return text.substring(marker.length());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
    }
}
