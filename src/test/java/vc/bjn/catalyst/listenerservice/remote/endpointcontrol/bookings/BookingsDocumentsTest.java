package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.icon.LifesizeIconBookingsFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom.PolycomBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom.PolycomBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.polycom.PolycomBookingsDocumentFactory.EwsAction;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.skypeforbusiness.SkypeForBusinessMeetingJoinInfoGeneratorImpl;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dialstring.DialStringGeneratorImpl;
import vc.bjn.helios.common.enums.Cluster;

/**
 * The bookings the factories make from meetings: the Lifesize Icon agenda and the Polycom EWS FindItem/GetItem documents.
 */
public class BookingsDocumentsTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void startContext() {
        // Only the factories and what they need are registered. The default profile selects the
        // dial-string and bridge beans used here.
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default");
        context.register(LifesizeIconBookingsFactory.class, PolycomBookingsDocumentFactory.class, DialStringGeneratorImpl.class,
                BridgeSelectionService.class, SkypeForBusinessMeetingJoinInfoGeneratorImpl.class);
        context.refresh();
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    private static Endpoint endpoint(ControlProtocol protocol, SignalingProtocol signaling) {
        Endpoint endpoint = new Endpoint();
        endpoint.setId("ep42");
        endpoint.setName("Room 42");
        endpoint.setControlProtocol(protocol);
        endpoint.setSignalingProtocol(signaling);
        endpoint.setAddressStyle(AddressStyle.HOSTNAME);
        return endpoint;
    }

    private static Meeting meeting(String instanceId, String meetingId, String passcode, String title) {
        Meeting meeting = new Meeting();
        meeting.setInstanceId(instanceId);
        meeting.setMeetingId(meetingId);
        meeting.setPasscode(passcode);
        meeting.setTitle(title);
        meeting.setOrganizer("Ann");
        meeting.setCluster(Cluster.PROD);
        // 11:30 at +02:00 is 09:30Z and 12:15 is 10:15Z. Every expected time below is in UTC.
        meeting.setStartTime(new DateTime(2030, 5, 1, 11, 30, DateTimeZone.forOffsetHours(2)));
        meeting.setEndTime(new DateTime(2030, 5, 1, 12, 15, DateTimeZone.forOffsetHours(2)));
        return meeting;
    }

    @Test
    public void iconAgenda() {
        Meeting hidden = meeting("ff", "4455", "1234", "Board");
        hidden.setMeetingVisibility(MeetingVisibility.PRIVATE);
        // The first meeting is PRIVATE. The second has no meeting id or passcode, a non-hex
        // instance id, and a padded title.
        ArrayNode agenda = context.getBean(LifesizeIconBookingsFactory.class).createBookings(endpoint(ControlProtocol.LIFESIZE_HTTP_ICON,
                SignalingProtocol.H323), BuiltInDialStyles.DEFAULT.dialStyle, Arrays.asList(hidden, meeting("zz", null, null, " Lunch ")), null);

        // For the id, "ff" is 255 hex, and 255 mod (2^31 − 2) + 1 = 256. "zz" is not hex, so its
        // id is null. The private meeting keeps its dial string but gets the generic title. The
        // meeting without an id has no dial string, location or status, and launches by manager.
        assertEquals("[{\"id\":\"256\",\"title\":\"Private meeting\",\"startDateTime\":\"20300501T093000Z\",\"endDateTime\":\"20300501T101500Z\","
                + "\"attendees\":\"Ann\",\"type\":\"agenda\",\"location\":\"BlueJeans meeting\",\"dialString\":\"4455.1234@meet.example\","
                + "\"status\":\"JOINABLE\",\"launchType\":\"manualLaunch\"},"
                + "{\"id\":null,\"title\":\"Lunch\",\"startDateTime\":\"20300501T093000Z\",\"endDateTime\":\"20300501T101500Z\","
                + "\"attendees\":\"Ann\",\"type\":\"agenda\",\"launchType\":\"managerLaunch\"}]", agenda.toString());
    }

