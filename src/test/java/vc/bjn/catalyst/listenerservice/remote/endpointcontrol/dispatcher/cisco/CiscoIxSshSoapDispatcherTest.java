package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.cisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.CiscoIxStandIn;
import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemResponseException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoIxSoapBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ShellSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dialstring.DialStringGeneratorImpl;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;
import vc.bjn.catalyst.listenerservice.remote.soap.cisco.CiscoIxCalendarServiceClientPool;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Cisco IX jobs through Dispatchers against the Cisco IX stand-in, whose SSH must be on port 22 (the dispatcher
 * always uses 22; the test needs root); its SOAP service is on a free port.
 */
public class CiscoIxSshSoapDispatcherTest {
    private static AnnotationConfigApplicationContext context;
    private static CiscoIxStandIn ix;
    private static Endpoint endpoint = new Endpoint();
    private static Dispatcher dispatcher;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed before the device
        // binds it, so another process could take the port in between.
        int soapPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            soapPort = socket.getLocalPort();
        }
        ix = new CiscoIxStandIn().start(22, soapPort, "admin", "secret");
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default");
        // Only these beans are registered, so everything the Cisco IX dispatcher needs must be in
        // this list.
        context.register(Dispatchers.class, CiscoIxSshSoapDispatcher.class, ShellSSHConnection.class, CiscoIxSoapBookingsFactory.class,
                CiscoIxCalendarServiceClientPool.class, DialStringGeneratorImpl.class, BridgeSelectionService.class, PasswordDecryptionService.class);
        context.refresh();
        endpoint.setId("ix1");
        endpoint.setUsername("admin");
        endpoint.setPassword("secret");
        endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));
        // The endpoint port is the SOAP port. SSH stays on 22 whatever is set here.
        endpoint.setPort(soapPort);
        endpoint.setControlProtocol(ControlProtocol.CISCO_IX_SSH_SOAP);
        endpoint.setAddressStyle(AddressStyle.HOSTNAME);
        // All endpoint fields are set before the lookup. This one dispatcher and endpoint object
        // serve every test in the class.
        dispatcher = context.getBean(Dispatchers.class).getForEndpoint(endpoint);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The context is closed before the device is stopped.
        context.close();
        ix.stop();
    }

    @Before
    public void reset() {
        // The device state is static and shared, so it is cleared before each test to keep test
        // order from mattering.
        ix.call = null;
        ix.calendar = new ArrayList<>();
    }

    @Test
    public void dialStartsACall() throws Exception {
        dispatcher.dial(endpoint, "111@meet.example");
        assertEquals("111@meet.example", ix.call);
    }

    @Test
    public void getCallStateIsActiveWhenAnswered() throws Exception {
        ix.call = "111@meet.example";
        assertTrue(dispatcher.getCallState(endpoint).isCallActive());
    }

    @Test
    public void hangUpEndsTheCall() throws Exception {
        ix.call = "111@meet.example";
        dispatcher.hangUp(endpoint);
        assertNull(ix.call);
    }

    @Test(expected = ExternalSystemResponseException.class)
    public void setMicrophoneMutedIsRefused() throws Exception {
        dispatcher.setMicrophoneMuted(endpoint, true);
    }

    @Test
    public void pushMeetingsSendsTheCalendarOverSoap() throws Exception {
        // One meeting of one hour, pushed with the last flag false.
        assertTrue(dispatcher.pushMeetings(endpoint, BuiltInDialStyles.getDefault(), meetings(1), false));
        assertEquals(1, ix.calendar.size());
        assertEquals("Weekly sync", ix.calendar.get(0).get("subject"));
        assertEquals("111@meet.example", ix.calendar.get(0).get("number"));
    }

    @Test
    public void pushMeetingsWaitsWhileACallIsUp() throws Exception {
        ix.call = "111@meet.example";
        // While a call is up, the push returns false and sends nothing.
        assertFalse(dispatcher.pushMeetings(endpoint, BuiltInDialStyles.getDefault(), meetings(1), false));
        assertTrue(ix.calendar.isEmpty());
    }

    @Test(expected = ExternalSystemResponseException.class)
    public void pushMeetingsIsRefusedWhenTheDeviceAnswersAnErrorCode() throws Exception {
        // A meeting that ends an hour before it starts. The device answers with an error code,
        // which must surface as ExternalSystemResponseException.
        dispatcher.pushMeetings(endpoint, BuiltInDialStyles.getDefault(), meetings(-1), true);
    }

    /** One meeting lasting this many hours (negative: it ends before it starts). */
    private static List<Meeting> meetings(int hours) {
        // A fixed UTC start keeps the pushed calendar the same on every machine.
        DateTime start = new DateTime(2024, 5, 1, 13, 30, DateTimeZone.UTC);
        Meeting meeting = new Meeting();
        meeting.setMeetingId("111");
        meeting.setTitle("Weekly sync");
        meeting.setStartTime(start);
        meeting.setEndTime(start.plusHours(hours));
        return Collections.singletonList(meeting);
    }
}
