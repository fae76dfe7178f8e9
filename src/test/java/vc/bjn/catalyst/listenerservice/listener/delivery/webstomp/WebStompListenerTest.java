package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import standin.CommandSender;
import standin.ConnectProxyStandIn;
import standin.PolycomDebutStandIn;
import standin.RelayStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * transport=webstomp against the real RabbitMQ (Web-STOMP on 127.0.0.1:15674, AMQP on 5672, user guest): the program's
 * context with profiles default and webstomp, the proxy settings handed to CustomContainerProvider as ListenerServiceMain
 * does (proxy.relay=true, a CONNECT proxy stand-in), answers a getCallState sent over AMQP by Relay's side, the device
 * being a Polycom Debut stand-in.
 */
public class WebStompListenerTest {

    /**
     * A fresh directory per run keeps the credentials file apart from other runs. Only
     * daemoncore.json is deleted afterwards; the directory itself is left behind.
     */
    private final File dir = new File(System.getProperty("java.io.tmpdir"), "webstomp-" + UUID.randomUUID());
    private final RelayStandIn relay = new RelayStandIn(0, "guest", "guest");
    private final PolycomDebutStandIn debut = new PolycomDebutStandIn(0, "admin", "secret");
    private final ConnectProxyStandIn proxy = new ConnectProxyStandIn(0, "proxyuser", "proxypass");
    private AnnotationConfigApplicationContext context;

    public WebStompListenerTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        // The context is closed first, so the listener drops its connection before the proxy and
        // the servers it reaches are shut.
        if (context != null) {
            context.close();
        }
        // The proxy settings on CustomContainerProvider are static. They are reset so later tests
        // in the same JVM don't route through a proxy that is already closed.
        CustomContainerProvider.setShouldUseProxy(false);
        proxy.close();
        debut.close();
        relay.close();
        Files.deleteIfExists(new File(dir, "daemoncore.json").toPath());
    }

    @Test
    public void answersGetCallStateThroughTheProxy() throws Exception {
        String id = "ls-" + UUID.randomUUID();
        // The password is encrypted with the username as key material, the form config.properties
        // holds. It is decrypted by the PasswordDecryptionService handed over after refresh.
        String proxyPassword = new AesSecretKeyPasswordEncrypter().encrypt("proxypass", "proxyuser".getBytes(StandardCharsets.UTF_8));
        // These static settings are made before the context exists, as ListenerServiceMain does.
        CustomContainerProvider.setShouldUseProxy(true);
        CustomContainerProvider.setProxyUri(new URI("http://127.0.0.1:" + proxy.getPort()));
        CustomContainerProvider.setProxyUsername("proxyuser");
        CustomContainerProvider.setProxyPassword(proxyPassword);
        int httpPort;
        // Binding port 0 and closing the socket picks a port that was free a moment ago. Another
        // process could still take it before the HTTP server binds.
        try (ServerSocket socket = new ServerSocket(0)) {
            httpPort = socket.getLocalPort();
        }
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default", "webstomp");
        // addFirst lets these entries win over any other property source that has the same keys.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("config.properties", Map.ofEntries(
                Map.entry("listenerServiceId", id), Map.entry("amqp.username", "guest"), Map.entry("amqp.password", "guest"),
                Map.entry("amqp.host", "127.0.0.1"), Map.entry("amqp.ssl", "false"), Map.entry("api.uri", relay.apiUri()),
                Map.entry("http.server.ports", String.valueOf(httpPort)), Map.entry("proxy.relay", "true"),
                Map.entry("proxy.uri", "http://127.0.0.1:" + proxy.getPort()), Map.entry("proxy.username", "proxyuser"),
                Map.entry("proxy.password", proxyPassword), Map.entry("filename.credentials", new File(dir, "daemoncore.json").getPath()))));
        context.register(ApplicationConfig.class);
        context.refresh();
        // This bean exists only after refresh. It must be in place before listen() opens the
        // proxied connection, or the encrypted proxy password can't be read.
        CustomContainerProvider.setPasswordDecryptionService(context.getBean(PasswordDecryptionService.class));
        AbstractListener listener = context.getBean(AbstractListener.class);
        try (CommandSender sender = new CommandSender(5672, "guest", "guest")) {
            listener.listen();
            // This waits at most 100 × 100 ms = 10 s. A listener that never becomes healthy
            // doesn't fail here; the tunnel check below does.
            for (int i = 0; i < 100 && !listener.isHealthy(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            // A CONNECT to the Web-STOMP port shows the listener went through the proxy rather
            // than straight to the broker.
            assertTrue(proxy.tunnels.contains("127.0.0.1:15674"));

            debut.call = RelayStandIn.MAPPER.readTree("{\"uri\":\"111@meet.example\"}");
            // The routing key is listenerServiceId + ".getCallState". The credentials and port
            // match the debut device set up above.
            String correlationId = sender.send(id + ".getCallState", "{\"endpoint\":{\"id\":\"ep1\",\"username\":\"admin\","
                    + "\"password\":\"secret\",\"ipAddress\":\"127.0.0.1\",\"port\":" + debut.getPort()
                    + ",\"controlProtocol\":\"POLYCOM_HTTP_REALPRESENCE_DEBUT\"}}");
            // This waits up to 15000 ms and gives null if nothing arrives.
            String reply = sender.reply(15000);
            assertNotNull("no reply", reply);
            // The reply is the correlation id, a space, then the JSON body.
            assertEquals(correlationId + " {\"callActive\":true,\"microphoneMuted\":false}", reply);
        }
    }
}
