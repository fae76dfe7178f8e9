package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.AutoClosableClient;
import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;
import org.w3c.dom.Document;

import standin.DeviceStandIn;
import standin.LifesizeIconStandIn;
import standin.PolycomDebutStandIn;
import standin.PolycomHdxStandIn;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.listenerservice.config.HttpListenerConfig;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;
import vc.bjn.catalyst.listenerservice.config.ListenerServiceHttpClientConfigurer;
import vc.bjn.catalyst.listenerservice.config.QualifiedHttpClientConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactoryImpl;
import vc.bjn.catalyst.listenerservice.service.userswitcher.JnaUserSwitcherService;
import vc.bjn.helios.remote.http.EncodingAwareDocumentProvider;

/**
 * The HTTP dispatchers as the program finds them (Dispatchers.getForEndpoint) against the device stand-ins, in the part
 * of the "default" context they live in: endpoint control, HTTP clients, password decryption and the pseudo-EWS server.
 */
public class HttpDispatchersTest {

    /**
     * This is the slice of the program's default context that HTTP endpoint control needs. It
     * includes the pseudo-EWS server, which HDX pushes point at.
     */
    @ComponentScan({"vc.bjn.catalyst.listenerservice.remote.endpointcontrol", "vc.bjn.catalyst.listenerservice.remote.soap.cisco",
            "vc.bjn.catalyst.common", "vc.bjn.catalyst.listenerservice.remote.http.logging",
            "vc.bjn.catalyst.listenerservice.service.encryption", "vc.bjn.helios.spring.config"})
    @Import({QualifiedHttpClientConfig.class, ListenerServiceHttpClientConfigurer.class, HttpListenerConfig.class, HttpServerConfig.class,
            JnaUserSwitcherService.class})
    static class Config {
        @Bean
        ObjectMapper objectMapper() {
            // The Joda module is needed because meetings and results carry DateTime values.
            ObjectMapper objectMapper = new ObjectMapper().registerModule(new JodaModule());
            ObjectMapperConfigurer.configureObjectMapper(objectMapper);
            return objectMapper;
        }
    }

    private static AnnotationConfigApplicationContext context;
    private static Dispatchers dispatchers;

