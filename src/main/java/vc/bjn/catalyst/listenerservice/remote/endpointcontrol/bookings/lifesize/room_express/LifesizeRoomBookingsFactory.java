package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.room_express;

import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.AbstractBookingsFactory;

@Component
@Profile("default")
public class LifesizeRoomBookingsFactory extends AbstractBookingsFactory<LifesizeRoomBookings, LifesizeRoomBookingOptions> {
    private static final int MEETING_LIST_ITEM_MAX_LENGTH = 29;

    @Override
    public LifesizeRoomBookings createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, LifesizeRoomBookingOptions options) {
        LifesizeRoomBookings bookings = new LifesizeRoomBookings();
        
        int meetingOrdinal = 1;
        
        // Keep track of what names have been used already and deduplicate repeats
        // based on however many repeats we've seen so far
        Map<String, Integer> titleOccurrences = new HashMap<>();

        for (Meeting meeting : meetings) {
            DirectoryLocalContact directoryContact = new DirectoryLocalContact(
                    getUniqueContactName(meeting, titleOccurrences, options), getDialString(endpoint, dialStyle, meeting));
            bookings.getContacts().add(directoryContact);
            
            DirectoryMeeting directoryMeeting = new DirectoryMeeting(
                    getMeetingListItemAndSubtitle(meeting, meetingOrdinal++, meetings.size(), options), directoryContact.getName());
            bookings.getMeetings().add(directoryMeeting);
        }
        return bookings;
    }

    /**
     * Returns the meeting title as a contact name, unique within the bookings.
     * Keep track of what names have been used already and deduplicate repeats based on however many repeats
     * we've seen so far.
     */
    protected String getUniqueContactName(Meeting meeting, Map<String, Integer> titleOccurrences, LifesizeRoomBookingOptions options) {
        String title = getTitle(meeting);
        Integer titleOccurrencesInBookings = 1 + MoreObjects.firstNonNull(titleOccurrences.get(title), 0);
        titleOccurrences.put(title, titleOccurrencesInBookings);
        if (titleOccurrencesInBookings >= 2) {
            title = String.format(options.getEndpointLocale(), "%s (%d)", title, titleOccurrencesInBookings);
        }
        return title;
    }
    
    /**
     * Text of a meeting list entry, truncated to MEETING_LIST_ITEM_MAX_LENGTH characters.
     * <pre>
     * "1. 09:30 Morning Standup"
     * </pre>
     */
    protected String getMeetingListItemAndSubtitle(Meeting meeting, int meetingOrdinal, int totalMeetingCount, LifesizeRoomBookingOptions options) {
        DateTimeFormatter formatter = DateTimeFormat.shortTime()
                .withZone(options.getEndpointTimeZone()).withLocale(options.getEndpointLocale());
        String startTime = meeting.getStartTime().toString(formatter);
        
        // The leading zeroes in the format specifier need to add enough precision to count up to totalMeetingCount
        int ordinalWidth = String.format(options.getEndpointLocale(), "%d", totalMeetingCount).length();
        String subtitleFormat = "%0" + ordinalWidth + "d. %s %s";
        
        String subtitle = String.format(options.getEndpointLocale(), subtitleFormat, meetingOrdinal, startTime, getTitle(meeting));
        return StringUtils.truncate(subtitle, MEETING_LIST_ITEM_MAX_LENGTH);
    }
}
