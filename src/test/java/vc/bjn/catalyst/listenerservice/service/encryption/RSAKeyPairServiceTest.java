package vc.bjn.catalyst.listenerservice.service.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.config.ProfileContexts;

/**
 * The -DgenerateKeyPair job through the keypair context; a configured listener (amqp.password set) must not break it.
 */
public class RSAKeyPairServiceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void writesPrivateKeyOnceAndReturnsMatchingPublicKey() throws Exception {
        // A configured listener (amqp credentials, api.uri on port 9) must not stop the keypair
        // job, which must not need Relay.
        try (AnnotationConfigApplicationContext context = ProfileContexts.start(dir.getRoot(), "keypair",
                "amqp.username", "acme", "amqp.password", "secret", "api.uri", "http://127.0.0.1:9/api/")) {
            RSAKeyPairService service = context.getBean(RSAKeyPairService.class);
            File file = new File(dir.getRoot(), "private.der");

            byte[] publicKey = service.createKeyPair(file);

            KeyFactory rsa = KeyFactory.getInstance("RSA");
            // The file holds the private key as PKCS#8 DER. The returned bytes are an X.509 public
            // key.
            RSAPrivateCrtKey priv = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
            RSAPublicKey pub = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(publicKey));
            // A shared modulus shows that both keys come from one pair.
            assertEquals(pub.getModulus(), priv.getModulus());
            // The key file is owner read/write only. This check needs a POSIX file system.
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
            try {
                // A second call must throw FileAlreadyExistsException and leave the first key in
                // place.
                service.createKeyPair(file);
                fail("overwrote the key");
            } catch (FileAlreadyExistsException expected) {
                assertEquals(priv, rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath()))));
            }
        }
    }
}
