/*
 * Encrypts and decrypts byte arrays with AES-GCM under a single 256-bit key, which loadKey
 * supplies to both directions and caches on the instance. Every encrypted array carries its own
 * IV, so decrypt needs only those bytes and the same key file.
 */
package com.welrilio.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VaultCrypto {
    private static final String KEY_FILE = "vault.key";
    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final Context context;
    private final SecureRandom random = new SecureRandom();
    private SecretKeySpec key;

    public VaultCrypto(Context context) {
        this.context = context;
    }

    // AES-256-GCM; the output is the 12-byte IV followed by the ciphertext and its tag
    public byte[] encrypt(byte[] plainBytes) throws Exception {
        byte[] iv = new byte[IV_BYTES];
        // A fresh random IV is made on each call, because GCM must never reuse an IV under the
        // same key.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, loadKey(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] cipherBytes = cipher.doFinal(plainBytes);
        // Output length is 12 + input + 16; for example, 100 input bytes give 128.
        byte[] out = new byte[IV_BYTES + cipherBytes.length];
        System.arraycopy(iv, 0, out, 0, IV_BYTES);
        System.arraycopy(cipherBytes, 0, out, IV_BYTES, cipherBytes.length);
        return out;
    }

    // Altered or foreign bytes fail the GCM tag check and throw
    public byte[] decrypt(byte[] encryptedBytes) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Input shorter than 12 bytes cannot supply the IV and makes this throw.
        cipher.init(Cipher.DECRYPT_MODE, loadKey(), new GCMParameterSpec(TAG_BITS, encryptedBytes, 0, IV_BYTES));
        return cipher.doFinal(Arrays.copyOfRange(encryptedBytes, IV_BYTES, encryptedBytes.length));
    }

    // The key is made at first use and kept in the app's private files; it is read once
    private synchronized SecretKeySpec loadKey() throws Exception {
        if (key != null) return key;
        File keyFile = new File(context.getFilesDir(), KEY_FILE);
        byte[] keyBytes = new byte[KEY_BYTES];
        if (keyFile.exists()) {
            try (FileInputStream fis = new FileInputStream(keyFile)) {
                if (fis.read(keyBytes) != KEY_BYTES) throw new Exception("Vault key could not be read");
            }
        } else {
            // If this file is later lost, a new key is made, and decrypting earlier output then
            // fails the tag check.
            random.nextBytes(keyBytes);
            try (FileOutputStream fos = new FileOutputStream(keyFile)) {
                fos.write(keyBytes);
            }
        }
        key = new SecretKeySpec(keyBytes, "AES");
        return key;
    }
}
