package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.util.List;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Turns meetings into the bookings document an endpoint takes.
 *
 * @param <BOOKINGS> the bookings type
 * @param <OPTIONS> options of the document
 */
public interface BookingsFactory<BOOKINGS, OPTIONS> {

    BOOKINGS createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, OPTIONS options);
}
