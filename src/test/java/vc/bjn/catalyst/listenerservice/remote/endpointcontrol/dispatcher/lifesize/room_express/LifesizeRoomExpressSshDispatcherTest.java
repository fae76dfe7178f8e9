package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize.room_express;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.LifesizeRoomStandIn;
import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.AuthenticationFailed;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemUnreachable;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express.LifesizeRoomBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ExecSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dialstring.DialStringGeneratorImpl;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Lifesize Room/Express jobs through Dispatchers, against the Lifesize Room stand-in.
 */
public class LifesizeRoomExpressSshDispatcherTest {
    private static AnnotationConfigApplicationContext context;
    private static LifesizeRoomStandIn room;
    private static int port;
    private static Endpoint endpoint;
    private static Dispatcher dispatcher;

    @BeforeClass
    public static void start() throws Exception {
        // A free port from the OS. It is released before the device binds it.
        port = freePort();
        room = new LifesizeRoomStandIn().start(port, "admin", "secret");
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default");
        context.register(Dispatchers.class, LifesizeRoomExpressSshDispatcher.class, ExecSSHConnection.class, LifesizeRoomBookingsFactory.class,
                DialStringGeneratorImpl.class, BridgeSelectionService.class, PasswordDecryptionService.class);
        context.refresh();
        // The same helper builds the endpoints for the wrong-password and closed-port tests.
        endpoint = endpoint("secret", port);
        dispatcher = context.getBean(Dispatchers.class).getForEndpoint(endpoint);
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        room.stop();
    }

    @Before
    public void reset() {
        // maxSpeed is not reset here. The only test that reads it sets it first.
        room.call = null;
        room.muted = false;
        room.contacts.clear();
        room.meetings.clear();
        room.meetingsDirAccess = false;
    }

    @Test
    public void dialReadsMaxSpeedAndDials() throws Exception {
        // The dial must read this value from the device and pass it on as the call speed.
        room.maxSpeed = "768";
        dispatcher.dial(endpoint, "111@127.0.0.1");
        // The call is number, protocol, speed. "sip" comes from the endpoint's
        // SignalingProtocol.SIP.
        assertArrayEquals(new String[] {"111@127.0.0.1", "sip", "768"}, room.call);
    }

    @Test
    public void getCallStateReadsCallAndMute() throws Exception {
        room.call = new String[] {"111@127.0.0.1", "sip", "1472"};
        room.muted = true;
        CallState state = dispatcher.getCallState(endpoint);
        assertTrue(state.isCallActive());
        assertTrue(state.isMicrophoneMuted());
    }

    @Test
    public void setMicrophoneMutedMutes() throws Exception {
        dispatcher.setMicrophoneMuted(endpoint, true);
        assertTrue(room.muted);
    }

    @Test
    public void hangUpEndsTheCall() throws Exception {
        room.call = new String[] {"111@127.0.0.1", "sip", "1472"};
        dispatcher.hangUp(endpoint);
        assertNull(room.call);
    }

    @Test
    public void pushMeetingsWritesOneContactAndOneMeetingPerMeeting() throws Exception {
        DateTime start = new DateTime(2024, 5, 1, 13, 30, DateTimeZone.UTC);
        // Two meetings with the same title, two hours apart.
        List<Meeting> meetings = Arrays.asList(meeting("111", "Weekly sync", start), meeting("222", "Weekly sync", start.plusHours(2)));
        assertTrue(dispatcher.pushMeetings(endpoint, BuiltInDialStyles.getDefault(), meetings, false));
        assertEquals("111.42@sip.meet.example", room.contacts.get("Weekly sync")[1]);
        // A second contact with the same title gets the suffix " (2)".
        assertEquals("222.42@sip.meet.example", room.contacts.get("Weekly sync (2)")[1]);
        // Meeting keys are position, time and title. 13:30 UTC shows as 9:30 AM and 15:30 as 11:30
        // AM, four hours behind UTC. List.copyOf keeps the map's key order.
        assertEquals(Arrays.asList("1. 9:30 AM Weekly sync", "2. 11:30 AM Weekly sync"), List.copyOf(room.meetings.keySet()));
        // Element 1 of a meeting entry names its contact.
        assertEquals("Weekly sync (2)", room.meetings.get("2. 11:30 AM Weekly sync")[1]);
        // The push must also grant access to the meetings directory.
        assertTrue(room.meetingsDirAccess);
    }

