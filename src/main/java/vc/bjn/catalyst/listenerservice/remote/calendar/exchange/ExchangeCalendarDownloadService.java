/*
 * Downloads the calendar events of an endpoint's mailbox from Exchange. After checking the pool
 * and the mailbox, it builds one FindItem request for the time window and sends it through a
 * client borrowed from the shared pool. Each returned calendar item is mapped to a CalendarEvent.
 * Missing configuration, an Error response and a RemoteException all surface as
 * CalendarServerException, and the finally block hands the client back to the pool on every exit.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientPool;
import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

/**
 * Reads an endpoint's mailbox (Endpoint.email) calendar from the configured Exchange server with EWS FindItem on a
 * calendar view, using a client of the {@link ExchangeClientPool}.
 */
@Service
@Qualifier("exchange")
@Profile("default")
public class ExchangeCalendarDownloadService implements CalendarDownloadService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeCalendarDownloadService.class);

    /**
     * How far ahead of now the default window reaches.
     */
    private static final Duration LOOK_AHEAD = Duration.standardDays(7);

    /**
     * Not required, so the service exists even without Exchange settings; downloads then fail at
     * the first check.
     */
    @Autowired(required = false)
    private ExchangeClientPool exchangeClientPool;

    @Override
    public List<CalendarEvent> downloadEvents(Endpoint endpoint, Interval window) throws SchedulingException.CalendarServerException {
        if (exchangeClientPool == null) {
            throw new SchedulingException.CalendarServerException("Exchange is not configured (calendar.exchange.soapUri)", null);
        }
        if (!StringUtils.hasText(endpoint.getEmail())) {
            throw new SchedulingException.CalendarServerException("Endpoint " + endpoint.getName() + " has no mailbox (email)", null);
        }
        // A null window defaults to a span around now, reaching LOOK_BEHIND back and seven days
        // ahead.
        if (window == null) {
            DateTime now = DateTime.now();
            window = new Interval(now.minus(LOOK_BEHIND), now.plus(LOOK_AHEAD));
        }
        ExchangeServicesStub.FindItem findItem = new ExchangeServicesStub.FindItem();
        findItem.setMailbox(endpoint.getEmail());
        findItem.setStartDate(window.getStart().toGregorianCalendar());
        findItem.setEndDate(window.getEnd().toGregorianCalendar());

        ExchangeServicesStub client = null;
        try {
            client = exchangeClientPool.borrowObject();
            ExchangeServicesStub.FindItemResponse response = client.findItem(findItem);
            // An Error response class becomes an exception carrying the response code and message
            // text; any other class is read as a result.
            if ("Error".equals(response.getResponseClass())) {
                throw new SchedulingException.CalendarServerException("Exchange refused the calendar of " + endpoint.getEmail()
                        + ": " + response.getResponseCode() + " " + response.getMessageText(), null);
            }
            List<CalendarEvent> events = new ArrayList<>();
            // Items keep the server's order. A missing start or end stays null rather than
            // defaulting to some time.
            for (ExchangeServicesStub.CalendarItem item : response.getItems()) {
                CalendarEvent event = new CalendarEvent();
                event.setId(item.getItemId());
                event.setSubject(item.getSubject());
                event.setStart(item.getStart() == null ? null : new DateTime(item.getStart()));
                event.setEnd(item.getEnd() == null ? null : new DateTime(item.getEnd()));
                event.setLocation(item.getLocation());
                event.setOrganizer(item.getOrganizer());
                events.add(event);
            }
            LOGGER.debug("{} events in the calendar of {}", events.size(), endpoint.getEmail());
            return events;
        } catch (RemoteException e) {
            throw new SchedulingException.CalendarServerException("Unable to read the calendar of " + endpoint.getEmail()
                    + " from " + exchangeClientPool.getSoapUri(), e);
        } finally {
            exchangeClientPool.returnObject(client);
        }
    }
}
