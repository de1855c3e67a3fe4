/*
 * Encryption and decryption share cipher(), which turns the password and the first 16 bytes of a
 * 28-byte block into a 256-bit key with PBKDF2-HMAC-SHA256. It then sets up AES-GCM with a 128-bit
 * tag and uses the remaining 12 bytes as the IV. The stored layout is 16 salt bytes, then 12 IV
 * bytes, then cipher text with its tag. Each instance keeps one key factory and one SecureRandom
 * for all its calls.
 */
package com.lanravo.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

//password-based encryption: AES-GCM with a key made by PBKDF2 from the password and a random salt.
//The text it gives is Base64 of salt, iv and cipher text, so the same password decrypts it later.
public class CryptoUtil {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 10000;
    private final SecretKeyFactory keyFactory;
    private final SecureRandom random = new SecureRandom();

    public CryptoUtil() throws GeneralSecurityException {
        keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    }

    public String encryptPassword(String text, String password) throws GeneralSecurityException {
        // One random draw fills both the salt and the IV, and each call draws again. Encrypting
        // the same text twice with the same password therefore gives different output.
        byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
        random.nextBytes(saltAndIv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, saltAndIv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Worked example: "hello" is 5 bytes, and GCM adds a 16-byte tag, so encrypted is 21
        // bytes. result is 28 + 21 = 49 bytes, which Base64 turns into 68 characters.
        byte[] result = Arrays.copyOf(saltAndIv, saltAndIv.length + encrypted.length);
        System.arraycopy(encrypted, 0, result, saltAndIv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    //throws on an empty, foreign or damaged text
    public String decryptPassword(String text, String password) throws GeneralSecurityException {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        // Exactly 28 bytes would leave no cipher text at all. A wrong password or altered bytes
        // get past this check but fail the tag check in doFinal.
        if (data.length <= SALT_LENGTH + IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted text is too short");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, SALT_LENGTH + IV_LENGTH));
        byte[] plain = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, String password, byte[] saltAndIv) throws GeneralSecurityException {
        // Only the salt part feeds the key; the IV part reaches the cipher through
        // GCMParameterSpec below.
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), Arrays.copyOf(saltAndIv, SALT_LENGTH), ITERATIONS, 256);
        byte[] key = keyFactory.generateSecret(keySpec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, saltAndIv, SALT_LENGTH, IV_LENGTH));
        return cipher;
    }
}
