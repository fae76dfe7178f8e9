package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import java.util.List;
import java.util.Map;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;

/**
 * Reads the Exchange calendars of endpoints (the "pollForUpdates" command).
 */
public interface ExchangeCalendarPollingService {

    /**
     * @return per endpoint id, the events of its mailbox or the error; endpoints not done in time are missing.
     */
    Map<String, CalendarDownloadResult> pollForUpdates(List<Endpoint> endpoints);
}
