package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.DeviceStandIn;
import standin.LifesizeIconStandIn;
import standin.PolycomDebutStandIn;
import standin.PolycomHdxStandIn;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;

/**
 * The HTTP dispatchers (Lifesize Icon, Polycom HDX, Polycom Debut) as the program finds them, through
 * Dispatchers.getForEndpoint in a "default" context, against the device stand-ins.
 */
public class HttpDispatchersTest {

    private static AnnotationConfigApplicationContext context;
    private static Dispatchers dispatchers;

    @BeforeClass
    public static void startContext() throws Exception {
        context = DispatcherTestContext.start();
        dispatchers = context.getBean(Dispatchers.class);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    private static Endpoint endpoint(ControlProtocol protocol, int port, String password) throws Exception {
        Endpoint endpoint = new Endpoint();
        endpoint.setId("ep42");
        endpoint.setName("Room 42");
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
        dispatcher.dial(endpoint, "111222@sip.meet.example");
        assertEquals("111222@sip.meet.example", dialled.get());
        CallState state = dispatcher.getCallState(endpoint);
        assertTrue(state.isCallActive());
        assertFalse(state.isMicrophoneMuted());
        dispatcher.setMicrophoneMuted(endpoint, true);
        assertTrue(dispatcher.getCallState(endpoint).isMicrophoneMuted());
        dispatcher.setMicrophoneMuted(endpoint, false);
        assertFalse(dispatcher.getCallState(endpoint).isMicrophoneMuted());
        dispatcher.hangUp(endpoint);
        assertFalse(dispatcher.getCallState(endpoint).isCallActive());
        assertEquals(null, dialled.get());
    }

    @Test
    public void iconCallFlow() throws Exception {
        try (LifesizeIconStandIn icon = new LifesizeIconStandIn(0, "admin", "secret")) {
            callFlow(endpoint(ControlProtocol.LIFESIZE_HTTP_ICON, icon.getPort(), "secret"), () -> icon.callNumber);
        }
    }

    @Test
    public void hdxCallFlow() throws Exception {
        try (PolycomHdxStandIn hdx = new PolycomHdxStandIn(0, "admin", "secret")) {
            callFlow(endpoint(ControlProtocol.POLYCOM_HTTP_HDX, hdx.getPort(), "secret"), () -> hdx.callNumber);
        }
    }

    @Test
    public void debutCallFlow() throws Exception {
        try (PolycomDebutStandIn debut = new PolycomDebutStandIn(0, "admin", "secret")) {
            callFlow(endpoint(ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT, debut.getPort(), "secret"),
                    () -> debut.call == null ? null : debut.call.path("uri").asText());
        }
    }

    private static Meeting meeting(String instanceId, String meetingId, String title) {
        Meeting meeting = new Meeting();
        meeting.setInstanceId(instanceId);
        meeting.setMeetingId(meetingId);
        meeting.setTitle(title);
        meeting.setStartTime(new DateTime(2030, 5, 1, 9, 30));
        meeting.setEndTime(new DateTime(2030, 5, 1, 10, 0));
        return meeting;
    }

    @Test
    public void iconPushMeetingsReplacesTheAgenda() throws Exception {
        try (LifesizeIconStandIn icon = new LifesizeIconStandIn(0, "admin", "secret")) {
            Endpoint endpoint = endpoint(ControlProtocol.LIFESIZE_HTTP_ICON, icon.getPort(), "secret");
            for (String oldId : Arrays.asList("7", "10")) {
                icon.entries.put(oldId, DeviceStandIn.MAPPER.createObjectNode().put("id", oldId));
            }
            List<Meeting> meetings = Arrays.asList(meeting("a", "111", "Standup"), meeting("9", null, "Lunch"));

            assertTrue(dispatchers.getForEndpoint(endpoint).pushMeetings(endpoint, BuiltInDialStyles.DEFAULT.dialStyle, meetings, false));

            assertTrue(icon.managerEnabled);
            // booking ids: instance id (hex) mod (2^31 - 2) + 1; "7" is deleted, "10" replaced
            assertEquals(Arrays.asList("10", "11"), List.copyOf(icon.entries.keySet()));
            assertEquals("111@sip.meet.example", icon.entries.get("11").path("dialString").asText());
            assertEquals("Lunch", icon.entries.get("10").path("title").asText());
        }
    }

    @Test
    public void hdxPushMeetingsPointsTheCalendarAtThePseudoEws() throws Exception {
        try (PolycomHdxStandIn hdx = new PolycomHdxStandIn(0, "admin", "secret")) {
            Endpoint endpoint = endpoint(ControlProtocol.POLYCOM_HTTP_HDX, hdx.getPort(), "secret");

            assertTrue(dispatchers.getForEndpoint(endpoint).pushMeetings(endpoint, null, null, false));

            int ewsPort = context.getBean(HttpServerConfig.class).getSuccessfulListeningPorts().iterator().next();
            String host = InetAddress.getLocalHost().getHostAddress();
            assertEquals("on", hdx.calendar.get("calendarenable"));
            assertEquals(host + ":" + ewsPort, hdx.calendar.get("calendarserver"));
            assertEquals("ep42", hdx.calendar.get("calendarusername"));
            assertEquals("secret", hdx.calendar.get("calendarpassword"));
            assertEquals("ep42@" + host, hdx.calendar.get("calendarmailbox"));
        }
    }

    @Test
    public void debutPushMeetingsTurnsCalendaringOffWhenPushIsNotEnabled() throws Exception {
        try (PolycomDebutStandIn debut = new PolycomDebutStandIn(0, "admin", "secret")) {
            Endpoint endpoint = endpoint(ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT, debut.getPort(), "secret");
            Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);
            dispatcher.pushMeetings(endpoint, null, null, false);
            assertTrue(debut.calendarSettings.path("enabled").asBoolean());
            assertEquals("ep42", debut.calendarSettings.path("username").asText());

            endpoint.setCalendarPushMode(CalendarPushMode.DISABLED);
            assertTrue(dispatcher.pushMeetings(endpoint, null, null, false));
            assertFalse(debut.calendarSettings.path("enabled").asBoolean());
        }
    }