    @BeforeClass
    public static void startContext() throws Exception {
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default");
        // addFirst puts the free port ahead of every other property source, so the server binds
        // there.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("http.server.ports", String.valueOf(freePort()))));
        context.register(Config.class);
        context.refresh();
        dispatchers = context.getBean(Dispatchers.class);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Endpoint endpoint(ControlProtocol protocol, int port, String password) throws Exception {
        Endpoint endpoint = new Endpoint();
        endpoint.setId("ep42");
        endpoint.setUsername("admin");
        endpoint.setPassword(password);
        endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));
        endpoint.setPort(port);
        endpoint.setControlProtocol(protocol);
        endpoint.setCalendarPushMode(CalendarPushMode.ENABLED);
        endpoint.setAddressStyle(AddressStyle.HOSTNAME);
        endpoint.setSignalingProtocol(SignalingProtocol.SIP);
        return endpoint;
    }

    /** dial, getCallState, setMicrophoneMuted, hangUp: the device follows and getCallState reports it. */
    private static void callFlow(Endpoint endpoint, Supplier<String> dialled) throws Exception {
        Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);
        // SIP signalling is set in endpoint(), so a SIP URI is dialled.
        dispatcher.dial(endpoint, "111@sip.meet.example");
        assertEquals("111@sip.meet.example", dialled.get());
        CallState state = dispatcher.getCallState(endpoint);
        assertTrue(state.isCallActive() && !state.isMicrophoneMuted());
        dispatcher.setMicrophoneMuted(endpoint, true);
        assertTrue(dispatcher.getCallState(endpoint).isMicrophoneMuted());
        dispatcher.setMicrophoneMuted(endpoint, false);
        assertFalse(dispatcher.getCallState(endpoint).isMicrophoneMuted());
        dispatcher.hangUp(endpoint);
        assertFalse(dispatcher.getCallState(endpoint).isCallActive());
        assertNull(dialled.get());
    }

    @Test
    public void iconCallFlow() throws Exception {
        try (LifesizeIconStandIn icon = new LifesizeIconStandIn(0, "admin", "pw")) {
            callFlow(endpoint(ControlProtocol.LIFESIZE_HTTP_ICON, icon.getPort(), "pw"), () -> icon.callNumber);
        }
    }

    @Test
    public void hdxCallFlow() throws Exception {
        try (PolycomHdxStandIn hdx = new PolycomHdxStandIn(0, "admin", "pw")) {
            callFlow(endpoint(ControlProtocol.POLYCOM_HTTP_HDX, hdx.getPort(), "pw"), () -> hdx.callNumber);
        }
    }

    @Test
    public void debutCallFlow() throws Exception {
        try (PolycomDebutStandIn debut = new PolycomDebutStandIn(0, "admin", "pw")) {
            callFlow(endpoint(ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT, debut.getPort(), "pw"),
                    () -> debut.call == null ? null : debut.call.path("uri").asText());
        }
    }

    @Test
    public void iconPushMeetingsReplacesTheAgenda() throws Exception {
        try (LifesizeIconStandIn icon = new LifesizeIconStandIn(0, "admin", "pw")) {
            Endpoint endpoint = endpoint(ControlProtocol.LIFESIZE_HTTP_ICON, icon.getPort(), "pw");
            // These are existing agenda entries that the push must reconcile.
            icon.entries.put("7", DeviceStandIn.MAPPER.createObjectNode().put("id", "7"));
            icon.entries.put("10", DeviceStandIn.MAPPER.createObjectNode().put("id", "10"));
            Meeting standup = new Meeting();
            standup.setInstanceId("a");
            standup.setMeetingId("111");
            // Lunch shares these times. Only the ids and contents are checked.
            standup.setStartTime(new DateTime(2030, 5, 1, 9, 30));
            standup.setEndTime(standup.getStartTime().plusMinutes(15));
            Meeting lunch = new Meeting();
            lunch.setInstanceId("9");
            lunch.setTitle("Lunch");
            lunch.setStartTime(standup.getStartTime());
            lunch.setEndTime(standup.getEndTime());

            assertTrue(dispatchers.getForEndpoint(endpoint).pushMeetings(endpoint, BuiltInDialStyles.DEFAULT.dialStyle, Arrays.asList(standup, lunch), false));

            // booking id = instance id (hex) mod (2^31 - 2) + 1: "7" deleted, "10" replaced, "11" added
            assertTrue(icon.managerEnabled);
            // "7" has no meeting and is deleted. Lunch ("9", 9 + 1) replaces "10". Standup ("a" =
            // 10, 10 + 1) adds "11".
            assertEquals(Arrays.asList("10", "11"), List.copyOf(icon.entries.keySet()));
            assertEquals("111@sip.meet.example", icon.entries.get("11").path("dialString").asText());
            assertEquals("Lunch", icon.entries.get("10").path("title").asText());
        }
    }

    @Test
    public void hdxPushMeetingsPointsTheCalendarAtThePseudoEws() throws Exception {
        try (PolycomHdxStandIn hdx = new PolycomHdxStandIn(0, "admin", "pw")) {
            Endpoint endpoint = endpoint(ControlProtocol.POLYCOM_HTTP_HDX, hdx.getPort(), "pw");

            // No meetings and no dial style are passed. An HDX push only points the device at the
            // pseudo-EWS.
            assertTrue(dispatchers.getForEndpoint(endpoint).pushMeetings(endpoint, null, null, false));

            // The device is told the first port the pseudo-EWS actually bound, with the local host
            // address, not 127.0.0.1.
            int ewsPort = context.getBean(HttpServerConfig.class).getSuccessfulListeningPorts().iterator().next();
            String host = InetAddress.getLocalHost().getHostAddress();
            // The login is the endpoint id, with the device's own password. The mailbox is the id
            // at the same host.
            assertEquals(Map.of("calendarenable", "on", "calendarserver", host + ":" + ewsPort, "calendarusername", "ep42",
                    "calendarpassword", "pw", "calendarmailbox", "ep42@" + host), hdx.calendar);
        }
    }

    @Test
    public void debutPushMeetingsTurnsCalendaringOffWhenPushIsNotEnabled() throws Exception {
        try (PolycomDebutStandIn debut = new PolycomDebutStandIn(0, "admin", "pw")) {
            Endpoint endpoint = endpoint(ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT, debut.getPort(), "pw");
            endpoint.setCalendarPushMode(CalendarPushMode.DISABLED);
            assertTrue(dispatchers.getForEndpoint(endpoint).pushMeetings(endpoint, null, null, false));
            // With push DISABLED, the Debut's calendaring is switched off rather than left as it
            // was.
            assertEquals("{\"enabled\":false}", debut.calendarSettings.toString());
        }
    }

    @Test
    public void debutPushMeetingsReportsTheDeviceRefusingTheSettingsWithoutItsCookie() throws Exception {
        try (PolycomDebutStandIn debut = new PolycomDebutStandIn(0, "admin", "pw") {
            @Override
            protected void handle(HttpExchange exchange, String path, String body) throws IOException {
                if (!path.endsWith("settings")) {
                    super.handle(exchange, path, body);
                    return;
                }
                // A refusal that also sets a session cookie shows whether the reported response
                // leaks it.
                exchange.getResponseHeaders().add("Set-Cookie", "session_id=s3cr3t; Path=/");
                sendJson(exchange, 500, Map.of("success", false, "reason", "busy"));
            }
        }) {
            Endpoint endpoint = endpoint(ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT, debut.getPort(), "pw");
            dispatchers.getForEndpoint(endpoint).pushMeetings(endpoint, null, null, false);
            fail("a refused calendar push reported success");
        } catch (ListenerServiceException.ExternalSystemResponseException expected) {
            // The error must carry the status but not the cookie value.
            assertTrue(expected.getResponse(), expected.getResponse().startsWith("500") && !expected.getResponse().contains("s3cr3t"));
        }
    }

    @Test
    public void wrongPasswordIsAuthenticationFailed() throws Exception {
        try (DeviceStandIn icon = new LifesizeIconStandIn(0, "admin", "pw"); DeviceStandIn hdx = new PolycomHdxStandIn(0, "admin", "pw");
             DeviceStandIn debut = new PolycomDebutStandIn(0, "admin", "pw")) {
            for (Endpoint endpoint : Arrays.asList(endpoint(ControlProtocol.LIFESIZE_HTTP_ICON, icon.getPort(), "bad-pw"),
                    endpoint(ControlProtocol.POLYCOM_HTTP_HDX, hdx.getPort(), "bad-pw"),
                    endpoint(ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT, debut.getPort(), "bad-pw"))) {
                try {
                    dispatchers.getForEndpoint(endpoint).dial(endpoint, "111@sip.meet.example");
                    fail("dial with a wrong password worked on " + endpoint.getControlProtocol());
                } catch (ListenerServiceException.AuthenticationFailed expected) {
                    assertTrue(expected.getResponse(), expected.getResponse().startsWith("401"));
                    // The serialized error reply must not contain the endpoint password.
                    String reply = context.getBean(ObjectMapper.class).writeValueAsString(new ErrorResult(expected, EventSource.EXTERNAL));
                    assertFalse(reply, reply.contains("bad-pw"));
                }
            }
            try {
                // hangUp takes a different request path on the HDX, and a 401 there must also map
                // to AuthenticationFailed.
                Endpoint endpoint = endpoint(ControlProtocol.POLYCOM_HTTP_HDX, hdx.getPort(), "bad-pw");
                dispatchers.getForEndpoint(endpoint).hangUp(endpoint);
                fail("hangUp with a wrong password worked on the HDX");
            } catch (ListenerServiceException.AuthenticationFailed expected) {
                // the HDX answered 401
            }
        }
    }

    @Test
    public void xmlNamingAnExternalDtdIsReadWithoutFetchingIt() throws Exception {
        // Nothing listens on this port. Parsing succeeds and yields "1" only if the DTD is never
        // fetched.
        String xml = "<!DOCTYPE a SYSTEM \"http://127.0.0.1:" + freePort() + "/a.dtd\"><a>1</a>";
        Document document = new EncodingAwareDocumentProvider().readFrom(Document.class, null, null, MediaType.TEXT_XML_TYPE, null,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("1", document.getDocumentElement().getTextContent());
    }

    @Test
    public void endpointWithoutProtocolGetsAPlainHttpTarget() throws Exception {
        EndpointTargetFactoryImpl factory = context.getBean(EndpointTargetFactoryImpl.class);
        Endpoint endpoint = endpoint(null, 80, "pw");
        // With no protocol and no port, the target is plain HTTP on port 80.
        endpoint.setPort(null);
        try (AutoClosableClient client = factory.newAutoClosableClient()) {
            assertEquals("http://127.0.0.1:80", factory.forEndpoint(client, endpoint).getUri().toString());
        }
    }

    @Test(expected = ListenerServiceException.ExternalSystemUnreachable.class)
    public void deviceThatDoesNotAnswerIsUnreachable() throws Exception {
        // Nothing listens on a port just found free, so the connection is refused.
        Endpoint endpoint = endpoint(ControlProtocol.POLYCOM_HTTP_HDX, freePort(), "pw");
        dispatchers.getForEndpoint(endpoint).getCallState(endpoint);
    }

    @Test
    public void protocolsWithoutDispatcherAreUnknown() throws Exception {
        // These protocols exist but have no HTTP dispatcher here. Each must fail on lookup rather
        // than on use.
        for (ControlProtocol protocol : Arrays.asList(ControlProtocol.TANDBERG_HTTP, ControlProtocol.POLYCOM_HTTP_REALPRESENCE,
                ControlProtocol.POLYCOM_HTTP_REALPRESENCE_TRIO, ControlProtocol.TELY_HTTP, ControlProtocol.MESH,
                ControlProtocol.STARLEAF_HTTP, ControlProtocol.SONY_HTTP_PCSXG80)) {
            try {
                dispatchers.getForEndpoint(endpoint(protocol, 80, "pw"));
                fail("a dispatcher for " + protocol);
            } catch (ListenerServiceException.UnknownControlProtocol expected) {
                // none
            }
        }
    }
}
