package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import standin.CommandSender;
import standin.PolycomDebutStandIn;
import standin.RelayStandIn;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;

/**
 * The webstomp transport against the real RabbitMQ (Web-STOMP on 15674, AMQP on 5672, user guest): the program's
 * context with profiles default and webstomp, as ListenerServiceMain starts it for transport=webstomp, answers a
 * getCallState sent over AMQP, the device being a Polycom Debut stand-in.
 */
public class WebStompListenerTest {

    private File dir;
    private RelayStandIn relay;
    private PolycomDebutStandIn debut;
    private AnnotationConfigApplicationContext context;

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("webstomp").toFile();
        relay = new RelayStandIn(0, "guest", "guest");
        debut = new PolycomDebutStandIn(0, "admin", "secret");
    }

    @After
    public void stop() {
        if (context != null) {
            context.close();
        }
        debut.close();
        relay.close();
        dir.delete();
    }

    private AbstractListener startListener(String listenerServiceId, String... more) throws Exception {
        Map<String, Object> settings = new HashMap<>(Map.of("listenerServiceId", listenerServiceId, "amqp.username", "guest",
                "amqp.password", "guest", "amqp.host", "127.0.0.1", "amqp.ssl", "false", "api.uri", relay.apiUri(),
                "http.server.ports", String.valueOf(freePort()), "filename.credentials", new File(dir, "daemoncore.json").getPath()));
        for (int i = 0; i < more.length; i += 2) {
            settings.put(more[i], more[i + 1]);
        }
        System.setProperty(ApplicationConfig.CONFIG_PROPERTY, new File(dir, "config.properties").getPath());
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default", "webstomp");
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        context.register(ApplicationConfig.class);
        context.refresh();
        System.clearProperty(ApplicationConfig.CONFIG_PROPERTY);
        AbstractListener listener = context.getBean(AbstractListener.class);
        listener.listen();
        return listener;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String getCallState(CommandSender sender, String listenerServiceId) throws Exception {
        String body = "{\"endpoint\":{\"id\":\"ep1\",\"username\":\"admin\",\"password\":\"secret\",\"ipAddress\":\"127.0.0.1\","
                + "\"port\":" + debut.getPort() + ",\"controlProtocol\":\"POLYCOM_HTTP_REALPRESENCE_DEBUT\"}}";
        String correlationId = sender.send(listenerServiceId + ".getCallState", body);
        String reply = sender.reply(15000);
        assertNotNull("no reply", reply);
        assertEquals(correlationId, reply.substring(0, reply.indexOf(' ')));
        return reply.substring(reply.indexOf(' ') + 1);
    }

    @Test
    public void answersGetCallState() throws Exception {
        String id = "ls-" + UUID.randomUUID();
        AbstractListener listener = startListener(id);
        try (CommandSender sender = new CommandSender(5672, "guest", "guest")) {
            for (int i = 0; i < 50 && !listener.isHealthy(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            debut.call = RelayStandIn.MAPPER.readTree("{\"uri\":\"111@meet.example\"}");
            JsonNode state = RelayStandIn.MAPPER.readTree(getCallState(sender, id));
            assertEquals(true, state.path("callActive").asBoolean());
        }
    }
}
