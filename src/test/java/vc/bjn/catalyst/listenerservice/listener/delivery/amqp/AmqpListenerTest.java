package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import standin.CommandSender;
import standin.ExchangeStandIn;
import standin.PolycomDebutStandIn;
import standin.RelayStandIn;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.credentials.CredentialsManager;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;

/**
 * The listener as the program starts it (ApplicationConfig, profiles default + amqp) on the real RabbitMQ at
 * 127.0.0.1:5672 (user acme/secret, see .ci/run), with Relay and a Polycom Debut as stand-ins. Relay's
 * MessagingNetConfig names the broker (amqp.port points at nothing); the listener logs in with Relay's token, for which
 * the test adds the broker user that Relay's broker would accept.
 */
public class AmqpListenerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String ID = "ls-" + UUID.randomUUID().toString().substring(0, 8);
    private static PolycomDebutStandIn debut;
    private static RelayStandIn relay;
    private static final ExchangeStandIn EXCHANGE = new ExchangeStandIn();
    private static AnnotationConfigApplicationContext context;
    private static CommandSender sender;
    private static String brokerUser;
    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        debut = new PolycomDebutStandIn(freePort(), "admin", "pw");
        relay = new RelayStandIn(freePort(), "acme", "secret").putListenerService(ID, "test").setMessagingConfig("127.0.0.1", 5672);
        Map<String, Object> settings = new HashMap<>(Map.of("listenerServiceId", ID, "amqp.username", "acme",
                "amqp.password", "secret", "amqp.host", "127.0.0.1", "amqp.port", String.valueOf(freePort()),
                "amqp.ssl", "false", "api.uri", relay.apiUri(), "http.server.ports", String.valueOf(freePort())));
        settings.put("filename.credentials", new File(DIR.getRoot(), "daemoncore.json").getPath());
        EXCHANGE.addUser("svc@corp.example", "Secret1").grant("room1@corp.example", "svc@corp.example")
                .addEvent("room1@corp.example", "Standup", DateTime.now().plusHours(1).toString(), DateTime.now().plusHours(2).toString(), "", "");
        settings.put("calendar.exchange.soapUri", "http://127.0.0.1:" + EXCHANGE.start(0) + "/EWS/Exchange.asmx");
        settings.put("calendar.exchange.username", "svc@corp.example");
        settings.put("calendar.exchange.password", new AesSecretKeyPasswordEncrypter().encrypt("Secret1", "svc@corp.example".getBytes()));
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default", "amqp");
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        context.register(ApplicationConfig.class);
        context.refresh();
        CredentialsManager credentials = context.getBean(CredentialsManager.class);
        brokerUser = credentials.getMessagingUsername();
        ctl("add_user", brokerUser, credentials.getMessagingPassword());
        ctl("set_permissions", "-p", "/", brokerUser, ".*", ".*", ".*");
        sender = new CommandSender(5672, "acme", "secret");
        context.getBean(AbstractListener.class).listen();
    }

    @AfterClass
    public static void stop() throws Exception {
        sender.close();
        context.close();
        ctl("delete_user", brokerUser);
        relay.close();
        debut.close();
        EXCHANGE.stop();
    }

    @Test
    public void dial() throws Exception {
        assertTrue(call("dial", "\"dialString\":\"111@bridge.example\"").path("success").asBoolean());
        assertEquals("111@bridge.example", debut.call.path("uri").asText());
    }

    @Test
    public void hangUp() throws Exception {
        debut.call = MAPPER.createObjectNode();
        assertTrue(call("hangUp", "").path("success").asBoolean());
        assertNull(debut.call);
    }

    @Test
    public void getCallState() throws Exception {
        debut.muted = true;
        JsonNode state = call("getCallState", "");
        assertTrue(state.path("microphoneMuted").asBoolean());
        assertEquals(debut.call != null, state.path("callActive").asBoolean());
    }

    @Test
    public void setMicrophoneMuted() throws Exception {
        debut.muted = true;
        assertTrue(call("setMicrophoneMuted", "\"muted\":false").path("success").asBoolean());
        assertEquals(false, debut.muted);
        JsonNode refused = reply("setMicrophoneMuted",
                "{\"muted\":true,\"endpoint\":{\"id\":\"ix\",\"ipAddress\":\"127.0.0.1\",\"controlProtocol\":\"CISCO_IX_SSH_SOAP\"}}");
        assertEquals("LISTENER", refused.path("whoseFault").asText());
        assertTrue(refused.path("error").asText().contains("mute"));
    }

    @Test
    public void pushMeetings() throws Exception {
        JsonNode pushed = call("pushMeetings", "\"force\":true,\"dialStyle\":{\"id\":\"d\",\"formatWithPasscode\":\"{meetingId}.{passcode}@b\"},"
                + "\"meetings\":[{\"instanceId\":\"ab12\",\"meetingId\":\"111\",\"passcode\":\"22\",\"title\":\"Standup\","
                + "\"startTime\":\"2030-01-01T10:00:00Z\",\"endTime\":\"2030-01-01T10:30:00Z\",\"endpointIds\":[\"ep1\"]}]");
        assertTrue(pushed.path("success").asBoolean());
        assertTrue(debut.calendarSettings.size() > 0);
    }

    @Test
    public void pollForUpdates() throws Exception {
        JsonNode room1 = reply("exchange.pollForUpdates", "{\"endpoints\":[{\"id\":\"ep1\",\"email\":\"room1@corp.example\"}]}")
                .path("results").path("ep1");
        assertEquals("SUCCESS", room1.path("status").asText());
        assertEquals("Standup", room1.path("events").path(0).path("subject").asText());
    }

    @Test
    public void failingDeviceIsExternalAndUnknownProtocolIsListener() throws Exception {
        assertEquals("EXTERNAL", reply("getCallState", "{\"endpoint\":" + endpoint("wrong") + "}").path("whoseFault").asText());
        assertEquals("LISTENER", reply("getCallState", "{\"endpoint\":{\"id\":\"m\",\"controlProtocol\":\"MESH\"}}").path("whoseFault").asText());
    }

    @Test
    public void unreadableBodyIsNotAnsweredAndManyInARowAreAll() throws Exception {
        assertNull(reply("getCallState", "not json", 3000));
        Set<String> pending = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            pending.add(sender.send(ID + ".getCallState", "{\"endpoint\":{\"id\":\"m\",\"controlProtocol\":\"MESH\"}}"));
        }
        for (String r; !pending.isEmpty() && (r = sender.reply(20000)) != null; ) {
            pending.remove(r.split(" ")[0]);
        }
        assertTrue(pending.isEmpty());
    }

    @Test
    public void recoversAfterBrokerRestart() throws Exception {
        ctl("stop_app");
        ctl("start_app");
        assertNotNull(answeredWithin(60000));
    }

    @Test
    public void forcedShutdownSetsTheExitCodeOtherReasonsRecover() throws Exception {
        ctl("close_connection", connectionPid(), "maintenance");
        assertNotNull(answeredWithin(30000));
        ctl("close_connection", connectionPid(), "RESTART: new version");
        Field exitCode = ListenerServiceMain.class.getDeclaredField("exitCode");
        exitCode.setAccessible(true);
        for (long end = System.currentTimeMillis() + 10000; (int) exitCode.get(null) != 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(1, exitCode.get(null));
        assertNotNull(answeredWithin(30000));
    }

    private static JsonNode call(String command, String fields) throws Exception {
        return reply(command, "{" + fields + (fields.isEmpty() ? "" : ",") + "\"endpoint\":" + endpoint("pw") + "}");
    }

    private static String endpoint(String password) {
        return "{\"id\":\"ep1\",\"name\":\"Room\",\"ipAddress\":\"127.0.0.1\",\"port\":" + debut.getPort()
                + ",\"username\":\"admin\",\"password\":\"" + password + "\",\"controlProtocol\":\"POLYCOM_HTTP_REALPRESENCE_DEBUT\"}";
    }

    private static JsonNode reply(String command, String body) throws Exception {
        return reply(command, body, 20000);
    }

    /** Sends the command and returns the reply with its correlation id, or null when none comes in time. */
    private static synchronized JsonNode reply(String command, String body, long timeout) throws Exception {
        String correlationId = sender.send(command.contains(".") ? command : ID + "." + command, body);
        for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; ) {
            String r = sender.reply(Math.max(1, end - System.currentTimeMillis()));
            if (r != null && r.startsWith(correlationId + " ")) {
                return MAPPER.readTree(r.substring(correlationId.length() + 1));
            }
        }
        return null;
    }

    private static JsonNode answeredWithin(long timeout) throws Exception {
        JsonNode answer = null;
        for (long end = System.currentTimeMillis() + timeout; answer == null && System.currentTimeMillis() < end; ) {
            try {
                answer = reply("getCallState", "{\"endpoint\":{\"id\":\"m\",\"controlProtocol\":\"MESH\"}}", 3000);
            } catch (RuntimeException e) {
                Thread.sleep(1000); // the sender's own connection is recovering
            }
        }
        return answer;
    }

    private static String connectionPid() throws Exception {
        for (String line : ctl("list_connections", "-q", "pid", "user").split("\n")) {
            if (line.endsWith("\t" + brokerUser)) {
                return line.split("\t")[0];
            }
        }
        throw new AssertionError("no connection of " + brokerUser);
    }

    static String ctl(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "rabbitmqctl";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
