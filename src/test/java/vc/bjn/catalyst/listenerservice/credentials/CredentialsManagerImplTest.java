package vc.bjn.catalyst.listenerservice.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.RelayStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.ProfileContexts;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.service.encryption.RSAKeyPairService;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

/**
 * A configured listener's credentials against the Relay stand-in, in the versioncheck context.
 */
public class CredentialsManagerImplTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final AesSecretKeyPasswordEncrypter aes = new AesSecretKeyPasswordEncrypter();
    private RelayStandIn relay;
    private AnnotationConfigApplicationContext context;

    @After
    public void stop() {
        context.close();
        relay.close();
    }

    private StormClient start(String privateKeyFile) throws Exception {
        relay.putEndpoint(Map.of("id", "e1", "name", "Lobby", "password", "pw"));
        context = ProfileContexts.start(dir.getRoot(), "versioncheck", "api.uri", relay.apiUri(), "amqp.username", "acme",
                "listenerServiceId", "ls-1", "amqp.password", aes.encrypt("secret", "acme".getBytes(StandardCharsets.UTF_8)),
                "filename.credentials", dir.getRoot() + "/daemoncore.json", "encryption.private_key_file", privateKeyFile);
        return context.getBean(StormClient.class);
    }

    @Test
    public void tokenByClientCredentialsIsStoredRefreshedAndSentAsBearer() throws Exception {
        relay = new RelayStandIn(0, "acme", "secret").putListenerService("ls-1", "Lobby listener").setTokenLifetimeSeconds(30);
        StormClient stormClient = start("");

        assertEquals("Lobby", stormClient.endpoints().get("e1").getName());

        List<RelayStandIn.Received> received = relay.received();
        assertTrue(received.get(0).body, received.get(0).body.matches(".*client_credentials.*\"client_id\":\"ls-1\".*"));
        assertTrue(received.get(0).authorization.startsWith("Basic "));
        // expires within the minute of margin, so getJwt() refreshes before the call
        assertTrue(received.get(1).body.contains("\"refresh_token\""));
        assertEquals("endpoints/e1", received.get(2).path);
        DaemonCoreProperties stored = RelayStandIn.MAPPER.readValue(new File(dir.getRoot(), "daemoncore.json"), DaemonCoreProperties.class);
        assertEquals("Bearer " + aes.decrypt(stored.getAccessToken(), "ls-1".getBytes(StandardCharsets.UTF_8)), received.get(2).authorization);
    }

    @Test
    public void rejectedRefreshFetchesNewToken() throws Exception {
        relay = new RelayStandIn(0, "acme", "secret").putListenerService("ls-1", "Lobby listener");
        DaemonCoreProperties stale = new DaemonCoreProperties();
        stale.setAccessToken(aes.encrypt("old", "ls-1".getBytes(StandardCharsets.UTF_8)));
        stale.setRefreshToken(aes.encrypt("revoked", "ls-1".getBytes(StandardCharsets.UTF_8)));
        RelayStandIn.MAPPER.writeValue(new File(dir.getRoot(), "daemoncore.json"), stale);

        assertEquals("Lobby", start("").endpoints().get("e1").getName());
        assertTrue(relay.received().get(1).body.contains("client_credentials"));
    }

    @Test
    public void basicWhenNoTokenAndEndpointPasswordDecryptedWithPrivateKey() throws Exception {
        relay = new RelayStandIn(0, "acme", "secret"); // does not know ls-1: no token
        File privateKey = new File(dir.getRoot(), "private.der");
        relay.setPublicKey(new RSAKeyPairService().createKeyPair(privateKey));
        StormClient stormClient = start(privateKey.getPath());
        assertFalse(context.getBean(CredentialsManager.class).hasJwt());

        Endpoint endpoint = stormClient.endpoints().get("e1");
        assertTrue(relay.received().get(1).authorization.startsWith("Basic "));
        assertNotEquals("pw", endpoint.getPassword());
        assertEquals("pw", context.getBean(PasswordDecryptionService.class).decryptPassword(endpoint));
        try {
            stormClient.endpoints().get("nope");
            throw new AssertionError("no exception");
        } catch (GeneratedStormClientException e) {
            assertEquals(404, e.httpStatusCode);
        }
    }
}
