/*
 * Builds the body of a Cisco IX sendCalendarDisplay call from a list of meetings. It adds one
 * calendar entry per meeting, in list order, using inherited helpers for the id, title, timestamps
 * and dial string.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayDocument;
import com.cisco.ts.cdm.soap.calendarservice.SendCalendarDisplayDocument.SendCalendarDisplay;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.AbstractBookingsFactory;

/**
 * Builds the Cisco IX calendar (the body of a SOAP sendCalendarDisplay) from meetings: one entry per meeting, with a
 * number to dial only when the meeting has an id.
 */
@Component
@Profile("default")
public class CiscoIxSoapBookingsFactory extends AbstractBookingsFactory<SendCalendarDisplay, CiscoBookingOptions> {

    /**
     * An empty list yields a calendar with no entries. Options must be non-null, because each
     * entry reads its start buffer.
     */
    @Override
    public SendCalendarDisplay createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, CiscoBookingOptions options) {
        SendCalendarDisplay calendar = SendCalendarDisplay.Factory.newInstance();
        for (Meeting meeting : meetings) {
            SendCalendarDisplayDocument.Meeting entry = calendar.addNewMeeting();
            entry.setMeetingId(getStableBookingId(meeting));
            entry.setSubject(getTitle(meeting));
            entry.setOrganizer(meeting.getOrganizer());
            entry.setStartTime(getTimestamp(meeting.getStartTime()));
            entry.setEndTime(getTimestamp(meeting.getEndTime()));
            // The buffer is sent as whole seconds, e.g. Seconds.seconds(300) gives 300, and it is
            // the same for every entry.
            entry.setStartTimeBuffer(options.getStartBuffer().getSeconds());
            // A meeting without a meeting id gets no number and no protocol, so its entry shows on
            // the device with nothing to dial.
            if (meeting.getMeetingId() != null) {
                entry.setNumber(getDialString(endpoint, dialStyle, meeting));
                entry.setProtocol(SignalingProtocol.getForEndpoint(endpoint, "SIP", "H323", "SIP"));
            }
        }
        return calendar;
    }
}
