package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.ExchangeStandIn;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExchangeDiscoveryException;
import vc.bjn.catalyst.listenerservice.config.ProfileContexts;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * The autodiscover and testExchange jobs through the exchange-autodiscover context, against the Exchange stand-in.
 */
public class ExchangeDiscoveryServiceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ExchangeStandIn exchange;
    private URI ewsUri;
    private AnnotationConfigApplicationContext context;
    private ExchangeDiscoveryService service;

    @Before
    public void start() throws Exception {
        exchange = new ExchangeStandIn().addUser("svc@corp.example", "Secret1");
        String base = "http://127.0.0.1:" + exchange.start(0);
        ewsUri = new URI(base + "/EWS/Exchange.asmx");
        // This starts the context with the autodiscover URI as its only setting beyond the
        // profile.
        context = ProfileContexts.start(dir.getRoot(), "exchange-autodiscover",
                "calendar.exchange.autodiscoverUri", base + "/autodiscover/autodiscover.xml");
        service = context.getBean(ExchangeDiscoveryService.class);
    }

    @After
    public void stop() {
        context.close();
        exchange.stop();
    }

    @Test
    public void autodiscoverGivesTheEwsUrlAndFailsOnAWrongPassword() throws Exception {
        ExchangeDiscoveryResult result = service.autodiscoverSoapUri("svc@corp.example", "Secret1", "CORP");
        assertEquals(ewsUri, result.getSoapUri());
        // The result carries the password only in encrypted form. It decrypts with the username as
        // key material.
        assertEquals("Secret1", context.getBean(PasswordDecryptionService.class)
                .decryptPassword(result.getEncryptedPassword(), "svc@corp.example"));
        String json = context.getBean(ObjectMapper.class).writeValueAsString(result);
        // The serialized result has to show soapUri as a plain string.
        assertTrue(json, json.contains("\"soapUri\":\"" + ewsUri + "\""));

        try {
            // An empty domain is passed on purpose. The wrong password alone must make the call
            // fail.
            service.autodiscoverSoapUri("svc@corp.example", "wrong", "");
            fail("wrong password accepted");
        } catch (ExchangeDiscoveryException expected) {
            // the stand-in answered 401
        }
    }

    @Test
    public void answerNamingAnExternalDtdIsReadWithoutFetchingIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The answer names an external DTD. The EwsUrl must still be read from it without that
            // DTD being fetched.
            byte[] xml = ("<!DOCTYPE Autodiscover SYSTEM \"autodiscover.dtd\"><Autodiscover><Response><Account><Protocol><EwsUrl>"
                    + ewsUri + "</EwsUrl></Protocol></Account></Response></Autodiscover>").getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the response isn't chunked.
            ex.sendResponseHeaders(200, xml.length);
            ex.getResponseBody().write(xml);
            ex.close();
        });
        server.start();
        // A folder of its own keeps this context's config file apart from the one used in start().
        try (AnnotationConfigApplicationContext other = ProfileContexts.start(dir.newFolder(), "exchange-autodiscover",
                "calendar.exchange.autodiscoverUri", "http://127.0.0.1:" + server.getAddress().getPort() + "/")) {
            assertEquals(ewsUri, other.getBean(ExchangeDiscoveryService.class).autodiscoverSoapUri("svc@corp.example", "Secret1", "CORP").getSoapUri());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void connectionTestPassesWithTheRightCredentialsOnly() throws Exception {
        // A null domain and a set domain must both succeed with the right password.
        service.testExchangeClient("svc@corp.example", "Secret1", null, ewsUri);
        service.testExchangeClient("svc@corp.example", "Secret1", "CORP", ewsUri);
        try {
            service.testExchangeClient("svc@corp.example", "wrong", "CORP", ewsUri);
            fail("wrong password accepted");
        } catch (ExchangeDiscoveryException expected) {
            // 401 after the NTLM handshake
        }
    }
}
