package vc.bjn.catalyst.remote.calendar;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Interval;

import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Reads the calendar events of an endpoint's mailbox from a calendar server.
 */
public interface CalendarDownloadService {

    /**
     * How long after its end an event is still downloaded (and, for devices that take it, still shown).
     */
    Duration LOOK_BEHIND = Duration.standardMinutes(15);

    /**
     * @param endpoint the endpoint whose mailbox (email) is read
     * @param window the time window, or null for the default one (from now minus {@link #LOOK_BEHIND})
     * @return the events overlapping the window
     * @throws SchedulingException.CalendarServerException when the calendar server can't be reached or refuses
     */
    List<CalendarEvent> downloadEvents(Endpoint endpoint, Interval window) throws SchedulingException.CalendarServerException;
}
