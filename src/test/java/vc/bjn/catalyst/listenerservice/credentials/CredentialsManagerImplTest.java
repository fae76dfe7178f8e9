package vc.bjn.catalyst.listenerservice.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.RelayStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ProfileContexts;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.service.encryption.RSAKeyPairService;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

/**
 * The credentials of a configured listener against the Relay stand-in, in the versioncheck context (StormClient,
 * CredentialsManagerImpl and the Relay HTTP client as the program makes them).
 */
public class CredentialsManagerImplTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private RelayStandIn relay;
    private AnnotationConfigApplicationContext context;

    @Before
    public void startRelay() throws Exception {
        relay = new RelayStandIn(0, "acme", "secret").putEndpoint(Map.of("id", "e1", "name", "Lobby", "password", "pw"));
    }

    @After
    public void stop() {
        if (context != null) {
            context.close();
        }
        relay.close();
    }

    private void start(String... extra) throws Exception {
        String[] base = {"api.uri", relay.apiUri(), "amqp.username", "acme", "listenerServiceId", "ls-1",
            "amqp.password", new AesSecretKeyPasswordEncrypter().encrypt("secret", "acme".getBytes(StandardCharsets.UTF_8)),
            "filename.credentials", new File(dir.getRoot(), "daemoncore.json").getPath()};
        String[] all = new String[base.length + extra.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(extra, 0, all, base.length, extra.length);
        context = ProfileContexts.start(dir.getRoot(), "versioncheck", all);
    }

    @Test
    public void tokenByClientCredentialsIsStoredRefreshedAndSentAsBearer() throws Exception {
        relay.putListenerService("ls-1", "Lobby listener").setTokenLifetimeSeconds(30);
        start();
        File daemonCore = new File(dir.getRoot(), "daemoncore.json");
        assertTrue(daemonCore.exists());

        assertEquals("Lobby", context.getBean(StormClient.class).endpoints().get("e1").getName());

        List<RelayStandIn.Received> received = relay.received();
        JsonNode first = RelayStandIn.MAPPER.readTree(received.get(0).body);
        assertEquals("client_credentials", first.get("grant_type").asText());
        assertEquals("ls-1", first.get("client_id").asText());
        assertTrue(received.get(0).authorization.startsWith("Basic "));
        // expires within the minute of margin: getJwt() refreshes before the call
        assertTrue(received.get(1).body.contains("refresh_token"));
        RelayStandIn.Received call = received.get(received.size() - 1);
        assertEquals("endpoints/e1", call.path);
        DaemonCoreProperties stored = RelayStandIn.MAPPER.readValue(daemonCore, DaemonCoreProperties.class);
        String token = new AesSecretKeyPasswordEncrypter().decrypt(stored.getAccessToken(), "ls-1".getBytes(StandardCharsets.UTF_8));
        assertEquals("Bearer " + token, call.authorization);
    }

    @Test
    public void basicWhenNoTokenAndEndpointPasswordDecryptedWithPrivateKey() throws Exception {
        File privateKey = new File(dir.getRoot(), "private.der");
        relay.setPublicKey(new RSAKeyPairService().createKeyPair(privateKey));
        start("encryption.private_key_file", privateKey.getPath());
        assertFalse(context.getBean(CredentialsManager.class).hasJwt());

        StormClient stormClient = context.getBean(StormClient.class);
        vc.bjn.catalyst.data.entity.Endpoint endpoint = stormClient.endpoints().get("e1");
        assertTrue(relay.received().get(relay.received().size() - 1).authorization.startsWith("Basic "));
        assertFalse("pw".equals(endpoint.getPassword()));
        assertEquals("pw", context.getBean(PasswordDecryptionService.class).decryptPassword(endpoint));
        try {
            stormClient.endpoints().get("nope");
        } catch (GeneratedStormClientException e) {
            assertEquals(404, e.httpStatusCode);
            return;
        }
        throw new AssertionError("no exception");
    }
}
