package vc.bjn.catalyst.listenerservice.service.encryption;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Decrypts the passwords the Listener Service is given: those in config.properties (AES, the user name as salt)
 * and those of endpoints, which Relay encrypts with the listener's RSA public key (base64 of
 * {@value #RSA_TRANSFORMATION}), decrypted with the private key at {@code encryption.private_key_file}.
 * Without a private key configured, endpoint passwords are plain text.
 */
@Service
@Profile({Profiles.DEFAULT, Profiles.SETUP, Profiles.VERSIONCHECK, Profiles.EXCHANGE_AUTODISCOVER})
public class PasswordDecryptionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordDecryptionService.class);

    /** The cipher Relay encrypts endpoint passwords with. */
    public static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    @Value("${encryption.private_key_file:}")
    private String privateKeyFile;

    private final AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

    private volatile PrivateKey privateKey;

    /**
     * @param encrypted a password from config.properties (plain text is returned as it is, with a warning).
     * @param username  the user name it was encrypted with (the salt).
     * @return the password, or null if it could not be decrypted.
     */
    public String decryptPassword(String encrypted, String username) {
        if (StringUtils.isEmpty(encrypted)) {
            return encrypted;
        }
        if (!encrypter.isEncryptedPassword(encrypted)) {
            LOGGER.warn("Password of {} is not stored in an encrypted format!", username);
            return encrypted;
        }
        try {
            return encrypter.decrypt(encrypted, username.getBytes(StandardCharsets.UTF_8));
        } catch (EncryptionException e) {
            LOGGER.error("Unable to decrypt the password of {}", username, e);
            return null;
        }
    }

    /**
     * @param endpoint an endpoint from Relay.
     * @return its password in plain text.
     * @throws EncryptionException if the private key can't be read or the password can't be decrypted with it.
     */
    public String decryptPassword(Endpoint endpoint) throws EncryptionException {
        String password = endpoint.getPassword();
        if (StringUtils.isEmpty(password) || StringUtils.isEmpty(privateKeyFile)) {
            return password;
        }
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(password)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptionException("Unable to decrypt the password of endpoint " + endpoint.getId(), e);
        }
    }

    private PrivateKey getPrivateKey() throws EncryptionException {
        if (privateKey == null) {
            try {
                byte[] der = Files.readAllBytes(new File(privateKeyFile).toPath());
                privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (IOException | GeneralSecurityException e) {
                throw new EncryptionException("Unable to read the private key " + privateKeyFile, e);
            }
        }
        return privateKey;
    }
}
