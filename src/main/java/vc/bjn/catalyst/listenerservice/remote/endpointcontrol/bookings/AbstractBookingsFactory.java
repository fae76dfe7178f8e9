package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.math.BigInteger;
import java.util.Locale;
import java.util.ResourceBundle;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dialstring.DialStringGenerator;

/**
 * Shared helpers for building endpoint bookings from meetings.
 */
public abstract class AbstractBookingsFactory<BOOKINGS,OPTIONS> implements BookingsFactory<BOOKINGS,OPTIONS> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBookingsFactory.class);

	private static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

	@Autowired
	private DialStringGenerator dialStringGenerator;
	
	@Autowired
	private BridgeSelectionService bridgeSelectionService;
	
	protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());


    /**
     * Returns a stable numeric booking ID derived from the meeting's hexadecimal instance ID,
     * or null if the instance ID is missing or malformed.
     */
    protected String getStableBookingId(Meeting meeting) {
        String bookingId = null;
        if (meeting.getInstanceId() != null) {
            try {
                BigInteger meetingInstance = new BigInteger(meeting.getInstanceId(), 16);

                // Map the instance ID into the range 1 .. 2^31 - 2 so it is a positive, non-zero 32-bit int:
                // take the modulus with 2^31 - 2 and add 1.
                BigInteger modulus = meetingInstance.mod(BigInteger.valueOf(2147483646L));
                modulus = modulus.add(BigInteger.ONE);

                bookingId = modulus.toString();
                LOGGER.debug("{} -> {}", meeting.getInstanceId(), bookingId);
            } catch (NumberFormatException ex) {
                // if we're here, that means that the instance ID is malformed
                LOGGER.error("Exception converting meeting ID {}", meeting.getInstanceId(), ex);
            }
        }
        return bookingId;
    }


    /**
	 * Returns the dial string for the supplied meeting.
	 * @param dialStyle the style of the dial string
	 */
	protected String getDialString(Endpoint endpoint, DialStyle dialStyle, Meeting meeting) {
		String bridgeAddress = this.bridgeSelectionService.lookupBridgeAddress(endpoint, meeting);
		return this.dialStringGenerator.getDialString(
				bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
	}

    /**
     * Hide private meeting topics under a different generic topic.
     */
    protected String getTitle(Meeting meeting) {
        if (meeting.getMeetingVisibility() == MeetingVisibility.PRIVATE ||
                        meeting.getTitle() == null) {
            return this.strings.getString("calendar.bookings.private_meeting");
        } else {
            return meeting.getTitle().trim();
        }
    }

    protected String getTimestamp(DateTime dateTime) {
        return DATE_TIME_FORMATTER.print(dateTime);
    }

}
