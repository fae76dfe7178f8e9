package vc.bjn.catalyst.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AesSecretKeyPasswordEncrypterTest {

    private final AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

    @Test
    public void encryptedPasswordDecryptsWithTheSameSalt() throws Exception {
        String encrypted = encrypter.encrypt("s3cret-päss", "admin".getBytes(StandardCharsets.UTF_8));

        assertTrue(encrypter.isEncryptedPassword(encrypted));
        assertFalse(encrypted.contains("s3cret"));
        assertFalse(encrypter.isEncryptedPassword("s3cret-päss"));
        assertEquals("s3cret-päss", encrypter.decrypt(encrypted, "admin".getBytes(StandardCharsets.UTF_8)));
    }

    @Test(expected = EncryptionException.class)
    public void wrongSaltIsRefused() throws Exception {
        String encrypted = encrypter.encrypt("s3cret", "admin".getBytes(StandardCharsets.UTF_8));

        encrypter.decrypt(encrypted, "someone-else".getBytes(StandardCharsets.UTF_8));
    }
}