    /**
     * One meeting, SIP signalling, and the default dial style are used. The shape and extended
     * properties are handed to the factory as the EWS request gave them.
     */
    private static String polycom(ControlProtocol protocol, EwsAction action, String shape, List<String> properties, Meeting meeting) throws Exception {
        Document document = context.getBean(PolycomBookingsDocumentFactory.class).createBookings(endpoint(protocol, SignalingProtocol.SIP),
                BuiltInDialStyles.DEFAULT.dialStyle, Arrays.asList(meeting), new PolycomBookingOptions(action, shape, properties));
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document.getDocumentElement()), new StreamResult(xml));
        // The XML declaration and every xmlns declaration are dropped, so assertions compare
        // element structure and attributes alone.
        return xml.toString().replaceAll("<\\?xml[^>]*>", "").replaceAll(" xmlns(:\\w+)?=\"[^\"]*\"", "");
    }

    @Test
    public void hdxFindItemWithTheDefaultShape() throws Exception {
        // There is no passcode, so the link uses the without-passcode format. SIP signalling gives
        // the sip: prefix and sip. host.
        String xml = polycom(ControlProtocol.POLYCOM_HTTP_HDX, EwsAction.FINDITEM, "Default", Arrays.asList("OnlineMeetingConfLink"),
                meeting("ab", "4455", null, "Standup"));
        assertTrue(xml, xml.startsWith("<FindItemResponse><ResponseMessages><FindItemResponseMessage ResponseClass=\"Success\">"
                + "<ResponseCode>NoError</ResponseCode><RootFolder IncludesLastItemInRange=\"true\" TotalItemsInView=\"1\"><Items><CalendarItem>"
                + "<ItemId ChangeKey=\"\" Id=\"meeting+ab/endpoint+ep42\"/><ExtendedProperty>"));
        assertTrue(xml, xml.contains("<Value>conf:sip:4455@sip.meet.example</Value></ExtendedProperty><Location>BlueJeans meeting</Location>"
                + "<Subject>Standup</Subject><HasAttachments>false</HasAttachments><Start>2030-05-01T09:30:00Z</Start><End>2030-05-01T10:15:00Z</End>"));
        // The Default shape leaves out Body. Only AllProperties, in the GetItem test, carries it.
        assertFalse(xml, xml.contains("<Body"));
    }

    @Test
    public void debutGetItemOfASkypeForBusinessMeeting() throws Exception {
        // There is no meeting id. The Skype for Business join link in the description supplies the
        // location and the OnlineMeetingExternalLink value.
        Meeting s4b = meeting("cd", null, null, "Sync");
        s4b.setDescription("Join: https://meet.lync.com/contoso/jdoe/ABC123 now");
        String xml = polycom(ControlProtocol.POLYCOM_HTTP_REALPRESENCE_DEBUT, EwsAction.GETITEM, "AllProperties", Arrays.asList("OnlineMeetingExternalLink"), s4b);
        assertTrue(xml, xml.startsWith("<GetItemResponse><ResponseMessages><GetItemResponseMessage ResponseClass=\"Success\">"
                + "<ResponseCode>NoError</ResponseCode><Items><CalendarItem><ItemId ChangeKey=\"\" Id=\"meeting+cd/endpoint+ep42\"/><Body BodyType=\"Text\"/>"
                + "<Location>video number:jdoe@contoso.onmicrosoft.com;gruu;opaque=app:conf:focus:id:ABC123</Location>"));
        assertTrue(xml, xml.contains("<RequiredAttendees><Attendee><Mailbox><Name>BlueJeans meeting</Name>"));
        assertTrue(xml, xml.contains("<IsOnlineMeeting>true</IsOnlineMeeting><ExtendedProperty>"));
        assertTrue(xml, xml.contains("<Value>https://meet.lync.com/contoso/jdoe/ABC123</Value>"));
    }
}
