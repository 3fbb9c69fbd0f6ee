/*
 * Checks, on Robolectric's application context, that VaultCrypto output differs on each call yet
 * still decrypts, including through a second instance, and that tampered or never-encrypted bytes
 * make decrypt throw.
 */
package com.welrilio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultCryptoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] plain = "PAN ABCDE1234F".getBytes(StandardCharsets.UTF_8);

    @Test
    public void encryptsWithAFreshIvAndALastingKey() throws Exception {
        VaultCrypto crypto = new VaultCrypto(context);
        byte[] first = crypto.encrypt(plain);
        byte[] second = crypto.encrypt(plain);
        // Expects 12 bytes ahead of and 16 after a body as long as the input: this 14-byte text
        // yields 42.
        assertEquals(12 + plain.length + 16, first.length);
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(plain, crypto.decrypt(first));
        // A new instance, as after a restart, reads what the first one wrote
        assertArrayEquals(plain, new VaultCrypto(context).decrypt(second));
    }

    @Test
    public void alteredOrForeignBytesAreRefused() throws Exception {
        VaultCrypto crypto = new VaultCrypto(context);
        byte[] sealed = crypto.encrypt(plain);
        // Flips the lowest bit of the final byte; decrypt must throw, as it must for the 14 raw
        // bytes that were never encrypted.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(Exception.class, () -> crypto.decrypt(sealed));
        assertThrows(Exception.class, () -> crypto.decrypt(plain));
    }
}
