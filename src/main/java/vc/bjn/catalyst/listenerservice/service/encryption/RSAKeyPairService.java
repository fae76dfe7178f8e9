package vc.bjn.catalyst.listenerservice.service.encryption;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Creates the listener's RSA key pair: the private key stays in a file (PKCS#8 DER, readable by its owner only),
 * the public key (X.509 DER) goes to Relay, which encrypts endpoint passwords with it.
 */
@Service
@Profile({Profiles.KEYPAIR, Profiles.SETUP})
public class RSAKeyPairService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RSAKeyPairService.class);

    private static final int KEY_SIZE = 2048;

    /**
     * @param privateKeyFile where to write the private key; it must not exist.
     * @return the public key, X.509 DER.
     * @throws java.nio.file.FileAlreadyExistsException if the file exists.
     * @throws InvalidKeyException if this Java can't encrypt with the key (crypto strength).
     * @throws NoSuchAlgorithmException if RSA is not available.
     * @throws IOException if the file can't be written.
     */
    public byte[] createKeyPair(File privateKeyFile) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE);
        KeyPair keyPair = generator.generateKeyPair();
        selfTest(keyPair);

        try {
            Files.createFile(privateKeyFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException e) {
            Files.createFile(privateKeyFile.toPath());
        }
        try (OutputStream out = Files.newOutputStream(privateKeyFile.toPath(), StandardOpenOption.TRUNCATE_EXISTING)) {
            out.write(keyPair.getPrivate().getEncoded());
        }
        LOGGER.info("Wrote private key to {}", privateKeyFile.getAbsolutePath());
        return keyPair.getPublic().getEncoded();
    }

    private static void selfTest(KeyPair keyPair) throws NoSuchAlgorithmException, InvalidKeyException {
        byte[] probe = "probe".getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance(PasswordDecryptionService.RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            byte[] encrypted = cipher.doFinal(probe);
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            if (!Arrays.equals(probe, cipher.doFinal(encrypted))) {
                throw new InvalidKeyException("Key pair round trip failed");
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Key pair round trip failed", e);
        }
    }
}
