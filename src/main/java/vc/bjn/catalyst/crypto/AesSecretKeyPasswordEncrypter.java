/*
 * Encryption and decryption each derive the key afresh from the salt through deriveKey, which
 * refuses a null or empty salt. encrypt draws a new random IV from the shared SecureRandom on
 * every call, so the same input encrypts to different strings. decrypt checks the prefix, the
 * base64 and the length, then leaves integrity to the GCM tag check.
 */
package vc.bjn.catalyst.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts passwords and tokens for storage in the config files.
 * <p>
 * The AES key is derived (PBKDF2) from a built-in secret and a caller-given salt (a user name or the listener id),
 * so only the same salt decrypts a value. The stored form is {@code {AES}base64(iv || ciphertext+tag)} (AES/GCM).
 */
public class AesSecretKeyPasswordEncrypter {

    private static final String PREFIX = "{AES}";
    /**
     * Changing these characters, ITERATIONS or the key length changes every derived key, and all
     * values already stored then fail to decrypt.
     */
    private static final char[] SECRET = "Catalyst-Listener-Service/AesSecretKey".toCharArray();
    private static final int ITERATIONS = 10000;
    /**
     * decrypt reads the IV back as the first 12 bytes, so both sides must use this same length.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag. For example, a 5-byte password gives 12 + 5 + 16 = 33 bytes,
     * which is 44 base64 characters, and 49 characters with the prefix.
     */
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    public String encrypt(String plain, byte[] salt) throws EncryptionException {
        // Only null is rejected; an empty string still encrypts, to 12 IV bytes plus the 16-byte
        // tag.
        if (plain == null) {
            throw new EncryptionException("Nothing to encrypt");
        }
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is the IV followed by the ciphertext with its tag, the same order decrypt
            // splits it in.
            byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to encrypt", e);
        }
    }

    public String decrypt(String enc, byte[] salt) throws EncryptionException {
        // Also covers null and a bare "{AES}" with nothing after it.
        if (!isEncryptedPassword(enc)) {
            throw new EncryptionException("Not an encrypted value");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(enc.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new EncryptionException("Encrypted value is not valid base64", e);
        }
        // Values of 13 to 27 bytes pass this check but are too short to hold a tag; they fail in
        // doFinal and are reported by the catch below.
        if (data.length <= IV_LENGTH) {
            throw new EncryptionException("Encrypted value is too short");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken from bytes 0 to 11 of the decoded data, and the ciphertext with its
            // tag starts at index 12.
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal verifies the tag first, so a wrong salt or altered bytes throw a
            // GeneralSecurityException instead of returning garbage.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to decrypt (wrong key?)", e);
        }
    }

    public boolean isEncryptedPassword(String value) {
        return value != null && value.startsWith(PREFIX) && value.length() > PREFIX.length();
    }

    private SecretKeySpec deriveKey(byte[] salt) throws EncryptionException, GeneralSecurityException {
        // This is thrown directly, not wrapped, so callers see "A non-empty salt is required"
        // rather than a cipher error.
        if (salt == null || salt.length == 0) {
            throw new EncryptionException("A non-empty salt is required");
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // This yields 128 bits, so the cipher is AES-128. The 10000 PBKDF2 rounds are paid again
        // on every encrypt and decrypt call, because no key is cached.
        byte[] key = factory.generateSecret(new PBEKeySpec(SECRET, salt, ITERATIONS, 128)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