    @Test
    public void pushMeetingsParsesTheDirectoryAndDeletesOnlyBlueJeansEntries() throws Exception {
        // Only entries in the "BlueJeans" group may be deleted. "Reception" is in "Office" and
        // must survive.
        room.contacts.put("Reception", new String[] {"Office", "100", "auto"});
        room.contacts.put("A rather long  meeting title (3)", new String[] {"BlueJeans", "1@x", "auto"});
        room.contacts.put("Sync", new String[] {"BlueJeans", "2@x", "auto"});
        // The meeting key is cut to 30 characters: "1. 8:00 AM " (11) plus "A rather long  meet"
        // (19). The double space and the "(3)" suffix must survive parsing of the listing.
        room.meetings.put("1. 8:00 AM A rather long  meet", new String[] {"BlueJeans", "A rather long  meeting title (3)"});
        // An empty list still clears the old BlueJeans entries and returns true.
        assertTrue(dispatcher.pushMeetings(endpoint, BuiltInDialStyles.getDefault(), Collections.emptyList(), false));
        assertEquals(Collections.singleton("Reception"), room.contacts.keySet());
        assertTrue(room.meetings.isEmpty());
    }

    @Test
    public void pushMeetingsWritesTitlesWithLineBreaksAndQuotesOnOneLineAndDeletesThemAgain() throws Exception {
        // The CR LF pair becomes one space, and the quotes are kept.
        Meeting meeting = meeting("111", "Q3 \"plan\"\r\nreview", new DateTime(2024, 5, 1, 13, 30, DateTimeZone.UTC));
        assertTrue(dispatcher.pushMeetings(endpoint, BuiltInDialStyles.getDefault(), Collections.singletonList(meeting), false));
        assertEquals(Collections.singleton("Q3 \"plan\" review"), room.contacts.keySet());
        assertEquals(Collections.singleton("1. 9:30 AM Q3 \"plan\" review"), room.meetings.keySet());
        // Pushing an empty list must find the names written above and delete them.
        assertTrue(dispatcher.pushMeetings(endpoint, BuiltInDialStyles.getDefault(), Collections.emptyList(), false));
        assertTrue(room.contacts.isEmpty() && room.meetings.isEmpty());
    }

    @Test(expected = AuthenticationFailed.class)
    public void wrongPasswordIsAuthenticationFailed() throws Exception {
        // The same dispatcher, but a new endpoint with a wrong password.
        dispatcher.getCallState(endpoint("wrong", port));
    }

    @Test(expected = ExternalSystemUnreachable.class)
    public void closedPortIsExternalSystemUnreachable() throws Exception {
        // Nothing listens on a fresh free port, so the connection fails.
        dispatcher.getCallState(endpoint("secret", freePort()));
    }

    private static Endpoint endpoint(String password, int port) throws Exception {
        Endpoint endpoint = new Endpoint();
        endpoint.setId("room1");
        endpoint.setUsername("admin");
        endpoint.setPassword(password);
        endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));
        endpoint.setPort(port);
        endpoint.setControlProtocol(ControlProtocol.LIFESIZE_SSH);
        endpoint.setAddressStyle(AddressStyle.HOSTNAME);
        endpoint.setSignalingProtocol(SignalingProtocol.SIP);
        return endpoint;
    }

    private static Meeting meeting(String meetingId, String title, DateTime start) {
        Meeting meeting = new Meeting();
        meeting.setMeetingId(meetingId);
        // Passcode 42 shows up in every contact number.
        meeting.setPasscode("42");
        meeting.setTitle(title);
        meeting.setStartTime(start);
        meeting.setEndTime(start.plusHours(1));
        return meeting;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