    @Test
    public void wrongPasswordIsAuthenticationFailed() throws Exception {
        try (DeviceStandIn icon = new LifesizeIconStandIn(0, "admin", "secret");
             DeviceStandIn hdx = new PolycomHdxStandIn(0, "admin", "secret");
             DeviceStandIn debut = new PolycomDebutStandIn(0, "admin", "secret")) {
            for (Endpoint endpoint : Arrays.asList(endpoint(ControlProtocol.LIFESIZE_HTTP_ICON, icon.getPort(), "wrong"),
                    endpoint(ControlProtocol.POLYCOM_HTTP_HDX, hdx.getPort(), "wrong"),
                    endpoint(ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT, debut.getPort(), "wrong"))) {
                try {
                    dispatchers.getForEndpoint(endpoint).dial(endpoint, "111@sip.meet.example");
                    fail("dial with a wrong password succeeded on " + endpoint.getControlProtocol());
                } catch (ListenerServiceException.AuthenticationFailed expected) {
                    assertEquals("admin", expected.getUsername());
                }
            }
        }
    }

    @Test
    public void deviceThatDoesNotAnswerIsUnreachable() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (ControlProtocol protocol : Arrays.asList(ControlProtocol.LIFESIZE_HTTP_ICON, ControlProtocol.POLYCOM_HTTP_HDX,
                ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT)) {
            Endpoint endpoint = endpoint(protocol, closedPort, "secret");
            try {
                dispatchers.getForEndpoint(endpoint).getCallState(endpoint);
                fail("no error from " + protocol);
            } catch (ListenerServiceException.ExternalSystemUnreachable expected) {
                // connection refused
            }
        }
    }

    @Test
    public void protocolsWithoutDispatcherAreUnknown() throws Exception {
        List<ControlProtocol> unknown = Arrays.asList(ControlProtocol.TANDBERG_HTTP, ControlProtocol.POLYCOM_HTTP_REALPRESENCE,
                ControlProtocol.POLYCOM_HTTP_REALPRESENCE_TRIO, ControlProtocol.TELY_HTTP, ControlProtocol.MESH,
                ControlProtocol.STARLEAF_HTTP, ControlProtocol.SONY_HTTP_PCSXG80);
        for (ControlProtocol protocol : unknown) {
            try {
                dispatchers.getForEndpoint(endpoint(protocol, 80, "secret"));
                fail("a dispatcher for " + protocol);
            } catch (ListenerServiceException.UnknownControlProtocol expected) {
                // no dispatcher
            }
        }
    }
}
