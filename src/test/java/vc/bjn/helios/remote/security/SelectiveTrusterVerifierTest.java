package vc.bjn.helios.remote.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.config.ProfileContexts;

/**
 * Trust rules against a device with a self-signed certificate: the dispatcher client accepts it, the Relay client refuses it.
 */
public class SelectiveTrusterVerifierTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void dispatcherClientTrustsSelfSignedDeviceRelayClientDoesNot() throws Exception {
        File keystore = new File(dir.getRoot(), "device.p12");
        // keytool writes a self-signed RSA key pair. Exit code 0 means the keystore exists before
        // it is loaded.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=device", "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start().waitFor());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keystore, "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers are used because the device does not check clients.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer device = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.setHttpsConfigurator(new HttpsConfigurator(ssl));
        device.createContext("/", x -> {
            // A length of -1 sends 204 with no body.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        device.start();
        String uri = "https://127.0.0.1:" + device.getAddress().getPort() + "/";
        try (AnnotationConfigApplicationContext context = ProfileContexts.start(dir.getRoot(), "versioncheck")) {
            Client dispatcher = (Client) context.getBean("dispatcherHttpClient");
            assertEquals(204, dispatcher.target(uri).request().get().getStatus());
            dispatcher.close();
            Client relay = (Client) context.getBean("relayHttpClient");
            try {
                relay.target(uri).request().get();
                fail("Relay client trusted a self-signed certificate");
            } catch (ProcessingException e) {
                // The refusal comes from the TLS handshake, not from an HTTP status.
                assertTrue(e.getCause() instanceof SSLException);
            } finally {
                relay.close();
            }
        } finally {
            device.stop(0);
        }
    }
}
