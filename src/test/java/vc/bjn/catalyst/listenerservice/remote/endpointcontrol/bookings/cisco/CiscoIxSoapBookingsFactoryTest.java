package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayDocument;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dialstring.DialStringGeneratorImpl;

/**
 * The Cisco IX calendar built from meetings.
 */
public class CiscoIxSoapBookingsFactoryTest {

    @Test
    public void oneEntryPerMeetingWithANumberOnlyForMeetingsWithAnId() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().setActiveProfiles("default");
            context.register(CiscoIxSoapBookingsFactory.class, DialStringGeneratorImpl.class, BridgeSelectionService.class);
            context.refresh();

            Endpoint endpoint = new Endpoint();
            endpoint.setAddressStyle(AddressStyle.HOSTNAME);
            endpoint.setSignalingProtocol(SignalingProtocol.H323);
            // Paris is at +02:00 on this date, so 15:30 local is 13:30Z.
            DateTime start = new DateTime(2024, 5, 1, 15, 30, DateTimeZone.forID("Europe/Paris"));
            Meeting dialable = new Meeting();
            dialable.setInstanceId("ff");
            dialable.setMeetingId("111");
            dialable.setPasscode("42");
            // The padding is trimmed in the subject.
            dialable.setTitle("  Weekly sync ");
            dialable.setStartTime(start);
            dialable.setEndTime(start.plusMinutes(45));
            // There is no instance id and no meeting id, so the entry has neither a meeting id nor
            // a number. The zero-length time span is still listed.
            Meeting privateMeeting = new Meeting();
            privateMeeting.setTitle("Secret");
            privateMeeting.setMeetingVisibility(MeetingVisibility.PRIVATE);
            privateMeeting.setStartTime(start);
            privateMeeting.setEndTime(start);

            SendCalendarDisplayDocument.Meeting[] entries = context.getBean(CiscoIxSoapBookingsFactory.class)
                    .createBookings(endpoint, BuiltInDialStyles.getDefault(), Arrays.asList(dialable, privateMeeting), new CiscoBookingOptions(Seconds.seconds(1500)))
                    .getMeetingArray();

            assertEquals(2, entries.length);
            // "ff" is 255 hex, and 255 mod (2^31 − 2) + 1 = 256.
            assertEquals("256", entries[0].getMeetingId());
            assertEquals("Weekly sync", entries[0].getSubject());
            assertEquals("2024-05-01T13:30:00Z", entries[0].getStartTime());
            assertEquals(1500, entries[0].getStartTimeBuffer());
            // H323 signalling dials the plain host. The passcode is present, so the format is
            // meetingid.passcode@host.
            assertEquals("111.42@meet.example", entries[0].getNumber());
            assertEquals("H323", entries[0].getProtocol());
            assertEquals("Private meeting", entries[1].getSubject());
            assertNull(entries[1].getMeetingId());
            assertNull(entries[1].getNumber());
        }
    }
}
