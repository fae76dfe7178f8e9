/*
 * Produces a JSON array of Jackson object nodes for Lifesize endpoints, one booking per meeting,
 * in list order. Each object combines meeting data with the fixed type "agenda". The keys for
 * location, dial string and status, and the launch type, depend on whether the meeting has an ID.
 * Timestamps override the base format with compact ISO basic text in UTC. The options type is
 * Void, so the last argument can only be null.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.lifesize.icon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.AbstractBookingsFactory;

/**
 * Creates JSON bookings documents for Lifesize endpoints. 
 *  
 */
@Component
@Profile("default")
public class LifesizeIconBookingsFactory extends AbstractBookingsFactory<ArrayNode,Void> {
    // Basic ISO format without sub-second precision
    private static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.basicDateTimeNoMillis().withZoneUTC();

	@Override
	public ArrayNode createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, Void unused) {
		// An empty meetings list returns an empty array, not null.
		ArrayNode bookings = new ArrayNode(JsonNodeFactory.instance);
		for (Meeting meeting : meetings) {
			bookings.add(createBookingObject(endpoint, dialStyle, meeting));
		}
		return bookings;
	}

	/**
	 * Builds one booking entry as a JSON object; dial details are only added when the meeting has an ID.
     */	
	private JsonNode createBookingObject(Endpoint endpoint, DialStyle dialStyle, Meeting meeting) {
		ObjectNode booking = new ObjectNode(JsonNodeFactory.instance);
		booking
            .put("id", getStableBookingId(meeting))
            .put("title", getTitle(meeting))
            .put("startDateTime", getTimestamp(meeting.getStartTime()))
            .put("endDateTime", getTimestamp(meeting.getEndTime()))
            .put("attendees", StringUtils.defaultString(meeting.getOrganizer()))
            .put("type", "agenda");

		if (meeting.getMeetingId() != null) {
			booking
            .put("location", strings.getString("calendar.bookings.location.blue_jeans"))
			.put("dialString", getDialString(endpoint, dialStyle, meeting))
			.put("status", "JOINABLE");
			booking.put("launchType", "manualLaunch");
		} else {
			// Meetings without an ID get only this key beyond the common ones. They have no
			// location, dialString or status.
			booking.put("launchType", "managerLaunch");
		}
		return booking;
	}

    @Override
    protected String getTimestamp(DateTime dateTime) {
        // The instant is converted to UTC before printing, so 14:05:09 in any zone with offset
        // +01:00 prints its time part as T130509Z. Milliseconds are dropped.
        return DATE_TIME_FORMATTER.print(dateTime);
    }
}
